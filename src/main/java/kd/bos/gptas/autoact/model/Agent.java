/*
 * Contract for an agent definition: its prompts, LLM, app id, action models, default tool and
 * action, and its internal and external tools. from is the entry point. It returns the
 * annotation-based definition with any JSON definitions laid over it. asTool lets an agent be used
 * wherever a Tool is expected.
 */
package kd.bos.gptas.autoact.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.autoact.output.ReturnType;

public interface Agent {

  /**
   * Definitions are applied in array order, so a later one overrides an earlier one for every key
   * it sets.
   */
  static Agent from(Class<?> agentClass, JSONObject... definitions) {
    return AgentImpl.from(agentClass, definitions);
  }


  String getName();

  void setName(String name);

  String getAppId();

  void setAppId(String appId);

  String getLlm();

  void setLlm(String llm);

  String getIntentPrompt();

  void setIntentPrompt(String intentPrompt);

  String getSystemPrompt();

  void setSystemPrompt(String systemPrompt);

  ActionModel getActionModel();

  void setActionModel(ActionModel actionModel);

  ReturnType getReturnType();

  void setReturnType(ReturnType returnType);

  String getAction();

  void setAction(String action);

  String getDefaultTool();

  void setDefaultTool(String defaultTool);

  String getDefaultAction();

  void setDefaultAction(String defaultAction);

  List<String> getBeforeActionTools();

  List<String> getAfterActionTools();

  BeforeOrAfterActionModel getBeforeActionModel();

  void setBeforeActionModel(BeforeOrAfterActionModel beforeActionModel);

  BeforeOrAfterActionModel getAfterActionModel();

  void setAfterActionModel(BeforeOrAfterActionModel afterActionModel);

  List<Tool> getInternalTools();

  List<String> getExternalTools();

  Map<String, Object> getProperties();

  Class<?> getAgentClass();

  Tool asTool();

}
