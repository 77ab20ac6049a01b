/*
 * Checks the listener hooks against a real agent run. Method hooks must wrap each call, action
 * hooks must wrap each step of shout's flow, and chat hooks must appear for plain, all in one
 * fixed order.
 */
package kd.bos.gptas.autoact.agent.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.RecordingListener;
import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.agent.executor.ToolsAndActionsTest.Toolbox;
import kd.bos.gptas.autoact.agent.listener.LogAgentListener;

/** Every listener hook fired, in order. */
class AgentListenerTest {

    /**
     * Menu's only method is a default method, so the call returns soup from the interface itself;
     * the second test expects the log listener to handle it.
     */
    @Agent
    public interface Menu {
        default String menu() {
            return "soup";
        }
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    void hooksFireInOrder() {
        RecordingListener listener = new RecordingListener();
        // A null among the added listeners must not break the run.
        Toolbox toolbox = Agents.builder(Toolbox.class).addAgentListeners(LogAgentListener.INSTANCE, null, listener).build();
        toolbox.shout(" hi ");
        toolbox.plain("talk");
        String shouter = "beforeAction:kd.bos.gptas.autoact.agent.executor.Shouter#";
        // shout runs trim, shout and exclaim in that order, each between its before and after
        // action hook.
        assertEquals(List.of("beforeMethod:shout",
                shouter + "trim", "afterAction:trim", shouter + "shout", "afterAction:shout", shouter + "exclaim", "afterAction:exclaim",
                "afterMethod:shout",
                "beforeMethod:plain", "beforeChat:plain", "beforeChatMessage:plain", "afterChat:plain", "afterMethod:plain"),
                listener.events);
    }

    @Test
    void logListenerLogsMethodsWithoutArguments() {
        assertEquals("soup", Agents.builder(Menu.class).addAgentListeners(LogAgentListener.INSTANCE).build().menu());
    }
}
