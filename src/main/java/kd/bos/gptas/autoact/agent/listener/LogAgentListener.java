/*
 * Writes one info log line per agent listener callback through the logger that Logable supplies,
 * tagging each line with the callback name in brackets. Method callbacks log the method name with
 * its arguments or result. Tool and chat callbacks log the tool as name#action, followed by the
 * invoke data or the message list. The constructor is private, so the shared INSTANCE is the only
 * way to reach the listener.
 */
package kd.bos.gptas.autoact.agent.listener;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.executor.InvokeData;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.model.Tool;

/**
 * The type Log agent listener.
 */
public final class LogAgentListener implements AgentListener, Logable {

    /**
     * The constant instance.
     */
    public static final LogAgentListener INSTANCE = new LogAgentListener();

    /**
     * Private so that INSTANCE stays the only instance. The class has no fields of its own, so one
     * listener can be shared by every agent.
     */
    private LogAgentListener() {
    }

    @Override
    public void onBeforeMethod(Method method, Object[] args, AgentContext agentContext) {
        // A proxy passes null args for a method without parameters, which logs as "null".
        logger.info("[onBeforeMethod] " + method.getName() + ": " + Arrays.toString(args));
    }

    @Override
    public void onAfterMethod(Method method, Object result, AgentContext agentContext) {
        // The result goes through string concatenation, so a null result prints as null and any
        // other result prints through its toString.
        logger.info("[onAfterMethod] " + method.getName() + ": " + result);
    }

    @Override
    public void onBeforeAction(Tool tool, InvokeData invokeData, AgentContext agentContext) {
        // The '#' is a char, but the left side is already a String, so it joins the name and
        // action as text rather than being added as a number.
        logger.info("[onBeforeAction] " + tool.getName() + '#' + tool.getAction() + ": " + invokeData);
    }

    @Override
    public void onAfterAction(Tool tool, InvokeData invokeData, AgentContext agentContext) {
        logger.info("[onAfterAction] " + tool.getName() + '#' + tool.getAction() + ": " + invokeData);
    }

    @Override
    public void onBeforeChat(Tool tool, InvokeData invokeData, AgentContext agentContext) {
        logger.info("[onBeforeChat] " + tool.getName() + '#' + tool.getAction() + ": " + invokeData);
    }

    @Override
    public void onBeforeChatMessage(Tool tool, List<ChatMessage> messages, AgentContext agentContext) {
        // The list prints through its toString, so every message's own toString ends up in this
        // one line.
        logger.info("[onBeforeChatMessage] " + tool.getName() + '#' + tool.getAction() + ": " + messages);
    }

    @Override
    public void onAfterChat(Tool tool, InvokeData invokeData, AgentContext agentContext) {
        logger.info("[onAfterChat] " + tool.getName() + '#' + tool.getAction() + ": " + invokeData);
    }

}
