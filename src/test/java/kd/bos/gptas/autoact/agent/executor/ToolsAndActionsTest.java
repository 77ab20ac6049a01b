/*
 * Runs the Toolbox agent of toolbox.json against the local server and checks how tools and actions
 * are chosen. The cases are method actions with before and after flows, match and choose models,
 * plain chat, registered actions that replace a tool's action, a default tool and a default
 * action, and tools added from other agents. Expected strings follow from the Shouter methods
 * applied in sequence.
 */
package kd.bos.gptas.autoact.agent.executor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.exception.AgentDefineError;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.ActionType;
import kd.bos.gptas.autoact.model.TaskAction;
import kd.bos.gptas.autoact.output.OutputParserFactory;

/** Tools and actions. */
class ToolsAndActionsTest {

    @Agent("./toolbox.json")
    public interface Toolbox {
        String shout(String text);
        String loud(String text);
        String ask(String text);
        String plain(String text);
    }

    @Agent
    public interface Defaulted {
    }

    /**
     * Registered under names such as upper; upper-cased output shows that the registered action
     * ran instead of the tool's own.
     */
    private static final Action<String, String> UPPER = s -> s.toUpperCase();

    /** An action of the given type that answers its input. */
    private static Action<String, String> typed(ActionType type) {
        // These actions differ only in their type, so the test can see which parser each type
        // picks.
        return new Action<String, String>() {
            @Override
            public String act(String s) {
                return s;
            }

            @Override
            public ActionType getActionType() {
                return type;
            }
        };
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    void methodActionWithBeforeAndAfterFlow() {
        Toolbox toolbox = Agents.builder(Toolbox.class).build();
        // Trim, shout, then exclaim: "  hi there " becomes "hi there", then "HI THERE", then "HI
        // THERE!"; the missing "no context" prefix shows a context was passed.
        assertEquals("HI THERE!", toolbox.shout("  hi there "));
    }

    @Test
    void matchRunsTheChosenBeforeToolOrPassesTheInput() {
        Toolbox toolbox = Agents.builder(Toolbox.class).build();
        // The first input ends with ! and the second keeps its blanks without !, so the before
        // tool ran only in the first case.
        assertEquals("EXCITEDLY NOW!", toolbox.loud("excitedly now"));
        assertEquals(" AS IS ", toolbox.loud(" as is "));
    }

    @Test
    void chooseActionAndChatModels() {
        Toolbox toolbox = Agents.builder(Toolbox.class).build();
        // A fitting input runs the chosen tool; with no fit the input comes back unchanged.
        assertEquals("SHOUT CAPITALS!", toolbox.ask("shout capitals"));
        assertEquals("no tool fits", toolbox.ask("no tool fits"));
        assertEquals("just talk", toolbox.plain("just talk"));
    }

    @Test
    void registeredActionsWinAndTheirTypePicksTheParser() {
        // plain's action is replaced by upper, and four new tools each get an action of a
        // different type.
        List<Object> tools = List.of(Map.of("name", "plain", "action", "upper"),
                Map.of("name", "k_task", "action", "task"), Map.of("name", "k_knowledge", "action", "knowledge"),
                Map.of("name", "k_script", "action", "script"), Map.of("name", "k_searcher", "action", "searcher"));
        Toolbox toolbox = Agents.builder(Toolbox.class).refine(Map.of("tools", tools))
                .action("upper", UPPER).action("task", new TaskAction(UPPER))
                .action("knowledge", typed(ActionType.KNOWLEDGE)).action("script", typed(ActionType.SCRIPT))
                .action("searcher", typed(ActionType.SEARCHER)).build();
        // plain now upper-cases instead of chatting.
        assertEquals("JUST TALK", toolbox.plain("just talk"));
        AgentContext ctx = Agents.getAgentContext(toolbox);
        // For a String result the parser depends on the action type: task gives RefinedTaskParser,
        // knowledge StringParser, and both script and searcher MultiOutputParser.
        assertEquals("RefinedTaskParser", parserOf("k_task", ctx));
        assertEquals("StringParser", parserOf("k_knowledge", ctx));
        assertEquals("MultiOutputParser", parserOf("k_script", ctx));
        assertEquals("MultiOutputParser", parserOf("k_searcher", ctx));
    }

    private static String parserOf(String tool, AgentContext ctx) {
        return OutputParserFactory.createParser(String.class, ctx.getTool(tool), ctx).getClass().getSimpleName();
    }

    @Test
    void defaultToolAndDefaultAction() {
        // default_tool sends callAgent's input to shout, so " hey " becomes "HEY!".
        Toolbox toolbox = Agents.builder(Toolbox.class).refine(Map.of("default_tool", "shout")).build();
        assertEquals("HEY!", Agents.callAgent(toolbox, " hey "));
        Toolbox missing = Agents.builder(Toolbox.class).refine(Map.of("default_tool", "nothing")).build();
        AgentDefineError e = assertThrows(AgentDefineError.class, () -> Agents.callAgent(missing, "hey"));
        // A default tool that names no tool builds without error and fails only when called.
        assertTrue(e.getMessage().contains("does not exists: nothing"));
        // With no tools, default_action runs the registered upper on the input.
        Defaulted defaulted = Agents.builder(Defaulted.class).refine(Map.of("default_action", "upper")).action("upper", UPPER).build();
        assertEquals("HELLO", Agents.callAgent(defaulted, "hello"));
        Action<Integer, Integer> twice = new Action<Integer, Integer>() {
            @Override
            public Integer act(Integer n) {
                return n * 2;
            }
        };
        Defaulted doubling = Agents.builder(Defaulted.class).refine(Map.of("default_action", "twice")).action("twice", twice).build();
        // "21" is converted to Integer for the action's parameter type and doubled to 42.
        assertEquals(Integer.valueOf(42), Agents.callAgent(doubling, "21"));
    }

    @Test
    void addedToolsComeAfterInternalOnesAndDuplicateNamesAreDropped() {
        Toolbox other = Agents.builder(Toolbox.class).build();
        Defaulted defaulted = Agents.builder(Defaulted.class).build();
        Toolbox toolbox = Agents.builder(Toolbox.class)
                .tools(Agents.getAgentContext(other).getTool("shout"))
                .agentAsTool(defaulted).build();
        AgentContext ctx = Agents.getAgentContext(toolbox);
        // Seven tools in all, with the Defaulted agent last at index 6.
        assertEquals(7, ctx.getAllTools().size());
        // The added shout's name is already taken, so the internal shout stays and the added one
        // is dropped.
        assertNotSame(Agents.getAgentContext(other).getTool("shout"), ctx.getTool("shout"));
        assertSame(Agents.getAgentContext(defaulted).getAgent(), ctx.getAllTools().get(6));
    }
}
