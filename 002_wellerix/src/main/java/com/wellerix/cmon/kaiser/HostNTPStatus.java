package com.wellerix.cmon.kaiser;

/**
 * The status of the NTP service of a host. Reported by its int value; its label is looked up under
 * "label.hostNtpStatus." and the lower-cased name.
 */
public enum HostNTPStatus {
  UNKNOWN(0),
  RUNNING(1),
  NOT_RUNNING(2);

  public final int value;
  public final String resourceId;

  HostNTPStatus(int value) {
    this.value = value;
    this.resourceId = "label.hostNtpStatus." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static HostNTPStatus safeFromInt(int value) {
    for (HostNTPStatus s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
