package kd.bos.gptas.autoact.agent.interact;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.agent.interact.remote.RemoteResumeHandler;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.def.P;
import kd.bos.gptas.autoact.def.Tool;
import kd.bos.gptas.autoact.exception.AgentInteractException;
import kd.bos.gptas.autoact.exception.AgentInteractTimeout;

/** Job 21: asking for a missing required parameter. */
class InteractionsTest {

    /** What the input tool answers, set by each test. */
    static volatile Supplier<String> answer;

    @Agent(defaultTool = "book")
    public interface Booking {
        @Tool
        default String book(@P("city") String city,
                            @P(value = "nights", required = true, inputTool = "askNights", desc = "the nights") int nights) {
            return "booked " + city + " for " + nights + " nights";
        }

        @Tool
        default String reserve(@P("city") String city, @P(value = "table", required = true) String table) {
            return "reserved " + table;
        }

        @Tool(export = false)
        default String askNights(@P("msg") String msg) {
            return answer.get();
        }
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    void missingParameterIsAskedThroughItsInputTool() {
        answer = () -> "3";
        Booking booking = Agents.builder(Booking.class).build();
        assertEquals("booked Paris for 3 nights", Agents.callAgent(booking, "{\"city\": \"Paris\"}"));
    }

    @Test
    void cancelledAnswerOrNoInputToolFails() {
        answer = () -> null;
        Booking booking = Agents.builder(Booking.class).build();
        AgentInteractException cancelled = assertThrows(AgentInteractException.class, () -> Agents.callAgent(booking, "{\"city\": \"Paris\"}"));
        assertEquals("Cancel cause no input: the nights", cancelled.getMessage());
        Booking reserving = Agents.builder(Booking.class).refine(Map.of("default_tool", "reserve")).build();
        AgentInteractException noTool = assertThrows(AgentInteractException.class, () -> Agents.callAgent(reserving, "{\"city\": \"Paris\"}"));
        assertTrue(noTool.getMessage().startsWith("Required parameter \"table\" has no value"), noTool.getMessage());
    }

    @Test
    void lateAnswerAfterTheWaitEndsTimesOut() {
        answer = () -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "3";
        };
        System.setProperty("AGENT_INTERACTION_TIMEOUT", "100");
        try {
            Booking booking = Agents.builder(Booking.class).build();
            RuntimeException e = assertThrows(RuntimeException.class, () -> Agents.callAgent(booking, "{\"city\": \"Paris\"}"));
            Throwable cause = e;
            while (cause != null && !(cause instanceof AgentInteractTimeout)) {
                cause = cause.getCause();
            }
            assertNotNull(cause, e.toString());
        } finally {
            System.clearProperty("AGENT_INTERACTION_TIMEOUT");
        }
    }

    @Test
    void remoteResumeOfUnknownSessionTimesOut() {
        assertThrows(AgentInteractTimeout.class, () -> RemoteResumeHandler.resume("no-such-session", "x"));
    }
}
