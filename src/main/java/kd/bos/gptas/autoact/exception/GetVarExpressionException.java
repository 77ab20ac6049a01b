/*
 * Unchecked exception whose cause constructors let a lower-level failure be wrapped without a
 * checked throws clause.
 */
package kd.bos.gptas.autoact.exception;

/**
 * 评估变量表达式异常
 */
public class GetVarExpressionException extends RuntimeException {

    public GetVarExpressionException(String message) {
        super(message);
    }

    public GetVarExpressionException(Throwable cause) {
        super(cause);
    }

    public GetVarExpressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
