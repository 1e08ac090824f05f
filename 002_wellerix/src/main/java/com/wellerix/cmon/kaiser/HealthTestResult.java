package com.wellerix.cmon.kaiser;

import com.google.common.base.Preconditions;

import java.util.Comparator;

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
