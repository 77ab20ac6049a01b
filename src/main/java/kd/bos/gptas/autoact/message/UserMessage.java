/*
 * Chat message of type USER with an optional name, which is null when built by the one-argument
 * constructors; memories count one round for each such message.
 */
package kd.bos.gptas.autoact.message;

public class UserMessage extends BaseChatMessage {
    private final String name;

    public UserMessage(String message) {
        this(null, message);
    }
    public UserMessage(MessageStream messageStream) {
        this(null, messageStream);
    }

    public UserMessage(String name, String message) {
        super(ChatMessageType.USER, message);
        this.name = name;
    }
    public UserMessage(String name, MessageStream messageStream) {
        super(ChatMessageType.USER, messageStream);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
