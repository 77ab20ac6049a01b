package kd.bos.gptas.autoact.output.parser;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.output.AbstractOutputParser;

public abstract class AbstractExecScriptParser<T> extends AbstractOutputParser<T> {
	public static final String VAR_RETURN = "__result";

	protected final String language;
	protected final Class<?> returnType;
	protected final AgentContext ctx;

	public AbstractExecScriptParser(String language, Class<?> returnType, AgentContext ctx) {
		this.language = language;
		this.returnType = returnType;
		this.ctx = ctx;
	}

	@Override
	public T parse(String text) {
		String script = CodeBlockExtractor.extractFirst(language, text);
		// Only a let or const that begins a statement becomes var; words and strings keep theirs.
		script = script.replaceAll("(?m)(^\\s*|[;{(:]\\s*)(let|const) ", "$1var ");
		script = addResultCode(script);

		if (AgentContext.getCurrent().isVerbose() && logger.isInfoEnabled()) {
			logger.info("Execute " + language + "\n-------------------------------------\n" + script + "\n-------------------------------------");
		}

		return execute(script);
	}

	//添加__result=表达式，以便获取执行结果
	static String addResultCode(String code) {
		String[] parts = code.split("\n");
		String lastPart = parts[parts.length - 1];

		if (lastPart.startsWith("console.log")) {
			parts[parts.length - 1] = "var " + VAR_RETURN + '=' + lastPart.substring(11);
		} else if (lastPart.startsWith("var ")) {
			// "var x = 1;" and "var x;" both name x.
			String varName = lastPart.substring(3).split("[=;]")[0].trim();
			parts[parts.length - 1] = lastPart + "\nvar " + VAR_RETURN + '=' + varName + ';';
		} else if (!lastPart.startsWith("var " + VAR_RETURN) && !lastPart.trim().startsWith("}")) {
			// A closing brace ends a block, not an expression; the script sets the result itself.
			parts[parts.length - 1] = "var " + VAR_RETURN + "=(" + lastPart.replace(";", "") + ");";
		}

		return String.join("\n", parts);
	}

	protected abstract T execute(String script);
}
