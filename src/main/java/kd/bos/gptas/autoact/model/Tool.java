/*
 * Contract for a callable tool definition: name and prompts, return type, parameters, properties
 * and input mappings, the action string and action model, the export flag, and the tools run
 * before and after it with their modes. AgentImpl extends ToolImpl, so an agent meets this
 * contract too.
 */
package kd.bos.gptas.autoact.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.gptas.autoact.agent.AgentContext;
import kd.bos.gptas.autoact.agent.executor.InvokeData;
import kd.bos.gptas.autoact.output.ReturnType;
import kd.bos.gptas.autoact.prompt.var.VarProvider;

public interface Tool {

  /**
   * Lays a JSON definition over the given tool through ToolImpl.merge; AgentImpl._merge uses it
   * for each entry of "tools".
   */
  static <T extends Tool> void merge(JSONObject jsonObject, T tool) {
    ToolImpl.merge(jsonObject, tool);
  }


  String getName();

  void setName(String name);

  String getActionPrompt();

  void setActionPrompt(String actionPrompt);

  String getIntentPrompt();

  void setIntentPrompt(String intentPrompt);

  ReturnType getReturnType();

  void setReturnType(ReturnType returnType);

  List<Parameter> getParameters();

  String[] getParameterNames();

  Map<String, Object> getProperties();

  Map<String, String> getInput();

  String getAction();

  String getActionExpression(AgentContext agentContext);

  void setAction(String action);

  ActionModel getActionModel();

  void setActionModel(ActionModel actionModel);

  boolean isExport();

  void setExport(boolean export);

  List<String> getBeforeActionTools();

  List<String> getAfterActionTools();

  BeforeOrAfterActionModel getBeforeActionModel();

  void setBeforeActionModel(BeforeOrAfterActionModel beforeActionModel);

  BeforeOrAfterActionModel getAfterActionModel();

  void setAfterActionModel(BeforeOrAfterActionModel afterActionModel);

  String genActionPrompt(InvokeData invokeData, VarProvider varProvider);

}
