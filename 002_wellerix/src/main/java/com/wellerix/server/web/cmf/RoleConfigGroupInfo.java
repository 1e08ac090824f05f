/*
 * JSON-serializable summary of a role config group: its id, name, display name, owning service's
 * name and cluster name.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RoleConfigGroupInfo {
  @JsonProperty
  public final Long id;

  @JsonProperty
  public final String name;

  @JsonProperty
  public final String displayName;

  @JsonProperty
  public final String serviceName;

  @JsonProperty
  public final String clusterName;

  public RoleConfigGroupInfo(DbRoleConfigGroup group) {
    this.id = group.getId();
    this.name = group.getName();
    this.displayName = group.getDisplayName();

    this.serviceName = group.getService().getName();
    // A service with no cluster gives a null clusterName instead of failing, but the group's
    // service itself must be non-null.
    DbCluster cluster = group.getService().getCluster();
    this.clusterName = (cluster != null) ? cluster.getName() : null;
  }
}
