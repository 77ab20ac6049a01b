package kd.bos.gptas.autoact.llm.baidu;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.gptas.autoact.StandIn;
import kd.bos.gptas.autoact.config.GlobalConfig;
import kd.bos.gptas.autoact.exception.ChatException;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.llm.ChatModelFactory;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.IterMessageStream;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.autoact.message.UserMessage;
import kd.bos.gptas.autoact.output.Response;

class BaiduERNIEBot40ModelTest {

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    void streamedReplyIsReadPieceByPiece() {
        AIMessage message = ChatModelFactory.get().createDefaultModel().generate("hello stream world").getResult();
        assertTrue(message.isStream());
        MessageStream stream = message.getMessageStream();
        assertInstanceOf(IterMessageStream.class, stream);
        List<String> pieces = new ArrayList<>();
        stream.forEachRemaining(pieces::add);
        assertEquals(List.of("hello ", "stream ", "world"), pieces);
        assertEquals("hello stream world", message.getMessageText());
    }

    @Test
    @SuppressWarnings("unchecked")
    void plainReplyHasUsageAndFinishReason() throws Exception {
        ChatModel model = ChatModelFactory.get().createDefaultModel();
        Method doGenerate = BaiduERNIEBot40Model.class.getDeclaredMethod("doGenerate", List.class, boolean.class);
        doGenerate.setAccessible(true);
        List<ChatMessage> messages = Collections.singletonList(new UserMessage("two words"));
        Response<AIMessage> response = (Response<AIMessage>) doGenerate.invoke(model, messages, false);
        assertFalse(response.getResult().isStream());
        assertEquals("two words", response.getResult().getMessageText());
        assertEquals("normal", response.getFinishReason());
        assertEquals(2, response.getUsage().getPromptTokens());
        assertEquals(4, response.getUsage().getTotalTokens());
    }

    @Test
    void wrongKeyPairEndsInChatExceptionWithServerText() {
        String key = System.getProperty("BAIDU_CHAT_API_KEY");
        System.setProperty("BAIDU_CHAT_API_KEY", "wrong");
        try {
            ChatModel model = ChatModelFactory.get().createDefaultModel();
            ChatException e = assertThrows(ChatException.class, () -> model.generate("hello"));
            assertTrue(e.getMessage().contains("invalid_client"), e.getMessage());
        } finally {
            System.setProperty("BAIDU_CHAT_API_KEY", key);
        }
    }

    @Test
    void keyPairGivenAsSettingsIsKept() throws Exception {
        String key = GlobalConfig.getBaiduChatApiKey();
        String secret = GlobalConfig.getBaiduChatSecretKey();
        System.setProperty("BAIDU_CHAT_API_KEY", "given-key");
        System.setProperty("BAIDU_CHAT_SECRET_KEY", "given-secret");
        URL[] urls = {GlobalConfig.class.getProtectionDomain().getCodeSource().getLocation()};
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Class<?> config = Class.forName(GlobalConfig.class.getName(), true, loader);
            assertEquals("given-key", config.getMethod("getBaiduChatApiKey").invoke(null));
            assertEquals("given-secret", config.getMethod("getBaiduChatSecretKey").invoke(null));
        } finally {
            System.setProperty("BAIDU_CHAT_API_KEY", key);
            System.setProperty("BAIDU_CHAT_SECRET_KEY", secret);
        }
    }

    @Test
    void staleTokenIsDroppedAndFetchedAgainAfterError110() {
        String key = GlobalConfig.getBaiduChatApiKey();
        String secret = GlobalConfig.getBaiduChatSecretKey();
        BaiduAccessTokenManager.setAccessToken(key, secret, "stale", System.currentTimeMillis() + 60_000);
        assertEquals("hi", ChatModelFactory.get().createDefaultModel().generate("hi").getResult().getMessageText());
        String token = BaiduAccessTokenManager.getAccessToken(key, secret);
        assertNotNull(token);
        assertNotEquals("stale", token);
    }

    @Test
    void defaultModelHasAReadTimeout() throws Exception {
        Field readTimeout = BaiduERNIEBot40Model.class.getDeclaredField("readTimeout");
        readTimeout.setAccessible(true);
        assertEquals(20000L, readTimeout.getLong(ChatModelFactory.get().createDefaultModel()));
    }

    @Test
    void requestWithoutUserMessageIsAnError() {
        ChatModel model = ChatModelFactory.get().createDefaultModel();
        ChatException e = assertThrows(ChatException.class, () -> model.generate(Collections.emptyList()));
        assertTrue(e.getMessage().contains("error_code=400"), e.getMessage());
    }
}
