/*
 * Holds the shared definition of a tool or agent: its name, export flag, prompts, action
 * expression, parameters, input references, before and after helper tool lists, their execution
 * models and free-form properties. The static merge overlays a JSON definition onto an existing
 * instance, touching only keys that are present, so several definitions can be layered in order.
 * toMap goes the other way and splits multi-line prompts into lists that merge can join back with
 * newlines. At run time genActionPrompt renders the action prompt with call data bound to
 * parameter names, and getActionExpression renders the action against the agent context.
 */
package kd.bos.gptas.autoact.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.executor.InvokeData;
import kd.bos.gptas.autoact.message.MessageStream;
import kd.bos.gptas.autoact.output.ReturnType;
import kd.bos.gptas.autoact.prompt.Prompt;
import kd.bos.gptas.autoact.prompt.PromptBuilder;
import kd.bos.gptas.autoact.prompt.var.MapVarProvider;
import kd.bos.gptas.autoact.prompt.var.MixedVarProvider;
import kd.bos.gptas.autoact.prompt.var.VarProvider;
import kd.bos.gptas.autoact.util.StringUtil;

/// agent和工具定义的公共特征
public class ToolImpl implements Tool {

    // region unmodifiable properties

    /// 是否可导出
    public static final String EXPORT = "export";

    /// 名称
    public static final String NAME = "name";

    /// 工具的任务提示词
    public static final String ACTION_PROMPT = "action_prompt";

    /// 工具的意图提示词
    public static final String INTENT_PROMPT = "intent_prompt";

    /// 返回值类型
    public static final String RETURN_TYPE = "return_type";

    /// 工具的参数
    public static final String PARAMETERS = "parameters";

    /// 动作表达式
    public static final String ACTION = "action";

    /// 工具任务执行模型类型
    public static final String ACTION_MODEL = "action_model";

    /// 前置辅助工具
    public static final String BEFORE_ACTION_TOOLS = "before_action_tools";

    /// 后置辅助工具
    public static final String AFTER_ACTION_TOOLS = "after_action_tools";

    /// 前置辅助工具执行模型类型
    public static final String BEFORE_ACTION_MODEL = "before_action_model";

    /// 后置辅助工具执行模型类型
    public static final String AFTER_ACTION_MODEL = "after_action_model";


    /**
     * Key of a JSON object whose entries are added into the properties map.
     */
    public static final String PROPERTIES = "properties";

    /// 工具的输入
    public static final String INPUT = "input";

    // endregion

    static <T extends Tool> void merge(JSONObject jsonObject, T tool) {
        // Each key is applied only when present in the JSON, so a missing key leaves the current
        // value or the constructor default in place; getBoolean yields null when export is absent.
        Boolean export = jsonObject.getBoolean(EXPORT);
        if (export != null) {
            tool.setExport(export);
        }
        String name = jsonObject.getString(NAME);
        if (name != null) {
            tool.setName(name);
        }
        // For an Agent the task prompt is read from the AgentImpl.SYSTEM_PROMPT key instead of
        // action_prompt, but both end up in actionPrompt.
        String actionPrompt = getPromptString(jsonObject, tool instanceof Agent ? AgentImpl.SYSTEM_PROMPT : ACTION_PROMPT);
        if (actionPrompt != null) {
            tool.setActionPrompt(actionPrompt);
        }
        String intentPrompt = getPromptString(jsonObject, INTENT_PROMPT);
        if (intentPrompt != null) {
            tool.setIntentPrompt(intentPrompt);
        }
        String returnType = jsonObject.getString(RETURN_TYPE);
        if (returnType != null) {
            tool.setReturnType(ReturnType.of(returnType));
        }

        String actionModel = jsonObject.getString(ACTION_MODEL);
        if (actionModel != null) {
            tool.setActionModel(ActionModel.of(actionModel));
        }

        String action = jsonObject.getString(ACTION);
        if (action != null) {
            tool.setAction(action);
        }


        // A present array replaces the whole list: it is cleared and refilled, so an empty array
        // empties it. This differs from properties and input, which are added to.
        JSONArray jsonArray = jsonObject.getJSONArray(BEFORE_ACTION_TOOLS);
        if (jsonArray != null) {
            List<String> beforeActionTools = tool.getBeforeActionTools();
            beforeActionTools.clear();
            int n = jsonArray.size();
            for (int i = 0; i < n; i++) {
                beforeActionTools.add(jsonArray.getString(i));
            }
        }

        jsonArray = jsonObject.getJSONArray(AFTER_ACTION_TOOLS);
        if (jsonArray != null) {
            List<String> afterActionTools = tool.getAfterActionTools();
            afterActionTools.clear();
            int n = jsonArray.size();
            for (int i = 0; i < n; i++) {
                afterActionTools.add(jsonArray.getString(i));
            }
        }

        String beforeActionModel = jsonObject.getString(BEFORE_ACTION_MODEL);
        if (beforeActionModel != null) {
            tool.setBeforeActionModel(BeforeOrAfterActionModel.of(beforeActionModel));
        }

        String afterActionModel = jsonObject.getString(AFTER_ACTION_MODEL);
        if (afterActionModel != null) {
            tool.setAfterActionModel(BeforeOrAfterActionModel.of(afterActionModel));
        }

        // Adds entries to the existing properties: keys also in the JSON are overwritten, other
        // existing keys survive.
        JSONObject properties = jsonObject.getJSONObject(PROPERTIES);
        if (properties != null) {
            tool.getProperties().putAll(properties);
        }
        // Each element becomes a ToolInput whose name maps to its ref; a later element with the
        // same name overwrites an earlier one, and existing entries are kept.
        JSONArray input = jsonObject.getJSONArray(INPUT);
        if (input != null) {
            Map<String, String> inputs = tool.getInput();
            int n = input.size();
            for (int i = 0; i < n; i++) {
                ToolInput ti = ToolInput.from(input.getJSONObject(i));
                inputs.put(ti.getName(), ti.getRef());
            }
        }
        // Parameters are matched by name against those already on the tool: a match is merged in
        // place, otherwise a new Parameter is appended. Example: existing [a, b] and JSON [b, c]
        // give [a, b', c], with b updated and order kept.
        JSONArray params = jsonObject.getJSONArray(PARAMETERS);
        if (params != null) {
            int N = params.size();
            Map<String, Parameter> parameterMap = new HashMap<>(N);
            // The lookup is built once from the existing parameters, before any JSON entry is
            // processed.
            for (Parameter parameter : tool.getParameters()) {
                parameterMap.put(parameter.getName(), parameter);
            }
            for (int i = 0; i < N; i++) {
                JSONObject p = params.getJSONObject(i);
                String parameterName = p.getString(Parameter.NAME);
                Parameter parameter = parameterMap.get(parameterName);
                if (parameter == null) {
                    parameter = new Parameter();
                    tool.getParameters().add(parameter);
                }
                Parameter.merge(p, parameter);
            }
        }
    }

