/*
 * Read-only view of one recorded agent call: agent, method, sequence number and tools called.
 */
package kd.bos.gptas.autoact.agent.callchain;

import java.util.List;

import kd.bos.gptas.autoact.model.Tool;

public interface AgentCall {

    String getAgentName();

    String getMethodName();

    Class<?> getMethodReturnType();

    int getCallSeq();

    List<Tool> getCalledTools();

}
