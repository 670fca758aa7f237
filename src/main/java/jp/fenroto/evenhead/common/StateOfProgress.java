package jp.fenroto.evenhead.common;

import java.io.Serializable;

/**
 * Progress and result of the background job that runs under one state number. The result and the
 * error go through the StateHolder; the progress count stays in memory, tagged with the number
 * that clear gave out, so calls from an older job are ignored.
 */
public class StateOfProgress {
    private final StateHolder m_holder;

    private int m_state_no;
    private int m_max;
    private int m_value;

    public StateOfProgress(StateHolder holder) {
        m_holder = holder;
    }

    /**
     * Starts a new session and returns its number.
     */
    public synchronized int clear() {
        m_state_no = m_holder.clearState();
        m_max = 1;
        m_value = 0;
        return m_state_no;
    }

    /**
     * Begins a stage of max steps. A job may run several stages under one number.
     */
    public synchronized void start(int stateNo, int max) {
        if (stateNo == m_state_no) {
            m_max = max;
            m_value = 0;
        }
    }

    public synchronized void incrementBy(int stateNo, int delta) {
        if (stateNo == m_state_no) {
            m_value += delta;
        }
    }

    /**
     * Marks the stage complete. The job is finished only when setMessage follows.
     */
    public synchronized void end(int stateNo) {
        if (stateNo == m_state_no) {
            m_value = m_max;
        }
    }

    public synchronized int getMax(int stateNo) {
        return stateNo == m_state_no ? m_max : 1;
    }

    public synchronized int getValue(int stateNo) {
        return stateNo == m_state_no ? m_value : 0;
    }

    /**
     * The success signal, with the values the watcher hands to its Handler.
     */
    public void setMessage(int stateNo, int arg1, int arg2, Serializable obj) {
        m_holder.setMessage(stateNo, arg1, arg2, obj);
    }

    /**
     * The failure signal.
     */
    public void setError(int stateNo, String message) {
        m_holder.setErrorMessage(stateNo, message);
    }

    public boolean hasMessage(int stateNo) {
        return m_holder.hasMessage(stateNo);
    }

    public int getArg1(int stateNo) {
        return m_holder.getArg1(stateNo);
    }

    public int getArg2(int stateNo) {
        return m_holder.getArg2(stateNo);
    }

    public Serializable getObj(int stateNo) {
        return m_holder.getObj(stateNo);
    }

    public boolean isError(int stateNo) {
        return m_holder.isError(stateNo);
    }

    public String getErrorMessage(int stateNo) {
        return m_holder.getErrorMessage(stateNo);
    }
}
