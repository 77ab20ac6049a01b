/*
 * Chat message of type AI, built from either fixed text or a stream of text.
 */
package kd.bos.gptas.autoact.message;

public class AIMessage extends BaseChatMessage {
    public AIMessage(String message) {
        super(ChatMessageType.AI, message);
    }
    public AIMessage(MessageStream messageStream) {
        super(ChatMessageType.AI, messageStream);
    }
}
