package com.wellerix.cmon.kaiser.graph.util;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.graph.HealthGraph;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Counts the health test results that {@link HealthGraph#compute} hands it: in total, per
 * service (its own tests and those of its roles), per cluster (the tests of its hosts), per role
 * type of a service and for the hosts of a service, each apart for suppressed and unsuppressed
 * results. For the role types and hosts of a service it keeps, for each test and summary, up to
 * a number of sample entities. It can also list the unhealthy (concerning or bad) tests and
 * entities.
 */
public class HealthGraphAnalyzer {

  /** Per suppressed (index 1) and unsuppressed (index 0) results. */
  private static class Counts {
    final Multiset<Summary> total = EnumMultiset.create(Summary.class);
    final Map<String, Multiset<Summary>> byService = Maps.newHashMap();
    final Map<String, Multiset<Summary>> byCluster = Maps.newHashMap();
    // service -> role type -> test -> summaries, and samples of role names.
    final Map<String, Map<String, Map<String, Multiset<Summary>>>> roleTypeTests =
        Maps.newHashMap();
    final Map<String, Map<String, Map<String, Map<Summary, SortedSet<String>>>>> roleTypeSamples =
        Maps.newHashMap();
    // service -> test -> summaries of the hosts of the service, and samples of host ids.
    final Map<String, Map<String, Multiset<Summary>>> hostTests = Maps.newHashMap();
    final Map<String, Map<String, Map<Summary, SortedSet<String>>>> hostSamples =
        Maps.newHashMap();
  }

  private final boolean collectUnhealthy;
  private final int maxSamples;
  private final Counts unsuppressed = new Counts();
  private final Counts suppressed = new Counts();
  // service -> role type -> display statuses of its roles, and one sample role per status.
  private final Map<String, Map<String, Multiset<DisplayStatus>>> roleTypeStatuses =
      Maps.newHashMap();
  private final Map<String, Map<String, Map<DisplayStatus, String>>> roleTypeStatusSamples =
      Maps.newHashMap();
  // service -> display statuses of the hosts with roles of it, and one sample host id per status.
  private final Map<String, Multiset<DisplayStatus>> hostStatuses = Maps.newHashMap();
  private final Map<String, Map<DisplayStatus, String>> hostStatusSamples = Maps.newHashMap();

  /** The unsuppressed concerning or bad tests, if collected. */
  public final List<HealthCheckDetails> unhealthyChecks = Lists.newArrayList();
  /** The suppressed concerning or bad tests, if collected. */
  public final List<HealthCheckDetails> unhealthySuppressedChecks = Lists.newArrayList();
  /** The entities with unsuppressed concerning or bad tests, if collected. */
  public final List<HealthEntityDetails> unhealthyEntities = Lists.newArrayList();

  /**
   * @param collectUnhealthy whether to list the unhealthy tests and entities
   * @param maxSamples the sample entities to keep for each test and summary
   */
  public HealthGraphAnalyzer(boolean collectUnhealthy, int maxSamples) {
    Preconditions.checkArgument(maxSamples >= 0);
    this.collectUnhealthy = collectUnhealthy;
    this.maxSamples = maxSamples;
  }

  private Counts counts(boolean isSuppressed) {
    return isSuppressed ? suppressed : unsuppressed;
  }

  private static boolean isUnhealthy(Summary s) {
    return s == Summary.YELLOW || s == Summary.RED;
  }

  private static <K> Multiset<Summary> multiset(Map<K, Multiset<Summary>> map, K key) {
    Multiset<Summary> m = map.get(key);
    if (m == null) {
      m = EnumMultiset.create(Summary.class);
      map.put(key, m);
    }
    return m;
  }

  private static <K, V> Map<String, V> child(Map<K, Map<String, V>> map, K key) {
    Map<String, V> m = map.get(key);
    if (m == null) {
      m = Maps.newTreeMap();
      map.put(key, m);
    }
    return m;
  }

  private void addSample(Map<String, Map<Summary, SortedSet<String>>> samples, String test,
      Summary summary, String entityId) {
    Map<Summary, SortedSet<String>> byTest = samples.get(test);
    if (byTest == null) {
      byTest = Maps.newEnumMap(Summary.class);
      samples.put(test, byTest);
    }
    SortedSet<String> ids = byTest.get(summary);
    if (ids == null) {
      ids = Sets.newTreeSet();
      byTest.put(summary, ids);
    }
    if (ids.size() < maxSamples) {
      ids.add(entityId);
    }
  }

  /** Records the results of a service. */
  public void addServiceResults(HealthGraph.ServiceInfo service,
      Collection<HealthTestSummary> results) {
    if (results == null) {
      return;
    }
    Summary worst = null;
    for (HealthTestSummary r : results) {
      Counts c = counts(r.isSuppressed());
      c.total.add(r.getTestSummary());
      multiset(c.byService, service.getServiceName()).add(r.getTestSummary());
      worst = noteUnhealthy(r, service.getServiceName(), HealthEntityDetails.EntityType.SERVICE,
          worst);
    }
    addEntity(HealthEntityDetails.EntityType.SERVICE, service.getServiceName(),
        service.getDisplayName(), worst);
  }

  /**
   * The health of an entity: the summary of its unsuppressed results, or NOT_AVAIL without
   * results.
   */
  private static Summary health(Collection<HealthTestSummary> results) {
    List<Summary> summaries = Lists.newArrayList();
    if (results != null) {
      for (HealthTestSummary r : results) {
        if (!r.isSuppressed()) {
          summaries.add(r.getTestSummary());
        }
      }
    }
    return Summary.summarize(summaries);
  }

  private static void addStatus(Map<String, Multiset<DisplayStatus>> statuses,
      Map<String, Map<DisplayStatus, String>> samples, String key, DisplayStatus status,
      String entityId) {
    Multiset<DisplayStatus> m = statuses.get(key);
    if (m == null) {
      m = EnumMultiset.create(DisplayStatus.class);
      statuses.put(key, m);
    }
    m.add(status);
    Map<DisplayStatus, String> sample = samples.get(key);
    if (sample == null) {
      sample = Maps.newEnumMap(DisplayStatus.class);
      samples.put(key, sample);
    }
    if (!sample.containsKey(status)) {
      sample.put(status, entityId);
    }
  }

  /** Records the results of a role; they count towards its service. */
  public void addRoleResults(HealthGraph.RoleInfo role, Collection<HealthTestSummary> results) {
    addStatus(child(roleTypeStatuses, role.getServiceName()),
        child(roleTypeStatusSamples, role.getServiceName()), role.getRoleType(),
        role.getDisplayStatus(health(results)), role.getRoleName());
    if (results == null) {
      return;
    }
    Summary worst = null;
    for (HealthTestSummary r : results) {
      Counts c = counts(r.isSuppressed());
      String test = r.getTestDescriptor().getUniqueName();
      c.total.add(r.getTestSummary());
      multiset(c.byService, role.getServiceName()).add(r.getTestSummary());
      multiset(child(child(c.roleTypeTests, role.getServiceName()), role.getRoleType()), test)
          .add(r.getTestSummary());
      addSample(child(child(c.roleTypeSamples, role.getServiceName()), role.getRoleType()), test,
          r.getTestSummary(), role.getRoleName());
      worst = noteUnhealthy(r, role.getRoleName(), HealthEntityDetails.EntityType.ROLE, worst);
    }
    addEntity(HealthEntityDetails.EntityType.ROLE, role.getRoleName(), role.getDisplayName(),
        worst);
  }

  /**
   * Records the results of a host; they count towards its cluster and towards the hosts of each
   * service that has roles on it.
   */
  public void addHostResults(HealthGraph.HostInfo host, List<String> serviceNames,
      Collection<HealthTestSummary> results) {
    DisplayStatus status = DisplayStatus.create(health(results));
    for (String service : serviceNames) {
      addStatus(hostStatuses, hostStatusSamples, service, status, host.getHostId());
    }
    if (results == null) {
      return;
    }
    Summary worst = null;
    for (HealthTestSummary r : results) {
      Counts c = counts(r.isSuppressed());
      String test = r.getTestDescriptor().getUniqueName();
      c.total.add(r.getTestSummary());
      if (host.getClusterName() != null) {
        multiset(c.byCluster, host.getClusterName()).add(r.getTestSummary());
      }
      for (String service : serviceNames) {
        multiset(child(c.hostTests, service), test).add(r.getTestSummary());
        addSample(child(c.hostSamples, service), test, r.getTestSummary(), host.getHostId());
      }
      worst = noteUnhealthy(r, host.getHostId(), HealthEntityDetails.EntityType.HOST, worst);
    }
    addEntity(HealthEntityDetails.EntityType.HOST, host.getHostId(), host.getHostname(), worst);
  }

  /** Lists an unhealthy test; returns the worse of the entity's worst summary and this one. */
  private Summary noteUnhealthy(HealthTestSummary r, String entityId,
      HealthEntityDetails.EntityType type, Summary worst) {
    if (!isUnhealthy(r.getTestSummary())) {
      return worst;
    }
    if (collectUnhealthy) {
      HealthTestDescriptor d = r.getTestDescriptor();
      String description = d.isAlarm() ? d.getAlarmName() : I18n.t(d.getShortDescriptionKey());
      (r.isSuppressed() ? unhealthySuppressedChecks : unhealthyChecks).add(
          new HealthCheckDetails(d.getUniqueName(), description, r.getTestSummary(),
              r.isSuppressed(), entityId, type));
    }
    if (r.isSuppressed()) {
      return worst;
    }
    return worst == null || r.getTestSummary().value > worst.value ? r.getTestSummary() : worst;
  }

  private void addEntity(HealthEntityDetails.EntityType type, String entityId,
      String displayName, Summary worst) {
    if (collectUnhealthy && worst != null) {
      unhealthyEntities.add(new HealthEntityDetails(type, entityId, displayName, worst));
    }
  }

  private static Summary worstUnhealthy(Multiset<Summary> m) {
    if (m != null && m.count(Summary.RED) > 0) {
      return Summary.RED;
    }
    return m != null && m.count(Summary.YELLOW) > 0 ? Summary.YELLOW : Summary.GREEN;
  }

  private static int count(Multiset<Summary> m, Summary level) {
    return m == null || level == null ? 0 : m.count(level);
  }

  /** The number of results at this level. */
  public int getTotalCount(Summary level, boolean isSuppressed) {
    return counts(isSuppressed).total.count(level);
  }

  /** The number of unsuppressed results at this level. */
  public int getTotalCount(Summary level) {
    return getTotalCount(level, false);
  }

  /** RED or YELLOW if a test of the service or its roles is at that level, else GREEN. */
  public Summary getWorstCheckLevelForService(String serviceName, boolean isSuppressed) {
    return worstUnhealthy(counts(isSuppressed).byService.get(serviceName));
  }

  public int getCheckCountForService(String serviceName, Summary level, boolean isSuppressed) {
    return count(counts(isSuppressed).byService.get(serviceName), level);
  }

  /** As the other overloads, for the unsuppressed results. */
  public Summary getWorstCheckLevelForService(String serviceName) {
    return getWorstCheckLevelForService(serviceName, false);
  }

  public int getCheckCountForService(String serviceName, Summary level) {
    return getCheckCountForService(serviceName, level, false);
  }

  /** RED or YELLOW if a test of a host of the cluster is at that level, else GREEN. */
  public Summary getWorstHostCheckLevelForCluster(String clusterName, boolean isSuppressed) {
    return worstUnhealthy(counts(isSuppressed).byCluster.get(clusterName));
  }

  public int getHostCheckCountForCluster(String clusterName, Summary level,
      boolean isSuppressed) {
    return count(counts(isSuppressed).byCluster.get(clusterName), level);
  }

  /** As the other overloads, for the unsuppressed results. */
  public Summary getWorstHostCheckLevelForCluster(String clusterName) {
    return getWorstHostCheckLevelForCluster(clusterName, false);
  }

  public int getHostCheckCountForCluster(String clusterName, Summary level) {
    return getHostCheckCountForCluster(clusterName, level, false);
  }

  /** For each test of the roles of the type of the service, the summaries of its results. */
  public Map<String, Multiset<Summary>> getHealthCheckDetailsForRoleType(String serviceName,
      String roleType, boolean isSuppressed) {
    Map<String, Map<String, Multiset<Summary>>> byType =
        counts(isSuppressed).roleTypeTests.get(serviceName);
    Map<String, Multiset<Summary>> m = byType == null ? null : byType.get(roleType);
    return m == null ? ImmutableMap.<String, Multiset<Summary>>of() : m;
  }

  /** For each test of the roles of the type of the service and each summary, sample roles. */
  public Map<String, Map<Summary, SortedSet<String>>> getRoleTypeHealthTestAndResultSamples(
      String serviceName, String roleType, boolean isSuppressed) {
    Map<String, Map<String, Map<Summary, SortedSet<String>>>> byType =
        counts(isSuppressed).roleTypeSamples.get(serviceName);
    Map<String, Map<Summary, SortedSet<String>>> m = byType == null ? null : byType.get(roleType);
    return m == null ? ImmutableMap.<String, Map<Summary, SortedSet<String>>>of() : m;
  }

  /** For each test of the hosts that have roles of the service, the summaries of its results. */
  public Map<String, Multiset<Summary>> getHealthCheckDetailsforHosts(String serviceName,
      boolean isSuppressed) {
    Map<String, Multiset<Summary>> m = counts(isSuppressed).hostTests.get(serviceName);
    return m == null ? ImmutableMap.<String, Multiset<Summary>>of() : m;
  }

  /** For each test of the hosts of the service and each summary, sample host ids. */
  public Map<String, Map<Summary, SortedSet<String>>> getHostsHealthTestAndResultSamples(
      String serviceName, boolean isSuppressed) {
    Map<String, Map<Summary, SortedSet<String>>> m =
        counts(isSuppressed).hostSamples.get(serviceName);
    return m == null ? ImmutableMap.<String, Map<Summary, SortedSet<String>>>of() : m;
  }

  /** The display statuses of the roles of the type of the service. */
  public Multiset<DisplayStatus> getRoleTypeDisplayStatusTotalCounts(String serviceName,
      String roleType) {
    Map<String, Multiset<DisplayStatus>> byType = roleTypeStatuses.get(serviceName);
    Multiset<DisplayStatus> m = byType == null ? null : byType.get(roleType);
    return m == null ? EnumMultiset.create(DisplayStatus.class) : m;
  }

  /** For each display status of the roles of the type of the service, one of those roles. */
  public Map<DisplayStatus, String> getDisplayStatusSamples(String serviceName, String roleType) {
    Map<String, Map<DisplayStatus, String>> byType = roleTypeStatusSamples.get(serviceName);
    Map<DisplayStatus, String> m = byType == null ? null : byType.get(roleType);
    return m == null ? ImmutableMap.<DisplayStatus, String>of() : m;
  }

  /** The display statuses of the hosts that have roles of the service. */
  public Multiset<DisplayStatus> getHostsInServiceDisplayStatusTotal(String serviceName) {
    Multiset<DisplayStatus> m = hostStatuses.get(serviceName);
    return m == null ? EnumMultiset.create(DisplayStatus.class) : m;
  }

  /** For each display status of the hosts of the service, the id of one of those hosts. */
  public Map<DisplayStatus, String> getHostsInServiceDisplayStatusSamples(String serviceName) {
    Map<DisplayStatus, String> m = hostStatusSamples.get(serviceName);
    return m == null ? ImmutableMap.<DisplayStatus, String>of() : m;
  }
}
