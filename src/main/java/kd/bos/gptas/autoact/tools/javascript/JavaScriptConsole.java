package kd.bos.gptas.autoact.tools.javascript;

import kd.bos.gptas.autoact.util.StringUtil;

/**
 * The console object of the scripts: console.log prints its arguments to standard output.
 */
public class JavaScriptConsole {

	public void log(Object... args) {
		System.out.println(StringUtil.join(" ", args));
	}
}
