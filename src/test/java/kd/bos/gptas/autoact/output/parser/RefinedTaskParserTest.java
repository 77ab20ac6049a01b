package kd.bos.gptas.autoact.output.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.RecordingChatModel;
import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.def.Agent;
import kd.bos.gptas.autoact.model.TaskAction;

class RefinedTaskParserTest {

    @Agent("./planner.json")
    public interface Planner {
        TaskAction plan(String task);
    }

    @Test
    void agentMethodReturnsARunnableTaskTree() throws Exception {
        StandIn.start();
        TaskAction tasks = Agents.builder(Planner.class).build().plan("Buy milk. Cook dinner.");
        assertEquals("Plan the evening\n  1: Buy milk\n  2: Cook dinner", tasks.act("Plan the evening"));
    }

    @Test
    void levelsByIndentNumberingRestartingUnderEachParent() {
        RecordingChatModel model = new RecordingChatModel(msg -> "r(" + msg + ")");
        TaskAction root = new RefinedTaskParser(model).parse("Steps:\n1: a\n  1: a1\n  2: a2\n2: b\n    1: b1");
        root.act("goal");
        assertEquals(List.of("a1", "a2", "a\n    1: r(a1)\n    2: r(a2)\n", "b1", "b\n    1: r(b1)\n",
                "goal\n  1: r(a\n    1: r(a1)\n    2: r(a2)\n)\n  2: r(b\n    1: r(b1)\n)\n"), model.calls);
    }

    @Test
    void replyWithoutNumberedLineRunsTheMessageItself() {
        RecordingChatModel model = new RecordingChatModel(msg -> "done");
        assertEquals("done", new RefinedTaskParser(model).parse("nothing to split").act("goal"));
        assertEquals(List.of("goal"), model.calls);
    }
}
