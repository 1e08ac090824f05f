package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.RoleState;
import com.google.common.base.Preconditions;

/**
 * The result of the health tests of a role that are disabled because of the role's state (a
 * stopped role is not tested). Its texts name the state, from the bundle "health".
 */
public class RoleStateDisabledHealthTestResult {

  private RoleStateDisabledHealthTestResult() {
  }

  /** The key of the text of the role state, e.g. "health.roleState.running" for "Started". */
  public static String getStatusStringKey(RoleState roleState) {
    Preconditions.checkNotNull(roleState);
    return "health.roleState." + roleState.name().toLowerCase();
  }
}
