/*
 * Collects the metrics that the service and role pages need, keyed by subject type name.
 * getAllServiceMetrics first fills new service and role maps from each health test runner's
 * SUBJECT metrics. It then merges in the required metrics of every chart buddy group in
 * ServiceMetricSet across all versions, and gathers DIRECTORY metrics from all test descriptors.
 * getRequiredServiceMetrics builds that result and then removes, in place, the metrics that the
 * pollers generate and the SMON descriptor metrics.
 */
package com.wellerix.cmon.metrics;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.chart.MetricBuddyGroup;
import com.wellerix.cmon.firehose.HbasePolledStatus;
import com.wellerix.cmon.firehose.JobTrackerPolledStatus;
import com.wellerix.cmon.firehose.cdh3.NameNodePolledStatusCDH3;
import com.wellerix.cmon.firehose.cdh4.HdfsPolledStatusCDH4;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestRunner;
import com.wellerix.cmon.kaiser.HealthTestRunnerFactory;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.RequiredMetricsUtils;
import com.wellerix.cmon.kaiser.SMONDescriptorMetricWriter;
import com.wellerix.server.web.cmf.ServiceMetricSet;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * A utility to generate a list of the metrics required to view all the
 * Service (Role, etc) UI pages in CM.
 *
 */
public class RequiredServiceUpdateMetrics {
  /**
   * Health-test entries are keyed by SubjectType.toString() and chart entries by ServiceMetricSet
   * keys. Both land in the same set only when the strings match.
   */
  private Map<String, Set<MetricEnum>> serviceMetrics;
  private Map<String, Set<MetricEnum>> roleMetrics;
  private Set<MetricEnum> roleDirectoryMetrics;

  /**
   * Removed from every service and role set by getRequiredServiceMetrics, but not from
   * roleDirectoryMetrics.
   */
  private static final ImmutableSet<MetricEnum> SMON_EXCLUDE_METRICS;

  /**
   * Each map links a subject type to the metrics one poller produces itself. The field is public
   * and non-final, so it can be reassigned, and getRequiredServiceMetrics reads it on every call.
   */
  @VisibleForTesting
  public static ImmutableList<ImmutableMap<HealthTestSubject.SubjectType,
                                           ImmutableList<MetricEnum>>> pollerMetricMaps;
  static {
    ImmutableSet.Builder<MetricEnum> b = ImmutableSet.builder();
    b.addAll(SMONDescriptorMetricWriter.SMON_DESCRIPTOR_METRICS);
    SMON_EXCLUDE_METRICS = b.build();

    pollerMetricMaps = ImmutableList.of(NameNodePolledStatusCDH3.generatedMetrics,
        HdfsPolledStatusCDH4.generatedMetrics,
        HbasePolledStatus.generatedMetrics,
        JobTrackerPolledStatus.generatedMetrics);
  }

  public RequiredServiceUpdateMetrics() {
  }

  public RequiredServiceUpdateMetrics(Map<String, Set<MetricEnum>> serviceMetrics,
      Map<String, Set<MetricEnum>> roleMetrics, Set<MetricEnum> roleDirectoryMetrics) {
    this.serviceMetrics = serviceMetrics;
    this.roleMetrics = roleMetrics;
    this.roleDirectoryMetrics = roleDirectoryMetrics;
  }

  public Map<String, Set<MetricEnum>> getServiceMetrics() {
    return serviceMetrics;
  }

  public Map<String, Set<MetricEnum>> getRoleMetrics() {
    return roleMetrics;
  }

  public Set<MetricEnum> getRoleDirectoryMetrics() {
    return roleDirectoryMetrics;
  }

  public void setServiceMetrics(Map<String, Set<MetricEnum>> serviceMetrics) {
    this.serviceMetrics = serviceMetrics;
  }

  public void setRoleMetrics(Map<String, Set<MetricEnum>> roleMetrics) {
    this.roleMetrics = roleMetrics;
  }

  public void setRoleDirectoryMetrics(Set<MetricEnum> roleDirectoryMetrics) {
    this.roleDirectoryMetrics = roleDirectoryMetrics;
  }

