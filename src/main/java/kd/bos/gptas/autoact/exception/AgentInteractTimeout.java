/*
 * Unchecked exception that takes only a message and extends RuntimeException.
 */
package kd.bos.gptas.autoact.exception;

/**
 * 交互过程发生了超时
 */
public class AgentInteractTimeout extends RuntimeException {

    public AgentInteractTimeout(String message) {
        super(message);
    }

}
