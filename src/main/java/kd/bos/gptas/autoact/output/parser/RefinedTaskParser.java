package kd.bos.gptas.autoact.output.parser;

import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.model.TaskAction;
import kd.bos.gptas.autoact.output.AbstractOutputParser;

public final class RefinedTaskParser extends AbstractOutputParser<TaskAction> {
	private final ChatModel chatModel;

	public RefinedTaskParser(ChatModel chatModel) {
		this.chatModel = chatModel;
	}

	@Override
	public TaskAction parse(String text) {
		return null;
	}

}
