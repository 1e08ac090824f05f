/*
 * Captures a cluster's id, version, name, display name and the alphabetically sorted names of its
 * host templates once at construction, and exposes them as JSON properties; instances order by
 * cluster name.
 */
package com.wellerix.server.web.cmf.hosttemplates;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHostTemplate;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Class to store a list of template names on a cluster.
 */
public class ClusterTemplates implements Comparable<ClusterTemplates> {
  @JsonProperty private final long clusterId;
  @JsonProperty private final long clusterVersion;
  @JsonProperty private final String clusterName;
  @JsonProperty private final String clusterDisplayName;
  @JsonProperty private final List<String> templates;

  public ClusterTemplates(DbCluster cluster) {
    clusterId = cluster.getId();
    clusterVersion = cluster.getVersion();
    clusterName = cluster.getName();
    clusterDisplayName = cluster.getDisplayName();
    List<String> templates = Lists.newArrayList();
    for (DbHostTemplate ht : cluster.getHostTemplates()) {
      templates.add(ht.getName());
    }
    // Sorting here gives every consumer the template names in the same order, whatever order the
    // cluster returns them in.
    Collections.sort(templates);
    this.templates = templates;
  }

  public long getClusterId() {
    return clusterId;
  }

  public long getClusterVersion() {
    return clusterVersion;
  }

  public String getClusterName() {
    return clusterName;
  }

  public String getClusterDisplayName() {
    return clusterDisplayName;
  }

  public List<String> getTemplates() {
    return templates;
  }

  @Override
  public int compareTo(ClusterTemplates o) {
    // Orders by internal cluster name, not display name; a null name on either side throws
    // NullPointerException.
    return getClusterName().compareTo(o.getClusterName());
  }
}
