/*
 * Holds a JSON-ready snapshot of a cluster: Jackson writes the four public final fields, copied
 * from a DbCluster when constructed.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClusterInfo {
  @JsonProperty
  public final Long id;
  @JsonProperty
  public final String name;
  @JsonProperty
  public final String displayName;
  @JsonProperty
  public final String type;

  public ClusterInfo(DbCluster cluster) {
    this.id = cluster.getId();
    this.name = cluster.getName();
    this.displayName = cluster.getDisplayName();
    // getClusterType() must not return null here, because toString is called on it.
    this.type = cluster.getClusterType().toString();
  }
}
