/*
 * Runs a tool by calling a Java method reflectively on a fixed target object, first turning
 * loosely typed model output into the method's typed parameters. A single parameter takes the
 * whole argument converted to its type. Several parameters are filled by name from context
 * variables, else from a JSON object parsed from the argument. Any required parameter still empty
 * is asked of the user through that parameter's input tool, repeating until the answer converts.
 * Exceptions thrown by the method come back as MethodExecuteException carrying the target's
 * message.
 */
package kd.bos.gptas.autoact.agent.executor;

import com.alibaba.fastjson.JSONException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.interact.Interactions;
import kd.bos.gptas.autoact.def.ToolAction;
import kd.bos.gptas.autoact.exception.AgentInteractException;
import kd.bos.gptas.autoact.exception.ExceptionUtil;
import kd.bos.gptas.autoact.exception.MethodExecuteException;
import kd.bos.gptas.autoact.exception.NoScriptCodeBlockException;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.autoact.model.Action;
import kd.bos.gptas.autoact.model.ActionType;
import kd.bos.gptas.autoact.model.Parameter;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.output.convert.LLMConverter;
import kd.bos.gptas.autoact.output.parser.CodeBlockExtractor;
import kd.bos.gptas.autoact.util.JsonUtil;
import kd.bos.gptas.autoact.util.StringUtil;

public class MethodAction<R> implements Action<R, Object>, Logable {

    private final Tool tool;
    private final Object object;
    private final Method method;
    private final AgentContext ctx;

    public MethodAction(Tool tool, Object object, Method method, AgentContext ctx) {
        this.tool = tool;
        this.object = object;
        this.method = method;
        this.ctx = ctx;
        // Lets methods that are not public be called later through invoke.
        this.method.setAccessible(true);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.METHOD;
    }

    @Override
    public Class<?> getReturnType() {
        return this.method.getReturnType();
    }

    @Override
    @ToolAction
    public R act(Object arguments) {
        Object[] args = new Object[this.method.getParameterCount()];
        Class<?>[] parameterTypes = this.method.getParameterTypes();
        try {
            if (args.length != 0) {
                // A single parameter gets the whole argument, with no lookup by name.
                if (args.length == 1) {
                    args[0] = LLMConverter.convert(arguments, parameterTypes[0], ctx);
                } else {
                    Map<String, String> inputs = this.tool.getInput();
                    Map<String, Object> map = new HashMap<>(4);
                    // Context variables come first: each parameter is read by the expression its
                    // name maps to in the tool's input, or by its own name when unmapped, and null
                    // results are skipped.
                    for (Parameter parameter : this.tool.getParameters()) {
                        String name = parameter.getName();
                        String ref = inputs.get(name);
                        Object value = ctx.getContextVarProvider().getByExpression(ref == null ? name : ref);
                        if (value != null) {
                            map.put(name, value);
                        }
                    }

                    // The argument itself is parsed as a JSON object only when no context variable
                    // matched.
                    if (map.isEmpty()) {
                        arguments = MessageStream.textOf(arguments);
                        try {
                            Map<String, Object> jsonMap;
                            if (arguments instanceof String) {
                                try {
                                    // Text such as a reply with a fenced json block uses the first
                                    // such block; text without one is parsed whole.
                                    String json = CodeBlockExtractor.extractFirst("json", (String) arguments);
                                    jsonMap = JsonUtil.parseObject(json);
                                } catch (NoScriptCodeBlockException e) {
                                    jsonMap = JsonUtil.parseObject((String) arguments);
                                }
                            } else {
                                // Other objects go through a JSON round trip so that their fields
                                // can be read as map keys.
                                jsonMap = JsonUtil.parseObject(JsonUtil.toJSONString(arguments));
                            }
                            // Keys not named by a parameter are ignored; if parsing fails, the
                            // exception is swallowed and the map stays empty, leaving required
                            // parameters to be asked for.
                            for (Parameter parameter : this.tool.getParameters()) {
                                String name = parameter.getName();
                                if (jsonMap.containsKey(name)) {
                                    map.put(name, jsonMap.get(name));
                                }
                            }
                        } catch (Exception ignore) {
                        }
                    }
                    // Index i pairs tool parameters with method parameter types by position, so
                    // the tool's parameter list must match the method's in order and count.
                    int i = 0;
                    for (Parameter parameter : this.tool.getParameters()) {
                        String name = parameter.getName();
                        Object arg;
                        // An optional parameter is converted even when absent, passing null to the
                        // converter; a required one counts as present only when its value is
                        // neither null nor an empty string.
                        if (!parameter.isRequired()
                                || (map.containsKey(name) && !"".equals(map.get(name)) && null != map.get(name))) {
                            arg = LLMConverter.convert(map.get(name), parameterTypes[i], ctx);
                        } else {
                            try {
                                // 输入
                                String desc = parameter.getDescription();
                                // The description doubles as the prompt and falls back to the
                                // parameter name.
                                if (StringUtil.isEmpty(desc)) {
                                    desc = name;
                                }
                                String inputTool = parameter.getInputTool();
                                if (StringUtil.isEmpty(inputTool)) {
                                    throw new AgentInteractException("Required parameter \"" + name + "\" has no value, and not set input box:" + desc);
                                }
                                // Loops until an answer converts to the parameter type: a
                                // RuntimeException from conversion asks again, and a null answer
                                // cancels with AgentInteractException.
                                while(true) {
                                    arg = Interactions.askInput(inputTool, desc, this.ctx);
                                    if (arg == null) {
                                        throw new AgentInteractException("Cancel cause no input: " + desc);
                                    } else {
                                        try {
                                            arg = LLMConverter.convert(arg, parameterTypes[i], ctx);
                                        } catch (RuntimeException e) {
                                            continue;
                                        }
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // Errors from asking, such as a cancelled input, end act here
                                // instead of leaving the parameter empty.
                                throw ExceptionUtil.asRuntimeException(e);
                            }
                        }
                        args[i] = arg;
                        i++;
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException while building arguments can fall back only for a one-parameter
            // method, which takes the raw argument converted once more; with several parameters
            // the failure names the tool, the method signature and the argument.
            if (parameterTypes.length != 1) {
                throw new MethodExecuteException("Tool #" + this.tool.getName() + " of " + method.getDeclaringClass()
                        + '#' + method.getName() + Arrays.asList(method.getParameterTypes())
                        + " can't invoke with argument: " + arguments);
            }
            args[0] = LLMConverter.convert(arguments, parameterTypes[0], ctx);
        }

        try {
            Object result = this.method.invoke(this.object, args);
            @SuppressWarnings("unchecked")
            R r = (R) result;
            return r;
        } catch (InvocationTargetException e) {
            // The exception thrown inside the method is unwrapped; its message, or its class name
            // when it has none, becomes the MethodExecuteException message, with the original kept
            // as cause.
            Throwable t = e.getTargetException();
            String msg = t.getMessage();
            if (msg == null) {
                msg = t.getClass().getSimpleName();
            }
            throw new MethodExecuteException(msg, t);
        } catch (IllegalAccessException e) {
            throw new MethodExecuteException(e);
        }
    }

}
