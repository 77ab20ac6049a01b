/*
 * Agent action modes. of maps null to REACT, matches other names case-insensitively, and throws
 * IllegalArgumentException for unknown names.
 */
package kd.bos.gptas.autoact.model;

public enum ActionModel {

  TASKS, REACT, CHOOSE, ACTION, CHAT;

  public static ActionModel of(String actionType) {
    if (actionType == null) {
      return REACT;
    }
    return ActionModel.valueOf(actionType.toUpperCase());
  }

}
