/*
 * Declares how chat models are created by name or by default, and how the process-wide factory is
 * chosen.
 */
package kd.bos.gptas.autoact.llm;

import kd.bos.gptas.autoact.util.SPISingletonLoader;

public interface ChatModelFactory {
    ChatModel createDefaultModel();

    ChatModel createModel(String modelName);

    /**
     * A non-null factory from the SPI loader takes precedence; on null, the built-in default
     * factory is returned.
     */
    public static ChatModelFactory get() {
        ChatModelFactory modelFactory = SPISingletonLoader.loadSingle(ChatModelFactory.class);
        if (modelFactory != null) {
            return modelFactory;
        }
        return DefaultChatModelFactory.INSTANCE;
    }
}
