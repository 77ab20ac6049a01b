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

/** Asking for a missing required parameter. */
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

    /** An answer that comes after the given milliseconds. */
    private static Supplier<String> after(long millis, String value) {
        return () -> {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return value;
        };
    }

    @Test
    void lateAnswerEndsTheCallWithTimeoutBeforeTheInputToolReturns() {
        answer = after(1500, "3");
        System.setProperty("AGENT_INTERACTION_TIMEOUT", "100");
        try {
            Booking booking = Agents.builder(Booking.class).build();
            long start = System.currentTimeMillis();
            assertThrows(AgentInteractTimeout.class, () -> Agents.callAgent(booking, "{\"city\": \"Paris\"}"));
            assertTrue(System.currentTimeMillis() - start < 1000);
        } finally {
            System.clearProperty("AGENT_INTERACTION_TIMEOUT");
        }
    }

    @Test
    void failingInputToolEndsTheWaitWithItsFailure() {
        answer = () -> {
            throw new IllegalStateException("no input box");
        };
        System.setProperty("AGENT_INTERACTION_TIMEOUT", "3000");
        try {
            Booking booking = Agents.builder(Booking.class).build();
            RuntimeException e = assertThrows(RuntimeException.class, () -> Agents.callAgent(booking, "{\"city\": \"Paris\"}"));
            assertEquals("no input box", e.getMessage());
        } finally {
            System.clearProperty("AGENT_INTERACTION_TIMEOUT");
        }
    }

    @Test
    void valueGivenThroughRemoteResumeIsTheAnswer() throws Exception {
        answer = after(1500, "5");
        Booking booking = Agents.builder(Booking.class).build();
        String sessionId = Agents.getAgentContext(booking).getSession().getSessionId();
        Thread resumer = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(50);
                    RemoteResumeHandler.resume(sessionId, "3");
                    return;
                } catch (AgentInteractTimeout notWaitingYet) {
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        resumer.start();
        assertEquals("booked Paris for 3 nights", Agents.callAgent(booking, "{\"city\": \"Paris\"}"));
        resumer.join();
    }

    @Test
    void answerThatDoesNotConvertIsAskedAgain() {
        java.util.Iterator<String> answers = java.util.List.of("four", "4").iterator();
        answer = answers::next;
        Booking booking = Agents.builder(Booking.class).build();
        assertEquals("booked Paris for 4 nights", Agents.callAgent(booking, "{\"city\": \"Paris\"}"));
    }

    @Test
    void remoteResumeOfUnknownSessionTimesOut() {
        assertThrows(AgentInteractTimeout.class, () -> RemoteResumeHandler.resume("no-such-session", "x"));
    }
}
