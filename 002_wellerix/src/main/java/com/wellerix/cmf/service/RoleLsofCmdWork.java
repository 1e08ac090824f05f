/*
 * Open files diagnostic work for a role. Only the name is set here; all other behaviour is
 * inherited.
 */
package com.wellerix.cmf.service;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RoleLsofCmdWork extends AbstractSimpleRoleDiagnosticCmdWork {

  static final String NAME = "lsof";

  protected RoleLsofCmdWork(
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
