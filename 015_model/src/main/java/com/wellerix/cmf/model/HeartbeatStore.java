package com.wellerix.cmf.model;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide store of the latest heartbeat per host, per process and per (client config, host).
 * The in-memory {@link InMemoryHeartbeatStore} serves until another store registers itself in
 * {@link #INSTANCE}.
 */
public interface HeartbeatStore {

  /** Holds the store of this process. */
  AtomicReference<HeartbeatStore> INSTANCE =
      new AtomicReference<HeartbeatStore>(new InMemoryHeartbeatStore());

  static HeartbeatStore getInstance() {
    return INSTANCE.get();
  }

  /** Null for a host without an id. */
  DbHostHeartbeat getHostHeartbeat(DbHost host);

  /** A null heartbeat removes the entry. */
  void setHostHeartbeat(DbHost host, DbHostHeartbeat hb);

  DbProcessHeartbeat getProcessHeartbeat(DbProcess dbProcess);

  void setProcessHeartbeat(DbProcess dbProcess, DbProcessHeartbeat hb);

  DbClientConfigHeartbeat getClientConfigHeartbeat(DbClientConfig dbClientConfig, DbHost dbHost);

  void setClientConfigHeartbeat(DbClientConfig dbClientConfig, DbHost dbHost,
      DbClientConfigHeartbeat hb);

  /**
   * Removes the heartbeats of hosts, processes and client configs that are no longer live or
   * older than thresholdSeconds.
   */
  void reapStaleHeartbeats(Set<Long> hostIds, Set<Long> processIds, Set<Long> clientConfigIds,
      long thresholdSeconds);

  int getHostHeartbeatsSize();

  int getProcessHeartbeatsSize();

  int getClientConfigHeartbeatsSize();

  @VisibleForTesting
  void clear();

  Collection<DbHostHeartbeat> getAllHostHeartbeats();
}
