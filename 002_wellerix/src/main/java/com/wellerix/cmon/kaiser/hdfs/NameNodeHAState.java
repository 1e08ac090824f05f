package com.wellerix.cmon.kaiser.hdfs;

/**
 * The high availability state of a NameNode. Reported by its int value; its label is looked up
 * under
 * "label.hastate." and the lower-cased name.
 */
public enum NameNodeHAState {
  UNKNOWN(0),
  ACTIVE(1),
  STANDBY(2),
  INITIALIZING(3),
  NOT_RUNNING(4);

  public final int value;
  public final String resourceId;

  NameNodeHAState(int value) {
    this.value = value;
    this.resourceId = "label.hastate." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static NameNodeHAState safeFromInt(int value) {
    for (NameNodeHAState s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
