/*
 * Holds a typed chat message whose content is either a string or a stream. Each read converts
 * lazily between the two forms, so only one form is held at a time.
 */
package kd.bos.gptas.autoact.message;

public class BaseChatMessage implements ChatMessage {
    private final ChatMessageType type;
    private MessageStream messageStream;
    private String message;
    /**
     * Records how the message was built, and stays unchanged when the content later switches form.
     */
    private final boolean streaming;
    
    protected BaseChatMessage(ChatMessageType type, String message) {
        this.type = type;
        this.message = message;
        this.streaming = false;
    }

    protected BaseChatMessage(ChatMessageType type, MessageStream messageStream) {
        this.type = type;
        this.messageStream = messageStream;
        this.streaming = true;
    }

    @Override
    public String getMessageText() {
        if (message != null) {
            return message;
        }
        else if (messageStream != null) {
            // Draining the stream gives the full text, which replaces the stream so that later
            // calls return the cached string.
            message = messageStream.fetch();
            messageStream = null;
        }
        return message;
    }

    @Override
    public MessageStream getMessageStream() {
        if (messageStream != null) {
            return messageStream;
        }
        else if (message != null) {
            // The text is wrapped in a single-chunk stream and the string is dropped, so the
            // stream becomes the only holder of the content.
            messageStream = new BufferedMessageStream(message);
            message = null;
        }
        return messageStream;
    }

    @Override
    public boolean isStream() {
        return streaming;
    }

    @Override
    public ChatMessageType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Shows whichever form currently holds the content.
        return type + ": " + (messageStream == null ? message : messageStream);
    }
}
