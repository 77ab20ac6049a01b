/*
 * Holds named values passed into or returned from a tool call in a hash map, built either from
 * parallel name and value arrays or by wrapping one result under a reserved key. Callers turn it
 * back into typed method arguments by name through LLMConverter, or into one typed value. A map
 * with exactly one entry yields that entry's value, while a larger map is converted as a whole.
 * toString follows the same split, printing the lone value or the map as JSON.
 */
package kd.bos.gptas.autoact.agent.executor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.log.Logable;
import kd.bos.gptas.autoact.model.Tool;
import kd.bos.gptas.autoact.output.convert.LLMConverter;
import kd.bos.gptas.autoact.util.JsonUtil;

public final class InvokeData implements Logable {

    /**
     * Key under which a lone result is stored; the single-value checks look at the entry count,
     * not at this key.
     */
    private static final String SINGLE_VALUE_KEY = "__input__";

    public static InvokeData fromArguments(Tool methodTool, Object[] values) {
        return fromArguments(methodTool.getParameterNames(), values);
    }

    public static InvokeData fromArguments(String[] names, Object[] values) {
        // Names and values pair by position, so both arrays must have the same length; a repeated
        // name keeps the later value.
        if (names.length != values.length) {
            throw new IllegalArgumentException("The number of argument names and values does not match(Names: "
                    + Arrays.toString(names)
                    + ", Values:" + Arrays.toString(values) + ").");
        }
        InvokeData data = new InvokeData();
        int i = 0;
        for (String name : names) {
            data.put(name, values[i++]);
        }
        return data;
    }

    public static InvokeData fromResult(Object value) {
        // An existing instance is returned unchanged rather than nested under the single-value
        // key.
        if (value instanceof InvokeData) {
            return (InvokeData) value;
        }
        InvokeData data = new InvokeData();
        data.setSingleValue(value);
        return data;
    }

    private final Map<String, Object> dataWrapper;

    private InvokeData() {
        this.dataWrapper = new HashMap<>();
    }

    public void put(String key, Object value) {
        this.dataWrapper.put(key, value);
    }

    public void putAll(Map<String, Object> map){
        this.dataWrapper.putAll(map);
    }

    public Object get(String key) {
        return this.dataWrapper.get(key);
    }

    public Map<String, Object> getAll() {
        return Collections.unmodifiableMap(this.dataWrapper);
    }

    public boolean isSingleValue() {
        // True for any one-entry map whatever its key, so data built by fromArguments from one
        // name also counts as single.
        return this.dataWrapper.size() == 1;
    }

    public void setSingleValue(Object value) {
        put(SINGLE_VALUE_KEY, value);
    }

    public Object getSingleValue() {
        // Returns the first value in hash order, which is the only one when isSingleValue holds;
        // on an empty map the iterator throws NoSuchElementException.
        return this.dataWrapper.values().iterator().next();
    }

    @Override
    public String toString() {
        return isSingleValue() ? String.valueOf(getSingleValue())
                : JsonUtil.toJSONString(this.dataWrapper);
    }

    public Object[] toArguments(String[] argumentNames, Class<?>[] argumentTypes, AgentContext ctx){
        if (argumentNames.length != argumentTypes.length) {
            throw new IllegalArgumentException("The number of argument names and values does not match(Names: "
                    + Arrays.toString(argumentNames) + ", Values:" + Arrays.toString(argumentTypes) + ").");
        }
        Object[] ret = new Object[argumentNames.length];
        for (int i = 0; i < argumentNames.length; i++) {
            // A name with no entry hands null to the converter, so the result always has one slot
            // per name.
            ret[i] = LLMConverter.convert(this.get(argumentNames[i]), argumentTypes[i], ctx);
        }
        return ret;
    }

    public <T> T toArgument(Class<T> parameterType, AgentContext ctx) {
        return toReturn(parameterType, ctx);
    }

    public <T> T toReturn(Class<T> returnType, AgentContext ctx) {
        // Example: data {"x": 5} converts 5 itself to the target type, while {"x": 5, "y": 6}
        // converts the whole map.
        if (isSingleValue()) {
            return LLMConverter.convert(getSingleValue(), returnType, ctx);
        }
        return LLMConverter.convert(this.dataWrapper, returnType, ctx);
    }
}
