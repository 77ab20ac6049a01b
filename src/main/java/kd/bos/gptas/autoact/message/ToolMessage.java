/*
 * Chat message of type TOOL that carries an id and a name alongside its text or stream content,
 * each stored as given.
 */
package kd.bos.gptas.autoact.message;

public class ToolMessage extends BaseChatMessage {
    private final String id;
    private final String name;
    public ToolMessage(String id, String name, String message) {
        super(ChatMessageType.TOOL, message);
        this.id = id;
        this.name = name;
    }
    public ToolMessage(String id, String name, MessageStream messageStream) {
        super(ChatMessageType.TOOL, messageStream);
        this.id = id;
        this.name = name;
    }
    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
}
