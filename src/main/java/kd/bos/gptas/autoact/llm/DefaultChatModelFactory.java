/*
 * Builds the Baidu ERNIE model with API and secret keys from GlobalConfig, and serves as the
 * fallback factory when no SPI factory is found.
 */
package kd.bos.gptas.autoact.llm;

import kd.bos.gptas.autoact.config.GlobalConfig;
import kd.bos.gptas.autoact.llm.baidu.BaiduERNIEBot40Model;

final class DefaultChatModelFactory implements ChatModelFactory {
    /**
     * Shared instance returned by ChatModelFactory.get when the SPI lookup yields null.
     */
    static ChatModelFactory INSTANCE=new DefaultChatModelFactory();
    public ChatModel createDefaultModel(){
        // No readTimeout is set here, so the builder's 20000 ms default is used.
        return BaiduERNIEBot40Model.builder().key(GlobalConfig.getBaiduChatApiKey(),GlobalConfig.getBaiduChatSecretKey()).build();
    }

    @Override
    public ChatModel createModel(String modelName) {
        // The switch has only a default branch, so every model name, known or not, gets the
        // default Baidu model.
        switch (modelName){
            default:
                return createDefaultModel();
        }
    }
}
