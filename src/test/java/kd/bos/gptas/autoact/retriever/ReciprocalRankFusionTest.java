package kd.bos.gptas.autoact.retriever;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.StandardOutput;
import kd.bos.gptas.autoact.llm.ChatModelFactory;
import kd.bos.gptas.autoact.message.MessageStream;

/** Rank fusion, and fetch and print of a streamed reply. */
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
        assertEquals("reply:\none two three", StandardOutput.capture(() -> stream.print("reply:")));
        assertEquals("one two three", stream.fetch());
    }
}
