/*
 * Immutable snapshot of a MapReduce cluster, built once through the constructor and read through
 * getters. It holds tracker counts, task counts and limits, the tracker expiry interval, the
 * cluster state and the names of active and blacklisted trackers. The two name collections are
 * copied on construction, so later changes to the caller's collections are not seen here.
 */
package com.wellerix.cmf.cdhclient.common.mapred;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class mirrors the Hadoop ClusterStatus class to allow for interchange
 * cross different versions of hadoop
 */
public final class ClusterStatus {
  /**
   * The cluster is in one of only two states, so code that switches on it has just these cases to
   * handle.
   */
  public enum State {
    INITIALIZING,
    RUNNING;
  }

  private final int numActiveTrackers;

  private final int numBlacklistedTrackers;

  private final int numExcludedNodes;

  private final long ttExpiryInterval;

  private final int map_tasks;

  private final int reduce_tasks;

  private final int max_map_tasks;

  private final int max_reduce_tasks;

  private final State state;

  private final Collection<String> activeTrackers;

  private final Collection<String> blacklistedTrackers;

  public ClusterStatus(int numActiveTrackers, int numBlacklistedTrackers,
      int numExcludedNodes, long ttExpiryInterval, int map_tasks,
      int reduce_tasks, int max_map_tasks, int max_reduce_tasks, State state,
      Collection<String> activeTrackers,
      Collection<String> blacklistedTrackers) {

    this.numActiveTrackers = numActiveTrackers;
    this.numBlacklistedTrackers = numBlacklistedTrackers;
    this.numExcludedNodes =  numExcludedNodes;
    this.ttExpiryInterval = ttExpiryInterval;
    this.map_tasks = map_tasks;
    this.reduce_tasks = reduce_tasks;
    this.max_map_tasks = max_map_tasks;
    this.max_reduce_tasks = max_reduce_tasks;
    this.state = state;
    // Copying into new ArrayLists keeps the snapshot apart from the caller's collections. A null
    // collection throws NullPointerException from the ArrayList constructor, so callers must pass
    // empty collections rather than null.
    this.activeTrackers = new ArrayList<String>(activeTrackers);
    this.blacklistedTrackers = new ArrayList<String>(blacklistedTrackers);

  }

  public int getNumActiveTrackers() {
    return numActiveTrackers;
  }

  public int getNumBlacklistedTrackers() {
    return numBlacklistedTrackers;
  }

  public int getNumExcludedNodes() {
    return numExcludedNodes;
  }

  public long getTtExpiryInterval() {
    return ttExpiryInterval;
  }

  public int getMap_tasks() {
    return map_tasks;
  }

  public int getReduce_tasks() {
    return reduce_tasks;
  }

  public int getMax_map_tasks() {
    return max_map_tasks;
  }

  public int getMax_reduce_tasks() {
    return max_reduce_tasks;
  }

  public State getState() {
    return state;
  }

  /**
   * Returns the internal list itself, not a copy, so any change a caller makes shows up in this
   * snapshot.
   */
  public Collection<String> getActiveTrackers() {
    return activeTrackers;
  }

  public Collection<String> getBlacklistedTrackers() {
    return blacklistedTrackers;
  }
}
