/*
 * Samples process CPU time and garbage-collection time from JVM management beans on a fixed-delay
 * task, turns the change since the previous sample into percentages, and publishes them through an
 * atomic reference that a registered gauge and getSmonMetrics both read. Each sample also goes
 * through critical-then-concerning threshold checks for process and GC usage. The set of results
 * replaces the shared set, and the notifier fires only when that set differs from the previous
 * one. getValidations turns the current set into validations. Sampling starts only when init is
 * called; until the first run, usages reads zero and the result set is empty.
 */
package com.wellerix.cmf.service.scm.components;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.management.OperatingSystemMXBean;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricsRegistry;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Used to install a thread that calculates JVM CPU usage of the SCM
 * process.
 */
public class ScmCpuUsageReporter extends ReporterRegistry.AbstractReporter {

  /**
   * Each threshold is a whole percentage, read once at class load from a system property with the
   * default shown; a sample at or above it triggers the matching check.
   */
  private static final int GC_USAGE_CONCERNING =
      Integer.getInteger("com.wellerix.cmf.service.scm."
          + "components.GC_USAGE_CONCERNING",
          5);
  private static final int GC_USAGE_CRITICAL =
      Integer.getInteger("com.wellerix.cmf.service.scm."
          + "components.GC_USAGE_CRITICAL",
          10);
  private static final int CPU_USAGE_CONCERNING =
      Integer.getInteger("com.wellerix.cmf.service.scm."
          + "components.CPU_USAGE_CONCERNING",
          50);
  private static final int CPU_USAGE_CRITICAL =
      Integer.getInteger("com.wellerix.cmf.service.scm."
          + "components.CPU_USAGE_CRITICAL",
          70);

  public static final String METRIC_NAME = "percentageCpuUsages";
  public static final String MESSAGE_GC_USAGE = "message.scm.gcUsage";
  public static final String MESSAGE_CPU_USAGE = "message.scm.cpuUsage";

  static {
    // Class loading fails with an IllegalStateException thrown from this static initializer unless
    // each concerning threshold is strictly below its critical one, so WARNING always covers a
    // lower range than ERROR.
    Preconditions
        .checkState(
            GC_USAGE_CONCERNING < GC_USAGE_CRITICAL,
            "System property com.wellerix.cmf.service.scm."
                + "components.GC_USAGE_CONCERNING(%s) should be less than "
                + "com.wellerix.cmf.service.scm."
                + "components.GC_USAGE_CRITICAL(%s)",
            GC_USAGE_CONCERNING, GC_USAGE_CRITICAL);
    Preconditions
        .checkState(
            CPU_USAGE_CONCERNING < CPU_USAGE_CRITICAL,
            "System property com.wellerix.cmf.service.scm."
                + "components.CPU_USAGE_CONCERNING(%s) should be less than "
                + "com.wellerix.cmf.service.scm."
                + "components.CPU_USAGE_CRITICAL(%s)",
            CPU_USAGE_CONCERNING, CPU_USAGE_CRITICAL);
  }

  /**
   * Equality covers both the state and the message, so that result sets from successive samples
   * can be compared in run.
   */
  @VisibleForTesting
  static class HealthCheckResult {
    final Validation.ValidationState validationState;
    final MessageWithArgs msg;

    public HealthCheckResult(Validation.ValidationState validationState,
        MessageWithArgs msg) {
      this.validationState = validationState;
      this.msg = msg;
    }

    @Override
    public int hashCode() {
      return Objects.hash(validationState, msg);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      HealthCheckResult other = (HealthCheckResult) obj;
      return Objects.equals(msg, other.msg)
          && Objects.equals(validationState, other.validationState);
    }

  }

  /**
   * Each method returns a result when the value reaches its threshold, or null otherwise.
   */
  private interface HealthCheck<V> {
    HealthCheckResult checkCritical(V value);

    HealthCheckResult checkConcerning(V value);
  }

  /**
   * The message carries the threshold that was crossed, not the measured value; with a critical
   * threshold of 70, samples of 75 and 80 give equal results, so no new notification is sent.
   */
  private final HealthCheck<Integer> CPU_USAGE_CHECK =
      new HealthCheck<Integer>() {

        @Override
        public HealthCheckResult checkCritical(Integer v) {
          return (v >= getCpuUsageCritical()) ? new HealthCheckResult(
              Validation.ValidationState.ERROR,
              MessageWithArgs.of(MESSAGE_CPU_USAGE,
                  Integer.toString(getCpuUsageCritical())))
              : null;
        }

        @Override
        public HealthCheckResult checkConcerning(Integer v) {
          return (v >= getCpuUsageConcerning()) ? new HealthCheckResult(
              Validation.ValidationState.WARNING,
              MessageWithArgs.of(MESSAGE_CPU_USAGE,
                  Integer.toString(getCpuUsageConcerning())))
              : null;
        }

      };

