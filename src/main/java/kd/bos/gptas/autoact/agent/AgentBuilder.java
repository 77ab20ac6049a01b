/*
 * Declares a fluent builder for an agent of type T: every configuration method returns the builder
 * so calls can be chained, and build() turns the collected settings into the agent object. The
 * settings cover the chat model, the definition file path, memory, tools, JSON refinements, named
 * actions, an external tool builder and run listeners.
 */
package kd.bos.gptas.autoact.agent;

import java.util.Map;

import kd.bos.gptas.autoact.agent.listener.AgentListener;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.memory.ChatMemory;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.Tool;

/**
 * agent构造器
 */
public interface AgentBuilder<T> {

    /**
     * Reads every setting made earlier in the chain, so it belongs at the end of the chain.
     */
    T build();

    AgentBuilder<T> verbose(boolean verbose);

    AgentBuilder<T> debugMessageStream(boolean debugMessageSteam);

    AgentBuilder<T> llm(ChatModel chatModel);

    /**
     * 设置构造Agent的模型文件
     */
    AgentBuilder<T> model(String modelPath);

    AgentBuilder<T> memory(ChatMemory memory);

    /**
     * agent使用的工具
     */
    AgentBuilder<T> tools(Tool... tools);
    
    /**
     * 修正agent构造的json，用于手动修改已有的agent构造模型文件中的某些配置
     */
    AgentBuilder<T> refine(Map<String, Object> agentModel);

    /**
     * agent作为工具被其它agent使用
     */
    AgentBuilder<T> agentAsTool(Object agent);

    /**
     * 添加agent方法对应的action
     */
    AgentBuilder<T> action(String actionName, Action action);

    /**
     * 设置外部工具构造器
     */
    AgentBuilder<T> externalToolBuilder(ExternalToolBuilder externalToolBuilder);

    /**
     * 添加agent运行监听器
     */
    AgentBuilder<T> addAgentListeners(AgentListener... listeners);
}
