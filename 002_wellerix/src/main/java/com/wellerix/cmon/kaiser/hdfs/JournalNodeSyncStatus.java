package com.wellerix.cmon.kaiser.hdfs;

/**
 * Whether a JournalNode is in sync with the active NameNode. Reported by its int value; its label
 * is looked up under
 * "label.journalNodeSyncStatus." and the lower-cased name.
 */
public enum JournalNodeSyncStatus {
  UNKNOWN(0),
  IN_SYNC(1),
  OUT_OF_SYNC(2),
  NO_ACTIVE_NAMENODE(3);

  public final int value;
  public final String resourceId;

  JournalNodeSyncStatus(int value) {
    this.value = value;
    this.resourceId = "label.journalNodeSyncStatus." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static JournalNodeSyncStatus safeFromInt(int value) {
    for (JournalNodeSyncStatus s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
