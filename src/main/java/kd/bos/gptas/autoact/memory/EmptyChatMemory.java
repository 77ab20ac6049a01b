/*
 * Shared singleton memory that stores nothing, so messages() is always empty; the inherited round
 * counting and logging still run on each add.
 */
package kd.bos.gptas.autoact.memory;

import java.util.Collections;
import java.util.List;

import kd.bos.gptas.autoact.message.ChatMessage;

public final class EmptyChatMemory extends AbstractChatMemory {
    public final static EmptyChatMemory INSTANCE = new EmptyChatMemory();
    private EmptyChatMemory() {}

    @Override
    public List<ChatMessage> messages() {
        return Collections.emptyList();
    }
}
