package com.wellerix.cmon.firehose.polling.yarn;

import com.google.common.base.Preconditions;

import java.util.SortedSet;

/**
 * The state of a YARN service as its ResourceManager reports it; here, the shape of its tree of
 * pools. Pool names are paths from the root pool, their parts separated by dots (e.g.
 * "root.sales.reports").
 */
public class YarnServiceState {

  private static final char POOL_SEPARATOR = '.';

  private YarnServiceState() {
  }

  /**
   * Whether the pool is a leaf of the tree of the given pools: whether none of them is below it.
   *
   * @param poolNames the names of the pools. Cannot be null.
   * @param poolName the name of the pool. Cannot be null.
   */
  public static boolean isLeaf(SortedSet<String> poolNames, String poolName) {
    Preconditions.checkNotNull(poolNames);
    Preconditions.checkNotNull(poolName);
    // The names below the pool are those from "pool." up to, not including, "pool/": '/' is the
    // character that follows the separator.
    return poolNames.subSet(poolName + POOL_SEPARATOR, poolName + (char) (POOL_SEPARATOR + 1))
        .isEmpty();
  }
}
