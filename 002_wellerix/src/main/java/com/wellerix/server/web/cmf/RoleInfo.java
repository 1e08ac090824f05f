/*
 * JSON-serializable summary of a role: its id, names, a nested ServiceInfo for its service, and
 * its host's display name.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RoleInfo {
  @JsonProperty
  public final Long id;

  @JsonProperty
  public final String name;

  @JsonProperty
  public final String displayName;

  @JsonProperty
  public final ServiceInfo service;

  @JsonProperty
  public final String hostName;

  public RoleInfo(DbRole role) {
    this.id = role.getId();
    this.name = role.getName();
    this.displayName = role.getDisplayName();
    this.service = new ServiceInfo(role.getService());
    // The host has no null check here, so the role must have a host.
    this.hostName = role.getHost().getDisplayName();
  }
}
