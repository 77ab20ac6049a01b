package kd.bos.gptas.autoact.output.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.gptas.autoact.llm.ChatModel;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.TaskAction;
import kd.bos.gptas.autoact.output.AbstractOutputParser;
import kd.bos.gptas.autoact.util.RetryUtils;

public final class RefinedTaskParser extends AbstractOutputParser<TaskAction> {
	// "i: text", two spaces of indent for each level below the first, as TaskAction.act writes it
	private static final Pattern NUMBERED_LINE = Pattern.compile("^( *)\\d+[:.] +(.+)$");

	private final ChatModel chatModel;

	public RefinedTaskParser(ChatModel chatModel) {
		this.chatModel = chatModel;
	}

	/**
	 * Numbered lines become the subtasks of the returned root, nested by indent; other lines are
	 * skipped, so a reply with no numbered line gives a root without subtasks. Every task runs its
	 * text on the chat model and gives the reply's text.
	 */
	@Override
	public TaskAction parse(String text) {
		Action<String, String> executor = msg -> RetryUtils.withRetry(() -> chatModel.generate(msg)).getResult().getMessage();
		TaskAction root = new TaskAction(executor);
		// parents.get(n) is the last task seen at level n, the root being level 0
		List<TaskAction> parents = new ArrayList<>();
		parents.add(root);
		for (String line : text.split("\n")) {
			Matcher m = NUMBERED_LINE.matcher(line);
			if (!m.matches()) {
				continue;
			}
			// A level deeper than the last task's child is taken as that child.
			int level = Math.min(m.group(1).length() / 2 + 1, parents.size());
			TaskAction task = new TaskAction(m.group(2).trim(), executor);
			parents.get(level - 1).addSub(task);
			parents.subList(level, parents.size()).clear();
			parents.add(task);
		}
		return root;
	}

}
