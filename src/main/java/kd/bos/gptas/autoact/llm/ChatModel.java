/*
 * Declares the chat model contract: one abstract generate over a message list, plus default
 * overloads that wrap a single user string or a single tool and pass it on to the list forms. The
 * tool-taking form throws unless an implementation overrides it.
 */
package kd.bos.gptas.autoact.llm;

import java.util.Collections;
import java.util.List;

import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.message.UserMessage;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.output.Response;

public interface ChatModel {
    String name();

    Response<AIMessage> generate(List<ChatMessage> messages);

    /**
     * Wraps the text as the only UserMessage in an immutable one-element list.
     */
    default Response<AIMessage> generate(String userMessage) {
        return generate(Collections.singletonList(new UserMessage(userMessage)));
    }

    default Response<AIMessage> generate(List<ChatMessage> messages, Tool tool) {
        return generate(messages, Collections.singletonList(tool));
    }

    /**
     * Default for models without tool support, which the single-tool overload also reaches.
     */
    default Response<AIMessage> generate(List<ChatMessage> messages, List<Tool> tools) {
        throw new UnsupportedOperationException("Tools not supported by this model");
    }

}
