package com.wellerix.server.web.cmon;

import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * A base class for heatmaps that use state thresholds: good, concerning, bad, standby, disabled, unknown
 */
public abstract class AbstractStateHeatmapDescriptor extends AbstractHeatmapDescriptor {

  public AbstractStateHeatmapDescriptor(String chartId, String chartTitleKey, String subjectType) {
    // Wraps a plain key so that both constructors share one validating path in the superclass.
    this(chartId, new HumanizeBase.PreTranslatedResultAndArgs(chartTitleKey), subjectType);
  }

  public AbstractStateHeatmapDescriptor(String chartId, HumanizeBase.PreTranslatedResultAndArgs chartTitleKey,
      String subjectType) {
    super(chartId, chartTitleKey, subjectType);
  }

  /**
   * Get the legend for this descriptor.
   * @return legend for the heatmap
   */
  public abstract ImmutableList<LegendItem> getLegend();

  /**
   * Each constant's key is its lowercase name, e.g. Good maps to "good".
   */
  public static enum HeatmapState {
    Good("good"),
    Concerning("concerning"),
    Bad("bad"),
    Standby("standby"),
    Disabled("disabled"),
    Unknown("unknown");

    private final String key;

    /**
     * Get the key of this state.
     */
    public String getKey() {
      return key;
    }

    private HeatmapState(String key) {
      this.key = key;
    }

  }

  /**
   * A legend item has a display name, an extra descriptor value, and a 'state'
   */
  public static class LegendItem {
    private final String nameKey;
    private final int value;
    private final String state;

    /**
     * Create a legend item with the given name, a descriptor value, and the color state.
     *
     * @param nameKey I18n key of the name
     * @param value numeric value represented for the legend item
     * @param state state of the object
     */
    public LegendItem(String nameKey, int value, String state) {
      Preconditions.checkNotNull(nameKey);
      Preconditions.checkNotNull(state);

      this.nameKey = nameKey;
      this.value = value;
      this.state = state;
    }

    public String getNameKey() {
      return nameKey;
    }

    public String getDisplayName() {
      return I18n.t(nameKey);
    }

    public int getValue() {
      return value;
    }

    public String getState() {
      return state;
    }
  }
}
