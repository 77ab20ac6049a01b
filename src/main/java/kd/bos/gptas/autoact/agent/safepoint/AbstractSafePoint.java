package kd.bos.gptas.autoact.agent.safepoint;

import kd.bos.gptas.autoact.agent.AgentContext;

/**
 * 安全点抽象实现。<br/>
 * an abstract safe point.
 */
public abstract class AbstractSafePoint implements SafePoint {

    /**
     * Null until setAgentContext is called. SafePointFactory sets it for SPI-loaded instances.
     */
    private AgentContext agentContext;

    protected AbstractSafePoint() {

    }

    /**
     * Sets agent context.
     *
     * @param agentContext the agent context
     */
    public void setAgentContext(AgentContext agentContext) {
        this.agentContext = agentContext;
    }

    /**
     * Gets agent context.
     *
     * @return the agent context
     */
    public AgentContext getAgentContext() {
        return agentContext;
    }

    /**
     * Returns the safe point to its initial state.
     */
    public abstract void reset();

}
