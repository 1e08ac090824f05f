package com.wellerix.server.web.cmon;

import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A base class for heatmaps that use color thresholds.
 */
public abstract class AbstractRangeHeatmapDescriptor extends AbstractHeatmapDescriptor {

  /**
   * Stays null unless set elsewhere; getThresholds then returns null, not an empty list.
   */
  private List<Threshold> thresholds = null;

  public AbstractRangeHeatmapDescriptor(String chartId, String chartTitleKey, String subjectType) {
    super(chartId, new HumanizeBase.PreTranslatedResultAndArgs(chartTitleKey), subjectType);
  }

  /**
   * Get an immutable copy of the thresholds.
   */
  public ImmutableList<Threshold> getThresholds() {
    // Each call builds a fresh immutable copy, so callers cannot change the stored list; the
    // builder throws on a null element.
    return thresholds != null? new ImmutableList.Builder<Threshold>().addAll(thresholds).build() : null;
  }

  /**
   * A threshold defines a name and a value.
   */
  public static class Threshold {
    private final String nameKey;
    private final double value;

    public Threshold(String nameKey, double value) {
      Preconditions.checkNotNull(nameKey);
      this.nameKey = nameKey;
      this.value = value;
    }

    /**
     * I18n lookup key for this threshold's name
     */
    public String getNameKey() {
      return nameKey;
    }

    public String getDisplayName() {
      return I18n.t(nameKey);
    }

    public double getValue() {
      return value;
    }
  }
}
