/*
 * Builds agent definitions in two stages. _from reads the @Agent annotation on a class and turns
 * each @Tool method into a ToolImpl with its @P parameters. Each JSON definition is then merged
 * over the result in turn, so later sources override earlier ones. An agent is itself a tool: it
 * inherits ToolImpl's fields, keeps its system prompt in the inherited action prompt and starts
 * with one string input parameter. toMap serialises the whole definition, nested tools included.
 */
package kd.bos.gptas.autoact.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.gptas.autoact.agent.AgentProxy;
import kd.bos.gptas.autoact.def.KV;
import kd.bos.gptas.autoact.def.P;
import kd.bos.gptas.autoact.exception.AgentDefineError;
import kd.bos.gptas.autoact.output.ReturnType;
import kd.bos.gptas.autoact.util.StringUtil;

public class AgentImpl extends ToolImpl implements Agent {

  /**
   * Separator in a JSON name that introduces an alias; _merge keeps only the text after its last
   * occurrence.
   */
  public static final String NAME_AS = " as ";
  public static final String APP_ID = "app_id";
  public static final String SYSTEM_PROMPT = "system_prompt";
  public static final String DEFAULT_TOOL = "default_tool";
  public static final String DEFAULT_ACTION = "default_action";
  public static final String TOOLS = "tools";
  public static final String EXTERNAL_TOOLS = "external_tools";
  public static final String LLM = "llm";

  /**
   * With null varargs the annotation-based agent is returned as is. Otherwise each JSON object is
   * merged in array order onto that same agent instance.
   */
  public static Agent from(Class<?> agentCls, JSONObject... jsonDefinitions) {
    Agent an = _from(agentCls);
    if (jsonDefinitions == null) {
      return an;
    }
    for (JSONObject jd : jsonDefinitions) {
      an = _merge(jd, an);
    }
    return an;
  }

  private static Agent _from(Class<?> agentCls) {
    // A null class and a class without the annotation both end in IllegalArgumentException; for
    // null the message starts with "null".
    final kd.bos.gptas.autoact.def.Agent aa = agentCls == null ? null : agentCls.getAnnotation(kd.bos.gptas.autoact.def.Agent.class);
    if (aa == null) {
      throw new IllegalArgumentException(agentCls + " is not an agent class.");
    }

    final AgentImpl agent = new AgentImpl(agentCls);
    agent.setAppId(aa.appId());
    agent.externalTools.addAll(Arrays.asList(aa.externalTools()));
    agent.setDefaultTool(aa.defaultTool());
    agent.setDefaultAction(aa.defaultAction());
    agent.setLlm(aa.llm());

    agent.setName(kd.bos.gptas.autoact.def.Agent.Names.getAgentName(agentCls));
    // Prompt arrays are joined with newlines, so {"a", "b"} becomes "a\nb".
    agent.setIntentPrompt(getPromptString(aa.intentPrompt()));
    agent.setSystemPrompt(getPromptString(aa.systemPrompt()));
    // Replaces the REACT default that the constructor set.
    agent.setActionModel(aa.actionModel());
    agent.setReturnType(aa.returnType());
    agent.setAction(aa.action());
    agent.getBeforeActionTools().addAll(Arrays.asList(aa.beforeActionTools()));
    agent.getAfterActionTools().addAll(Arrays.asList(aa.afterActionTools()));
    agent.setBeforeActionModel(aa.beforeActionModel());
    agent.setAfterActionModel(aa.afterActionModel());

    final Map<String, Object> agentProperties = agent.getProperties();
    // A key repeated in the annotation keeps its last value, because a later put replaces an
    // earlier one.
    for (KV kv : aa.properties()) {
      agentProperties.put(kv.key(), kv.value());
    }

    // getMethods includes inherited public methods, so tool methods declared on superclasses or
    // interfaces are picked up too.
    for (Method method : agentCls.getMethods()) {
      if (Modifier.isPublic(method.getModifiers())) {
        final kd.bos.gptas.autoact.def.Tool at = method.getAnnotation(kd.bos.gptas.autoact.def.Tool.class);
        if (at != null) {
          final Tool tool = new ToolImpl();

          tool.setExport(at.export());
          tool.setName(StringUtil.isEmpty(at.name()) ? method.getName() : at.name());
          tool.setIntentPrompt(getPromptString(at.intentPrompt()));
          tool.setActionPrompt(getPromptString(at.actionPrompt()));
          // A return type given in the annotation wins over the one worked out from the Java type.
          tool.setReturnType(at.returnType() != ReturnType.AUTO ? at.returnType() : ReturnType.from(method.getReturnType()));
          tool.setActionModel(at.actionModel());

          // Abstract methods, such as interface methods, get no action here. Concrete ones are
          // addressed as class name, '#', method name, e.g. "pkg.MyAgent#lookup".
          if (!Modifier.isAbstract(method.getModifiers())) {
            tool.setAction(agentCls.getName() + '#' + method.getName());
          }

          tool.getBeforeActionTools().addAll(Arrays.asList(at.beforeActionTools()));
          tool.getAfterActionTools().addAll(Arrays.asList(at.afterActionTools()));
          tool.setBeforeActionModel(at.beforeActionModel());
          tool.setAfterActionModel(at.afterActionModel());

          final Map<String, Object> toolProperties = tool.getProperties();
          for (KV kv : at.properties()) {
            toolProperties.put(kv.key(), kv.value());
          }

          final Map<String, String> inputProperties = tool.getInput();
          for (KV kv : at.input()) {
            inputProperties.put(kv.key(), kv.value());
          }

          final java.lang.reflect.Parameter[] parameters = method.getParameters();
          final List<Parameter> toolParameters = tool.getParameters();
          // Every parameter must carry @P, and the first unmarked one aborts the whole build with
          // AgentDefineError. The type stored is the Java class name, e.g. "java.lang.String",
          // unlike the plain "string" of the agent's own input parameter.
          for (java.lang.reflect.Parameter p : parameters) {
            final P ap = p.getAnnotation(P.class);
            if (ap == null) {
              throw new AgentDefineError(agentCls.getName() + "#" + method.getName() + "'s  parameters should mark with @P.");
            }
            final Parameter tp = new Parameter();
            tp.setName(ap.value());
            tp.setType(p.getType().getName());
            tp.setDescription(ap.desc());
            tp.setInputTool(ap.inputTool());
            tp.setRequired(ap.required());
            toolParameters.add(tp);
          }
          // Tools keep the order getMethods gave, and findMethodTool returns the first match in
          // this list.
          agent.internalTools.add(tool);
        }
      }
    }

    return agent;
  }

