/*
 * Runs a tree of tasks. A node with children first runs each child on that child's own content. It
 * then hands its executor the incoming message followed by the numbered, indented child results.
 * Leaves pass the message straight to their executor, so each executor is called once per node.
 */
package kd.bos.gptas.autoact.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.autoact.def.ToolAction;
import kd.bos.gptas.autoact.util.StringUtil;

public class TaskAction implements Action<String, String> {

  private TaskAction parent;
  private List<TaskAction> subTaskActions = new ArrayList<>();
  private final Action<String, String> executor;
  private String content;

  public TaskAction(Action<String, String> executor) {
    this("", executor);
  }

  public TaskAction(String content, Action<String, String> executor) {
    this.content = content;
    this.executor = executor;
  }

  @Override
  public ActionType getActionType() {
    return ActionType.TASK;
  }

  public void addSub(TaskAction subTaskAction) {
    subTaskAction.parent = this;
    this.subTaskActions.add(subTaskAction);
  }

  @Override
  @ToolAction
  public String act(String msg) {
    // A leaf acts on msg; its own content is only used when a parent calls it.
    if (subTaskActions.isEmpty()) {
      return executor.act(msg);
    }

    final StringBuilder merged = new StringBuilder(512);
    merged.append(msg).append("\n");

    // calcTaskLevel is 1 for a root, so a root's children get subTaskLevel 2 and multiString
    // receives 1. One level deeper, it receives 2.
    final int subTaskLevel = calcTaskLevel() + 1;
    int i = 0;
    for (TaskAction taskAction : subTaskActions) {
      i++;
      final String indent = StringUtil.multiString("  ", subTaskLevel - 1);
      merged.append(indent).append(i).append(": ")
          .append(taskAction.act(taskAction.content))
          .append("\n");
    }
    // For a root with two children, the executor gets msg, then lines "1: ..." and "2: ..." each
    // prefixed by the indent.
    return executor.act(merged.toString());
  }

  private int calcTaskLevel() {
    int i = 1;
    TaskAction taskAction = this;
    while (taskAction.parent != null) {
      i++;
      taskAction = taskAction.parent;
    }
    return i;
  }

}
