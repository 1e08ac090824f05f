package com.wellerix.cmf.model;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The configured (wanted) state of a role. The ordinal is what the role state metric carries, so
 * constants are only ever appended.
 */
public enum RoleState {
  HISTORY_NOT_AVAILABLE,
  UNKNOWN,
  STARTING,
  RUNNING,
  STOPPING,
  STOPPED,
  BUSY,
  NA;

  /** The value that the state metrics and status records carry: the ordinal. */
  public final int value = ordinal();

  /** The i18n key of the state's short label. */
  public final String resourceId;
  /** The i18n key of the state's longer label, as in tooltips and filters. */
  public final String resourceIdLong;

  RoleState() {
    this.resourceId = "label.roleState." + name().toLowerCase();
    this.resourceIdLong = resourceId + ".long";
  }

  /**
   * States in which the role's process is up: a busy role runs a command while it keeps running.
   */
  public static final Set<RoleState> RUNNING_ROLE_STATES =
      ImmutableSet.of(RUNNING, BUSY);

  /**
   * Throws IllegalArgumentException for a name that is no constant.
   */
  public static RoleState fromString(String state) {
    return valueOf(state);
  }

  /**
   * Maps a metric value back to a state; a value out of range gives UNKNOWN.
   */
  public static RoleState safeFromInt(int value) {
    RoleState[] states = values();
    return value >= 0 && value < states.length ? states[value] : UNKNOWN;
  }

  /**
   * A stale configuration only matters while the role runs with it.
   */
  public boolean isRunningWithStaleConfig(boolean configStale) {
    return configStale && RUNNING_ROLE_STATES.contains(this);
  }

  /**
   * Whether processes in this state may be up and reporting metrics.
   */
  public boolean generatesMetrics() {
    return this == STARTING || this == RUNNING || this == STOPPING || this == BUSY;
  }

  /**
   * The staleness to show for the given one: a stale configuration only matters while running
   * with it, so in any other state it shows as fresh.
   */
  public ConfigStalenessStatus getConfigStalenessStatus(ConfigStalenessStatus status) {
    return RUNNING_ROLE_STATES.contains(this) ? status : ConfigStalenessStatus.FRESH;
  }
}