  /**
   * The value checked here is the GC share of process CPU, not GC time as a share of wall time.
   */
  private final HealthCheck<Integer> GC_USAGE_CHECK =
      new HealthCheck<Integer>() {

        @Override
        public HealthCheckResult checkCritical(Integer v) {
          return (v >= getGcUsageCritical()) ? new HealthCheckResult(
              Validation.ValidationState.ERROR,
              MessageWithArgs.of(MESSAGE_GC_USAGE,
                  Integer.toString(getGcUsageCritical())))
              : null;
        }

        @Override
        public HealthCheckResult checkConcerning(Integer v) {
          return (v >= getGcUsageConcerning()) ? new HealthCheckResult(
              Validation.ValidationState.WARNING,
              MessageWithArgs.of(MESSAGE_GC_USAGE,
                  Integer.toString(getGcUsageConcerning())))
              : null;
        }

      };

  /**
   * Jackson serializes the public fields directly, with getters and setters ignored.
   */
  @JsonAutoDetect(
      getterVisibility=JsonAutoDetect.Visibility.NONE,
      setterVisibility=JsonAutoDetect.Visibility.NONE,
      fieldVisibility=JsonAutoDetect.Visibility.ANY)
  public static class Usages {
    public final int process;
    public final int gc;

    public Usages(int process, int gc) {
      this.process = process;
      this.gc = gc;
    }

    @Override
    public String toString() {
      return String.format("process=%s, gc=%s", process, gc);
    }
  }

  private final OperatingSystemMXBean osbean = (OperatingSystemMXBean) ManagementFactory
      .getOperatingSystemMXBean();
  private final RuntimeMXBean runbean = ManagementFactory.getRuntimeMXBean();
  private final List<GarbageCollectorMXBean> garbageCollectors = ManagementFactory
      .getGarbageCollectorMXBeans();
  /**
   * Read once at construction; each sample's CPU and GC deltas are divided by it, so usage is
   * measured against all processors together.
   */
  private final int nCPUs;

  private final long delay;

  /**
   * Written only by the sampling task and read by the gauge and getSmonMetrics, so readers always
   * see one whole sample.
   */
  @VisibleForTesting
  final AtomicReference<Usages> usages =
      new AtomicReference<Usages>(new Usages(0, 0));

  /**
   * Each run replaces the whole set through getAndSet instead of changing it in place; it holds
   * null when a check passes, which getHealthChecks filters out.
   */
  private final AtomicReference<HashSet<HealthCheckResult>> healthChecks =
      new AtomicReference<>(Sets.<HealthCheckResult> newHashSet());

  public ScmCpuUsageReporter(ReporterRegistry.ReporterContext context,
      long delaySeconds, Function<String, Void> notifier) {
    super(context, notifier);
    nCPUs = osbean.getAvailableProcessors();
    delay = delaySeconds;
  }

  /**
   * Starts sampling at the configured delay in seconds and exposes the latest usages as a gauge
   * named METRIC_NAME.
   */
  @Override
  public void init(ScheduledExecutorService executor, MetricsRegistry registry) {
    scheduleTask(executor);
    registry.newGauge(getClass(), METRIC_NAME, new Gauge<Usages>() {
      @Override
      public Usages value() {
        return usages.get();
      }
    });
  }

  @Override
  public Collection<Validation> getValidations(ValidationContext context) {
    ImmutableSet.Builder<Validation> builder = ImmutableSet.builder();

    // Only thresholds that were crossed produce validations; when both usages are under their
    // thresholds the result is empty.
    for (HealthCheckResult result : getHealthChecks()) {
      builder.add(Validation.of(result.validationState, context, result.msg));
    }
    return builder.build();
  }

  @VisibleForTesting
  Collection<HealthCheckResult> getHealthChecks() {
    // Returns a live filtered view of the set held at call time; because run swaps in a new set
    // and does not change the old one, the view stays fixed.
    return Collections2.filter(healthChecks.get(), Predicates.notNull());
  }

  /**
   * These getters are protected and the checks call them instead of the constants, so a subclass
   * can supply other thresholds.
   */
  @VisibleForTesting
  protected int getCpuUsageCritical() {
    return CPU_USAGE_CRITICAL;
  }

  @VisibleForTesting
  protected int getCpuUsageConcerning() {
    return CPU_USAGE_CONCERNING;
  }

  @VisibleForTesting
  protected int getGcUsageCritical() {
    return GC_USAGE_CRITICAL;
  }

