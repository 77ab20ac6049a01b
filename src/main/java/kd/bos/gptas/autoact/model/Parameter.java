/*
 * Describes one tool parameter: its name, type, description, required flag and input tool. merge
 * lays a JSON object over an existing parameter, and toMap writes the fields back under the same
 * key constants, so both use one vocabulary.
 */
package kd.bos.gptas.autoact.model;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Parameter {

  public static final String NAME = "name";
  public static final String TYPE = "type";
  public static final String DESCRIPTION = "description";
  public static final String REQUIRED = "required";
  public static final String INPUT_TOOL = "input_tool";

  private String name;
  private String type;
  private String description;
  private boolean required;
  private String inputTool;

  /**
   * Only keys that are present with non-null values overwrite fields; absent keys keep the current
   * values.
   */
  static void merge(JSONObject jsonObject, Parameter parameter) {
    String name = jsonObject.getString(NAME);
    if (name != null) {
      parameter.setName(name);
    }

    String type = jsonObject.getString(TYPE);
    if (type != null) {
      parameter.setType(type);
    }

    String desc = jsonObject.getString(DESCRIPTION);
    if (desc != null) {
      parameter.setDescription(desc);
    }

    // Read as Boolean rather than boolean so that a missing key leaves required unchanged instead
    // of resetting it to false.
    Boolean required = jsonObject.getBoolean(REQUIRED);
    if (required != null) {
      parameter.setRequired(required);
    }

    String inputTool = jsonObject.getString(INPUT_TOOL);
    if (inputTool != null) {
      parameter.setInputTool(inputTool);
    }

  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public String getInputTool() {
    return inputTool;
  }

  public void setInputTool(String inputTool) {
    this.inputTool = inputTool;
  }

  /**
   * Keeps insertion order, and null fields are still written as entries with a null value.
   */
  public Map<String, Object> toMap() {
    final Map<String, Object> mm = new LinkedHashMap<>();
    mm.put(NAME, name);
    mm.put(TYPE, type);
    mm.put(DESCRIPTION, description);
    mm.put(REQUIRED, required);
    mm.put(INPUT_TOOL, inputTool);
    return mm;
  }

}
