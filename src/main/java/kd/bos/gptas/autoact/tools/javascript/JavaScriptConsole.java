package kd.bos.gptas.autoact.tools.javascript;

/**
 * The console object of the scripts: console.log prints its arguments to standard output.
 */
public class JavaScriptConsole {

	public void log(Object... args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(args[i]);
		}
		System.out.println(sb);
	}
}
