package kd.bos.gptas.autoact.retriever;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.llm.ChatModelFactory;
import kd.bos.gptas.autoact.message.MessageStream;

/** Job 27: rank fusion, and fetch and print of a streamed reply. */
class ReciprocalRankFusionTest {

    @Test
    void fuseOrdersByScoreAndKeepsFirstSeenOrderOnTies() {
        assertEquals(List.of("a", "b", "c"), ReciprocalRankFusion.fuse(List.of(List.of("a", "b", "c"), List.of("b", "a"), List.of("c"))));
        assertEquals(List.of("y", "x"), ReciprocalRankFusion.fuse(List.of(List.of("x", "y"), List.of("y")), 1));
        assertThrows(IllegalArgumentException.class, () -> ReciprocalRankFusion.fuse(List.of(), 0));
    }

    @Test
    void streamedReplyIsPrintedThenFetched() throws Exception {
        StandIn.start();
        MessageStream stream = ChatModelFactory.get().createDefaultModel().generate("one two three").getResult().getMessageStream();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            stream.print("reply:");
        } finally {
            System.setOut(out);
        }
        assertEquals("reply:\none two three", buf.toString());
        assertEquals("one two three", stream.fetch());
    }
}
