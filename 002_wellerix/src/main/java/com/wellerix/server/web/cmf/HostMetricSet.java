/*
 * Fixed lists of metric groups for a host, its network interfaces, disk devices, filesystem
 * mountpoints and directories. getChartDescriptors expands them into chart descriptors. It asks
 * every group in a list for descriptors against each matching context and appends the results in a
 * stable order: host first, then interfaces, disks, mountpoints and directories.
 * getDefaultChartIds derives the default charts from the head of the host list only, so that
 * list's order matters.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmon.Context;
import com.wellerix.cmon.chart.MetricBuddyGroup;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmon.TimeSeriesChartDescriptor;
import com.wellerix.server.web.kaiser.MetricSet;
import com.wellerix.server.web.kaiser.host.HostMonitoringMetricSet;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists of CMF host metric groups and the chart descriptors built from them.
 */
public class HostMetricSet {
  static final Logger LOG = LoggerFactory.getLogger(HostMetricSet.class);
  /**
   * Wraps LOG with a 30-minute throttling duration.
   */
  static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * The metric groups charted for the host itself.
   */
  @VisibleForTesting
  public static final ImmutableList<MetricBuddyGroup> HOST_METRICS_LIST =
      ImmutableList.of(
          HostMonitoringMetricSet.HOST_MEMORY_SWAP,
          HostMonitoringMetricSet.HOST_LOAD,
          HostMonitoringMetricSet.HOST_CPU_PERCENT,
          HostMonitoringMetricSet.HOST_CPU_TIMES,
          HostMonitoringMetricSet.HOST_AGENT_CPU_TIMES,
          HostMonitoringMetricSet.HOST_AGENT_FD_USAGE,
          HostMonitoringMetricSet.HOST_AGENT_PHYSICAL_MEMORY,
          HostMonitoringMetricSet.HOST_AGENT_VIRTUAL_MEMORY,
          HostMonitoringMetricSet.SUPERVISORD_CPU_TIMES,
          HostMonitoringMetricSet.SUPERVISORD_FD_USAGE,
          HostMonitoringMetricSet.SUPERVISORD_PHYSICAL_MEMORY,
          HostMonitoringMetricSet.SUPERVISORD_VIRTUAL_MEMORY,
          HostMonitoringMetricSet.SUPERVISORD_LATENCY,
          HostMonitoringMetricSet.SUPERVISORD_FAILURES,
          HostMonitoringMetricSet.HOST_CLOCK_OFFSET,
          HostMonitoringMetricSet.HOST_PHYSICAL_MEMORY,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACES_SLOW_MODE,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACE_BYTES_RECEIVE,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACE_BYTES_TRANSMIT,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACE_PACKETS_RECEIVE,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACE_ERRS_RECEIVE,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACE_DROP_RECEIVE,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACE_FRAME_RECEIVE,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACE_PACKETS_TRANSMIT,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACE_ERRS_TRANSMIT,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACE_DROP_TRANSMIT,
          HostMonitoringMetricSet.HOST_NETWORK_INTERFACE_COLLS_TRANSMIT,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_ESTABLISHED,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_SYN_SENT,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_SYN_RECV,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_FIN_WAIT1,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_FIN_WAIT2,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_TIME_WAIT,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_CLOSE,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_CLOSE_WAIT,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_LAST_ACK,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_LISTEN,
          HostMonitoringMetricSet.TCP_CONNECTION_COUNT_CLOSING,

          HostMonitoringMetricSet.HOST_DISK_SERVICE_TIME,
          HostMonitoringMetricSet.HOST_DISK_AWAIT_TIME,
          HostMonitoringMetricSet.HOST_DISK_READ_BYTES,
          HostMonitoringMetricSet.HOST_DISK_WRITE_BYTES,
          HostMonitoringMetricSet.HOST_DISK_READ_IOS,
          HostMonitoringMetricSet.HOST_DISK_WRITE_IOS);

