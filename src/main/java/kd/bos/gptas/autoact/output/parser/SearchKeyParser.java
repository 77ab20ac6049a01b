/*
 * Asks the chat model, with retries, to pull the search key out of a search command, and returns
 * the model's reply.
 */
package kd.bos.gptas.autoact.output.parser;

import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.output.AbstractOutputParser;
import kd.bos.gptas.autoact.util.RetryUtils;
import kd.bos.gptas.autoact.util.StringUtil;

public final class SearchKeyParser extends AbstractOutputParser<String> {
	private final ChatModel chatModel;

	public SearchKeyParser(ChatModel chatModel) {
		this.chatModel = chatModel;
	}

	@Override
	public String parse(String text) {
		return extractTheSearchKeys(text);
	}

	private String extractTheSearchKeys(String msg) {
		String prompt = "This is search command: " + msg + "\n Please Extract the search key, only reply the key, nothing else.";
		String arguments = RetryUtils.withRetry(() -> chatModel.generate(prompt)).getResult().getMessage();
		// A reply with an ASCII colon, or failing that a full-width one, keeps only the trimmed
		// text after the first one, passed through StringUtil.unwrapDoubleQuote, e.g. "Key: cats"
		// keeps "cats". With no colon the reply is returned whole.
		int index = arguments.indexOf(":");
		if (index == -1) {
			index = arguments.indexOf("：");
		}
		if (index != -1) {
			arguments = StringUtil.unwrapDoubleQuote(arguments.substring(index + 1).trim());
		}
		return arguments;
	}
}
