package kd.bos.gptas.autoact.exception;

/**
 * A chat model call failed: the model's error, or the request could not be made.
 */
public class ChatException extends RuntimeException {

    public ChatException(String message) {
        super(message);
    }

    public ChatException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A ChatException is returned as it is; anything else is wrapped, keeping its message.
     */
    public static ChatException asChatException(Throwable e) {
        if (e instanceof ChatException) {
            return (ChatException) e;
        }
        return new ChatException(e.getMessage(), e);
    }
}