  /**
   * Applies one JSON definition in place and returns the same agent. The cast holds because from
   * only passes agents built by _from. After merge runs, only agent keys that are present with a
   * non-null value overwrite fields, so absent keys leave annotation values untouched.
   */
  private static Agent _merge(JSONObject jsonObject, Agent agent) {

    merge(jsonObject, (AgentImpl) agent);

    String name = jsonObject.getString(NAME);
    // An alias after the last " as " replaces the name, so "base as sales" gives "sales" and "a as
    // b as c" gives "c"; trim strips surrounding spaces.
    if (name != null && name.contains(NAME_AS)) {
      agent.setName(name.substring(name.lastIndexOf(NAME_AS) + NAME_AS.length()).trim());
    }

    String appId = jsonObject.getString(APP_ID);
    if (appId != null) {
      agent.setAppId(appId);
    }
    String defaultTool = jsonObject.getString(DEFAULT_TOOL);
    if (defaultTool != null) {
      agent.setDefaultTool(defaultTool);
    }
    String defaultAction = jsonObject.getString(DEFAULT_ACTION);
    if (defaultAction != null) {
      agent.setDefaultAction(defaultAction);
    }
    String llm = jsonObject.getString(LLM);
    if (llm != null) {
      agent.setLlm(llm);
    }

    // Entries are matched by name to existing internal tools and merged into them. An entry that
    // matches none is added as a fresh ToolImpl and then merged, so JSON can both adjust tools and
    // add new ones.
    JSONArray tools = jsonObject.getJSONArray(TOOLS);
    if (tools != null) {
      Map<String, Tool> toolMap = new HashMap<>(agent.getInternalTools().size() + 4);
      for (Tool tool : agent.getInternalTools()) {
        toolMap.put(tool.getName(), tool);
      }
      int n = tools.size();
      for (int i = 0; i < n; i++) {
        JSONObject p = tools.getJSONObject(i);
        Tool tool = toolMap.get(p.getString(NAME));
        if (tool == null) {
          tool = new ToolImpl();
          ((AgentImpl) agent).internalTools.add(tool);
        }
        Tool.merge(p, tool);
      }
    }

    // External tool names are unioned through a HashSet. Duplicates collapse, and afterwards the
    // list follows the set's iteration order rather than insertion order.
    JSONArray refTools = jsonObject.getJSONArray(EXTERNAL_TOOLS);
    if (refTools != null) {
      Set<String> set = new HashSet<>(((AgentImpl) agent).externalTools);
      int n = refTools.size();
      for (int i = 0; i < n; i++) {
        set.add(refTools.getString(i));
      }
      ((AgentImpl) agent).externalTools.clear();
      ((AgentImpl) agent).externalTools.addAll(set);
    }

    return agent;
  }

  /**
   * Returns null only for a null array; an empty array gives "".
   */
  private static String getPromptString(String[] array) {
    if (array == null) {
      return null;
    }
    final StringBuilder sb = new StringBuilder(64);
    for (int i = 0; i < array.length; i++) {
      if (i > 0) {
        sb.append('\n');
      }
      sb.append(array[i]);
    }
    return sb.toString();
  }


  private final Class<?> agentClass;
  private String appId;
  /**
   * Changed only inside this class (by _from and _merge); callers see it through an unmodifiable
   * view.
   */
  private final List<Tool> internalTools = new ArrayList<>();
  private final List<String> externalTools = new ArrayList<>();
  private String defaultTool;
  private String defaultAction;
  private String llm;
  /**
   * Transient, so Java serialisation skips it. It stays null until setAgentInstance is called.
   */
  private transient AgentProxy agentInstance;

