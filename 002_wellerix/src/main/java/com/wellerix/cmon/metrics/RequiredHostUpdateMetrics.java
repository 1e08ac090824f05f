/*
 * Builds the metric sets that the host pages need, one each for host, network interface, disk,
 * filesystem and directory charts. getAllHostMetrics builds each set from a HostMetricSet chart
 * list and adds any rollup metrics for the matching ContextType. It adds health-test descriptor
 * metrics to the directory and host sets, then removes from the host set anything the other four
 * already hold. getRequiredHostMetrics calls it and also trims an exclusion list from the host
 * set. Each call builds new HashSets, so results can be changed in place.
 */
package com.wellerix.cmon.metrics;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.chart.MetricBuddyGroup;
import com.wellerix.cmon.firehose.HostSlowNetworkInterfaceCounter;
import com.wellerix.cmon.firehose.HostUpdateReceiver;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.kaiser.HMONDescriptorMetricWriter;
import com.wellerix.cmon.kaiser.HealthTestRunner;
import com.wellerix.cmon.kaiser.RequiredMetricsUtils;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.server.web.cmf.HostMetricSet;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * A utility to generate a list of the metrics required to view all the
 * Host UI pages in CM.
 *
 */
public class RequiredHostUpdateMetrics {


  private Set<MetricEnum> hostMetrics;
  private Set<MetricEnum> nicMetrics;
  private Set<MetricEnum> diskMetrics;
  private Set<MetricEnum> fsMetrics;
  private Set<MetricEnum> directoryMetrics;


  /**
   * Metrics that getRequiredHostMetrics drops from the host set: the HMON descriptor metrics plus
   * the slow network interface mode metric, built once at class load.
   */
  private static final ImmutableSet<MetricEnum> HOST_EXCLUDE_METRICS;

  static {
    ImmutableSet.Builder<MetricEnum> b = ImmutableSet.builder();
    b.addAll(HMONDescriptorMetricWriter.HMON_DESCRIPTOR_METRICS);
    b.add(MetricEnum.NETWORK_INTERFACE_SLOW_MODE);

    HOST_EXCLUDE_METRICS = b.build();
  }


  public static RequiredHostUpdateMetrics getRequiredHostMetrics() {
    RequiredHostUpdateMetrics hostMetrics = getAllHostMetrics();

    // This works because getAllHostMetrics returns a mutable HashSet. The NIC, disk, filesystem
    // and directory sets are not trimmed, so an excluded metric that appears in one of them stays
    // there.
    hostMetrics.hostMetrics.removeAll(HOST_EXCLUDE_METRICS);
    return hostMetrics;
  }

  public static RequiredHostUpdateMetrics getAllHostMetrics() {
    Set<MetricEnum> nicMetricSet = getChartAndRollupMetrics(HostMetricSet.NETWORK_INTERFACE_METRICS_LIST,
        ContextType.NETWORK_INTERFACE);

    // Metrics that the slow network interface counter needs go into the NIC set, which also keeps
    // them out of the host set once the scrub below runs.
    nicMetricSet.addAll(HostSlowNetworkInterfaceCounter.REQUIRED_METRICS);
    Set<MetricEnum> diskMetricSet = getChartAndRollupMetrics(HostMetricSet.DISK_DEVICE_METRICS_LIST,
        ContextType.DISK);

    Set<MetricEnum> fsMetricSet = getChartAndRollupMetrics(HostMetricSet.FS_METRICS_LIST,
        ContextType.FILESYSTEM);

    Set<MetricEnum> directoryMetricSet = getChartAndRollupMetrics(HostMetricSet.DIRECTORY_METRICS_LIST,
        ContextType.DIRECTORY);
    directoryMetricSet.addAll(RequiredMetricsUtils.getTestDescriptorMetrics(HealthTestRunner.MetricsType.DIRECTORY,
        HostTestDescriptors.getAllDescriptors()));

    Set<MetricEnum> hostMetricSet = getChartAndRollupMetrics(HostMetricSet.HOST_METRICS_LIST,
        ContextType.HOST);
    hostMetricSet.addAll(RequiredMetricsUtils.getTestDescriptorMetrics(HealthTestRunner.MetricsType.SUBJECT,
        HostTestDescriptors.getAllDescriptors()));

    /**
     * Since some metrics feed multiple categories, scrub
     * things so we don't receive duplicates (the categories with most
     * data have priority)
     */
    hostMetricSet.removeAll(nicMetricSet);
    // The scrub that starts with the NIC removal just above runs after every addition, so no chart
    // or descriptor metric can slip back into the host set. For example, a metric listed in both
    // HOST_METRICS_LIST and NETWORK_INTERFACE_METRICS_LIST ends up only in the NIC set.
    hostMetricSet.removeAll(diskMetricSet);
    hostMetricSet.removeAll(fsMetricSet);
    hostMetricSet.removeAll(directoryMetricSet);

    return new RequiredHostUpdateMetrics(hostMetricSet, nicMetricSet, diskMetricSet, fsMetricSet,
        directoryMetricSet);
  }

