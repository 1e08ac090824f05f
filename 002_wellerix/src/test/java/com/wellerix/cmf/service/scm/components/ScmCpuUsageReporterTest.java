/*
 * Checks that the CPU and GC usage reporter raises a GC-usage health check when its thresholds are
 * forced to the bottom and drops its health checks once they are put back, and that it publishes a
 * usages gauge in a metrics registry. A subclass routes all four threshold getters through one
 * flag, so generateAlerts and clearAlerts switch every threshold between 0 and Integer.MAX_VALUE.
 * The reporter is started on a single daemon scheduled thread, and the test waits for results by
 * polling getHealthChecks with sleeps rather than calling the check directly.
 */
package com.wellerix.cmf.service.scm.components;

import com.wellerix.cmf.service.Validation;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ScmCpuUsageReporterTest extends BaseTest {
  private ScheduledExecutorService executor;
  private ReporterRegistry.ReporterContext context;

  @Before
  public void before() {
    // Daemon threads do not keep the JVM alive if a scheduled reporter task outlives the test.
    executor = Executors.newScheduledThreadPool(1,
            new ThreadFactoryBuilder().setDaemon(true).build());
    context = new ReporterRegistry.ReporterContext(
            sdp.getEntityManagerFactory(),
            sdp.getActionablesProvider());
  }

  @After
  public void after() {
    try {
      if (executor != null) {
        // The field is reset in the finally block even if shutdown throws, so before always
        // installs a fresh executor for the next test.
        executor.shutdown();
      }
    } finally {
      executor = null;
    }
  }

  @Test
  public void testGcActivity() throws Exception {
    final AtomicBoolean metricReady = new AtomicBoolean(false);
    final ScmCpuUsageReporterEx reporter = createScmCpuUsageReporter(metricReady);
    // A fresh registry means the later lookup of percentageCpuUsages can only match metrics this
    // reporter registered.
    final MetricsRegistry registry = new MetricsRegistry();
    reporter.init(executor, registry);

    // generate alerts
    reporter.generateAlerts();
    int i = 0;
    Collection<ScmCpuUsageReporter.HealthCheckResult> healthChecks = Collections.emptyList();
    // The list is polled at most five times, ten seconds apart; i counts the completed polls.
    while (i < 5 && healthChecks.isEmpty()) {
      Thread.sleep(10*1000);
      healthChecks = reporter.getHealthChecks();
      i++;
    }
    // If the checks first appear on poll 3, the loop exits with i equal to 3. If they appear only
    // on poll 5, i equals 5 and this assert fails, so the checks must appear within the first four
    // polls, about 40 seconds.
    Assert.assertTrue(i < 5);
    // Only the notifier given to the reporter constructor sets metricReady, so this shows the
    // reporter called it at least once.
    Assert.assertTrue("Metric should be ready by now", metricReady.get());

    Assert.assertTrue(Iterables.any(healthChecks, new Predicate<ScmCpuUsageReporter.HealthCheckResult>() {
      @Override
      public boolean apply(ScmCpuUsageReporter.HealthCheckResult input) {
        // Both WARNING and ERROR are accepted because the concerning and critical GC thresholds
        // are both 0 here.
        return (Objects.equal("message.scm.gcUsage",input.msg.messageId) &&
                input.validationState == Validation.ValidationState.WARNING) ||
                (Objects.equal("message.scm.gcUsage",input.msg.messageId) &&
                        input.validationState == Validation.ValidationState.ERROR);
      }
    }));

    // Iterables.find throws NoSuchElementException when no metric has this name.
    final Map.Entry<MetricName, Metric> metric = Iterables.find(registry.allMetrics().entrySet(),
            new Predicate<Map.Entry<MetricName, Metric>>() {
              @Override
              public boolean apply(Map.Entry<MetricName, Metric> input) {
                return input.getKey().getName().equals("percentageCpuUsages");
              }
            });
    Assert.assertNotNull(metric);
    Assert.assertTrue(metric.getValue() instanceof Gauge);

    final Gauge<?> gauge = (Gauge<?>) metric.getValue();
    Assert.assertTrue(gauge.value() instanceof ScmCpuUsageReporter.Usages);
    final ScmCpuUsageReporter.Usages usages = (ScmCpuUsageReporter.Usages) gauge.value();
    Assert.assertFalse(usages.toString().isEmpty());


    // clear alerts
    reporter.clearAlerts();
    i = 0;
    // Thresholds are now Integer.MAX_VALUE, so the loop waits for the health check list to become
    // empty, within the same four-poll limit.
    while (i < 5 && !healthChecks.isEmpty()) {
      Thread.sleep(10*1000);
      healthChecks = reporter.getHealthChecks();
      i++;
    }
    Assert.assertTrue(i < 5);
  }

  private ScmCpuUsageReporterEx createScmCpuUsageReporter(final AtomicBoolean metricReady) {
    // The 10 is passed as the reporter's delaySeconds.
    return new ScmCpuUsageReporterEx(context, 10, new Function<String, Void>() {
      @Override
      public Void apply(String input) {
        metricReady.set(true);
        return null;
      }
    });
  }

  private static class ScmCpuUsageReporterEx extends ScmCpuUsageReporter {
    private final AtomicBoolean flag = new AtomicBoolean(false);

    public ScmCpuUsageReporterEx(ReporterRegistry.ReporterContext context, long delaySeconds, Function<String, Void> notifier) {
      super(context, delaySeconds, notifier);
    }

    void generateAlerts() {
      flag.set(true);
    }

    void clearAlerts() {
      flag.set(false);
    }

    @Override
    protected int getCpuUsageCritical() {
      return getInt();
    }

    @Override
    protected int getCpuUsageConcerning() {
      return getInt();
    }

    @Override
    protected int getGcUsageCritical() {
      return getInt();
    }

    @Override
    protected int getGcUsageConcerning() {
      return getInt();
    }

    private int getInt() {
      // The flag gives the two extremes of int, which serve as both the concerning and the
      // critical threshold for CPU and for GC.
      return flag.get() ? 0 : Integer.MAX_VALUE;
    }
  }
}
