package com.wellerix.cmon.kaiser;

/**
 * The status of the collection of metrics from a role's web server. Reported by its int value; its
 * label is looked up under
 * "label.webMetricsCollectionStatus." and the lower-cased name.
 */
public enum WebMetricsCollectionStatus {
  UNKNOWN(0),
  GOOD(1),
  COMMUNICATION_FAILURE(2),
  PARSE_FAILURE(3);

  public final int value;
  public final String resourceId;

  WebMetricsCollectionStatus(int value) {
    this.value = value;
    this.resourceId = "label.webMetricsCollectionStatus." + name().toLowerCase();
  }

  /** The state of an int value; UNKNOWN for values that no state has. */
  public static WebMetricsCollectionStatus safeFromInt(int value) {
    for (WebMetricsCollectionStatus s : values()) {
      if (s.value == value) {
        return s;
      }
    }
    return UNKNOWN;
  }
}
