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
 * A test of another kind works on what the monitoring gathers beside metrics (states, events,
 * the health of other subjects) and reads no metric of its own.
 */
public class HealthTestRunnerFactory {

  private static final ImmutableSet<MetricEnum> DIRECTORY_SPACE =
      ImmutableSet.of(MetricEnum.CAPACITY_FREE, MetricEnum.CAPACITY_USED);

  /** The subject metrics of each kind of test. */
  private static final Map<String, ImmutableSet<MetricEnum>> SUBJECT_METRICS =
      ImmutableMap.<String, ImmutableSet<MetricEnum>>builder()
          .put("FILE_DESCRIPTOR", ImmutableSet.of(MetricEnum.FD_OPEN, MetricEnum.FD_MAX))
          .put("SCM_HEALTH", ImmutableSet.of(MetricEnum.SCM_HEALTH, MetricEnum.SCM_ROLE_STATE,
              MetricEnum.SCM_PROCESS_STATE))
          .put("HOST_HEALTH", ImmutableSet.of(MetricEnum.HOST_HEALTH))
          .put("MEMORY_RSS", ImmutableSet.of(MetricEnum.MEM_RSS))
          .put("GC_DURATION", ImmutableSet.of(MetricEnum.JVM_GC_TIME_MS))
          .put("HEAP_SIZE", ImmutableSet.of(MetricEnum.JVM_HEAP_USED, MetricEnum.JVM_MAX_MEMORY))
          .put("WEB_METRIC_COLLECTION", ImmutableSet.of(
              MetricEnum.WEB_METRICS_COLLECTION_DURATION,
              MetricEnum.WEB_METRICS_COLLECTION_STATUS))
          .put("SWAP_MEMORY_USAGE", ImmutableSet.of(MetricEnum.SWAP_OUT))
          .put("CLOCK_OFFSET", ImmutableSet.of(MetricEnum.CLOCK_OFFSET))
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
    ImmutableSet<MetricEnum> subject = SUBJECT_METRICS.get(kind);
    if (subject != null) {
      b.put(HealthTestRunner.MetricsType.SUBJECT, subject);
    }
    if (kind.endsWith("FREE_SPACE")) {
      b.put(HealthTestRunner.MetricsType.DIRECTORY, DIRECTORY_SPACE);
    }
    return new HealthTestRunner(descriptor, b.build());
  }

  private static String getKind(HealthTestDescriptor descriptor) {
    String name = descriptor.getUniqueName();
    String prefix = descriptor.getSubjectScope().getHealthTestPrefix() + "_";
    return name.startsWith(prefix) ? name.substring(prefix.length()) : name;
  }
}
