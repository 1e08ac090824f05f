package com.wellerix.cmon.kaiser.graph;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.graph.util.HealthGraphAnalyzer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The clusters, services, roles and hosts of a deployment, linked: services to their cluster,
 * roles to their service and host, hosts to their cluster. {@link #compute} hands the health
 * test results of every service, role and host, as the {@link HealthAccessor} gives them, to an
 * analyzer.
 */
public class HealthGraph {

  public interface ClusterInfo {
    String getName();

    String getDisplayName();
  }

  public interface ServiceInfo {
    /** The name of the service's cluster, or null. */
    String getClusterName();

    String getServiceName();

    String getDisplayName();

    String getServiceType();

    Release getVersion();
  }

  public interface RoleInfo {
    String getServiceName();

    String getHostId();

    String getRoleName();

    String getDisplayName();

    String getRoleType();

    /** The status to show for the role, given its health. */
    DisplayStatus getDisplayStatus(Summary health);
  }

  public interface HostInfo {
    /** The name of the host's cluster, or null. */
    String getClusterName();

    String getHostId();

    String getHostname();
  }

  /** Gives the health test results of the subjects of the graph. */
  public interface HealthAccessor {
    List<HealthTestSummary> getHealthTestSummaries(HealthTestSubject subject);
  }

  private final List<ClusterInfo> clusters;
  private final Map<String, ServiceInfo> services;
  private final List<RoleInfo> roles;
  private final Map<String, HostInfo> hosts;
  private final HealthAccessor accessor;

  private HealthGraph(List<ClusterInfo> clusters, Map<String, ServiceInfo> services,
      List<RoleInfo> roles, Map<String, HostInfo> hosts, HealthAccessor accessor) {
    this.clusters = clusters;
    this.services = services;
    this.roles = roles;
    this.hosts = hosts;
    this.accessor = accessor;
  }

  public static HealthGraph create(Iterator<ClusterInfo> clusters,
      Iterator<ServiceInfo> services, Iterator<RoleInfo> roles, Iterator<HostInfo> hosts,
      HealthAccessor accessor) {
    Preconditions.checkNotNull(accessor);
    Map<String, ServiceInfo> servicesByName = Maps.newLinkedHashMap();
    while (services.hasNext()) {
      ServiceInfo s = services.next();
      servicesByName.put(s.getServiceName(), s);
    }
    Map<String, HostInfo> hostsById = Maps.newLinkedHashMap();
    while (hosts.hasNext()) {
      HostInfo h = hosts.next();
      hostsById.put(h.getHostId(), h);
    }
    return new HealthGraph(ImmutableList.copyOf(clusters), servicesByName,
        ImmutableList.copyOf(roles), hostsById, accessor);
  }

  public List<ClusterInfo> getClusters() {
    return clusters;
  }

  /**
   * Hands the results of each service, each role of a service in the graph, and each host (with
   * the services that have roles on it) to the analyzer.
   */
  public void compute(HealthGraphAnalyzer analyzer) {
    Preconditions.checkNotNull(analyzer);
    for (ServiceInfo s : services.values()) {
      SubjectType type = SubjectType.fromServiceType(s.getServiceType());
      if (type == null) {
        continue;
      }
      analyzer.addServiceResults(s, accessor.getHealthTestSummaries(
          new HealthTestSubject(type, s.getServiceName(), s.getVersion())));
    }
    Map<String, Set<String>> servicesOfHost = Maps.newHashMap();
    for (RoleInfo r : roles) {
      ServiceInfo s = services.get(r.getServiceName());
      if (s == null) {
        continue;
      }
      Set<String> names = servicesOfHost.get(r.getHostId());
      if (names == null) {
        names = Sets.newTreeSet();
        servicesOfHost.put(r.getHostId(), names);
      }
      names.add(s.getServiceName());
      SubjectType type = SubjectType.fromRoleType(s.getServiceType(), r.getRoleType());
      if (type == null) {
        continue;
      }
      analyzer.addRoleResults(r, accessor.getHealthTestSummaries(
          new HealthTestSubject(type, r.getRoleName(), s.getVersion())));
    }
    for (HostInfo h : hosts.values()) {
      Set<String> names = servicesOfHost.get(h.getHostId());
      analyzer.addHostResults(h,
          names == null ? ImmutableList.<String>of() : Lists.newArrayList(names),
          accessor.getHealthTestSummaries(new HealthTestSubject(
              MonitoringTypes.HOST_SUBJECT_TYPE, h.getHostId(), null)));
    }
  }
}
