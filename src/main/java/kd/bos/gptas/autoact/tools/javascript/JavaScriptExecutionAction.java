package kd.bos.gptas.autoact.tools.javascript;

import java.util.Date;
import java.util.HashMap;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.def.ToolAction;
import kd.bos.gptas.autoact.exception.ExecuteScriptException;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.ActionType;
import kd.bos.gptas.autoact.output.convert.LLMConverter;
import kd.bos.gptas.autoact.output.parser.AbstractExecScriptParser;

public class JavaScriptExecutionAction<R> implements Action<R, String> {
	
	private Class<?> returnType;
	
	private AgentContext ctx;
	
	// A javascript console object shared by all JavaScriptExecutionAction objects
	private static final JavaScriptConsole console = new JavaScriptConsole();
	
	public JavaScriptExecutionAction(Class<?> returnType, AgentContext ctx) {
		this.returnType = returnType;
		this.ctx = ctx;
	}

	@Override
	public ActionType getActionType() {
		return ActionType.SCRIPT;
	}

	@Override
	@ToolAction
	@SuppressWarnings({"unchecked"})
	public R act(String script) {
		// A fresh engine per call keeps globals of one script out of the next; only the console
		// object is shared.
		ScriptEngine engine = createSecureScriptEngine();
		try {
			// insert javascript console object
			engine.put("console", console);
			engine.eval(script);
			// the script is expected to store its result in __result
			Object result = engine.get(AbstractExecScriptParser.VAR_RETURN);
			// Mirrors are turned into host objects first so LLMConverter gets plain lists, maps
			// and values.
			result = getHostValue(result);
			result = LLMConverter.convert(result, returnType, ctx);
			return (R)result;
		}
		catch (ScriptException e) {
			throw new ExecuteScriptException("Execute javascript error: " + script, e);
		}
	}
	
	/**
	 * Create a secure script engine with the Java globals disabled
	 * and no access to Java classes from the script.
	 */
	private ScriptEngine createSecureScriptEngine() {
		NashornScriptEngineFactory factory = new NashornScriptEngineFactory();
		// "--no-java" and a class filter that rejects every name keep scripts away from Java
		// classes; Java is also cleared in the bindings.
		ScriptEngine engine = factory.getScriptEngine(new String[] {"--no-java"},
				JavaScriptExecutionAction.class.getClassLoader(), className -> false);
		Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
		bindings.put("Java", null);
		return engine;
	}
	
	/** Convert js object to pure host java object **/
	private Object getHostValue(Object o) {
		if (o instanceof ScriptObjectMirror) {
			ScriptObjectMirror mirror = (ScriptObjectMirror)o;
			// Functions become their string form; arrays become lists, converting each element the
			// same way.
			if (mirror.isFunction()) {
				return o.toString();
			}
			else if (mirror.isArray()) {
				return mirror.values().stream().map(e -> getHostValue(e)).collect(Collectors.toList());
			}
			else if (returnType != null && Date.class.isAssignableFrom(returnType)) {
				return mirror.callMember("getTime");
			}
			else {
				// HashMap takes null values, which Collectors.toMap rejects.
				return mirror.entrySet().stream().collect(HashMap::new, (m, e) -> m.put(e.getKey(), getHostValue(e.getValue())), HashMap::putAll);
			}
		}
		else {
			// Values that are not script mirrors pass through unchanged.
			return o;
		}
	}
}
