package kd.bos.gptas.autoact.util;

import kd.bos.gptas.autoact.RecordingChatModel;
import kd.bos.gptas.autoact.agent.interact.ServiceNode;
import kd.bos.gptas.autoact.agent.safepoint.MemorySafePoint;
import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.llm.ChatModelFactory;
import kd.bos.gptas.autoact.prompt.loader.PromptLoader;

/** Service providers of the SPI test, named in META-INF/services files that the test writes. */
public final class SpiProviders {

    private SpiProviders() {}

    public static class Models implements ChatModelFactory {
        @Override
        public ChatModel createDefaultModel() {
            return new RecordingChatModel(msg -> msg);
        }

        @Override
        public ChatModel createModel(String modelName) {
            return createDefaultModel();
        }
    }

    public static class OtherModels extends Models {
    }

    public static class Prompts implements PromptLoader {
        @Override
        public String loadAlternative(String resourceName, String alternativeSuffix) {
            return "spi.json".equals(resourceName) ? "from spi" : null;
        }
    }

    public static class Points extends MemorySafePoint {
        public Points() {
            super(null);
        }
    }

    public static class Nodes implements ServiceNode {
        public static String resumed;

        @Override
        public void setSuspend(String sessionId) {
        }

        @Override
        public String getSuspend(String sessionId) {
            return "node-1";
        }

        @Override
        public void resumeRemote(String nodeId, String sessionId, Object receivedValue) {
            resumed = nodeId + ":" + sessionId + "=" + receivedValue;
        }
    }
}
