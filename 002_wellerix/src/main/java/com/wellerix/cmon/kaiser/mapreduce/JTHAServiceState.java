package com.wellerix.cmon.kaiser.mapreduce;

/**
 * The high availability state of a JobTracker. Reported by its int value; its label is looked up
 * under
 * "label.hastate." and the lower-cased name.
 */
public enum JTHAServiceState {
  UNKNOWN(0),
  ACTIVE(1),
  STANDBY(2),
  INITIALIZING(3),
  NOT_RUNNING(4);

  public final int value;
  public final String resourceId;

  JTHAServiceState(int value) {
    this.value = value;
    this.resourceId = "label.hastate." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static JTHAServiceState safeFromInt(int value) {
    for (JTHAServiceState s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
