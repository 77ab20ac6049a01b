package kd.bos.gptas.autoact.prompt;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.def.KV;
import kd.bos.gptas.autoact.def.P;
import kd.bos.gptas.autoact.def.Tool;
import kd.bos.gptas.autoact.exception.GetVarExpressionException;
import kd.bos.gptas.autoact.model.ActionModel;
import kd.bos.gptas.autoact.prompt.var.ContextVarProvider;
import kd.bos.gptas.autoact.prompt.var.MapVarProvider;
import kd.bos.gptas.autoact.prompt.var.VarProvider;

/** Prompt templates and variables. */
class PromptTest {

    @Agent(properties = {@KV(key = "k", value = "agent-prop"), @KV(key = "q", value = "agent-prop")})
    public interface Holder {
        @Tool(properties = @KV(key = "p", value = "tool-prop"), input = @KV(key = "city", value = "k"))
        String look(@P("city") String city);
    }

    @Agent
    public interface Writer {
        @Tool(actionModel = ActionModel.CHAT, actionPrompt = "{{text}}", afterActionTools = {"polish", "repeat"})
        String draft(@P("text") String text);

        @Tool(export = false, actionModel = ActionModel.CHAT, actionPrompt = "Polish this: {{text}}")
        String polish(@P("text") String text);

        @Tool(export = false, actionModel = ActionModel.CHAT)
        String repeat(@P("text") String text);
    }

    public static class Person {
        public final String nick = "T";

        public String getName() {
            return "Tom";
        }
    }

    @Test
    void templateSubstitution() {
        Map<String, Object> vars = Map.of("name", "Tom", "lang", "de");
        assertEquals("Hi Tom, en de null {{x.y}} }} end",
                Prompt.builder().add("Hi {{name}}, {{ color = en }} {{lang=fr}} {{nobody}} {{x.y}} {{}} end").build(vars).getContent());
        assertEquals("a Tom", new Prompt("a {{x {{name}}", vars).getContent());
        assertEquals("ab ", new Prompt("ab {{cd", vars).getContent());
    }

    @Test
    void streamedReplyIsPutIntoTheNextPromptAsText() throws Exception {
        StandIn.start();
        assertEquals("Polish this: hello", Agents.builder(Writer.class).build().draft("hello"));
    }

    @Test
    void contextVariablesAreLookedUpInOrder() {
        Holder holder = Agents.builder(Holder.class).build();
        AgentContext ctx = Agents.getAgentContext(holder);
        ContextVarProvider vars = new ContextVarProvider(new MapVarProvider(new HashMap<>(Map.of("k", "agent-var", "p", "agent-var"))), ctx);
        vars.setInput("in");
        assertEquals("in", vars.getInput());
        assertEquals("agent-var", vars.get("k"));
        assertEquals("agent-prop", vars.get("q"));
        kd.bos.gptas.autoact.model.Tool look = ctx.getTool("look");
        vars.setToolInput(look, "x");
        assertEquals("agent-var", vars.get("p"));
        assertEquals("tool-prop", vars.get("look.p"));
        assertEquals("agent-var", vars.get("city"));
        assertEquals("agent-var", vars.get("look.city"));
        assertEquals("x", vars.getToolInput(look));
        vars.setToolOutput(look, "out");
        assertEquals("out", vars.getToolOutput(look));
        assertNull(vars.get("city"));
        assertEquals("agent-var", vars.get("look.city"));
    }

    @Test
    void variableExpressions() {
        Map<String, Object> vars = new HashMap<>();
        vars.put("a", Map.of("b", List.of("x", Map.of("name", "Tom", "tags", List.of("t0", "t1")))));
        vars.put("m", new int[][]{{1, 2}, {3}});
        vars.put("p", new Person());
        vars.put("c.d", "exact");
        VarProvider provider = new MapVarProvider(vars);
        assertEquals("Tom", provider.getByExpression("a.b[1].name"));
        assertEquals("t1", provider.getByExpression("a.b[1].tags[1]"));
        assertEquals(2, provider.getByExpression("m[0][1]"));
        assertEquals("Tom", provider.getByExpression("p.name"));
        assertEquals("T", provider.getByExpression("p.nick"));
        assertEquals("exact", provider.getByExpression("c.d"));
        assertNull(provider.getByExpression("nobody"));
        assertThrows(GetVarExpressionException.class, () -> provider.getByExpression("no.body"));
        assertThrows(GetVarExpressionException.class, () -> provider.getByExpression("p[0]"));
        assertThrows(GetVarExpressionException.class, () -> provider.getByExpression("p.age"));
        assertThrows(IndexOutOfBoundsException.class, () -> provider.getByExpression("a.b[5]"));
    }
}
