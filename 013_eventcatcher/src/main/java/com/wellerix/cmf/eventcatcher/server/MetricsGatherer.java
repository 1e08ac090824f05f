/*
 * Counts alerts and per-severity events for each host, role and service in three Guava caches
 * keyed by host id, role name or service name. updateMetrics sends an event to at most one kind,
 * checking host first, then role, then service. An event is counted only when its subject exists
 * in the current SCM descriptor and, for roles and services, is of a monitored type; entries are
 * created lazily through a shared loader. Each cache's size is published as a gauge, and the
 * getters hand out the live caches so callers read the counters directly.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of event counts for hosts, roles, and services.
 */
public class MetricsGatherer {

  private static final Logger LOG =
      LoggerFactory.getLogger(MetricsGatherer.class);

  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Counters are AtomicLongs so concurrent events for the same subject don't lose increments;
   * numAlerts is counted separately, so an alert also bumps one severity counter.
   */
  public static class EventMetrics {
    public final AtomicLong numAlerts = new AtomicLong();
    public final AtomicLong numCritical = new AtomicLong();
    public final AtomicLong numImportant = new AtomicLong();
    public final AtomicLong numInformational = new AtomicLong();
  }

  public MetricsGatherer(PollingScmProxy proxy, int concurrencyLevel) {
    Preconditions.checkNotNull(proxy);
    this.proxy = proxy;
    this.hostMetrics = makeCache(concurrencyLevel);
    this.roleMetrics = makeCache(concurrencyLevel);
    this.serviceMetrics = makeCache(concurrencyLevel);

    // Metrics.newGauge registers each gauge under this class and the given name; the value reads
    // Guava's cache.size(), which is approximate.
    this.hostCacheSize = makeGauge(hostMetrics, "hostCacheSize");
    this.roleCacheSize = makeGauge(roleMetrics, "roleCacheSize");
    this.serviceCacheSize = makeGauge(serviceMetrics, "serviceCacheSize");
  }

  private Gauge<Long> makeGauge (final Cache<String, EventMetrics> cache,
      String name) {
    return Metrics.newGauge(MetricsGatherer.class, name, new Gauge<Long>() {
        @Override
        public Long value() {
          return cache.size();
        }
      });
  }

  /**
   * No size limit or expiry is set, so the cache itself never evicts entries.
   */
  private static Cache<String, EventMetrics> makeCache(
      int concurrencyLevel) {
    return CacheBuilder.newBuilder()
        .concurrencyLevel(concurrencyLevel)
        .build();
  }

  /**
   * The else-if chain means an event that is both a host and a role event is counted only for the
   * host.
   */
  public void updateMetrics(Event e) {
    if (EventUtil.isHostEvent(e)) {
      updateHostMetrics(e);
    } else if (EventUtil.isRoleEvent(e)) {
      updateRoleMetrics(e);
    } else if (EventUtil.isServiceEvent(e)) {
      updateServiceMetrics(e);
    }
  }

  // Getters
  public Cache<String, EventMetrics> getHostMetrics() {
    return hostMetrics;
  }

  public Cache<String, EventMetrics> getRoleMetrics() {
    return roleMetrics;
  }

  public Cache<String, EventMetrics> getServiceMetrics() {
    return serviceMetrics;
  }

  private void updateHostMetrics(Event e) {
    // The host id is used both as the cache key and to check membership in the descriptor's host
    // map.
    String className = EventUtil.getFirstHostId(e);

    updateCache(proxy.getScmDescriptor().getHosts(), hostMetrics, className, e);
  }

  private void updateRoleMetrics(Event e) {
    String className = null;
    // Look at only role types that are monitored.
    if (SubjectType.safeIsMonitoredRoleType(EventUtil.getServiceType(e),
            EventUtil.getRoleType(e))) {
      className = EventUtil.getRole(e);

      updateCache(proxy.getScmDescriptor().getRoles(), roleMetrics,
          className, e);
    }
  }

  private void updateServiceMetrics(Event e) {
    String className = null;
    // Look at only service types that are monitored.
    if (SubjectType.safeIsMonitoredServiceType(EventUtil.getServiceType(e))) {
      className = EventUtil.getService(e);

      updateCache(proxy.getScmDescriptor().getServices(), serviceMetrics,
          className, e);
    }
  }

  private void updateCache(Map<String, ?> mapFromDescriptor,
      Cache<String, EventMetrics> cache, String className, Event e) {
    // Skipping null or unknown subjects here keeps entries from being created for anything outside
    // the current descriptor.
    if (className == null || !mapFromDescriptor.containsKey(className)) {
      return;
    }

    EventMetrics metric = null;
    try {
      // Guava's get with a loader creates the entry atomically, so concurrent callers for the same
      // key receive the same EventMetrics instance.
      metric = cache.get(className, metricsLoader);
    } catch (ExecutionException t) {
      THROTTLED_LOG.error("Could not create EventMetrics object for "
          + className, t);
      return;
    }
    if (EventUtil.isAlert(e)) {
      metric.numAlerts.incrementAndGet();
    }
    // Exactly one severity counter is bumped per counted event; an unexpected severity is logged
    // and counts nothing beyond a possible alert.
    switch (EventUtil.getSeverity(e)) {
      case CRITICAL:
        metric.numCritical.incrementAndGet();
        break;
      case IMPORTANT:
        metric.numImportant.incrementAndGet();
        break;
      case INFORMATIONAL:
        metric.numInformational.incrementAndGet();
        break;
      default:
        THROTTLED_LOG.error("Event with invalid severity: " + e);
    }
  }

  private final Cache<String, EventMetrics> hostMetrics;
  private final Cache<String, EventMetrics> roleMetrics;
  private final Cache<String, EventMetrics> serviceMetrics;
  private final PollingScmProxy proxy;

  private final Gauge<Long> hostCacheSize;
  private final Gauge<Long> roleCacheSize;
  private final Gauge<Long> serviceCacheSize;

  /**
   * Stateless loader shared by all three caches; each call returns a new zeroed EventMetrics.
   */
  private static Callable<EventMetrics> metricsLoader =
      new Callable<EventMetrics>() {
        @Override
        public EventMetrics call() {
          return new EventMetrics();
        }
      };
}
