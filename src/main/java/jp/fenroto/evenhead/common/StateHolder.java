package jp.fenroto.evenhead.common;

import java.io.Serializable;

/**
 * Keeps the state of one progress session at a time, numbered by clearState. Every method that
 * takes a stateNo acts only while that number is the current session's.
 */
public interface StateHolder {
    void clearStateAll();

    int clearState();

    void setMessage(int stateNo, int arg1, int arg2, Serializable obj);

    void cancel(int stateNo);

    void setErrorMessage(int stateNo, String message);

    boolean hasMessage(int stateNo);

    int getArg1(int stateNo);

    int getArg2(int stateNo);

    Serializable getObj(int stateNo);

    boolean isCanceled(int stateNo);

    boolean isError(int stateNo);

    String getErrorMessage(int stateNo);
}
