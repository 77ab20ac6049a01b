package kd.bos.gptas.autoact.agent.listener;

import java.lang.reflect.Method;
import java.util.List;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.executor.InvokeData;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.model.Tool;

/**
 * Agent 监听器，在 Agent 方法调用前后、工具调用前后、会话生成前后等关键时机提供扩展点。<br/>
 * The agent listener, before and after method invoke, before and after tool invoke, before and after chat event.
 */
public interface AgentListener {

    /**
     * 在 Agent 方法调用前触发。<br/>
     * Triggered before the Agent method is invoked.
     *
     * @param method 被调用的方法
     * @param args   调用参数
     * @param ctx    Agent 上下文
     */
    void onBeforeMethod(Method method, Object[] args, AgentContext ctx);

    /**
     * 在 Agent 方法调用后触发。<br/>
     * Triggered after the Agent method is invoked.
     *
     * @param method 被调用的方法
     * @param result 方法返回结果
     * @param ctx    Agent 上下文
     */
    void onAfterMethod(Method method, Object result, AgentContext ctx);

    /**
     * 在通过 LLM 调用工具之前触发。<br/>
     * Triggered before a tool is invoked via LLM.
     *
     * @param tool 被调用的工具
     * @param data 调用数据
     * @param ctx  Agent 上下文
     */
    void onBeforeAction(Tool tool, InvokeData data, AgentContext ctx);

    /**
     * 在通过 LLM 调用工具之后触发。<br/>
     * Triggered after a tool is invoked via LLM.
     *
     * @param tool 被调用的工具
     * @param data 调用数据
     * @param ctx  Agent 上下文
     */
    void onAfterAction(Tool tool, InvokeData data, AgentContext ctx);

    /**
     * 在与 LLM 进行对话之前触发。<br/>
     * Triggered before the conversation with LLM.
     *
     * @param tool 相关工具
     * @param data 会话数据
     * @param ctx  Agent 上下文
     */
    void onBeforeChat(Tool tool, InvokeData data, AgentContext ctx);

    /**
     * 在与 LLM 进行对话之前、在发送《messages》给 LLM 之前触发。<br/>
     * Triggered before the conversation with LLM, before sending messages to LLM.
     *
     * @param tool     相关工具
     * @param messages 待发送的消息列表
     * @param ctx      Agent 上下文
     */
    void onBeforeChatMessage(Tool tool, List<ChatMessage> messages, AgentContext ctx);

    /**
     * 在与 LLM 进行对话之后触发。<br/>
     * Triggered after the conversation with LLM.
     *
     * @param tool 相关工具
     * @param data 会话数据
     * @param ctx  Agent 上下文
     */
    void onAfterChat(Tool tool, InvokeData data, AgentContext ctx);

}
