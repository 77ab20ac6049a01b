package kd.bos.gptas.autoact.exception;

public final class ExceptionUtil {

    private ExceptionUtil() {}

    /**
     * A RuntimeException is returned as it is; a checked exception is wrapped as its cause.
     */
    public static RuntimeException asRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e.getMessage(), e);
    }
}
