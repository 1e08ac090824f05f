package com.wellerix.cmf.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide in-memory store of the latest heartbeat per host id and per process id; entries are
 * never persisted.
 */
public class HeartbeatStore
{
  private static Logger LOG;
  private static final HeartbeatStore INSTANCE;
  private ConcurrentMap<Long, DbHostHeartbeat> hostHeartbeats;
  private ConcurrentMap<Long, DbProcessHeartbeat> processHeartbeats;
  
  static
  {
    LOG = LoggerFactory.getLogger(HeartbeatStore.class);
    
    INSTANCE = new HeartbeatStore();
  }
  
  public static HeartbeatStore getInstance() {
    return INSTANCE;
  }
  


  /**
   * Concurrent maps let heartbeat writers and the reaper run at the same time without outside
   * locking.
   */
  private HeartbeatStore()
  {
    this.hostHeartbeats = new MapMaker().makeMap();
    this.processHeartbeats = new MapMaker().makeMap();
  }
  
  /**
   * An unsaved host (null id) cannot have a heartbeat, so this returns null instead of failing.
   */
  public DbHostHeartbeat getHostHeartbeat(DbHost host)
  {
    if (host.getId() == null) {
      return null;
    }
    return (DbHostHeartbeat)this.hostHeartbeats.get(host.getId());
  }
  
  /**
   * Passing a null heartbeat removes the entry; the host must already have an id.
   */
  public void setHostHeartbeat(DbHost host, DbHostHeartbeat hb) {
    Preconditions.checkNotNull(host.getId());
    if (hb == null) {
      this.hostHeartbeats.remove(host.getId());
    } else {
      this.hostHeartbeats.put(host.getId(), hb);
    }
  }
  
  /**
   * Unlike getHostHeartbeat, a process with a null id fails the precondition instead of returning
   * null.
   */
  public DbProcessHeartbeat getProcessHeartbeat(DbProcess dbProcess) {
    Preconditions.checkNotNull(dbProcess.getId());
    return (DbProcessHeartbeat)this.processHeartbeats.get(dbProcess.getId());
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
   * Removes heartbeats only for ids absent from the given live sets and older than
   * thresholdSeconds. Example: threshold 60 with a process last seen 90 seconds ago and not in
   * processIds gets reaped.
   */
  public void reapStaleHeartbeats(Set<Long> hostIds, Set<Long> processIds, long thresholdSeconds)
  {
    int processCount = 0;
    int hostCount = 0;
    
    for (long id : Sets.difference(this.processHeartbeats.keySet(), processIds))
    {
      // Reads the entry again because a concurrent remove may have happened since the key was
      // listed.
      DbProcessHeartbeat hb = (DbProcessHeartbeat)this.processHeartbeats.get(Long.valueOf(id));
      if ((hb != null) && (hb.getSecondsSinceTimestamp() > thresholdSeconds)) {
        // The two-argument remove only deletes if the entry is still this heartbeat, so a fresh
        // one stored concurrently survives.
        this.processHeartbeats.remove(Long.valueOf(id), hb);
        processCount++;
      }
    }
    
    for (long id : Sets.difference(this.hostHeartbeats.keySet(), hostIds))
    {
      DbHostHeartbeat hb = (DbHostHeartbeat)this.hostHeartbeats.get(Long.valueOf(id));
      // Hosts age by time since last seen, while processes use their heartbeat timestamp.
      if ((hb != null) && (hb.getSecondsSinceLastSeen() > thresholdSeconds)) {
        this.hostHeartbeats.remove(Long.valueOf(id), hb);
        hostCount++;
      }
    }
    LOG.info("Reaped {} process heartbeats and {} host heartbeats.", Integer.valueOf(processCount), Integer.valueOf(hostCount));
  }
  
  public int getHostHeartbeatsSize()
  {
    return this.hostHeartbeats.size();
  }
  
  public int getProcessHeartbeatsSize() {
    return this.processHeartbeats.size();
  }
  
  @VisibleForTesting
  public void clear() {
    this.hostHeartbeats.clear();
    this.processHeartbeats.clear();
  }
  
  /**
   * Returns the map's live values view, not a snapshot; later puts and removes show through it.
   */
  public Collection<DbHostHeartbeat> getAllHostHeartbeats() {
    return this.hostHeartbeats.values();
  }
}
