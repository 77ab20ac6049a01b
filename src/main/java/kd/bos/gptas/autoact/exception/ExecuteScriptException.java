/*
 * Unchecked exception built from a message, an underlying cause, or both, so a lower-level failure
 * can be wrapped.
 */
package kd.bos.gptas.autoact.exception;

public class ExecuteScriptException extends RuntimeException {

    public ExecuteScriptException(String message) {
        super(message);
    }

    public ExecuteScriptException(Throwable cause) {
        super(cause);
    }

    public ExecuteScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
