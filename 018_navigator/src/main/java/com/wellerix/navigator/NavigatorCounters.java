package com.wellerix.navigator;

import com.wellerix.cmf.VersionData;
import com.wellerix.navigator.ipc.AvroAuditCounters;
import com.wellerix.navigator.ipc.WAERequest;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Simple MXBean implementation for Navigator counters.
 *
 * A dead entry remover task runs once every DEAD_ENTRIES_REMOVAL_INTERVAL seconds to clean
 * up from stale production/consumption rate info send by processors. It is possible
 * that some plugins can be offline for some time causing the navigator server to hold
 * incorrect rate information for that plugin. To avoid these "dead" entries from holding
 * rate information of data sources which are not actively being audited, the dead entry
 * remover checks for entries older than RATE_LIFETIME (currently 5 minutes) and removes them.
 *
 */
public class NavigatorCounters implements NavigatorCountersMXBean {

  private final ConcurrentMap<String, AtomicLong> coalescedEvents
          = Maps.newConcurrentMap();
  private final ConcurrentMap<String, AtomicLong> parseErrors
          = Maps.newConcurrentMap();
  private final ConcurrentMap<String, AtomicLong> auditFilters
          = Maps.newConcurrentMap();
  private final ConcurrentMap<String, AtomicLong> pipelineExceptions
          = Maps.newConcurrentMap();
  private final ConcurrentMap<String, AtomicLong> queueFulls
          = Maps.newConcurrentMap();

  // key is a pluginId. value is a PCRate object put in by
  // a WAE request for that pluginId
  private final ConcurrentMap<String, PCRate> oneMinEventPCRateForPlugin
          = Maps.newConcurrentMap();
  private final ConcurrentMap<String, PCRate> fiveMinEventPCRateForPlugin
          = Maps.newConcurrentMap();
  private final ConcurrentMap<String, PCRate> fifteenMinEventPCRateForPlugin
          = Maps.newConcurrentMap();

  private final ConcurrentMap<String, AtomicLong> failedRequestsCount
          = Maps.newConcurrentMap();

  // lifetime for PCRate objects is initially set to 5 minutes.
  // Anything beyond this, the rates are assumed to be dead and the entry gets removed from the map
  private static int RATE_LIFETIME = 300000; // 5 minutes = 300 seconds = 300000 milliseconds

  private static int DEAD_ENTRIES_REMOVAL_INTERVAL = 60; //seconds

