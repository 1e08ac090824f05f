package com.wellerix.cmf.model;

/**
 * How stale the configuration of a role or service is, from fresh to stale. The order goes from
 * least to most stale; computeStalest relies on it.
 */
public enum ConfigStalenessStatus {
  FRESH,
  /** Stale, but a refresh without a restart brings it up to date. */
  STALE_REFRESHABLE,
  /** Stale; a restart is needed. */
  STALE;

  /**
   * Returns the staler of the two; a null other leaves this one.
   */
  public ConfigStalenessStatus computeStalest(ConfigStalenessStatus other) {
    if (other == null || other.ordinal() <= ordinal()) {
      return this;
    }
    return other;
  }
}
