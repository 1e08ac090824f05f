package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.service.Enums;
import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

/**
 * The result of a health test.
 */
public class HealthTestResult {

  /**
   * The summary of a health test result, or of the health of a subject; reported as its int
   * value. Values rise with severity from GREEN to RED.
   */
  public enum Summary {
    NOT_AVAIL(0),
    DISABLED(1),
    GREEN(2),
    YELLOW(3),
    RED(4),
    HISTORY_NOT_AVAIL(5);

    /** Orders summaries from the highest value to the lowest. */
    public static final Comparator<Summary> REVERSE_SUMMARY_COMPARATOR =
        new Comparator<Summary>() {
          @Override
          public int compare(Summary a, Summary b) {
            return Integer.compare(b.value, a.value);
          }
        };

    public final int value;

    /** The order in which {@link #summarize} picks the group's summary: the first present wins. */
    private static final Summary[] SUMMARIZE_ORDER =
        { RED, YELLOW, GREEN, NOT_AVAIL, HISTORY_NOT_AVAIL, DISABLED };

    Summary(int value) {
      this.value = value;
    }

    /** The summary of an int value; IllegalArgumentException for other values. */
    public static Summary fromInt(int value) {
      Summary s = safeFromInt(value);
      Preconditions.checkArgument(s != null, "Unknown health summary %s", value);
      return s;
    }

    /** The summary of an int value, or null. */
    public static Summary safeFromInt(int value) {
      for (Summary s : values()) {
        if (s.value == value) {
          return s;
        }
      }
      return null;
    }

    /**
     * The summary of the health that the server computes from the states of a subject (one that
     * is not monitored by health tests). A pending change still counts as healthy.
     */
    public static Summary fromScmHealth(Enums.ScmHealth health) {
      Preconditions.checkNotNull(health);
      switch (health) {
      case GOOD:
      case PENDING:
        return GREEN;
      case CONCERNING:
        return YELLOW;
      case BAD:
        return RED;
      case UNKNOWN:
      default:
        return NOT_AVAIL;
      }
    }

    /** True for a concerning (YELLOW) or bad (RED) health. */
    public boolean isUnhealthy() {
      return this == YELLOW || this == RED;
    }

    /** As {@link #fromScmHealth}, with NOT_AVAIL for a missing health. */
    public static Summary safeFromScmHealth(Enums.ScmHealth health) {
      return health == null ? NOT_AVAIL : fromScmHealth(health);
    }

    /**
     * The health of a group (a cluster of its services, of its hosts) from the health of its
     * members: the worst of RED, YELLOW and GREEN that occurs. Members without a health result
     * (NOT_AVAIL, then HISTORY_NOT_AVAIL, then DISABLED) count only when no member has one;
     * a group without members, or only with null members, is NOT_AVAIL.
     */
    public static Summary summarize(List<Summary> summaries) {
      EnumSet<Summary> present = EnumSet.noneOf(Summary.class);
      for (Summary s : summaries) {
        if (s != null) {
          present.add(s);
        }
      }
      for (Summary s : SUMMARIZE_ORDER) {
        if (present.contains(s)) {
          return s;
        }
      }
      return NOT_AVAIL;
    }

    /** The tag that pages and scripts use for the summary (e.g. as a CSS class prefix). */
    public String tag() {
      switch (this) {
      case GREEN:
        return "good";
      case YELLOW:
        return "concerning";
      case RED:
        return "bad";
      case DISABLED:
        return "disabled";
      case HISTORY_NOT_AVAIL:
        return "historyNotAvailable";
      case NOT_AVAIL:
      default:
        return "unknown";
      }
    }

    /** The i18n key of the summary's name. */
    public String getResourceId() {
      return "health.summary." + name().toLowerCase();
    }

    /** The i18n key of the summary as the status of a subject. */
    public String getResourceIdForStatus() {
      return "health.status." + name().toLowerCase();
    }
  }

  private HealthTestResult() {
  }
}
