/*
 * Maps descriptor role states onto model role states, with null mapping to null.
 */
package com.wellerix.csd.descriptors.components;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.csd.descriptors.CsdRoleState;

public class RoleStateMapper {
  public static RoleState map(CsdRoleState state) {
    if (state == null) {
      return null;
    }

    switch (state) {
      case RUNNING:
        return RoleState.RUNNING;
      case STOPPED:
        return RoleState.STOPPED;
      // Any other state throws IllegalArgumentException.
      default:
        throw new IllegalArgumentException("Unexpected state " + state);
    }
  }
}
