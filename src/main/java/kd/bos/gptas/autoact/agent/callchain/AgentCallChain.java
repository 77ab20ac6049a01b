/*
 * Records agent method calls in order, exposing the latest call and the full list.
 */
package kd.bos.gptas.autoact.agent.callchain;

import java.lang.reflect.Method;
import java.util.List;

public interface AgentCallChain {

    AgentCall addAgentCall(final String agentName, final Method method);

    AgentCall getCurrentAgentCall();

    List<AgentCall> getAllAgentCall();
}