  public static RequiredServiceUpdateMetrics getRequiredServiceMetrics() {
    RequiredServiceUpdateMetrics serviceMetrics = getAllServiceMetrics();

    /**
     * Remove all of the generated metrics for the poller.
     */
    for (ImmutableMap<HealthTestSubject.SubjectType, ImmutableList<MetricEnum>> pollerMetricMap : pollerMetricMaps) {
      for (Map.Entry<HealthTestSubject.SubjectType, ImmutableList<MetricEnum>> pollerSubjectMetrics :
        pollerMetricMap.entrySet()) {

        // A subject type that is neither a role nor a service, or that has no key in the matching
        // map, leaves metricSet null and is skipped. Such a type removes nothing.
        HealthTestSubject.SubjectType st = pollerSubjectMetrics.getKey();
        Set<MetricEnum> metricSet = null;
        if (st.isRoleSubjectType()) {
          metricSet = serviceMetrics.roleMetrics.get(st.toString());
        } else if (st.isServiceSubjectType()) {
          metricSet = serviceMetrics.serviceMetrics.get(st.toString());
        }
        if (metricSet != null) {
        metricSet.removeAll(pollerSubjectMetrics.getValue());
        }
      }
    }
    // Applies to every set in both maps, including sets for subject types that no poller lists.
    for (Set<MetricEnum> roleMetricsSet : serviceMetrics.roleMetrics.values()) {
      roleMetricsSet.removeAll(SMON_EXCLUDE_METRICS);
    }
    for (Set<MetricEnum> serviceMetricsSet : serviceMetrics.serviceMetrics.values()) {
      serviceMetricsSet.removeAll(SMON_EXCLUDE_METRICS);
    }
    return serviceMetrics;
  }

  public static RequiredServiceUpdateMetrics getAllServiceMetrics() {
    Map<String, Set<MetricEnum>> serviceMetrics = Maps.newHashMap();
    Map<String, Set<MetricEnum>> roleMetrics = Maps.newHashMap();
    addRoleAndServiceHealthCheckMetrics(serviceMetrics, roleMetrics);

    // The outer key of ROLE_MAP_MAP is not used, and all inner maps merge into one roleMetrics
    // map. A role key found under two outer entries therefore gets the union of both.
    for (Map.Entry<String, Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>>> e :
      ServiceMetricSet.ROLE_MAP_MAP.entrySet()) {
      addMetricsForVersionedSubjectMetricMap(e.getValue(), roleMetrics);
    }
    addMetricsForVersionedSubjectMetricMap(ServiceMetricSet.SERVICE_METRICS_MAP, serviceMetrics);
    // Taken from all descriptors at once, not split by subject type.
    Set<MetricEnum> roleDirectoryMetrics = RequiredMetricsUtils.getTestDescriptorMetrics(HealthTestRunner.MetricsType.DIRECTORY,
        AllTestDescriptors.all);
    return new RequiredServiceUpdateMetrics(serviceMetrics, roleMetrics, roleDirectoryMetrics);
  }

  /**
   * Populates outputSubjectMetrics with all metrics required by
   * the buddy groups in versionedMetricMap.
   */
  private static void addMetricsForVersionedSubjectMetricMap(Map<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> versionedMetricMap,
      Map<String, Set<MetricEnum>> outputSubjectMetrics) {
    for (Map.Entry<String, ImmutableMap<Long, ImmutableList<MetricBuddyGroup>>> entry : versionedMetricMap.entrySet()) {
      // Reuses a set made by the health-check pass, so chart and health-test metrics for the same
      // key merge; otherwise a new set is registered.
      Set<MetricEnum> metricSet = outputSubjectMetrics.get(entry.getKey());
      if (metricSet == null) {
        metricSet = Sets.newHashSet();
        outputSubjectMetrics.put(entry.getKey(), metricSet);
      }
      // The Long version keys are ignored, so buddy groups from every version are unioned and a
      // metric used by any version is required.
      for (ImmutableList<MetricBuddyGroup> metricsList : entry.getValue().values()) {
        for (MetricBuddyGroup buddyGroup : metricsList) {
          metricSet.addAll(buddyGroup.getRequiredMetrics());
        }
      }
    }
  }

  /**
   * Adds any metricEnums needed to power health tests (extracted from the test runners).
   * Adds to the passed data structures (note: multiple health test runners may point to
   * the same metric).
   * @param serviceMetrics The output map of service metrics
   * @param roleMetrics The output map of role metrics
   */
  private static void addRoleAndServiceHealthCheckMetrics(Map<String, Set<MetricEnum>> serviceMetrics,
      Map<String, Set<MetricEnum>> roleMetrics) {
    // Descriptors whose scope is neither a service nor a role type add nothing.
    for (HealthTestDescriptor descriptor : AllTestDescriptors.all) {
      HealthTestRunner runner = HealthTestRunnerFactory.getRunner(descriptor);
      HealthTestSubject.SubjectType type = descriptor.getSubjectScope();
      if (type.isServiceSubjectType()) {
        Set<MetricEnum> metricSet = serviceMetrics.get(type.toString());
        if (metricSet == null) {
          metricSet = Sets.newHashSet();
          serviceMetrics.put(type.toString(), metricSet);
        }
        metricSet.addAll(runner.getRequiredMetrics(HealthTestRunner.MetricsType.SUBJECT));
      } else if (type.isRoleSubjectType()) {
        Set<MetricEnum> metricSet = roleMetrics.get(type.toString());
        if (metricSet == null) {
          metricSet = Sets.newHashSet();
          roleMetrics.put(type.toString(), metricSet);
        }
        metricSet.addAll(runner.getRequiredMetrics(HealthTestRunner.MetricsType.SUBJECT));
      }
    }
  }

}
