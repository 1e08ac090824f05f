package com.wellerix.cmf.service.config;

import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

/**
 * Helper to create humanized string from DualThreshold and Param Unit.
 */
public class ThresholdParamSpecHelper {

  /**
   * Pretty print the dual threshold with
   * appropriate unit i.e duration, percentage.
   * Values of units other than OTHER are truncated to whole numbers before
   * humanizing.
   *
   * @param dt the threshold to print
   * @param u the unit of the threshold values
   * @param addRounding If we want to include rounding, such that values are displayed
   * in intuitive format. For example 60002 ms is not shown, instead it is shown as
   * 1 minutes.
   * @return the humanized warning and critical values
   */
  public static <T extends DualThreshold> String humanizeDualThresholdWithUnit(DualThreshold dt, ParamUnits u, boolean addRounding) {
    Preconditions.checkNotNull(u);
    Preconditions.checkNotNull(dt);

    String warningStr = humanizeThresholdValueWithUnit(dt.getWarning(), u, addRounding);
    String criticalStr = humanizeThresholdValueWithUnit(dt.getCritical(), u, addRounding);

    String label = I18n.t("label.warning") + ": " + warningStr + ", "
          + I18n.t("label.critical") + ": " + criticalStr;

    return label;
  }

  /**
   * Formats one threshold value. The "any" and "never" markers are checked on the raw double, so
   * the truncated string is used only for ordinary values.
   */
  private static String humanizeThresholdValueWithUnit(double v, ParamUnits u, boolean addRounding) {
    String s;

    if (u.getUnitType() != ParamUnits.ParamUnitType.OTHER) {
      // Non-OTHER units drop the fraction before humanizing, e.g. 1500.9 ms becomes "1500".
      s = "" + (long) v;
    } else {
      s = "" + v;
    }

    // The markers are compared with a 0.001 tolerance, so -1.0005 still shows as "any".
    if (equalsToAny(v)) {
      s = I18n.t("label.any");
    } else if (equalsToNever(v)) {
      s = I18n.t("label.never");
    } else {
      if (addRounding) {
        s = Humanize.humanizeValueAndUnitWithRounding(s, u);
      } else {
        s = Humanize.humanizeValueAndUnit(s, u);
      }
    }
    return s;
  }

  // -1 marks the "any" threshold value.
  private static boolean equalsToAny(double value) {
    // Uses a tolerance instead of == so that a value parsed or computed near -1 still matches.
    return Math.abs(value - -1.0) < 0.001;
  }

  // -2 marks the "never" threshold value.
  private static boolean equalsToNever(double value) {
    return Math.abs(value - -2.0) < 0.001;
  }
}
