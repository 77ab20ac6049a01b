/*
 * Holds one agent call's name, reflected method and sequence number, plus a growing list of the
 * tools it invoked; the method name and return type are read from the Method on each request.
 */
package kd.bos.gptas.autoact.agent.callchain;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import kd.bos.gptas.autoact.model.Tool;

public final class AgentCallImpl implements AgentCall {

    private final int callSeq;
    private final String agentName;
    private final Method method;
    /**
     * Within this class only addToolCall appends here, and callers see the list through an
     * unmodifiable view that reflects later additions.
     */
    private final List<Tool> calledTools = new LinkedList<>();

    public AgentCallImpl(final String agentName, final Method method, final int callSeq) {
        this.agentName = agentName;
        this.method = method;
        this.callSeq = callSeq;
    }

    @Override
    public String getAgentName() {
        return agentName;
    }

    @Override
    public int getCallSeq() {
        return callSeq;
    }

    @Override
    public Class<?> getMethodReturnType() {
        return method.getReturnType();
    }

    @Override
    public String getMethodName() {
        return method.getName();
    }

    @Override
    public List<Tool> getCalledTools() {
        return Collections.unmodifiableList(calledTools);
    }

    public void addToolCall(final Tool tool) {
        calledTools.add(tool);
    }
}
