/*
 * Thread stack diagnostic work for a role. Only the name is set here; all other behaviour is
 * inherited.
 */
package com.wellerix.cmf.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RoleJstackCmdWork extends AbstractSimpleRoleDiagnosticCmdWork {

  static final String NAME = "jstack";

  protected RoleJstackCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("serviceType") String serviceType,
      @JsonProperty("roleName") String roleName) {
    super(roleId, serviceType, roleName);
  }

  @Override
  protected String getName() {
    return NAME;
  }
}
