/*
 * A ChatModel that reports the fixed name "OpenAI"; its generate method throws
 * UnsupportedOperationException for every request list, so it returns no responses.
 */
package kd.bos.gptas.autoact.llm.openai;

import java.util.List;

import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.output.Response;

public class OpenAIModel implements ChatModel {
    @Override
    public String name() {
        return "OpenAI";
    }

    @Override
    public Response<AIMessage> generate(List<ChatMessage> requests) {
        throw new UnsupportedOperationException();
    }
}
