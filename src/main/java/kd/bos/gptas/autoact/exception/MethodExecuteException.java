/*
 * Unchecked exception with message, cause and message-with-cause constructors, so callers need no
 * throws clause.
 */
package kd.bos.gptas.autoact.exception;

public class MethodExecuteException extends RuntimeException {

    public MethodExecuteException(String message) {
        super(message);
    }

    public MethodExecuteException(Throwable cause) {
        super(cause);
    }

    public MethodExecuteException(String message, Throwable cause) {
        super(message, cause);
    }
}
