/*
 * Base for chat memories that counts conversation rounds and logs returned messages, leaving
 * storage to subclasses. Subclasses must call super.add and super.clear to keep the round count in
 * step with their stored messages.
 */
package kd.bos.gptas.autoact.memory;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.ChatMessageType;

public abstract class AbstractChatMemory implements ChatMemory, Logable {
    private int round = 0;
    
    @Override
    public void add(ChatMessage message, boolean lastReturn) {
        // Each user message starts a new round, so round equals the number of USER messages added
        // since the last clear.
        if (message.getType() == ChatMessageType.USER) {
            round++;
        }
        if (lastReturn && logger.isInfoEnabled()) {
            AgentContext current = AgentContext.getCurrent();
            // Without a current agent context, logging falls back to verbose.
            boolean verbose = current == null || current.isVerbose();
            if (verbose) {
                // A streamed message is logged through the stream object's own string form rather
                // than by fetching its text.
                logger.info(message.getType().name() + ": " + (message.isStream() ? message.getMessageStream() : message.getMessageText()));
            }
        }
    }

    public int round() {
        return round;
    }

    @Override
    public void clear() {
        round = 0;
    }
}
