/*
 * Keeps a per-thread stack of agent contexts, so nested agent calls each see their own context and
 * the caller's context returns when they finish. Each setup pushes by remembering the current
 * entry, and close pops back to it.
 */
package kd.bos.gptas.autoact.agent;

final class AgentInvokerThreadContext implements AutoCloseable {

    private static ThreadLocal<AgentInvokerThreadContext> th = new ThreadLocal<>();

    static AgentInvokerThreadContext setup(final AgentContext agentContext) {
        return new AgentInvokerThreadContext(agentContext);
    }

    static AgentContext getAgentContext() {
        final AgentInvokerThreadContext agentInvokerThreadContext = th.get();
        return agentInvokerThreadContext == null ? null : agentInvokerThreadContext.agentContext;
    }

    private final AgentContext agentContext;
    private final AgentInvokerThreadContext parent;


    private AgentInvokerThreadContext(final AgentContext agentContext) {
        this.agentContext = agentContext;
        this.parent = th.get();
        th.set(this);
    }

    @Override
    public void close() {
        // The outermost close removes the ThreadLocal entry instead of leaving it set.
        if (parent == null) {
            th.remove();
        } else {
            th.set(parent);
        }
    }
}
