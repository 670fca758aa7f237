/*
 * Checked base exception for the error messages the excep subclasses build; its constructor is
 * package-private.
 */
package jp.fenroto.evenhead.kodukai.excep;

public class ControlException extends Exception {
    ControlException(String s) {
        super(s);
    }
}
