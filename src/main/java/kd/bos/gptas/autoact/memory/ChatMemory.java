/*
 * Contract for an ordered chat history: messages are appended one at a time, read back as a list,
 * counted in rounds and cleared.
 */
package kd.bos.gptas.autoact.memory;

import java.util.List;

import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.UserMessage;

public interface ChatMemory {
    /**
     * Seeds an example exchange as a user message followed by an AI reply, both added without the
     * last-return flag.
     */
    default void preAddFewShot(String user, String ai) {
        add(new UserMessage(user));
        add(new AIMessage(ai));
    }

    default void add(ChatMessage message) {
        add(message, false);
    }

    void add(ChatMessage message, boolean lastReturn);
    List<ChatMessage> messages();
    int round();
    void clear();
}
