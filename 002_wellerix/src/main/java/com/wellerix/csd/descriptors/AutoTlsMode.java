package com.wellerix.csd.descriptors;

/**
 * How the TLS settings of a role are managed; null when the user sets them.
 */
public enum AutoTlsMode {
  /** Auto-TLS fills in the settings. */
  AUTO
}
