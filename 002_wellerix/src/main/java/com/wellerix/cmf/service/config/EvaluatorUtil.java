/*
 * Decides whether a role handler's role type passes a role-type filter.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.RoleHandler;

import java.util.Set;

public class EvaluatorUtil {
  public static boolean emitsForRoleType(Set<? extends Enum<?>> roleTypesToEmitFor, RoleHandler rh) {
    // An empty set means no filter, so every role type passes.
    return roleTypesToEmitFor.isEmpty() ? true : roleTypesToEmitFor.contains(rh.getRoleTypeEnum());
  }
}
