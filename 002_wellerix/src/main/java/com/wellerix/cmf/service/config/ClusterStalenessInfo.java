/*
 * Holds a cluster-wide view of config staleness: the cluster id, whether a rolling restart is
 * possible, the stale cluster-level configs, and the stale roles, services and per-diff service
 * details. Only the scalar fields and staleClusterConfigs come from the constructor. The sets and
 * lists start empty and are meant to be filled in afterwards. The linked hash sets keep insertion
 * order and drop duplicates.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Class for providing a nice structured view of stale roles, services etc.
 */
public class ClusterStalenessInfo {

  /**
   * StaleRole does not override equals or hashCode, so refreshableRoles drops a role only when the
   * very same object is added twice.
   */
  public static class StaleRole {
    public final String displayName;
    public final String roleType;
    public final Long id;
    public final ConfigStalenessStatus stalenessStatus;

    public StaleRole(String displayName, String roleType, Long id, ConfigStalenessStatus stalenessStatus) {
      this.displayName = displayName;
      this.roleType = roleType;
      this.id = id;
      this.stalenessStatus = stalenessStatus;
    }
  }

  public static class StaleService {
    public final long id;
    public final String name;
    public final String displayName;
    public final String serviceType;

    public StaleService(long id, String name, String displayName, String serviceType) {
      this.id = id;
      this.name = name;
      this.displayName = displayName;
      this.serviceType = serviceType;
    }

    /**
     * Two services are equal when id, name, display name and type all match, so the service sets
     * drop a second entry built from the same service.
     */
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof StaleService)) {
        return false;
      }

      StaleService other = (StaleService) o;
      return  Objects.equal(this.id, other.id) &&
              Objects.equal(this.displayName, other.displayName) &&
              Objects.equal(this.serviceType, other.serviceType) &&
              Objects.equal(this.name, other.name);
    }

    @Override
    public int hashCode() {
      // Hashes the same four fields that equals compares, which keeps set membership consistent.
      return Objects.hashCode( id, name, displayName, serviceType);
    }
  }

  /**
   * Inherits equals and hashCode from StaleService, so two details objects for the same service
   * compare equal even if their stale roles or hosts differ.
   */
  public static class StaleServiceDetails extends StaleService {
    public final List<StaleRole> staleRoles = Lists.newArrayList();
    /**
     * Lists each host once, in the order it was first added.
     */
    public final Set<String> staleClientConfigHosts = Sets.newLinkedHashSet();

    public StaleServiceDetails(long id, String name, String displayName, String serviceType) {
      super(id, name, displayName, serviceType);
    }
  }

  public static class StalenessDiffInfo {
    public final ConfigDiff diff;
    public final List<StaleServiceDetails> staleServiceDetails = Lists.newArrayList();

    public StalenessDiffInfo(ConfigDiff diff) {
      this.diff = diff;
    }
  }

  public static class ClusterStalenessDiffInfo {
    public final ConfigDiff diff;
    public final List<String> staleClientConfigHosts;

    public ClusterStalenessDiffInfo(ConfigDiff diff, List<String> staleClientConfigHosts) {
      this.diff = diff;
      this.staleClientConfigHosts = staleClientConfigHosts;
    }
  }

  // The id of the cluster.
  public final Long clusterId;
  // Is the cluster rolling restartable.
  public final boolean rollingRestartable;
  // Provides a list of roles that can be part of a rolling restart, if any.
  public final RollingRestartClusterCmdArgs.RolesToInclude rollingRestartRolesToInclude;
  /**
   * Stores the caller's list itself, not a copy, so later changes to that list show through here.
   */
  public final List<ClusterStalenessDiffInfo> staleClusterConfigs;
  public final Set<StaleRole> refreshableRoles = Sets.newLinkedHashSet();
  public final Set<StaleService> staleServices = Sets.newLinkedHashSet();
  public final Set<StaleService> servicesWithStaleClientConfigs = Sets.newLinkedHashSet();
  public final List<StalenessDiffInfo> diffs = Lists.newArrayList();

  public ClusterStalenessInfo(Long clusterId, boolean rollingRestartable,
                              RollingRestartClusterCmdArgs.RolesToInclude rollingRestartRolesToInclude,
                              List<ClusterStalenessDiffInfo> staleClusterConfigs) {
    this.clusterId = clusterId;
    this.rollingRestartable = rollingRestartable;
    this.rollingRestartRolesToInclude = rollingRestartRolesToInclude;
    this.staleClusterConfigs = staleClusterConfigs;
  }

}
