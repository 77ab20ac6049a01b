/*
 * Appends one string per agent hook to the public events list. A test then compares the whole list
 * with the order it expects for method, action and chat hooks.
 */
package kd.bos.gptas.autoact;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.executor.InvokeData;
import kd.bos.gptas.autoact.agent.listener.AgentListener;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.model.Tool;

/** An agent listener of the tests: records each hook as "hook:name". */
public class RecordingListener implements AgentListener {

    /**
     * Public and unsynchronized, so a test reads it directly once the agent call has returned.
     */
    public final List<String> events = new ArrayList<>();

    @Override
    public void onBeforeMethod(Method method, Object[] args, AgentContext ctx) {
        events.add("beforeMethod:" + method.getName());
    }

    @Override
    public void onAfterMethod(Method method, Object result, AgentContext ctx) {
        events.add("afterMethod:" + method.getName());
    }

    /**
     * Uses the action expression rather than the tool name, e.g.
     * beforeAction:kd.bos.gptas.autoact.agent.executor.Shouter#trim, so the class#method that ran
     * is visible.
     */
    @Override
    public void onBeforeAction(Tool tool, InvokeData data, AgentContext ctx) {
        events.add("beforeAction:" + tool.getActionExpression(ctx));
    }

    /**
     * After-hooks record the plain tool name, so beforeAction and afterAction entries differ in
     * form.
     */
    @Override
    public void onAfterAction(Tool tool, InvokeData data, AgentContext ctx) {
        events.add("afterAction:" + tool.getName());
    }

    @Override
    public void onBeforeChat(Tool tool, InvokeData data, AgentContext ctx) {
        events.add("beforeChat:" + tool.getName());
    }

    @Override
    public void onBeforeChatMessage(Tool tool, List<ChatMessage> messages, AgentContext ctx) {
        events.add("beforeChatMessage:" + tool.getName());
    }

    @Override
    public void onAfterChat(Tool tool, InvokeData data, AgentContext ctx) {
        events.add("afterChat:" + tool.getName());
    }
}
