/*
 * Keeps agent calls in a list and numbers each one from a counter that starts again at 1 after
 * construction or reset.
 */
package kd.bos.gptas.autoact.agent.callchain;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentCallChainImpl implements AgentCallChain {

    private final LinkedList<AgentCall> agentCalls = new LinkedList<>();
    private final AtomicInteger callSeq = new AtomicInteger();

    @Override
    public AgentCall addAgentCall(final String agentName, final Method method) {
        // Because incrementAndGet runs before use, the first call gets sequence 1 and the second
        // gets 2.
        final AgentCall cm = new AgentCallImpl(agentName, method, callSeq.incrementAndGet());
        agentCalls.add(cm);
        return cm;
    }

    @Override
    public AgentCall getCurrentAgentCall() {
        // Throws NoSuchElementException if no call has been added yet or the chain was just reset.
        return agentCalls.getLast();
    }

    @Override
    public List<AgentCall> getAllAgentCall() {
        // The view is read-only but still shows calls added later.
        return Collections.unmodifiableList(agentCalls);
    }

    public void reset() {
        agentCalls.clear();
        callSeq.set(0);
    }
}
