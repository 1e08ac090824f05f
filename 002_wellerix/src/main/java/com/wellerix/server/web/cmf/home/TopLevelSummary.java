/*
 * Holds the counts shown at the top of the home page and serializes them to JSON: health critical
 * and warning counts that can be added to, fixed actionable counts, and the number of running
 * commands.
 */
package com.wellerix.server.web.cmf.home;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

/**
 * Summary of overall cluster status to display at top of Sv home page.
 */
@VisibleForTesting
public class TopLevelSummary {
  public static class HealthSummary {
    @JsonProperty
    public int critical;
    @JsonProperty
    public int warning;

    public HealthSummary(int critical, int warning) {
      this.critical = critical;
      this.warning = warning;
    }

    /**
     * Adds to the running totals. For example, (2, 1) after update(1, 3) becomes (3, 4); negative
     * arguments lower the counts.
     */
    public void update(int numCritical, int numWarning) {
      critical += numCritical;
      warning += numWarning;
    }
  }

  @VisibleForTesting
  public static class ActionablesSummary {
    @JsonProperty
    public final int critical;
    @JsonProperty
    public final int warning;

    public ActionablesSummary(int critical, int warning) {
      this.critical = critical;
      this.warning = warning;
    }
  }
  /**
   * The count is a long, unlike the int counts above.
   */
  public static class CommandsSummary {
    @JsonProperty
    public final long running;

    public CommandsSummary(long running) {
      this.running = running;
    }
  }

  @JsonProperty
  public final HealthSummary health;
  @JsonProperty
  public final ActionablesSummary actionables;
  @JsonProperty
  public final CommandsSummary commands;

  public TopLevelSummary(HealthSummary health,
      ActionablesSummary actionables, CommandsSummary commands) {
    this.health = health;
    this.actionables = actionables;
    this.commands = commands;
  }
}
