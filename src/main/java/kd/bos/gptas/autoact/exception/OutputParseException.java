/*
 * Unchecked exception whose cause constructors let a lower-level parse failure be wrapped and
 * thrown again.
 */
package kd.bos.gptas.autoact.exception;

/**
 * LLM返回的格式不符合输出定义
 */
public class OutputParseException extends RuntimeException {

    public OutputParseException(String message) {
        super(message);
    }

    public OutputParseException(Throwable cause) {
        super(cause);
    }

    public OutputParseException(String message, Throwable cause) {
        super(message, cause);
    }


}
