/*
 * Builds the default chat bot and checks that chat, read through fetch, returns the expected
 * answer from the local server started by StandIn.
 */
package kd.bos.gptas.autoact.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;

class ChatBotTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    void chatAnswersThroughTheDefaultMethod() {
        ChatBot chatBot = Agents.chatBotBuilder().build();
        assertEquals("hello there", chatBot.chat("hello there").fetch());
    }
}
