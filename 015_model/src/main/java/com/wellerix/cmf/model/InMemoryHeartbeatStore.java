/*
 * Keeps, in memory only, the newest heartbeat of each host, each process and each pair of client
 * config and host, in three concurrent maps keyed by entity id. Callers read and write through the
 * get and set methods, where a null heartbeat removes the entry. A periodic reap drops the entries
 * of ids that are no longer live once their heartbeat is older than a threshold.
 */
package com.wellerix.cmf.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide in-memory store of the latest heartbeat per host id and per process id; entries are
 * never persisted. The default {@link HeartbeatStore}.
 */
public class InMemoryHeartbeatStore implements HeartbeatStore
{
  private static Logger LOG;
  private ConcurrentMap<Long, DbHostHeartbeat> hostHeartbeats;
  private ConcurrentMap<Long, DbProcessHeartbeat> processHeartbeats;
  /** Keyed by (client config id, host id). */
  private ConcurrentMap<Map.Entry<Long, Long>, DbClientConfigHeartbeat> clientConfigHeartbeats;
  
  static
  {
    // Logs under the interface's name, not this class's.
    LOG = LoggerFactory.getLogger(HeartbeatStore.class);
  }

  /**
   * Package-private, so instances are made within this package; the maps are concurrent because
   * readers, writers and the reaper may run on different threads.
   */
  InMemoryHeartbeatStore()
  {
    this.hostHeartbeats = new MapMaker().makeMap();
    this.processHeartbeats = new MapMaker().makeMap();
    this.clientConfigHeartbeats = new MapMaker().makeMap();
  }
  
  /**
   * A host not yet saved has no id and so no heartbeat, so this gives null instead of failing,
   * unlike getProcessHeartbeat, which throws NullPointerException for a process without an id.
   */
  public DbHostHeartbeat getHostHeartbeat(DbHost host)
  {
    if (host.getId() == null) {
      return null;
    }
    return this.hostHeartbeats.get(host.getId());
  }
  
  public void setHostHeartbeat(DbHost host, DbHostHeartbeat hb) {
    Preconditions.checkNotNull(host.getId());
    if (hb == null) {
      this.hostHeartbeats.remove(host.getId());
    } else {
      this.hostHeartbeats.put(host.getId(), hb);
    }
  }
  
  public DbProcessHeartbeat getProcessHeartbeat(DbProcess dbProcess) {
    Preconditions.checkNotNull(dbProcess.getId());
    return this.processHeartbeats.get(dbProcess.getId());
  }
  
  public void setProcessHeartbeat(DbProcess dbProcess, DbProcessHeartbeat hb) {
    Preconditions.checkNotNull(dbProcess.getId());
    if (hb == null) {
      this.processHeartbeats.remove(dbProcess.getId());
    } else {
      this.processHeartbeats.put(dbProcess.getId(), hb);
    }
  }

  /**
   * What the agent of the host last reported about the client config deployed there; both must
   * have ids.
   */
  public DbClientConfigHeartbeat getClientConfigHeartbeat(DbClientConfig dbClientConfig,
      DbHost dbHost) {
    return this.clientConfigHeartbeats.get(clientConfigKey(dbClientConfig, dbHost));
  }

  /**
   * Passing a null heartbeat removes the entry.
   */
  public void setClientConfigHeartbeat(DbClientConfig dbClientConfig, DbHost dbHost,
      DbClientConfigHeartbeat hb) {
    Map.Entry<Long, Long> key = clientConfigKey(dbClientConfig, dbHost);
    if (hb == null) {
      this.clientConfigHeartbeats.remove(key);
    } else {
      this.clientConfigHeartbeats.put(key, hb);
    }
  }

