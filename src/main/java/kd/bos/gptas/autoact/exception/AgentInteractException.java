/*
 * Unchecked exception that takes only a message, with no cause.
 */
package kd.bos.gptas.autoact.exception;

/**
 * Agent交互失败时抛出的异常
 */
public class AgentInteractException extends RuntimeException {

    public AgentInteractException(String message) {
        super(message);
    }

}
