/*
 * Keeps chat messages in insertion order and evicts the oldest once their total text length passes
 * a character budget. A system message at the head of the list is spared while other messages
 * remain.
 */
package kd.bos.gptas.autoact.memory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.ChatMessageType;

public class MaxCharacterChatMemory extends AbstractChatMemory {
    private final int maxCharacters;
    private List<ChatMessage> messageList = new LinkedList<>();
    /**
     * Running total of held text lengths, brought back to at most maxCharacters after each add
     * unless a lone system message exceeds it.
     */
    private int characters = 0;

    public MaxCharacterChatMemory() {
        this(4096);
    }

    public MaxCharacterChatMemory(int maxCharacters) {
        // Budgets below 4096 are raised, e.g. 1000 becomes 4096.
        if (maxCharacters < 4096) {
            maxCharacters = 4096;
        }
        this.maxCharacters = maxCharacters;
    }

    @Override
    public void add(ChatMessage message, boolean lastReturn) {
        super.add(message, lastReturn);
        messageList.add(message);
        // With lastReturn the length comes from getMessageText, which drains a stream into a
        // cached string; otherwise getMessage is used.
        characters += lastReturn ? message.getMessageText().length() : message.getMessage().length();
        // evict the oldest messages, keeping a leading system message
        while (characters > maxCharacters) {
            ChatMessage removed;
            if (messageList.get(0).getType() == ChatMessageType.SYSTEM) {
                // A leading system message over the limit by itself is kept, alone.
                if (messageList.size() == 1) {
                    break;
                }
                // Index 1 holds the oldest non-system message. For example, with budget 4096 and
                // [system 100, user 3000, ai 1500], the total of 4600 drops the user message,
                // leaving 1600.
                removed = messageList.remove(1);
            }
            else {
                removed = messageList.remove(0);
            }
            characters -= removed.getMessage().length();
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
        characters = 0;
    }
}