  @VisibleForTesting
  protected int getGcUsageConcerning() {
    return GC_USAGE_CONCERNING;
  }

  private void scheduleTask(ScheduledExecutorService executor) {
    runAtFixedDelay(executor, delay, TimeUnit.SECONDS, new Runnable() {

      // The baselines are captured when the task is built in scheduleTask, so the first run
      // measures from then. CPU time is converted from nanoseconds to milliseconds to match uptime
      // and GC collection time.
      private final AtomicLong prevUpTime = new AtomicLong(
          runbean.getUptime());

      private final AtomicLong prevProcessCpuTime = new AtomicLong(
          osbean.getProcessCpuTime() / 1000000L);

      private final AtomicLong prvGcTime = new AtomicLong(
          getGcCollectionTime());

      @Override
      public void run() {
        long upTime = runbean.getUptime();
        long elapsedTime = (upTime - prevUpTime.get());
        prevUpTime.set(upTime);

        long processCpuTime = osbean.getProcessCpuTime() / 1000000L;
        long cpuUsage = processCpuTime - prevProcessCpuTime.get();
        prevProcessCpuTime.set(processCpuTime);

        // The long division by nCPUs truncates first; with 4 CPUs, 2000 ms of CPU in 1000 ms
        // elapsed gives 500/1000, so 50.
        int percentageCpuProcessUsed =
            calculatePercentage(cpuUsage / nCPUs, elapsedTime);

        long gcTime = getGcCollectionTime();
        long gcUsed = gcTime - prvGcTime.get();
        prvGcTime.set(gcTime);

        int percentageCpuGcUsed =
            calculatePercentage(gcUsed / nCPUs, elapsedTime);

        // Both inputs are already-rounded percentages. For process 50 and GC 5 the result is
        // 5*100/50 = 10. With process at 0, a GC of 0 gives NaN, which rounds to 0, and a positive
        // GC gives infinity, which is capped at 99.
        Usages newUsages = new Usages(percentageCpuProcessUsed,
            /*
             * Calculate GC usage as % of total process CPU usage. This will be
             * in the range 0 to 99.
             */
            calculatePercentage(percentageCpuGcUsed, percentageCpuProcessUsed));

        usages.set(newUsages);

        // The set holds one or two entries, and may include null; two passing checks collapse into
        // a single null entry.
        HashSet<HealthCheckResult> newViolations = Sets
            .newHashSet(checkHealth(CPU_USAGE_CHECK, newUsages.process),
                checkHealth(GC_USAGE_CHECK, newUsages.gc));

        // The comparison is against the previous set, so the notifier fires on any change,
        // including when a violation clears.
        if (!healthChecks.getAndSet(newViolations).equals(newViolations)) {
          notifier.apply("scm-cpu-usage-changes");
        }
      }
    });
  }

  private Integer calculatePercentage(long part, long total) {
    // Without casting to float, the result is rounded to 0.
    float percentage = ((part * 100f) / total);
    // Capped at 99, so 1.2 of total gives 120, reported as 99. A total of 0 yields infinity, which
    // is also capped at 99, or NaN, which rounds to 0.
    return Math.min(99, Math.round(percentage));
  }

  /**
   * Sums the accumulated collection milliseconds across collectors, skipping any that report -1,
   * the value the MXBean uses when the time is undefined.
   */
  private long getGcCollectionTime() {
    long result = 0;
    for (GarbageCollectorMXBean gc : garbageCollectors) {
      if (gc.getCollectionTime() == -1) {
        continue;
      }
      result += gc.getCollectionTime();
    }
    return result;
  }

  /**
   * The critical check runs first, so a value above both thresholds yields only ERROR; the result
   * is null when neither threshold is reached.
   */
  private <V> HealthCheckResult checkHealth(HealthCheck<V> checker, V value) {
    HealthCheckResult e = checker.checkCritical(value);
    if (e != null) {
      return e;
    }

    e = checker.checkConcerning(value);
    if (e != null) {
      return e;
    }
    return null;
  }

  @Override
  public List<MetricValue> getSmonMetrics() {
    List<MetricValue> result = Lists.newArrayList();
    // A single read of the snapshot ensures both metrics come from the same sample.
    Usages u = usages.get();
    result.add(MetricValue.newBuilder()
        .setId(MetricEnum.JVM_CPU.getUniqueMetricId())
        .setValue(Double.valueOf(u.process)).build());
    result.add(MetricValue.newBuilder()
        .setId(MetricEnum.JVM_GC_CPU.getUniqueMetricId())
        .setValue(Double.valueOf(u.gc)).build());

    return result;
  }
}