  /**
   * An immutable entry compares and hashes by both ids, so the pair (client config 5, host 9)
   * looked up by get matches the one put, and differs from (9, 5).
   */
  private static Map.Entry<Long, Long> clientConfigKey(DbClientConfig dbClientConfig,
      DbHost dbHost) {
    Preconditions.checkNotNull(dbClientConfig.getId());
    Preconditions.checkNotNull(dbHost.getId());
    return Maps.immutableEntry(dbClientConfig.getId(), dbHost.getId());
  }

  /**
   * Only ids missing from the live sets are candidates, and an entry is dropped only when it is
   * strictly older than the threshold: with 60 seconds, a heartbeat 61 seconds old goes and one 60
   * seconds old stays.
   */
  public void reapStaleHeartbeats(Set<Long> hostIds, Set<Long> processIds, long thresholdSeconds)
  {
    int processCount = 0;
    int hostCount = 0;
    
    // Sets.difference is a view over the concurrent key set, whose iteration tolerates removals
    // during the loop.
    for (long id : Sets.difference(this.processHeartbeats.keySet(), processIds))
    {
      // The entry may have gone since its key was seen, hence the null check; remove(id, hb) keeps
      // a heartbeat that another thread replaced in the meantime.
      DbProcessHeartbeat hb = this.processHeartbeats.get(id);
      if ((hb != null) && (hb.getSecondsSinceTimestamp() > thresholdSeconds)) {
        this.processHeartbeats.remove(id, hb);
        processCount++;
      }
    }
    
    for (long id : Sets.difference(this.hostHeartbeats.keySet(), hostIds))
    {
      DbHostHeartbeat hb = this.hostHeartbeats.get(id);
      if ((hb != null) && (hb.getSecondsSinceLastSeen() > thresholdSeconds)) {
        this.hostHeartbeats.remove(id, hb);
        hostCount++;
      }
    }
    LOG.info("Reaped {} process heartbeats and {} host heartbeats.", processCount, hostCount);
  }
  
  /**
   * As the three-argument form, and also removes client config heartbeats whose client config or
   * host is absent from the live sets and that were last seen more than thresholdSeconds ago.
   */
  @Override
  public void reapStaleHeartbeats(Set<Long> hostIds, Set<Long> processIds,
      Set<Long> clientConfigIds, long thresholdSeconds) {
    reapStaleHeartbeats(hostIds, processIds, thresholdSeconds);
    int count = 0;
    for (Map.Entry<Map.Entry<Long, Long>, DbClientConfigHeartbeat> e :
        this.clientConfigHeartbeats.entrySet()) {
      Map.Entry<Long, Long> key = e.getKey();
      DbClientConfigHeartbeat hb = e.getValue();
      // Entries whose client config and host are both live stay whatever their age, and so do
      // entries never seen.
      if ((clientConfigIds.contains(key.getKey()) && hostIds.contains(key.getValue()))
          || hb.getLastSeen() == null) {
        continue;
      }
      // Whole seconds, truncated: 59,999 ms ago counts as 59.
      long seconds = (System.currentTimeMillis() - hb.getLastSeen().getMillis()) / 1000;
      // Counts a removal only if it succeeded, that is, if the entry still held this heartbeat.
      if (seconds > thresholdSeconds && this.clientConfigHeartbeats.remove(key, hb)) {
        count++;
      }
    }
    LOG.info("Reaped {} client config heartbeats.", count);
  }

  @Override
  public int getHostHeartbeatsSize()
  {
    return this.hostHeartbeats.size();
  }
  
  @Override
  public int getProcessHeartbeatsSize() {
    return this.processHeartbeats.size();
  }

  @Override
  public int getClientConfigHeartbeatsSize() {
    return this.clientConfigHeartbeats.size();
  }
  
  @VisibleForTesting
  public void clear() {
    this.hostHeartbeats.clear();
    this.processHeartbeats.clear();
    this.clientConfigHeartbeats.clear();
  }
  
  /**
   * A view of the map, not a copy: it reflects later sets and reaps.
   */
  public Collection<DbHostHeartbeat> getAllHostHeartbeats() {
    return this.hostHeartbeats.values();
  }
}
