package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

/**
 * The runner of each health test. A test reads the metrics that its kind names: the kind is the
 * end of its unique name after the health test prefix of its subject type, e.g. FILE_DESCRIPTOR
 * in "DATA_NODE_FILE_DESCRIPTOR", which compares the open file descriptors with their maximum.
 * A test of another kind reads no metric that the subject reports (it works on states, events,
 * the health of other subjects); nor does any test read metrics of the directories, which no
 * entity reports.
 */
public class HealthTestRunnerFactory {

  /** The metrics of each kind of test of roles and services, as the roles report them. */
  private static final Map<String, ImmutableSet<MetricEnum>> SUBJECT_METRICS =
      ImmutableMap.<String, ImmutableSet<MetricEnum>>builder()
          .put("FILE_DESCRIPTOR", ImmutableSet.of(MetricEnum.FD_OPEN, MetricEnum.FD_MAX))
          .put("SCM_HEALTH",
              ImmutableSet.of(MetricEnum.SCM_ROLE_STATE, MetricEnum.SCM_PROCESS_STATE))
          .put("HOST_HEALTH", ImmutableSet.of(MetricEnum.HOST_HEALTH))
          .put("MEMORY_RSS", ImmutableSet.of(MetricEnum.MEM_RSS))
          .put("WEB_METRIC_COLLECTION", ImmutableSet.of(
              MetricEnum.WEB_METRICS_COLLECTION_DURATION,
              MetricEnum.WEB_METRICS_COLLECTION_STATUS))
          .put("ACTIVITY_MONITOR_PIPELINE", ImmutableSet.of(
              MetricEnum.AMON_ACTIVITY_MONITOR_DROPS, MetricEnum.AMON_ACTIVITY_MONITOR_PROCESSED,
              MetricEnum.AMON_ACTIVITY_MONITOR_QUEUE_SIZE))
          .put("ACTIVITY_TREE_PIPELINE", ImmutableSet.of(
              MetricEnum.AMON_ACTIVITY_TREE_DROPS, MetricEnum.AMON_ACTIVITY_TREE_PROCESSED,
              MetricEnum.AMON_ACTIVITY_TREE_QUEUE_SIZE))
          .put("HOST_PIPELINE", ImmutableSet.of(MetricEnum.HMON_HOST_DROPS,
              MetricEnum.HMON_HOST_PROCESSED, MetricEnum.HMON_HOST_QUEUE_SIZE))
          .put("ROLE_PIPELINE", ImmutableSet.of(MetricEnum.SMON_ROLE_DROPS,
              MetricEnum.SMON_ROLE_PROCESSED, MetricEnum.SMON_ROLE_QUEUE_SIZE))
          .put("WRITE_PIPELINE", ImmutableSet.of(MetricEnum.EVENT_WRITER_DROPS,
              MetricEnum.EVENT_WRITER_PROCESSED, MetricEnum.EVENT_WRITER_QUEUE_SIZE))
          .put("VOLUME_FAILURES", ImmutableSet.of(MetricEnum.VOLUME_FAILURES))
          .put("CONNECTIVITY", ImmutableSet.of(MetricEnum.DATANODE_NAMENODE_CONNECTIONS_GOOD,
              MetricEnum.DATANODE_NAMENODE_CONNECTIONS_BAD,
              MetricEnum.DATANODE_NAMENODE_CONNECTIONS_UNKNOWN))
          .put("CONNECTION_COUNT", ImmutableSet.of(MetricEnum.ZK_SERVER_CONNECTION_COUNT))
          .put("MAX_LATENCY", ImmutableSet.of(MetricEnum.ZK_SERVER_MAX_REQ_LATENCY))
          .put("OUTSTANDING_REQUESTS",
              ImmutableSet.of(MetricEnum.ZK_SERVER_OUTSTANDING_REQ_COUNT))
          .put("SYNC_STATUS", ImmutableSet.of(MetricEnum.SYNC_STATUS))
          .put("JOURNAL_NODE_SYNC_STATUS", ImmutableSet.of(MetricEnum.SYNC_STATUS))
          .put("RPC_LATENCY", ImmutableSet.of(MetricEnum.RPC_QUEUE_TIME_AVG_TIME))
          .build();

  /** The metrics of each kind of host test, as the hosts report them. */
  private static final Map<String, ImmutableSet<MetricEnum>> HOST_METRICS =
      ImmutableMap.<String, ImmutableSet<MetricEnum>>builder()
          .put("SCM_HEALTH", ImmutableSet.of(MetricEnum.SCM_HEALTH))
          .put("CLOCK_OFFSET", ImmutableSet.of(MetricEnum.CLOCK_OFFSET))
          .put("MEMORY_SWAPPING", ImmutableSet.of(MetricEnum.SWAP_OUT))
          .put("NETWORK_FRAME_ERRORS",
              ImmutableSet.of(MetricEnum.FRAME_RECEIVE_NETWORK_INTERFACE_SUM))
          .put("NETWORK_INTERFACES_SLOW_MODE",
              ImmutableSet.of(MetricEnum.NETWORK_INTERFACE_SLOW_MODE))
          .build();

  private HealthTestRunnerFactory() {
  }

  /**
   * The runner of the test; null for a test that the monitoring doesn't run itself (a trigger's
   * or one that is no longer known).
   */
  public static HealthTestRunner getRunner(HealthTestDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    if (descriptor.isAlarm() || descriptor.isDeprecated()) {
      return null;
    }
    String kind = getKind(descriptor);
    ImmutableMap.Builder<HealthTestRunner.MetricsType, ImmutableSet<MetricEnum>> b =
        ImmutableMap.builder();
    ImmutableSet<MetricEnum> subject = (descriptor.getSubjectScope().isHostSubjectType()
        ? HOST_METRICS : SUBJECT_METRICS).get(kind);
    if (subject != null) {
      b.put(HealthTestRunner.MetricsType.SUBJECT, subject);
    }
    return new HealthTestRunner(descriptor, b.build());
  }

  private static String getKind(HealthTestDescriptor descriptor) {
    String name = descriptor.getUniqueName();
    String prefix = descriptor.getSubjectScope().getHealthTestPrefix() + "_";
    return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
  }
}
