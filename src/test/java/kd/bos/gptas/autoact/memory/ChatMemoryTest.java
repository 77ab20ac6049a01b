package kd.bos.gptas.autoact.memory;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.agent.Agents;
import kd.bos.gptas.autoact.agent.ChatBot;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.SystemMessage;
import kd.bos.gptas.autoact.message.UserMessage;

/** Chat memories. */
class ChatMemoryTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    private static List<String> texts(ChatMemory memory) {
        return memory.messages().stream().map(ChatMessage::getMessage).collect(Collectors.toList());
    }

    @Test
    void agentKeepsAWindowOfItsConversation() {
        ChatMemory memory = new MaxWindowChatMemory(3);
        memory.preAddFewShot("hi", "hello");
        ChatBot bot = Agents.chatBotBuilder().memory(memory).build();
        assertEquals("one", bot.chat("one").fetch());
        assertEquals("two", bot.chat("two").fetch());
        assertEquals(3, memory.round());
        String separator = "\n--------------------------------------------------\n";
        assertEquals(List.of("one", "two" + separator + "Reply in plain text.", "two"), texts(memory));
    }

    @Test
    void evictionKeepsALeadingSystemMessage() {
        ChatMemory window = new MaxWindowChatMemory(2);
        window.add(new SystemMessage("sys"));
        window.add(new UserMessage("u1"));
        window.add(new AIMessage("a1"), true);
        assertEquals(List.of("sys", "a1"), texts(window));
        ChatMemory one = new MaxWindowChatMemory(0);
        one.preAddFewShot("u", "a");
        assertEquals(List.of("a"), texts(one));

        ChatMemory characters = new MaxCharacterChatMemory(100);
        characters.add(new SystemMessage("sys"));
        characters.add(new UserMessage("x".repeat(2000)));
        characters.add(new AIMessage("y".repeat(2000)));
        characters.add(new UserMessage("z".repeat(2000)));
        assertEquals(List.of("sys", "y".repeat(2000), "z".repeat(2000)), texts(characters));
        assertEquals(2, characters.round());
        characters.clear();
        assertEquals(0, characters.round());
        assertTrue(characters.messages().isEmpty());
        characters.add(new SystemMessage("s".repeat(5000)));
        characters.add(new UserMessage("u"));
        assertEquals(List.of("s".repeat(5000)), texts(characters));
    }

    @Test
    void emptyMemoryStoresNothingButCountsRounds() {
        EmptyChatMemory.INSTANCE.clear();
        EmptyChatMemory.INSTANCE.preAddFewShot("u", "a");
        assertTrue(EmptyChatMemory.INSTANCE.messages().isEmpty());
        assertEquals(1, EmptyChatMemory.INSTANCE.round());
        EmptyChatMemory.INSTANCE.clear();
        assertEquals(0, EmptyChatMemory.INSTANCE.round());
    }
}
