package com.wellerix.cmon.kaiser.impala;

/**
 * Whether an Impala daemon is ready to serve queries. Reported by its int value; its label is
 * looked up under
 * "label.impaladReadyState." and the lower-cased name.
 */
public enum ImpalaDaemonReadyState {
  UNKNOWN(0),
  READY(1),
  NOT_READY(2);

  public final int value;
  public final String resourceId;

  ImpalaDaemonReadyState(int value) {
    this.value = value;
    this.resourceId = "label.impaladReadyState." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static ImpalaDaemonReadyState safeFromInt(int value) {
    for (ImpalaDaemonReadyState s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
