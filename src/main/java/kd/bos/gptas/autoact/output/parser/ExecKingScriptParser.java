/*
 * Sets the script language to kingscript and keeps the TypeScript parser's execute step.
 */
package kd.bos.gptas.autoact.output.parser;

import kd.bos.gptas.autoact.agent.AgentContext;

public class ExecKingScriptParser<T> extends ExecTypeScriptParser<T> {
	public ExecKingScriptParser(Class<?> returnType, AgentContext ctx) {
		super("kingscript", returnType, ctx);
	}
}
