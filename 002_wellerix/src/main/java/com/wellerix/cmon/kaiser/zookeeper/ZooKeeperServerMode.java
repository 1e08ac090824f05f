package com.wellerix.cmon.kaiser.zookeeper;

/**
 * The mode of a ZooKeeper server. Reported by its int value; its label is looked up under
 * "label.zooKeeperServerMode." and the lower-cased name.
 */
public enum ZooKeeperServerMode {
  UNKNOWN(0),
  STANDALONE(1),
  REPLICATED_FOLLOWER(2),
  REPLICATED_LEADER(3),
  REPLICATED_LEADER_ELECTION(4),
  REPLICATED_OBSERVER(5),
  NOT_RUNNING(6);

  public final int value;
  public final String resourceId;

  ZooKeeperServerMode(int value) {
    this.value = value;
    this.resourceId = "label.zooKeeperServerMode." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static ZooKeeperServerMode safeFromInt(int value) {
    for (ZooKeeperServerMode s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
