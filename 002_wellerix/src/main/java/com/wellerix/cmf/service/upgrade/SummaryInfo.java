package com.wellerix.cmf.service.upgrade;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * The summary line of one service in a pre-upgrade check report: how many check categories
 * ended in error, warning and ok.
 */
public class SummaryInfo {

  /**
   * Counts of check categories by their overall level.
   */
  public static class Stats {
    @JsonProperty
    public final long error;
    @JsonProperty
    public final long warning;
    @JsonProperty
    public final long ok;

    @JsonCreator
    public Stats(@JsonProperty("error") long error, @JsonProperty("warning") long warning,
        @JsonProperty("ok") long ok) {
      this.error = error;
      this.warning = warning;
      this.ok = ok;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("error", error).add("warning", warning).add("ok", ok).toString();
    }
  }

  @JsonProperty
  public final Stats stats;

  @JsonCreator
  public SummaryInfo(@JsonProperty("stats") Stats stats) {
    this.stats = stats;
  }

  public static SummaryInfo of(Stats stats) {
    return new SummaryInfo(stats);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("stats", stats).toString();
  }
}
