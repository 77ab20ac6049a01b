package kd.bos.gptas.autoact;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.message.AIMessage;
import kd.bos.gptas.autoact.message.ChatMessage;
import kd.bos.gptas.autoact.output.Response;

/** A chat model of the tests: records the last message of each call and answers by a rule. */
public final class RecordingChatModel implements ChatModel {

    public final List<String> calls = new ArrayList<>();
    private final UnaryOperator<String> answer;

    public RecordingChatModel(UnaryOperator<String> answer) {
        this.answer = answer;
    }

    @Override
    public String name() {
        return "Recording";
    }

    @Override
    public Response<AIMessage> generate(List<ChatMessage> messages) {
        String text = messages.get(messages.size() - 1).getMessage();
        calls.add(text);
        return new Response<>(new AIMessage(answer.apply(text)));
    }
}
