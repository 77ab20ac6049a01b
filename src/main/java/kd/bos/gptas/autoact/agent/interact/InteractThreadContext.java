/*
 * Keeps the agent context in a thread-local for the thread running an input tool: setup stores it,
 * replacing any earlier one on that thread, get reads it, and close removes it. Used with
 * try-with-resources, this clears the context before the pooled thread is reused.
 */
package kd.bos.gptas.autoact.agent.interact;

import kd.bos.gptas.autoact.agent.AgentContext;

final class InteractThreadContext implements AutoCloseable {

    private static ThreadLocal<InteractThreadContext> th = new ThreadLocal<>();
    private final AgentContext context;

    public static InteractThreadContext setup(AgentContext context) {
        InteractThreadContext itx = new InteractThreadContext(context);
        th.set(itx);
        return itx;
    }

    public static InteractThreadContext get() {
        return th.get();
    }

    private InteractThreadContext(AgentContext context) {
        this.context = context;
    }

    public AgentContext getContext() {
        return context;
    }

    @Override
    public void close() {
        th.remove();
    }

}