  /**
   * Every agent starts with one string parameter named AgentProxy.__INPUT__, which matches the
   * one-argument __INPUT__ case in findMethodTool. It also starts with the REACT model, which
   * _from then replaces with the annotation's value.
   */
  public AgentImpl(Class<?> agentClass) {
    this.agentClass = agentClass;
    final Parameter parameter = new Parameter();
    parameter.setName(AgentProxy.__INPUT__);
    parameter.setType("string");
    parameters.add(parameter);

    setActionModel(ActionModel.REACT);
  }


  @Override
  public Class<?> getAgentClass() {
    return agentClass;
  }

  public AgentProxy getAgentInstance() {
    return agentInstance;
  }

  public void setAgentInstance(AgentProxy agentInstance) {
    this.agentInstance = agentInstance;
  }

  @Override
  public List<Tool> getInternalTools() {
    return Collections.unmodifiableList(internalTools);
  }

  @Override
  public List<String> getExternalTools() {
    return Collections.unmodifiableList(externalTools);
  }

  @Override
  public String getDefaultTool() {
    return defaultTool;
  }

  @Override
  public void setDefaultTool(String defaultTool) {
    this.defaultTool = defaultTool;
  }

  @Override
  public String getDefaultAction() {
    return defaultAction;
  }

  @Override
  public void setDefaultAction(String defaultAction) {
    this.defaultAction = defaultAction;
  }

  @Override
  public String getLlm() {
    return llm;
  }

  @Override
  public void setLlm(String llm) {
    this.llm = llm;
  }

  public String getAgentType() {
    return agentClass.getName();
  }

  @Override
  public String getAppId() {
    return appId;
  }

  @Override
  public void setAppId(String appId) {
    this.appId = appId;
  }

  /**
   * The system prompt shares the inherited action-prompt field, so setting either one changes
   * both.
   */
  @Override
  public String getSystemPrompt() {
    return super.getActionPrompt();
  }

  @Override
  public void setSystemPrompt(String systemPrompt) {
    super.setActionPrompt(systemPrompt);
  }

  /**
   * The agent is its own tool form, carrying the __INPUT__ parameter and using its system prompt
   * as the action prompt.
   */
  @Override
  public Tool asTool() {
    return this;
  }

  /**
   * Matches by name and parameter count only, not parameter types, and returns the first hit in
   * list order. Overloads with equal arity therefore resolve to whichever tool was registered
   * first. A one-argument method named __INPUT__ resolves to the agent itself, and anything else
   * throws AgentDefineError.
   */
  public Tool findMethodTool(Method method) {
    final String name = method.getName();
    final Class<?>[] parameterTypes = method.getParameterTypes();

    for (Tool tool : internalTools) {
      if (name.equals(tool.getName()) && parameterTypes.length == tool.getParameters().size()) {
        return tool;
      }
    }
    if (method.getName().equals(AgentProxy.__INPUT__) && parameterTypes.length == 1) {
      return this;
    }

    throw new AgentDefineError("Agent " + getName()
        + "'s tools define error (not match the actual method): "
        + method.getDeclaringClass().getName() + '.' + method.getName() + '#' + Arrays.asList(parameterTypes)
    );
  }


  /**
   * LinkedHashMap keeps the keys in the order put here. The ToolImpl cast holds because _from and
   * _merge only ever add ToolImpl instances. externalTools is put in as the live list, not a copy.
   */
  @Override
  public Map<String, Object> toMap() {
    final Map<String, Object> mm = new LinkedHashMap<>(32);

    mm.put(NAME, getName());
    mm.put("agent_type", agentClass.getName());
    mm.put(APP_ID, appId);
    mm.put(LLM, llm);

    mm.put(INTENT_PROMPT, getPromptForToMap(getIntentPrompt()));
    mm.put(SYSTEM_PROMPT, getPromptForToMap(getSystemPrompt()));
    mm.put(ACTION_MODEL, getActionModel().name());
    mm.put(ACTION, getAction());
    mm.put(DEFAULT_TOOL, defaultTool);
    mm.put(DEFAULT_ACTION, defaultAction);
    mm.put(RETURN_TYPE, getReturnType());

    mm.put(BEFORE_ACTION_TOOLS, getBeforeActionTools());
    mm.put(BEFORE_ACTION_MODEL, getBeforeActionModel().name());
    mm.put(AFTER_ACTION_TOOLS, getAfterActionTools());
    mm.put(AFTER_ACTION_MODEL, getAfterActionModel().name());

    final List<Map<String, Object>> tools = new ArrayList<>(internalTools.size());
    for (Tool tool : internalTools) {
      tools.add(((ToolImpl) tool).toMap());
    }
    mm.put(TOOLS, tools);
    mm.put(EXTERNAL_TOOLS, externalTools);
    mm.put(PROPERTIES, getProperties());
    return mm;
  }
}