  /**
   * Contexts with no entry in METRIC_ROLLUP_INFO get chart metrics only. The result is the mutable
   * set that getChartMetrics built.
   */
  private static Set<MetricEnum> getChartAndRollupMetrics(List<MetricBuddyGroup> buddyGroups, ContextType context) {
    Set<MetricEnum> metricSet = getChartMetrics(buddyGroups);
    if (HostUpdateReceiver.METRIC_ROLLUP_INFO.containsKey(context)) {
      metricSet.addAll(RequiredMetricsUtils.getRollupMetrics(HostUpdateReceiver.METRIC_ROLLUP_INFO.get(context)));
    }
    return metricSet;
  }

  /**
   * Returns a Set of Metrics required to render the charts provided as input.
   */
  private static Set<MetricEnum> getChartMetrics(List<MetricBuddyGroup> buddyGroups) {
    // A new HashSet merges metrics that several buddy groups share and lets the callers above add
    // and remove freely. An empty list gives an empty set.
    Set<MetricEnum> metrics = Sets.newHashSet();
    for (MetricBuddyGroup buddyGroup : buddyGroups) {
      metrics.addAll(buddyGroup.getRequiredMetrics());
    }
    return metrics;
  }


  public RequiredHostUpdateMetrics() {}
  /**
   * Stores the given sets by reference, so later changes to them show through the getters.
   */
  public RequiredHostUpdateMetrics(Set<MetricEnum> hostMetrics, Set<MetricEnum> nicMetrics,
      Set<MetricEnum> diskMetrics, Set<MetricEnum> fsMetrics,
      Set<MetricEnum> directoryMetrics) {
    this.hostMetrics = hostMetrics;
    this.nicMetrics = nicMetrics;
    this.diskMetrics = diskMetrics;
    this.fsMetrics = fsMetrics;
    this.directoryMetrics = directoryMetrics;
  }
  public Set<MetricEnum> getHostMetrics() {
    return hostMetrics;
  }
  public Set<MetricEnum> getNicMetrics() {
    return nicMetrics;
  }
  public Set<MetricEnum> getDiskMetrics() {
    return diskMetrics;
  }
  public Set<MetricEnum> getFsMetrics() {
    return fsMetrics;
  }
  public Set<MetricEnum> getDirectoryMetrics() {
    return directoryMetrics;
  }
  public void setHostMetrics(Set<MetricEnum> metrics) {
    this.hostMetrics = metrics;
  }
  public void setNicMetrics(Set<MetricEnum> metrics) {
    this.nicMetrics = metrics;
  }
  public void setDiskMetrics(Set<MetricEnum> metrics) {
    this.diskMetrics = metrics;
  }
  public void setFsMetrics(Set<MetricEnum> metrics) {
    this.fsMetrics = metrics;
  }
  public void setDirectoryMetrics(Set<MetricEnum> metrics) {
    this.directoryMetrics = metrics;
  }
}
