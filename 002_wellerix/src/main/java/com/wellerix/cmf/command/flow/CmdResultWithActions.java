/*
 * Holds the follow-up actions of a command result and converts the whole object to and from a JSON
 * string with JsonUtil2.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.enterprise.JsonUtil2;

import java.util.List;

/**
 * Object that represents command execution result and follow-up actions.
 */
public class CmdResultWithActions {
  private List<CmdAction> actions;

  public CmdResultWithActions() {
  }

  public CmdResultWithActions(List<CmdAction> actions) {
    this.actions = actions;
  }

  public List<CmdAction> getActions() {
    return actions;
  }

  public void setActions(List<CmdAction> actions) {
    this.actions = actions;
  }

  public static String toJson(CmdResultWithActions result) {
    return JsonUtil2.valueAsString(result);
  }

  /**
   * Inverse of toJson; the string is mapped back onto this class.
   */
  public static CmdResultWithActions fromJson(String json) {
    return JsonUtil2.valueFromString(CmdResultWithActions.class, json);
  }
}
