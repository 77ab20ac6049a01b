/*
 * Keeps at most a fixed number of recent chat messages, dropping the oldest on overflow while
 * sparing a system message at the head of the list.
 */
package kd.bos.gptas.autoact.memory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.ChatMessageType;

public class MaxWindowChatMemory extends AbstractChatMemory {
    private final int maxMessages;
    private List<ChatMessage> messageList = new LinkedList<>();

    public MaxWindowChatMemory() {
        this(10);
    }

    public MaxWindowChatMemory(int maxMessages) {
        // Limits below 1 are raised to 1; the no-argument constructor uses 10.
        this.maxMessages = maxMessages < 1 ? 1 : maxMessages;
    }

    @Override
    public void add(ChatMessage message, boolean lastReturn) {
        super.add(message, lastReturn);
        messageList.add(message);
        // evict the oldest messages, keeping a leading system message
        while (messageList.size() > maxMessages) {
            // For example, with limit 3 and [system, u1, a1], adding u2 removes u1 and leaves
            // [system, a1, u2]. With limit 1, the new message itself is removed, so the system
            // message stays.
            if (messageList.get(0).getType() == ChatMessageType.SYSTEM) {
                messageList.remove(1);
            }
            else {
                messageList.remove(0);
            }
        }
    }

    @Override
    public List<ChatMessage> messages() {
        return Collections.unmodifiableList(messageList);
    }

    @Override
    public void clear() {
        super.clear();
        messageList.clear();
    }
}
