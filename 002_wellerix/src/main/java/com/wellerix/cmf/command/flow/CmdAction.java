package com.wellerix.cmf.command.flow;

/**
 * Represents an action resulted from executing a cmd step. Can be persisted.
 */
public interface CmdAction {
  /**
   * Kinds of follow-up action a step can produce.
   */
  public enum ActionType {
    CONFIG, COMMAND, MESSAGE
  }

  public ActionType getType();

  public String getMessage();
}
