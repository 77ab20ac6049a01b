/*
 * Runs the script taken from a javascript block on a JavaScriptExecutionAction, built once per
 * parser from the return type and the agent context, and returns its result as T.
 */
package kd.bos.gptas.autoact.output.parser;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.tools.javascript.JavaScriptExecutionAction;

public class ExecJavaScriptParser<T> extends AbstractExecScriptParser<T> {
	private JavaScriptExecutionAction<T> executor;

	public ExecJavaScriptParser(Class<T> returnType, AgentContext ctx) {
		super("javascript", returnType, ctx);
		executor = new JavaScriptExecutionAction<>(returnType, ctx);
	}

	@Override
	protected T execute(String script) {
		return executor.act(script);
	}
}
