/*
 * Defines the per-agent state reachable while an agent runs: its definition, chat model, memory,
 * tools, actions, listeners, session and call chain, plus a link to the agent that called it.
 * getCurrent() returns the context of the agent method now executing on this thread, or null
 * outside one.
 */
package kd.bos.gptas.autoact.agent;

import java.util.List;

import kd.bos.gptas.autoact.agent.callchain.AgentCallChain;
import kd.bos.gptas.autoact.agent.listener.AgentListener;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.memory.ChatMemory;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.Agent;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.prompt.var.ContextVarProvider;
import kd.bos.gptas.autoact.session.AgentSession;

public interface AgentContext {

    /**
     * 在agent方法执行期间获取当前线程的{@link AgentContext}
     */
    static AgentContext getCurrent() {
        return AgentInvokerThreadContext.getAgentContext();
    }

    AgentSession getSession();

    /**
     * Null for a top-level agent; nested agents share the session and listeners through this
     * chain.
     */
    AgentContext getParent();

    Agent getAgent();

    /**
     * Number of parent links above this agent; a top-level agent is level 0.
     */
    int getLevel();

    ChatModel getChatModel();

    /**
     * 获取agent级别的上下文变量提供器（包括agent自己和父agent以及outputVar，注意：不包括子agent）
     */
    ContextVarProvider getContextVarProvider();

    boolean isVerbose();

    void setVerbose(boolean verbose);

    boolean isDebugMessageStream();

    void setDebugMessageStream(boolean debugMessageStream);

    void setAction(String name, Action<?, ?> action);

    Action<?, ?> getAction(String name);

    ChatMemory getMemory();

    void setMemory(ChatMemory memory);

    /**
     * 添加agent作为新的工具加入到此agent内
     */
    void addAgentAsTool(Object agent);

    /**
     * 给当前Agent添加新的工具，优先级低于内部工具和外部工具
     *
     * @param tools 若有重名的，则使用先定义的工具
     */
    void addTools(Tool... tools);

    /**
     * Looks up a tool by exact name; when names collide, the first tool in internal, external,
     * user-added order wins.
     */
    Tool getTool(String name);

    List<Tool> getInternalTools();

    List<Tool> getExternalTools();

    /**
     * Returns the merged, deduplicated tools in priority order.
     */
    List<Tool> getAllTools();

    ExternalToolBuilder getExternalToolBuilder();

    List<AgentListener> getAgentListeners();

    /**
     * One chain is shared by every agent under the same top-level agent.
     */
    AgentCallChain getCallChain();
}
