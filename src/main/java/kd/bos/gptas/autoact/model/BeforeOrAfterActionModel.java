/*
 * Modes for before- and after-action tools; of maps null to FLOW and ignores case.
 */
package kd.bos.gptas.autoact.model;

public enum BeforeOrAfterActionModel {

  FLOW, MATCH;

  public static BeforeOrAfterActionModel of(String actionType) {
    if (actionType == null) {
      return FLOW;
    }
    return BeforeOrAfterActionModel.valueOf(actionType.toUpperCase());
  }

}
