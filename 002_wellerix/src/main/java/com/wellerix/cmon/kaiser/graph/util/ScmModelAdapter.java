package com.wellerix.cmon.kaiser.graph.util;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.graph.HealthGraph;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Collection;

/**
 * A class that wraps SCM model objects and exposes them as
 * {@link com.wellerix.cmon.kaiser.graph.HealthGraph.ClusterInfo},
 * {@link com.wellerix.cmon.kaiser.graph.HealthGraph.HostInfo},
 * {@link com.wellerix.cmon.kaiser.graph.HealthGraph.ServiceInfo} and
 * {@link com.wellerix.cmon.kaiser.graph.HealthGraph.RoleInfo}.
 */
public class ScmModelAdapter {

  /**
   * Built once in the constructor and never changed, so each iterator sees the same snapshot of
   * the model objects given at construction.
   */
  private final ImmutableList<HealthGraph.ClusterInfo> clusters;
  private final ImmutableList<HealthGraph.HostInfo> hosts;
  private final ImmutableList<HealthGraph.ServiceInfo> services;
  private final ImmutableList<HealthGraph.RoleInfo> roles;

  public ScmModelAdapter(Collection<DbCluster> clusters, Collection<DbHost> hosts, Collection<DbService> services,
          Collection<DbRole> roles) {
    // Each collection must be non-null, but an empty one is fine and yields an empty list.
    checkNotNull(clusters);
    checkNotNull(hosts);
    checkNotNull(services);
    checkNotNull(roles);

    ImmutableList.Builder<HealthGraph.ClusterInfo> clusterBuilder = ImmutableList.builder();
    for (DbCluster cluster : clusters) {
      clusterBuilder.add(new ClusterInfoWrapper(cluster));
    }
    this.clusters = clusterBuilder.build();

    ImmutableList.Builder<HealthGraph.HostInfo> hostBuilder = ImmutableList.builder();
    for (DbHost host : hosts) {
      hostBuilder.add(new HostInfoWrapper(host));
    }
    this.hosts = hostBuilder.build();

    ImmutableList.Builder<HealthGraph.ServiceInfo> serviceBuilder = ImmutableList.builder();
    for (DbService service : services) {
      // Services whose type is not monitored are dropped here, so the service iterator can be
      // shorter than the input collection.
      if (SubjectType.isMonitoredServiceType(service.getServiceType())) {
        serviceBuilder.add(new ServiceInfoWrapper(service));
      }
    }
    this.services = serviceBuilder.build();

    ImmutableList.Builder<HealthGraph.RoleInfo> roleBuilder = ImmutableList.builder();
    for (DbRole role : roles) {
      // The role filter uses the owning service's type, so every role must have a non-null service
      // or this throws.
      if (SubjectType.isMonitoredRoleType(role.getService().getServiceType(), role.getRoleType())) {
        roleBuilder.add(new RoleInfoWrapper(role));
      }
    }
    this.roles = roleBuilder.build();
  }

  /**
   * A wrapper around DbHost, which exposes host ID, host name and cluster name.
   */
  private static class HostInfoWrapper implements HealthGraph.HostInfo {

    private final DbHost host;

    HostInfoWrapper(DbHost host) {
      checkNotNull(host);
      this.host = host;
    }

    public String getClusterName() {
      // A host whose cluster is a proxy is treated as if it had no cluster at all.
      DbCluster cluster = host.getCluster();
      // when host is not associated with a cluster, or is associated with a proxy cluster
      // a null cluster name will be returned.
      if (cluster == null || cluster.isProxy()) {
        return null;
      } else {
        return cluster.getName();
      }
    }

    public String getHostId() {
      return host.getHostId();
    }

    public String getHostname() {
      return host.getName();
    }
  }

  /**
   * A wrapper around DbRole, which exposes service name, host ID and role name.
   */
  private static class RoleInfoWrapper implements HealthGraph.RoleInfo {

    private final DbRole role;

    RoleInfoWrapper(DbRole role) {
      checkNotNull(role);
      this.role = role;
    }

    public String getServiceName() {
      // Read on each call, so this reflects the role's current service rather than a copy taken at
      // construction.
      return role.getService().getName();
    }

    public String getHostId() {
      // Throws if the role has no host; only the service is checked when roles are filtered.
      return role.getHost().getHostId();
    }

    public String getRoleName() {
      return role.getName();
    }

    /**
     * The name to be used for display purposes.
     * @return The name to be used for display purposes.
     */
    public String getDisplayName() {
      return role.getDisplayName();
    }

    public String getRoleType() {
      return role.getRoleType();
    }

    /** The role's configured and process state, with this health. */
    public DisplayStatus getDisplayStatus(Summary health) {
      return DisplayStatus.create(role.getConfiguredStatusEnum(), role.getProcessState(),
          role.getCommissionState(), health);
    }
  }

  /**
   * A wrapper around DbService, which exposes service name and cluster name
   */
  private static class ServiceInfoWrapper implements HealthGraph.ServiceInfo {

    private final DbService service;

    ServiceInfoWrapper(DbService service) {
      checkNotNull(service);
      this.service = service;
    }

    public String getClusterName() {
      DbCluster cluster = service.getCluster();
      // Unlike the host wrapper, a proxy cluster here still yields its name.
      if (cluster == null) {
        return null;
      } else {
        return cluster.getName();
      }
    }

    public String getServiceName() {
      return service.getName();
    }

    public String getDisplayName() {
      return service.getDisplayName();
    }

    public String getServiceType() {
      return service.getServiceType();
    }

    public Release getVersion() {
      return service.getServiceVersion();
    }
  }

  /**
   * A wrapper around DbCluster, which exposes cluster name and display name
   */
  private static class ClusterInfoWrapper implements HealthGraph.ClusterInfo {

    private final DbCluster cluster;

    ClusterInfoWrapper(DbCluster cluster) {
      checkNotNull(cluster);
      this.cluster = cluster;
    }

    public String getName() {
      return cluster.getName();
    }

    public String getDisplayName() {
      return cluster.getDisplayName();
    }
  }

  /**
   * The wrapped lists are immutable, so callers cannot remove items through these iterators.
   */
  public UnmodifiableIterator<HealthGraph.ClusterInfo> getClusterInfoIterator() {
    return clusters.iterator();
  }

  public UnmodifiableIterator<HealthGraph.HostInfo> getHostInfoIterator() {
    return hosts.iterator();
  }

  public UnmodifiableIterator<HealthGraph.ServiceInfo> getServiceInfoIterator() {
    return services.iterator();
  }

  public UnmodifiableIterator<HealthGraph.RoleInfo> getRoleInfoIterator() {
    return roles.iterator();
  }
}
