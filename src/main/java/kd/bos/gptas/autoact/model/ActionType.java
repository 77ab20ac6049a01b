/*
 * Kinds of action. Action defaults to METHOD, and TaskAction reports TASK.
 */
package kd.bos.gptas.autoact.model;

public enum ActionType {

  TASK, METHOD, SCRIPT, KNOWLEDGE, SEARCHER,

  OTHERS;

}