  /**
   * Per-interface groups, expanded once for every network interface context passed to
   * getChartDescriptors.
   */
  @VisibleForTesting
  public static final ImmutableList<MetricBuddyGroup>
    NETWORK_INTERFACE_METRICS_LIST =
        ImmutableList.of(
            HostMonitoringMetricSet.NETWORK_INTERFACE_BYTES_RECEIVE,
            HostMonitoringMetricSet.NETWORK_INTERFACE_BYTES_TRANSMIT,
            HostMonitoringMetricSet.NETWORK_INTERFACE_PACKETS_RECEIVE,
            HostMonitoringMetricSet.NETWORK_INTERFACE_ERRS_RECEIVE,
            HostMonitoringMetricSet.NETWORK_INTERFACE_DROP_RECEIVE,
            HostMonitoringMetricSet.NETWORK_INTERFACE_FRAME_RECEIVE,
            HostMonitoringMetricSet.NETWORK_INTERFACE_PACKETS_TRANSMIT,
            HostMonitoringMetricSet.NETWORK_INTERFACE_ERRS_TRANSMIT,
            HostMonitoringMetricSet.NETWORK_INTERFACE_DROP_TRANSMIT,
            HostMonitoringMetricSet.NETWORK_INTERFACE_COLLS_TRANSMIT);

  /**
   * Per-device groups, expanded once for every disk device context.
   */
  @VisibleForTesting
  public static final ImmutableList<MetricBuddyGroup>
    DISK_DEVICE_METRICS_LIST =
        ImmutableList.of(
          HostMonitoringMetricSet.DISK_SERVICE_TIME,
          HostMonitoringMetricSet.DISK_AWAIT_TIME,
          HostMonitoringMetricSet.DISK_READ_BYTES,
          HostMonitoringMetricSet.DISK_WRITE_BYTES,
          HostMonitoringMetricSet.DISK_READ_IOS,
          HostMonitoringMetricSet.DISK_WRITE_IOS);

  /**
   * A single capacity group, expanded once per filesystem mountpoint context.
   */
  @VisibleForTesting
  public static final ImmutableList<MetricBuddyGroup>
    FS_METRICS_LIST =
        ImmutableList.of(
          HostMonitoringMetricSet.FS_CAPACITY);

  /**
   * Unlike the other lists, this group comes from MetricSet rather than HostMonitoringMetricSet
   * and is expanded once per directory context.
   */
  @VisibleForTesting
  public static final ImmutableList<MetricBuddyGroup>
    DIRECTORY_METRICS_LIST =
        ImmutableList.of(
          MetricSet.DIRECTORY_FS_CAPACITY);

  /**
   * Returns the time-series chart descriptors corresponding to all metrics
   * tracked by this structure.
   */
  public static List<TimeSeriesChartDescriptor> getChartDescriptors(
      Context hostContext,
      List<Context> netIfaceContexts,
      List<Context> diskDeviceContexts,
      List<Context> fsMountpointContexts,
      List<Context> directoryContexts) {
    // Results are only appended, so order follows the loops. For example, with 2 interface
    // contexts and 3 disk contexts, the host groups come first, then 2×10 interface group calls,
    // then 3×6 disk group calls. Each call may add any number of descriptors.
    List<TimeSeriesChartDescriptor> res = Lists.newArrayList();
    for (MetricBuddyGroup hostMGroup : HOST_METRICS_LIST) {
      res.addAll(hostMGroup.getTimeSeriesChartDescriptors(hostContext));
    }

    // An empty context list adds nothing. A null list throws NullPointerException from the
    // for-each loop.
    for (Context courier : netIfaceContexts) {
      for (MetricBuddyGroup netIfaceMGroup : NETWORK_INTERFACE_METRICS_LIST) {
        res.addAll(netIfaceMGroup.getTimeSeriesChartDescriptors(courier));
      }
    }

    for (Context courier : diskDeviceContexts) {
      for (MetricBuddyGroup diskDeviceMGroup : DISK_DEVICE_METRICS_LIST) {
        res.addAll(diskDeviceMGroup.getTimeSeriesChartDescriptors(courier));
      }
    }

    for (Context courier : fsMountpointContexts) {
      for (MetricBuddyGroup fsMGroup : FS_METRICS_LIST) {
        res.addAll(fsMGroup.getTimeSeriesChartDescriptors(courier));
      }
    }

    for (Context courier : directoryContexts) {
      for (MetricBuddyGroup directoryMGroup : DIRECTORY_METRICS_LIST) {
        res.addAll(directoryMGroup.getTimeSeriesChartDescriptors(courier));
      }
    }

    return res;
  }

  /**
   * Returns the default chart IDs.
   */
  public static List<String> getDefaultChartIds() {
    // Passes HOST_METRICS_LIST with a count of 3 to MetricSet.getFirstNChartIds. Reordering the
    // head of that list therefore changes the defaults.
    return MetricSet.getFirstNChartIds(HOST_METRICS_LIST, 3);
  }
}
