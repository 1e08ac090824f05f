package com.wellerix.cmon.kaiser;

/**
 * Whether a worker role is connected to its master. Reported by its int value; its label is looked
 * up under
 * "label.slaveMasterConnectivity." and the lower-cased name.
 */
public enum SlaveMasterConnectivity {
  UNKNOWN(0),
  CONNECTED(1),
  NOT_CONNECTED(2),
  NOT_CONNECTED_MASTER_RECENTLY_STARTED(3),
  MASTER_NOT_RUNNING(4);

  public final int value;
  public final String resourceId;

  SlaveMasterConnectivity(int value) {
    this.value = value;
    this.resourceId = "label.slaveMasterConnectivity." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static SlaveMasterConnectivity safeFromInt(int value) {
    for (SlaveMasterConnectivity s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
