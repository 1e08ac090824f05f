package com.wellerix.cmf.model;

/**
 * The state of a service, derived from the states of its roles. The ordinal is what the service
 * state metric carries, so constants are only ever appended.
 */
public enum ServiceState {
  HISTORY_NOT_AVAILABLE,
  UNKNOWN,
  STARTING,
  RUNNING,
  STOPPING,
  STOPPED,
  NA;

  /** The value that the state metrics and status records carry: the ordinal. */
  public final int value = ordinal();

  /** The i18n key of the state's short label. */
  public final String resourceId;
  /** The i18n key of the state's longer label, as in tooltips and filters. */
  public final String resourceIdLong;

  ServiceState() {
    this.resourceId = "label.serviceState." + name().toLowerCase();
    this.resourceIdLong = resourceId + ".long";
  }

  /**
   * Throws IllegalArgumentException for a name that is no constant.
   */
  public static ServiceState fromString(String state) {
    return valueOf(state);
  }

  /**
   * Maps a metric value back to a state; a value out of range gives UNKNOWN.
   */
  public static ServiceState safeFromInt(int value) {
    ServiceState[] states = values();
    return value >= 0 && value < states.length ? states[value] : UNKNOWN;
  }

  /**
   * A stale configuration only matters while the service runs with it.
   */
  public boolean isRunningWithStaleConfig(boolean configStale) {
    return configStale && this == RUNNING;
  }

  /**
   * Whether processes in this state may be up and reporting metrics.
   */
  public boolean generatesMetrics() {
    return this == STARTING || this == RUNNING || this == STOPPING;
  }

  /**
   * The staleness to show for the given one: a stale configuration only matters while running
   * with it, so in any other state it shows as fresh.
   */
  public ConfigStalenessStatus getConfigStalenessStatus(ConfigStalenessStatus status) {
    return this == RUNNING ? status : ConfigStalenessStatus.FRESH;
  }
}
