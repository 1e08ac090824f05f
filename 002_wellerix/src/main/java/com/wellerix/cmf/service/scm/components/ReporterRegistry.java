package com.wellerix.cmf.service.scm.components;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.server.cmf.actionables.ActionablesProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.MetricsRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds the reporters that watch the server process itself: each one publishes metrics (to the
 * server's own metrics registry and to the service monitor) and validations of the server.
 * Reporters start once the server is ready ({@link #markReady()}).
 */
@Component
public class ReporterRegistry {
  private static final Logger LOG = LoggerFactory.getLogger(ReporterRegistry.class);

  /**
   * Seconds between two measurements of the server's CPU usage.
   */
  static final long CPU_USAGE_DELAY_SECONDS = 60;

  /**
   * Something that measures the server and reports on it.
   */
  public interface Reporter {
    /**
     * Starts the reporter: schedule its work on the executor, register its metrics.
     */
    void init(ScheduledExecutorService executor, MetricsRegistry registry);

    /**
     * @return the current validations of the server.
     */
    Collection<Validation> getValidations(ValidationContext context);

    /**
     * @return the metric values to send to the service monitor.
     */
    List<MetricValue> getSmonMetrics();
  }

  /**
   * What a reporter may use.
   */
  public static class ReporterContext {
    private final EntityManagerFactory emf;
    private final ActionablesProvider actionablesProvider;

    public ReporterContext(EntityManagerFactory emf, ActionablesProvider actionablesProvider) {
      this.emf = emf;
      this.actionablesProvider = actionablesProvider;
    }

    public EntityManagerFactory getEntityManagerFactory() {
      return emf;
    }

    public ActionablesProvider getActionablesProvider() {
      return actionablesProvider;
    }
  }

  /**
   * Base of the reporters: a context and a notifier that is told when what the reporter reports
   * has changed.
   */
  public abstract static class AbstractReporter implements Reporter {
    protected final ReporterContext context;
    protected final Function<String, Void> notifier;

    protected AbstractReporter(ReporterContext context, Function<String, Void> notifier) {
      this.context = Preconditions.checkNotNull(context);
      this.notifier = Preconditions.checkNotNull(notifier);
    }

    /**
     * Runs the task every {@code delay} units, the first time after one delay. A failing run is
     * logged and does not stop the later ones.
     */
    protected void runAtFixedDelay(ScheduledExecutorService executor, long delay,
        TimeUnit unit, final Runnable task) {
      executor.scheduleWithFixedDelay(new Runnable() {
        @Override
        public void run() {
          try {
            task.run();
          } catch (RuntimeException e) {
            LOG.warn("Reporter task failed", e);
          }
        }
      }, delay, delay, unit);
    }
  }

  private final List<Reporter> reporters = Lists.newCopyOnWriteArrayList();
  private final MetricsRegistry metricsRegistry = new MetricsRegistry();
  private ScheduledExecutorService executor;
  private boolean ready = false;

  @Autowired
  public ReporterRegistry(EntityManagerFactory emf, final ActionablesProvider actionablesProvider) {
    ReporterContext context = new ReporterContext(emf, actionablesProvider);
    register(new ScmCpuUsageReporter(context, CPU_USAGE_DELAY_SECONDS,
        new Function<String, Void>() {
          @Override
          public Void apply(String reason) {
            LOG.debug("Recalculating actionables: {}", reason);
            actionablesProvider.recalculateActionables();
            return null;
          }
        }));
  }

  /**
   * Adds a reporter. One added after {@link #markReady()} starts at once.
   */
  public synchronized void register(Reporter reporter) {
    Preconditions.checkNotNull(reporter);
    reporters.add(reporter);
    if (ready) {
      reporter.init(executor, metricsRegistry);
    }
  }

  /**
   * Starts every registered reporter. Later calls do nothing.
   */
  public synchronized void markReady() {
    if (ready) {
      return;
    }
    executor = Executors.newScheduledThreadPool(1,
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("ReporterRegistry-%d").build());
    ready = true;
    for (Reporter r : reporters) {
      r.init(executor, metricsRegistry);
    }
  }

  @PreDestroy
  public synchronized void shutdown() {
    if (executor != null) {
      executor.shutdownNow();
    }
  }

  /**
   * @return the validations of all reporters.
   */
  public Collection<Validation> getValidations(ServiceHandlerRegistry shr,
      ValidationContext context) {
    ImmutableList.Builder<Validation> result = ImmutableList.builder();
    for (Reporter r : reporters) {
      result.addAll(r.getValidations(context));
    }
    return result.build();
  }

  /**
   * @return the service monitor metrics of all reporters.
   */
  public List<MetricValue> getSmonMetrics() {
    List<MetricValue> result = Lists.newArrayList();
    for (Reporter r : reporters) {
      result.addAll(r.getSmonMetrics());
    }
    return result;
  }

  /**
   * @return the current values of the gauges that the reporters registered, as a JSON object
   *     keyed by metric name.
   */
  public String getMetricsJson() {
    Map<String, Object> values = Maps.newTreeMap();
    for (SortedMap<MetricName, Metric> group : metricsRegistry.groupedMetrics().values()) {
      for (Map.Entry<MetricName, Metric> e : group.entrySet()) {
        if (e.getValue() instanceof Gauge) {
          values.put(e.getKey().getName(), ((Gauge<?>) e.getValue()).value());
        }
      }
    }
    try {
      return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(values);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
}
