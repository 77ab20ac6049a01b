/*
 * Sets the language the base parser looks for in code blocks, typescript by default. The protected
 * constructor lets subclasses pick another language tag while keeping this execute step.
 */
package kd.bos.gptas.autoact.output.parser;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.util.Todo;

public class ExecTypeScriptParser<T> extends AbstractExecScriptParser<T> {
	public ExecTypeScriptParser(Class<?> returnType, AgentContext ctx) {
		super("typescript", returnType, ctx);
	}

	protected ExecTypeScriptParser(String language, Class<?> returnType, AgentContext ctx) {
		super(language, returnType, ctx);
	}

	@Override
	protected T execute(String script) {
		Todo.todo("Executes the " + language + " script and gets the return value of the script.");
		return (T) script;
	}
}
