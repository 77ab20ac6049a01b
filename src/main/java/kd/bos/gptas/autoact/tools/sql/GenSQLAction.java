/*
 * Tool action from a string parameter to a string result, exposed for tool use by @ToolAction.
 */
package kd.bos.gptas.autoact.tools.sql;

import kd.bos.gptas.autoact.def.ToolAction;
import kd.bos.gptas.autoact.model.Action;

public class GenSQLAction implements Action<String, String> {

	@Override
	@ToolAction
	public String act(String param) {
		return null;
	}

}
