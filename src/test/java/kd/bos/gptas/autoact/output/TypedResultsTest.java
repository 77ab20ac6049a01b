package kd.bos.gptas.autoact.output;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.def.P;
import kd.bos.gptas.autoact.def.Tool;
import kd.bos.gptas.autoact.model.ActionModel;
import kd.bos.gptas.autoact.model.TaskAction;
import kd.bos.gptas.autoact.output.convert.LLMConverter;
import kd.bos.gptas.autoact.output.convert.ObjectConverter;

/** Typed results. */
class TypedResultsTest {

    public enum Color { RED, GREEN }

    public static class Person {
        public String name;
        public int age;
    }

    @Agent("./typed.json")
    public interface Typed {
        List<String> sentences(String text);
        Set<String> words(String text);
        Map<String, Object> fields(String text);
        Boolean yes(String text);
        Number count(String text);
        Date day(String text);
        Person person(String text);
        Color color(String text);
        void note(String text);
        Object calc(String text);
        int total(String text);

        @Tool(actionModel = ActionModel.CHAT, actionPrompt = "{{text}}")
        Color paint(@P("text") String text);

        @Tool(actionModel = ActionModel.CHAT, actionPrompt = "{{goal}}")
        TaskAction plan(@P("goal") String goal);

        @Tool(actionModel = ActionModel.CHAT, actionPrompt = "{{text}}", returnType = ReturnType.JAVASCRIPT)
        Object compute(@P("text") String text);
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    void returnTypePicksTheParser() {
        Typed typed = Agents.builder(Typed.class).build();
        assertEquals(List.of("Tom likes cats", "He has two"), typed.sentences("Tom likes cats. He has two."));
        assertEquals(Set.of("a", "b"), typed.words("a. b. a."));
        assertEquals(Map.of("name", "Tom", "age", "12"), typed.fields("name: Tom\nage: 12"));
        assertTrue(typed.yes("true"));
        assertEquals(42, typed.count("42").intValue());
        assertEquals(ObjectConverter.convert("2026-12-17", Date.class), typed.day("2026-12-17"));
        Person person = typed.person("name: Tom\nage: 12");
        assertEquals("Tom", person.name);
        assertEquals(12, person.age);
        assertEquals(Color.GREEN, typed.color("GREEN"));
        typed.note("nothing comes back");
        assertEquals(42, typed.calc("what is 6*7"));
    }

    @Test
    void primitiveNumberOfJsonToolIsParsedAsNumber() {
        assertEquals(4, Agents.builder(Typed.class).build().total("4"));
    }

    @Test
    void enumAndTaskActionOfToolMethodKeepTheirParsers() {
        Typed typed = Agents.builder(Typed.class).build();
        assertEquals(Color.RED, typed.paint("RED"));
        assertEquals("Plan the evening\n  1: Buy milk\n  2: Cook dinner", typed.plan("Buy milk. Cook dinner.").act("Plan the evening"));
    }

    @Test
    void returnTypeOfToolAnnotationWins() {
        assertEquals(42, Agents.builder(Typed.class).build().compute("what is 6*7"));
    }

    @Test
    void declaredReturnTypeOfToolPicksTheParser() {
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("void", "VoidParser");
        expected.put("object", "POJOParser");
        expected.put("list", "ListParser");
        expected.put("set", "SetParser");
        expected.put("map", "MapParser");
        expected.put("string", "StringParser");
        expected.put("number", "NumberParser");
        expected.put("boolean", "BooleanParser");
        expected.put("date", "DateParser");
        expected.put("javascript", "ExecJavaScriptParser");
        expected.put("refined_task", "RefinedTaskParser");
        expected.put("auto", "ListParser");
        List<Object> tools = new java.util.ArrayList<>();
        expected.keySet().forEach(rt -> tools.add(Map.of("name", "r_" + rt, "return_type", rt)));
        Typed typed = Agents.builder(Typed.class).refine(Map.of("tools", tools)).build();
        AgentContext ctx = Agents.getAgentContext(typed);
        expected.forEach((rt, parser) -> assertEquals(parser,
                OutputParserFactory.createParser(List.class, ctx.getTool("r_" + rt), ctx).getClass().getSimpleName(), rt));
        assertEquals("RefinedTaskParser", OutputParserFactory.createParser(TaskAction.class, null, ctx).getClass().getSimpleName());
        assertEquals("StringParser", OutputParserFactory.createParser(null, null, ctx).getClass().getSimpleName());
    }

    @Test
    void llmConverterAsksTheModelWhenPlainConversionFails() {
        AgentContext ctx = Agents.getAgentContext(Agents.chatBotBuilder().build());
        Person person = LLMConverter.convert("name: Ann\nage: 7", Person.class, ctx);
        assertEquals("Ann", person.name);
        assertEquals(7, person.age);
        assertEquals(7, LLMConverter.convert("7", Integer.class, ctx));
    }
}
