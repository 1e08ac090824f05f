package com.wellerix.csd.descriptors;

/**
 * The kind of a metric defined by a CSD.
 */
public enum MetricType {
  /** A value read as it is. */
  GAUGE,
  /** A growing count whose rate is derived. */
  COUNTER,
  /** A status, not a number. */
  STATUS
}
