/*
 * Unchecked error thrown when an agent definition breaks a rule, such as a name's dot check or an
 * unknown tool.
 */
package kd.bos.gptas.autoact.exception;

public class AgentDefineError extends RuntimeException {

    public AgentDefineError(String message) {
        super(message);
    }

    public AgentDefineError(Throwable cause) {
        super(cause);
    }

    public AgentDefineError(String message, Throwable cause) {
        super(message, cause);
    }
}
