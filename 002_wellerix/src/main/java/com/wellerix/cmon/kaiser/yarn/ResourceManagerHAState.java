package com.wellerix.cmon.kaiser.yarn;

/**
 * The high availability state of a ResourceManager. Reported by its int value; its label is looked
 * up under
 * "label.hastate." and the lower-cased name.
 */
public enum ResourceManagerHAState {
  UNKNOWN(0),
  ACTIVE(1),
  STANDBY(2),
  INITIALIZING(3),
  STOPPING(4);

  public final int value;
  public final String resourceId;

  ResourceManagerHAState(int value) {
    this.value = value;
    this.resourceId = "label.hastate." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static ResourceManagerHAState safeFromInt(int value) {
    for (ResourceManagerHAState s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
