/*
 * Unchecked exception that takes only a message and has no cause constructor.
 */
package kd.bos.gptas.autoact.exception;

/**
 * 没有提供脚本代码
 */
public class NoScriptCodeBlockException extends RuntimeException {

    public NoScriptCodeBlockException(String message) {
        super(message);
    }


}