  @VisibleForTesting
  final ScheduledExecutorService deadEntriesRemover = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());

  public NavigatorCounters() {
    // The first sweep runs immediately, then every DEAD_ENTRIES_REMOVAL_INTERVAL seconds. The
    // daemon thread does not keep the JVM alive.
    deadEntriesRemover.scheduleAtFixedRate(new DeadEntryRemoverTask(), 0, DEAD_ENTRIES_REMOVAL_INTERVAL, TimeUnit.SECONDS);
  }

  public String getVersion() {
    return VersionData.getLongVersion();
  }

  private Map<String, Long> getCountMap(ConcurrentMap<String, AtomicLong> map) {
    Map<String, Long> ret = Maps.newHashMap();
    for (Map.Entry<String, AtomicLong> entry : map.entrySet()) {
      ret.put(entry.getKey(), entry.getValue().get());
    }
    return ret;
  }

  /**
   * Lazily creates the counter; putIfAbsent makes racing threads share one AtomicLong, so no
   * increment is lost on a counter created by another thread.
   */
  private void addCount(ConcurrentMap<String, AtomicLong> map, String serviceName,
                        long addCount) {
    // Reading first skips the allocation on the common path where the counter already exists.
    AtomicLong count = map.get(serviceName);
    if (count == null) {
      AtomicLong value = new AtomicLong();
      count = map.putIfAbsent(serviceName, value);
      if (count == null) {
        count = value;
      }
    }
    count.addAndGet(addCount);
  }

  private void incrementCount(ConcurrentMap<String, AtomicLong> map, String serviceName) {
    addCount(map, serviceName, 1L);
  }

  public Map<String, Long> getCoalesceCount() {
    return getCountMap(coalescedEvents);
  }

  public void incrementCoalesceCount(String serviceName) {
    incrementCount(coalescedEvents, serviceName);
  }

  public Map<String, Long> getParseErrorCount() {
    return getCountMap(parseErrors);
  }

  public Map<String, Long> getAuditFilterCount() {
    return getCountMap(auditFilters);
  }

  public Map<String, Long> getPipelineExceptionCount() {
    return getCountMap(pipelineExceptions);
  }

  public Map<String, Long> getQueueFullCount() {
    return getCountMap(queueFulls);
  }

  public void updateAuditCounters(WAERequest request) {
    AvroAuditCounters counters = request.getCounters();
    String serviceName = request.getServiceName();

    // Without counters nothing is recorded, including the rate maps.
    if (counters == null) {
      return;
    }
    addCount(parseErrors, serviceName, counters.getParseErrors());
    addCount(auditFilters, serviceName, counters.getAuditFilters());
    addCount(coalescedEvents, serviceName, counters.getCoalesces());
    addCount(pipelineExceptions, serviceName, counters.getPipelineExceptions());
    addCount(queueFulls, serviceName, counters.getQueueFulls());
    addCount(failedRequestsCount, serviceName, counters.getFailedRequestsCount());

    // for each request, put the PCRates in the respective PcRate maps with
    // a timestamp set to the current time(when the put occurs)
    String pluginId = counters.getPluginId();

    updatePCRate(oneMinEventPCRateForPlugin, counters.getOneMinProductionRate(), counters.getOneMinConsumptionRate(), pluginId);
    updatePCRate(fiveMinEventPCRateForPlugin, counters.getFiveMinProductionRate(), counters.getFiveMinConsumptionRate(), pluginId);
    updatePCRate(fifteenMinEventPCRateForPlugin, counters.getFifteenMinProductionRate(), counters.getFifteenMinConsumptionRate(), pluginId);
  }

  /**
   * Each put replaces the previous rate for the plugin and resets its timestamp, which keeps live
   * plugins from being evicted.
   */
  private void updatePCRate(ConcurrentMap<String, PCRate> pcRateMap,
                              Double pluginProductionRate, Double pluginConsumptionRate,
                              String pluginId) {
    PCRate newRate = new PCRate(pluginProductionRate, pluginConsumptionRate);
    pcRateMap.put(pluginId, newRate);
  }

  /**
   * Returns a snapshot copy; later updates or evictions do not change a map already handed out.
   */
  private Map<String, Double> getProductionRateCountMap(
          ConcurrentMap<String, PCRate> pcRateMap) {
    Map<String, Double> retMap = Maps.newHashMap();
    for (Map.Entry<String, PCRate> entry : pcRateMap.entrySet()) {
      retMap.put(entry.getKey(), entry.getValue().productionRate);
    }
    return retMap;
  }

  private Map<String, Double> getConsumptionRateCountMap(
          ConcurrentMap<String, PCRate> pcRateMap) {
    Map<String, Double> retMap = Maps.newHashMap();
    for (Map.Entry<String, PCRate> entry : pcRateMap.entrySet()) {
      retMap.put(entry.getKey(), entry.getValue().consumptionRate);
    }
    return retMap;
  }

  public Map<String, Double> getOneMinProductionRatesPerPlugin() {
    return getProductionRateCountMap(oneMinEventPCRateForPlugin);
  }

  public Map<String, Double> getFiveMinProductionRatesPerPlugin() {
    return getProductionRateCountMap(fiveMinEventPCRateForPlugin);
  }

  public Map<String, Double> getFifteenMinProductionRatePerPlugin() {
    return getProductionRateCountMap(fifteenMinEventPCRateForPlugin);
  }

  public Map<String, Double> getOneMinConsumptionRatePerPlugin() {
    return getConsumptionRateCountMap(oneMinEventPCRateForPlugin);
  }

  public Map<String, Double> getFiveMinConsumptionRatePerPlugin() {
    return getConsumptionRateCountMap(fiveMinEventPCRateForPlugin);
  }

  public Map<String, Double> getFifteenMinConsumptionRatePerPlugin() {
    return getConsumptionRateCountMap(fifteenMinEventPCRateForPlugin);
  }

  public Map<String, Long> getFailedRequestsCount() {
    return getCountMap(failedRequestsCount);
  }

  /**
   * Structure to hold production and consumption rates for a specific interval.
   * Also maintains a timestamp to evict old entries.
   */
  @VisibleForTesting
  static class PCRate {
    final Double productionRate;
    final Double consumptionRate;
    final long timestamp;

    PCRate(Double productionRate, Double consumptionRate) {
      this.productionRate = productionRate;
      this.consumptionRate = consumptionRate;
      timestamp = System.currentTimeMillis();
    }

    /**
     * An entry counts as dead once more than RATE_LIFETIME ms have passed since it was created,
     * e.g. created at 1000 ms, dead after 301000 ms.
     */
    boolean isDead() {
     return (System.currentTimeMillis() - timestamp) > RATE_LIFETIME;
    }
  }

  @VisibleForTesting
  class DeadEntryRemoverTask implements Runnable {

    @Override
    public void run() {
      removeDeadPCRateEntries(oneMinEventPCRateForPlugin);
      removeDeadPCRateEntries(fiveMinEventPCRateForPlugin);
      removeDeadPCRateEntries(fifteenMinEventPCRateForPlugin);
    }

    /**
     * Iterating a ConcurrentMap while removing is allowed and never throws
     * ConcurrentModificationException.
     */
    private void removeDeadPCRateEntries(ConcurrentMap<String, PCRate> pcRateMap) {
      // remove dead entries
      for (Map.Entry<String, PCRate> entry : pcRateMap.entrySet()) {
        PCRate pcRate = entry.getValue();
        if (isDead(pcRate)) {
          // The two-argument remove only deletes if the value is still this PCRate, so a fresh
          // rate put concurrently by updatePCRate is not lost.
          pcRateMap.remove(entry.getKey(), pcRate);
        }
      }
    }

    /**
     * Kept as a separate method so tests can override when an entry counts as dead.
     */
    @VisibleForTesting
    boolean isDead(PCRate pcRate) {
      return pcRate.isDead();
    }
  }
}
