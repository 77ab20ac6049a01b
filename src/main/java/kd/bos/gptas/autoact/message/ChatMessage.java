/*
 * A typed chat message whose content can be read either as text or as a stream.
 */
package kd.bos.gptas.autoact.message;

public interface ChatMessage {
    ChatMessageType getType();
    /**
     * Streamed messages are read through fetch on the stream, others through getMessageText.
     */
    default String getMessage() {
        return isStream() ? getMessageStream().fetch() : getMessageText();
    }
    String getMessageText();
    MessageStream getMessageStream();
    boolean isStream();
}
