/*
 * Chat message of type SYSTEM, built from fixed text or a stream; both memories spare one at the
 * head of their list.
 */
package kd.bos.gptas.autoact.message;

public class SystemMessage extends BaseChatMessage {
    public SystemMessage(String message) {
        super(ChatMessageType.SYSTEM, message);
    }
    public SystemMessage(MessageStream messageStream) {
        super(ChatMessageType.SYSTEM, messageStream);
    }
}
