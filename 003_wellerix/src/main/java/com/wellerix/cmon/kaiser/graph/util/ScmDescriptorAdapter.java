/*
 * Adapts a read-only SCM descriptor's clusters, services, roles and hosts to the ClusterInfo,
 * ServiceInfo, RoleInfo and HostInfo views that HealthGraph is populated from. Each public
 * iterator method reads the relevant map of the held descriptor at call time, wraps each kept
 * entry in a small delegating wrapper, and returns an iterator over a newly built list. The
 * iterator methods share no state beyond the descriptor, so they can be called in any order and
 * repeatedly. Services and roles are filtered to monitored types, while clusters and hosts are all
 * included.
 */
package com.wellerix.cmon.kaiser.graph.util;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.graph.HealthGraph;
import com.wellerix.cmon.kaiser.graph.HealthGraph.ClusterInfo;
import com.wellerix.cmon.kaiser.graph.HealthGraph.HostInfo;
import com.wellerix.cmon.kaiser.graph.HealthGraph.RoleInfo;
import com.wellerix.cmon.kaiser.graph.HealthGraph.ServiceInfo;
import com.wellerix.enterprise.HumanizeBase;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Classes to help adapt elements of an SCM Descriptor into an interface that can
 * be used to populate {@link HealthGraph}.
 * 
 */
public class ScmDescriptorAdapter {
  private final ReadOnlyScmDescriptor descriptor;

  /**
   * A null descriptor fails here with NullPointerException from checkNotNull, not later inside an
   * iterator method.
   */
  public ScmDescriptorAdapter(ReadOnlyScmDescriptor descriptor) {
    checkNotNull(descriptor);
    this.descriptor = descriptor;
  }

  /**
   * Forwards name and display name straight to the cluster descriptor, with no transformation.
   */
  private static class ClusterInfoWrapper implements ClusterInfo {
    private final ReadOnlyClusterDescriptor cluster;

    ClusterInfoWrapper(ReadOnlyClusterDescriptor cluster) {
      checkNotNull(cluster);
      this.cluster = cluster;
    }

    @Override
    public String getName() {
      return cluster.getName();
    }

    @Override
    public String getDisplayName() {
      return cluster.getDisplayName();
    }

  }

  /**
   * Builds one wrapper per cluster map value, in the order values() yields them; an empty cluster
   * map gives an empty iterator.
   */
  public Iterator<ClusterInfo> getClusterInfoIterator() {
    List<ClusterInfo> info = Lists.newArrayList();

    for (ReadOnlyClusterDescriptor cluster : descriptor.getClusters().values()) {
      info.add(new ClusterInfoWrapper(cluster));
    }

    return info.iterator();
  }

  private static class ServiceInfoWrapper implements ServiceInfo {
    private final ReadOnlyServiceDescriptor service;

    ServiceInfoWrapper(ReadOnlyServiceDescriptor service) {
      checkNotNull(service);
      this.service = service;
    }

    @Override
    public String getClusterName() {
      return service.getClusterName();
    }

    @Override
    public String getServiceName() {
      return service.getName();
    }

    @Override
    public String getDisplayName() {
      return service.getDisplayName();
    }

    @Override
    public String getServiceType() {
      return service.getServiceType();
    }

    @Override
    public Release getVersion() {
      return service.getServiceVersion();
    }
  }

  /**
   * Services whose type SubjectType does not report as monitored are dropped, so the result can be
   * shorter than the service map.
   */
  public Iterator<ServiceInfo> getServiceInfoIterator() {
    List<ServiceInfo> info = Lists.newArrayList();
    for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      if (!SubjectType.isMonitoredServiceType(service.getServiceType())) {
        continue;
      }
      info.add(new ServiceInfoWrapper(service));
    }

    return info.iterator();
  }

  private static class RoleInfoWrapper implements RoleInfo {
    private final ReadOnlyRoleDescriptor role;
    /**
     * The host is kept only so getDisplayName can include the host's name.
     */
    private final ReadOnlyHostDescriptor host;

    RoleInfoWrapper(ReadOnlyRoleDescriptor role, ReadOnlyHostDescriptor host) {
      checkNotNull(role);
      checkNotNull(host);
      this.role = role;
      this.host = host;
    }

    @Override
    public String getServiceName() {
      return role.getServiceName();
    }

    @Override
    public String getHostId() {
      return role.getHostId();
    }

    @Override
    public String getRoleName() {
      return role.getName();
    }

    @Override
    public String getDisplayName() {
      // The display name is derived from the role type plus the host name, not from the role's own
      // name.
      return HumanizeBase.humanizeRoleName(role.getRoleType(), host.getName());
    }

    @Override
    public String getRoleType() {
      return role.getRoleType();
    }

    @Override
    public DisplayStatus getDisplayStatus(Summary health) {
      // Combines the role's configured status, process state and commission state with the health
      // summary the caller passes in.
      return DisplayStatus.create(role.getConfiguredStatus(), role.getProcessState(),
          role.getCommissionState(), health);
    }
  }

  /**
   * Applies the same service-type filter as getServiceInfoIterator, so roles of unmonitored
   * services are never wrapped.
   */
  public Iterator<RoleInfo> getRoleInfoIterator() {
    List<RoleInfo> info = Lists.newArrayList();
    for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      if (!SubjectType.isMonitoredServiceType(service.getServiceType())) {
        continue;
      }

      for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
        // Role monitoring is decided per service type, so the same role type can be kept under one
        // service type and skipped under another.
        if (!SubjectType.isMonitoredRoleType(service.getServiceType(),
            role.getRoleType())) {
          continue;
        }

        // If this lookup yields null for the role's host id, the RoleInfoWrapper constructor's
        // checkNotNull throws and the whole call fails with NullPointerException.
        ReadOnlyHostDescriptor host =
            descriptor.getHosts().get(role.getHostId());
        info.add(new RoleInfoWrapper(role, host));

      }
    }
    return info.iterator();
  }

  private static class HostInfoWrapper implements HostInfo {
    private final ReadOnlyHostDescriptor host;

    HostInfoWrapper(ReadOnlyHostDescriptor host) {
      checkNotNull(host);
      this.host = host;
    }

    @Override
    public String getClusterName() {
      return host.getClusterName();
    }

    @Override
    public String getHostId() {
      return host.getHostId();
    }

    @Override
    public String getHostname() {
      return host.getName();
    }

  }

  /**
   * Hosts are not filtered: each host map value gets one wrapper.
   */
  public Iterator<HostInfo> getHostInfoIterator() {
    List<HostInfo> info = Lists.newArrayList();
    for (ReadOnlyHostDescriptor host : descriptor.getHosts().values()) {
      info.add(new HostInfoWrapper(host));
    }
    return info.iterator();
  }

}
