/*
 * Builds agents from annotated interfaces and checks their answers. Template values come from the
 * builder map, the annotations and the JSON model file, and refine maps override the file in the
 * order given. Definition faults surface as errors when the agent is called, not when it is built.
 */
package kd.bos.gptas.autoact.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.RecordingChatModel;
import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.def.KV;
import kd.bos.gptas.autoact.def.P;
import kd.bos.gptas.autoact.def.Tool;
import kd.bos.gptas.autoact.exception.AgentDefineError;
import kd.bos.gptas.autoact.memory.MaxWindowChatMemory;
import kd.bos.gptas.autoact.model.ActionModel;

/** Building an agent. */
class AgentBuilderTest {

    /**
     * The test expects {{mood}} to be filled with glad from these properties and {{town}} with
     * Paris from the builder map.
     */
    @Agent(value = "./greeter.json", properties = @KV(key = "mood", value = "glad"))
    public interface Greeter {
        String greet(String name);

        /**
         * describe("a cat") is expected to give "Describe a cat (v, glad)": {{thing}} comes from
         * the parameter, {{k}} from this tool's properties and {{mood}} from the agent's.
         */
        @Tool(actionModel = ActionModel.CHAT, actionPrompt = "Describe {{thing}} ({{k}}, {{mood}})", properties = @KV(key = "k", value = "v"))
        String describe(@P("thing") String thing);
    }

    /**
     * No model file and no tool for missing: building succeeds, and calling it must raise
     * AgentDefineError.
     */
    @Agent
    public interface NoTool {
        String missing(String text);
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    void builtAgentAnswersFromItsModelFileAndAnnotations() {
        // After the two calls the test expects exactly 4 messages in memory, the window size given
        // here.
        Greeter greeter = Agents.builder(Greeter.class, Map.of("town", "Paris"))
                .verbose(false).memory(new MaxWindowChatMemory(4)).build();
        assertEquals("Say hello to Tom from Paris", greeter.greet("Tom"));
        assertEquals("Describe a cat (v, glad)", greeter.describe("a cat"));
        AgentContext ctx = Agents.getAgentContext(greeter);
        assertFalse(ctx.isVerbose());
        assertEquals(4, ctx.getMemory().messages().size());
        // The agent name is expected to be the interface's binary name, with $ before the nested
        // type.
        assertEquals("kd.bos.gptas.autoact.agent.AgentBuilderTest$Greeter", ctx.getAgent().getName());
    }

    @Test
    void modelFileAlternativeOfTheChatModel() {
        RecordingChatModel model = new RecordingChatModel(msg -> "ok");
        // Passing llm replaces the model, so the prompt itself reaches RecordingChatModel; its
        // first line is greeter.json's prompt with name and town filled in.
        Agents.builder(Greeter.class, Map.of("town", "Paris")).llm(model).build().greet("Tom");
        assertTrue(model.calls.get(0).startsWith("Greet Tom in Paris\n"), model.calls.get(0));
    }

    @Test
    void refineMapsApplyInOrderAndAsRenames() {
        RecordingChatModel model = new RecordingChatModel(msg -> "ok");
        // The later refine wins for tool greet, so the prompt starts with B; "x as my.greeter" is
        // expected to rename the agent to my.greeter.
        Greeter greeter = Agents.builder(Greeter.class).llm(model)
                .refine(Map.of("tools", List.of(Map.of("name", "greet", "action_prompt", "A {{name}}"))))
                .refine(Map.of("name", "x as my.greeter", "tools", List.of(Map.of("name", "greet", "action_prompt", "B {{name}}"))))
                .build();
        greeter.greet("Tom");
        assertTrue(model.calls.get(0).startsWith("B Tom\n"), model.calls.get(0));
        assertEquals("my.greeter", Agents.getAgentContext(greeter).getAgent().getName());
    }

    @Test
    void definitionErrors() {
        NoTool noTool = Agents.builder(NoTool.class).build();
        assertThrows(AgentDefineError.class, () -> noTool.missing("x"));
        // Objects that are not built agents are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Agents.getAgentContext("not an agent"));
        assertThrows(IllegalArgumentException.class, () -> Agents.callAgent("not an agent", "x"));
    }
}