    /**
     * Lets a prompt be written either as one string or as an array of lines. An array is joined
     * with '\n', so ["a", "b"] gives "a\nb". Any other value is turned into a string, and a
     * missing key gives null.
     */
    private static String getPromptString(JSONObject jsonObject, String name) {
        Object o = jsonObject.get(name);
        if (o instanceof JSONArray) {
            StringBuilder sb = new StringBuilder(64);
            JSONArray array = (JSONArray) o;
            int n = array.size();
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(array.get(i));
            }
            return sb.toString();
        } else {
            return o == null ? null : String.valueOf(o);
        }
    }


    // region properties

    private boolean export;
    private String name;
    private String actionPrompt;
    private String intentPrompt;
    private ReturnType returnType;
    /**
     * Protected and final: merge and subclasses change this list in place and never replace it.
     */
    protected final List<Parameter> parameters = new ArrayList<>();
    /**
     * TreeMap keeps keys sorted, so toMap emits properties and input in key order.
     */
    private final Map<String, Object> properties = new TreeMap<>();
    private final Map<String, String> input = new TreeMap<>();

    private String action;

    private ActionModel actionModel;
    protected final List<String> beforeActionTools = new ArrayList<>();
    protected final List<String> afterActionTools = new ArrayList<>();
    private BeforeOrAfterActionModel beforeActionModel;
    private BeforeOrAfterActionModel afterActionModel;

    // endregion

    ToolImpl() {
        // The setters called here are final, so no subclass override runs on a half-built object.
        // merge may later overwrite these defaults.
        setReturnType(ReturnType.AUTO);
        setActionModel(ActionModel.REACT);
        setBeforeActionModel(BeforeOrAfterActionModel.FLOW);
        setAfterActionModel(BeforeOrAfterActionModel.FLOW);
        setExport(true);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getActionPrompt() {
        return actionPrompt;
    }

    @Override
    public void setActionPrompt(String actionPrompt) {
        this.actionPrompt = actionPrompt;
    }

    @Override
    public String getIntentPrompt() {
        return intentPrompt;
    }

    @Override
    public void setIntentPrompt(String intentPrompt) {
        this.intentPrompt = intentPrompt;
    }

    @Override
    public ReturnType getReturnType() {
        return returnType;
    }

    @Override
    public final void setReturnType(ReturnType returnType) {
        this.returnType = returnType;
    }

    @Override
    public List<Parameter> getParameters() {
        return parameters;
    }

    @Override
    public String[] getParameterNames() {
        List<Parameter> parameters = getParameters();
        String[] names = new String[parameters.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = parameters.get(i).getName();
        }
        return names;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public Map<String, String> getInput() {
        return input;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public String getActionExpression(AgentContext ctx) {
        if (action == null) {
            return null;
        }
        return Prompt.builder().add(action).build(ctx.getContextVarProvider()).getContent();
    }

    @Override
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public ActionModel getActionModel() {
        return actionModel;
    }

    @Override
    public final void setActionModel(ActionModel actionModel) {
        this.actionModel = actionModel;
    }

    @Override
    public boolean isExport() {
        return export;
    }

    @Override
    public final void setExport(boolean export) {
        this.export = export;
    }

    @Override
    public List<String> getBeforeActionTools() {
        return beforeActionTools;
    }

    @Override
    public List<String> getAfterActionTools() {
        return afterActionTools;
    }

    @Override
    public BeforeOrAfterActionModel getBeforeActionModel() {
        return beforeActionModel;
    }

    @Override
    public final void setBeforeActionModel(BeforeOrAfterActionModel beforeActionModel) {
        this.beforeActionModel = beforeActionModel;
    }

    @Override
    public BeforeOrAfterActionModel getAfterActionModel() {
        return afterActionModel;
    }

    @Override
    public final void setAfterActionModel(BeforeOrAfterActionModel afterActionModel) {
        this.afterActionModel = afterActionModel;
    }

    @Override
    public String genActionPrompt(InvokeData data, VarProvider contextVarProvider) {
        String actionPrompt = getActionPrompt();
        // With no prompt the raw data is returned: a single value as its text, otherwise
        // "key:value" pairs joined by commas in the map's iteration order, e.g. a=1, b=2 gives
        // "a:1,b:2".
        if (StringUtil.isEmpty(actionPrompt)) {
            if (data.isSingleValue()) {
                return String.valueOf(MessageStream.textOf(data.getSingleValue()));
            }
            StringBuilder prompt = new StringBuilder();
            int i = 0;
            Map<String, Object> all = data.getAll();
            for (Map.Entry<String, Object> item : all.entrySet()) {
                if (i > 0) {
                    prompt.append(',');
                }
                prompt.append(item.getKey())
                        .append(':')
                        .append(MessageStream.textOf(item.getValue()));
                i++;
            }
            return prompt.toString();
        }
        List<Parameter> parameterList = getParameters();
        Map<String, Object> varMap = new HashMap<>();
        if (data.isSingleValue()) {
            // A single value is bound only when there are no input references and exactly one
            // parameter. Otherwise nothing is bound and the prompt sees only context variables.
            if (getInput().isEmpty() && parameterList.size() == 1) {
                varMap.put(parameterList.get(0).getName(), data.getSingleValue());
            }
        } else {
            Map<String, Object> all = data.getAll();
            // Only keys that match declared parameter names are bound; extra keys in the call data
            // are ignored.
            for (Parameter parameter : parameterList) {
                String name = parameter.getName();
                if (all.containsKey(name)) {
                    varMap.put(name, all.get(name));
                }
            }
        }
        PromptBuilder pb = new PromptBuilder();
        pb.add(actionPrompt);

        VarProvider provider;
        // With no bound variables the context provider is used as is; otherwise a MixedVarProvider
        // combines the call variables with the context ones.
        if (varMap.isEmpty()) {
            provider = contextVarProvider;
        } else {
            provider = new MixedVarProvider(new MapVarProvider(varMap), contextVarProvider);
        }
        return pb.build(provider).getContent();
    }

    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the keys in the order they are put here. Input, the tool lists and
        // properties are put as the instance's own collections.
        Map<String, Object> mm = new LinkedHashMap<>();
        mm.put(NAME, getName());
        mm.put(EXPORT, isExport());
        mm.put(INTENT_PROMPT, getPromptForToMap(getIntentPrompt()));
        mm.put(ACTION_PROMPT, getPromptForToMap(getActionPrompt()));
        // The models are stored by enum name, while the return type is put as the ReturnType
        // object itself.
        mm.put(ACTION_MODEL, getActionModel().name());
        mm.put(ACTION, getAction());
        mm.put(INPUT, getInput());
        List<Map<String, Object>> ps = new ArrayList<>(parameters.size());
        for (Parameter p : getParameters()) {
            ps.add(p.toMap());
        }
        mm.put(PARAMETERS, ps);
        mm.put(RETURN_TYPE, getReturnType());
        mm.put(BEFORE_ACTION_TOOLS, getBeforeActionTools());
        mm.put(BEFORE_ACTION_MODEL, getBeforeActionModel().name());
        mm.put(AFTER_ACTION_TOOLS, getAfterActionTools());
        mm.put(AFTER_ACTION_MODEL, getAfterActionModel().name());
        mm.put(PROPERTIES, getProperties());
        return mm;
    }

    /**
     * Null or empty is returned unchanged, as is a single-line prompt. A multi-line prompt becomes
     * a list of lines: "a\nb" gives ["a", "b"]. split drops trailing empty lines.
     */
    protected Object getPromptForToMap(String prompt) {
        if (prompt == null || prompt.isEmpty()) {
            return prompt;
        }
        String[] strings = prompt.split("\n");
        if (strings.length == 1) {
            return prompt;
        }
        return Arrays.asList(strings);
    }

    @Override
    public String toString() {
        // Returns only the name, which is null until set.
        return name;
    }
}
