package com.wellerix.server.web.cmf.charts;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Plot objects represent the JSON-serializable object for a chart plot.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Plot {

  /**
   * The query for this plot. The setter rejects null.
   */
  private String tsquery;

  public String getTsquery() { return tsquery; }

  /**
   * Also applies during JSON deserialization, so a document with "tsquery": null fails to load.
   */
  public void setTsquery(String tsquery) {
    Preconditions.checkNotNull(tsquery);
    this.tsquery = tsquery;
  }


  /**
   * The kind of chart to draw.
   *
   * Default is a LINE type chart.
   */
  public enum ChartType {
    LINE,
    STACKAREA,
    BAR,
    SCATTER,
    HEATMAP,
    HISTOGRAM,
    DENSITY,
    TABLE;

    @JsonValue
    public String toJson() {
      return name().toLowerCase();
    }

    @JsonCreator
    public static ChartType fromJson(String text) {
      return valueOf(text.toUpperCase());
    }
  }
  private ChartType chartType = ChartType.LINE;

  /**
   * TableLayout specifies 3 ways of laying out results as a table.
   *
   * Default is null.
   */
  public enum TableLayout {
    ENTITY_METRIC,
    METRIC_ENTITY,
    CARTESIAN;

    @JsonValue
    public String toJson() {
      return name().toLowerCase();
    }

    /**
     * Lenient on case like ChartType.fromJson. Unknown layouts throw IllegalArgumentException.
     */
    @JsonCreator
    public static TableLayout fromJson(String text) {
      return valueOf(text.toUpperCase());
    }
  }
  /**
   * Null means no layout was chosen. NON_NULL leaves it out of the JSON.
   */
  private TableLayout tableLayout = null;

  /**
   * scale is an enum to indicate what kind of scaling to use on the metric.
   *
   * Default is linear.
   */
  public enum Scale {
    LINEAR,
    LOG,
    POWER;

    @JsonValue
    public String toJson() {
      return name().toLowerCase();
    }

    /**
     * Lenient on case. Unknown scales throw IllegalArgumentException.
     */
    @JsonCreator
    public static Scale fromJson(String text) {
      return valueOf(text.toUpperCase());
    }
  }
  private Scale scale = Scale.LINEAR;

  /**
   * ErrorStyle specifies the style to plot error bounds with.
   *
   * Default is AUTO.
   */
  public enum ErrorStyle {
    AUTO,
    AREA,
    BARS,
    DASHED,
    NONE;

    @JsonValue
    public String toJson() {
      return name().toLowerCase();
    }

    /**
     * Lenient on case. Unknown styles throw IllegalArgumentException.
     */
    @JsonCreator
    public static ErrorStyle fromJson(String text) {
      return valueOf(text.toUpperCase());
    }
  }
  private ErrorStyle errorStyle = ErrorStyle.AUTO;

  /**
   * Interpolation specifies the interpolation algorithm used to convert discrete points into
   * continuous lines.
   *
   * Default is LINEAR.
   */
  public enum Interpolation {
    LINEAR,
    STEP,
    CARDINAL;

    @JsonValue
    public String toJson() {
      return name().toLowerCase();
    }

    /**
     * Lenient on case. Unknown interpolations throw IllegalArgumentException.
     */
    @JsonCreator
    public static Interpolation fromJson(String text) {
      return valueOf(text.toUpperCase());
    }
  }
  private Interpolation interpolation = Interpolation.LINEAR;

  /**
   * Exponent used with the POWER scale type.
   */
  private Double powerScaleExponent;

  /**
   * Facetting configuration of the plot.
   *
   * FACETTING_NONE indicates that no facetting has been specified; it is the default.
   * FACETTING_SINGLE_PLOT indicates a single plot; it is the Builder's default.
   */
  public static final String FACETTING_NONE = "__no_facetting__";
  /**
   * Sentinel string values. They are compared as facetting settings, not displayed.
   */
  public static final String FACETTING_SINGLE_PLOT = "__single_plot__";
  /**
   * The NONE marker string is the default, so a plot without facetting still serializes this
   * value.
   */
  private String facetting = FACETTING_NONE;


  /**
   * title/titleResourceId indicates the title of this graph
   */
  private String title;
  private String titleResourceId;
  private List<String> titleResourceArgs;

  /**
   * description/descriptionResourceId indicates additional information about this graph
   */
  private String description;
  private String descriptionResourceId;
  private List<String> descriptionResourceArgs;

  /**
   * Boolean to display the description. Defaults to false.
   */
  private boolean showDescription = false;


  /**
   * The width/height of the chart.
   */
  private Integer width;
  private Integer height;


  /**
   * The minimum and maximum values for the y axis scale.
   */
  private Double ymin;
  private Double ymax;

  /**
   * Whether the range of y values should be expanded. Defaults to false.
   */
  private boolean expandRange = false;


  /**
   * If its desired to just not show this plot when it has no series, set this value
   * to true.
   */
  private boolean hideIfNoSeries = false;


  /**
   * The histogram cut points for a histogram chart.
   */
  private List<Double> histogramCutPoints;

  /**
   * If this plot is a density plot, how many slices we want in the x-axis.
   */
  private Integer densityPlotNumSlices;

  /**
   * List of metric level details. This list is optional and can be null.
   */
  private List<MetricDetail> metricDetails;

  /**
   * Per-metric overrides. Null colors or chartType mean none is set for that metric.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public static class MetricDetail {
    private String metricName;
    private List<String> colors = null;
    private ChartType chartType = null;
    private ErrorStyle errorStyle = ErrorStyle.AUTO;

    public String getMetricName() {
      return metricName;
    }

    public void setMetricName(String metricName) {
      this.metricName = metricName;
    }

    /**
     * Returns the list of colors to use for the metric. Null by default.
     */
    public List<String> getColors() {
      return colors;
    }

    public void setColors(List<String> colors) {
      this.colors = colors;
    }

    /**
     * Returns the chart type to use for this metric. Null by default.
     */
    public ChartType getChartType() {
      return chartType;
    }

    public void setChartType(ChartType chartType) {
      this.chartType = chartType;
    }

    /**
     * Returns the style to display error bounds with for this metric. This defaults to AUTO.
     */
    public ErrorStyle getErrorStyle() { return errorStyle; }

    public void setErrorStyle(ErrorStyle errorStyle) { this.errorStyle = errorStyle; }

    @Override
    public int hashCode() {
      // Hashes the same four fields that equals compares.
      return Objects.hashCode(metricName, colors, chartType, errorStyle);
    }

    @Override
    public boolean equals(Object obj) {
      // Any subclass instance can pass this check. Comparison is by value of all four fields, and
      // colors is compared as a list by content.
      if (!(obj instanceof MetricDetail)) return false;

      MetricDetail other = (MetricDetail)obj;
      return Objects.equal(other.metricName, metricName)
          && Objects.equal(other.colors, colors)
          && Objects.equal(other.chartType, chartType)
          && Objects.equal(other.errorStyle, errorStyle);
    }

    /**
     * Builder for MetricDetail.
     */
    public static class Builder {
      private String metricName;
      private List<String> colors = null;
      private ChartType chartType = null;
      private ErrorStyle errorStyle = ErrorStyle.AUTO;

      public Builder() { }

      public Builder setMetricName(String metricName) {
        this.metricName = metricName;
        return this;
      }

      /**
       * Sets the colors that you want to use. Defaults to null.
       */
      public Builder setColors(List<String> colors) {
        this.colors = colors;
        return this;
      }

      /**
       * Sets the chart type you want to use for the metric. Defaults to null.
       */
      public Builder setChartType(ChartType chartType) {
        this.chartType = chartType;
        return this;
      }

      public Builder setErrorStyle(ErrorStyle errorStyle) {
        this.errorStyle = errorStyle;
        return this;
      }

      /**
       * Each build returns a new MetricDetail, but the colors list is passed on, not copied.
       */
      public MetricDetail build() {
        MetricDetail metricDetail = new MetricDetail();
        metricDetail.setMetricName(metricName);
        metricDetail.setColors(colors);
        metricDetail.setChartType(chartType);
        metricDetail.setErrorStyle(errorStyle);

        return metricDetail;
      }
    }
  }

  /**
   * Set by unit tests to override the entity type used for validation. Not serialized.
   */
  private TimeSeriesEntityType overrideForUnitTestValidation = null;

  /**
   * Section headers. Null if not set. Not serialized.
   */
  private List<String> sections = null;

  /**
   * Optional unit override for the values in this plot. Defaults to null.
   */
  private String unitOverride = null;

  /**
   * Rollup requested for this plot, and whether it must be used. Defaults to null and false.
   */
  private LDBTimeSeriesRollup desiredRollup = null;
  private boolean mustUseDesiredRollup = false;

  public ChartType getChartType() { return chartType; }


  /**
   * A null chart type is rejected here, so Plot always has one. MetricDetail's chartType, by
   * contrast, may be null.
   */
  public void setChartType(ChartType chartType) {
    Preconditions.checkNotNull(chartType);
    this.chartType = chartType;
  }

  public Scale getScale() {
    return scale;
  }

  /**
   * A null scale is rejected, so getScale never returns null.
   */
  public void setScale(Scale scale) {
    Preconditions.checkNotNull(scale);
    this.scale = scale;
  }

  public TableLayout getTableLayout() {
    return tableLayout;
  }

  public void setTableLayout(TableLayout tableLayout) {
    this.tableLayout = tableLayout;
  }

  public Double getPowerScaleExponent() {
    return powerScaleExponent;
  }

  /**
   * Not checked against the scale. It may be set while the scale is LINEAR or LOG.
   */
  public void setPowerScaleExponent(Double powerScaleExponent) {
    this.powerScaleExponent = powerScaleExponent;
  }

  public String getFacetting() {
    return facetting;
  }

  /**
   * Accepts any string, including null, which NON_NULL then omits from the JSON.
   */
  public void setFacetting(String facetting) {
    this.facetting = facetting;
  }

  /**
   * Returns the title, translated from titleResourceId (with its args, if any) when a resource
   * id is set, otherwise the raw title.
   */
  public String getTitle() {
    if (isTitleFromResource()) {
      if (titleResourceArgs != null && titleResourceArgs.size() > 0) {
        // The array is sized to the list so toArray fills it in place. For example, args ["a","b"]
        // become a two-element String[].
        String[] args = new String[titleResourceArgs.size()];
        return I18n.t(new HumanizeBase.PreTranslatedResultAndArgs(titleResourceId, titleResourceArgs.toArray(args)));
      } else {
        return I18n.t(titleResourceId);
      }
    }

    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @JsonIgnore
  public boolean isTitleFromResource() {
    return !StringUtils.isEmpty(titleResourceId);
  }

  public String getTitleResourceId() {
    return titleResourceId;
  }

  public void setTitleResourceId(String titleResourceId) {
    this.titleResourceId = titleResourceId;
  }

  /**
   * May return null.
   */
  public List<String> getTitleResourceArgs() {
    return titleResourceArgs;
  }

  public void setTitleResourceArgs(List<String> titleResourceArgs) {
    this.titleResourceArgs = titleResourceArgs;
  }

  /**
   * Returns the description, translated from descriptionResourceId (with its args, if any) when
   * a resource id is set, otherwise the raw description.
   */
  public String getDescription() {
    // Same rule as getTitle: only a non-empty descriptionResourceId triggers translation.
    if (!StringUtils.isEmpty(descriptionResourceId)) {
      if (descriptionResourceArgs != null && descriptionResourceArgs.size() > 0) {
        String[] args = new String[descriptionResourceArgs.size()];
        return I18n.t(new HumanizeBase.PreTranslatedResultAndArgs(descriptionResourceId, descriptionResourceArgs.toArray(args)));
      } else {
        return I18n.t(descriptionResourceId);
      }
    }

    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescriptionResourceId() {
    return descriptionResourceId;
  }

  public void setDescriptionResourceId(String descriptionResourceId) {
    this.descriptionResourceId = descriptionResourceId;
  }

  public List<String> getDescriptionResourceArgs() {
    return descriptionResourceArgs;
  }

  public void setDescriptionResourceArgs(List<String> descriptionResourceArgs) {
    this.descriptionResourceArgs = descriptionResourceArgs;
  }

  /**
   * Getters and setter for showDescription.
   */
  public boolean isShowDescription() {
    return showDescription;
  }

  public void setShowDescription(boolean showDescription) {
    this.showDescription = showDescription;
  }

  /**
   * Getters and setters for width/height.
   */
  public void setWidth(Integer width) {
    this.width = width;
  }

  public Integer getWidth() {
    return this.width;
  }

  public void setHeight(Integer height) {
    this.height = height;
  }

  public Integer getHeight() {
    return this.height;
  }


  /**
   * Getters and setters for Y axis min/max.
   */
  public void setYmin(Double min) {
    ymin = min;
  }

  public Double getYmin() {
    return ymin;
  }

  public void setYmax(Double max) {
    ymax = max;
  }

  public Double getYmax() {
    return ymax;
  }


  /**
   * expandRange getter and setter.
   */
  public boolean isExpandRange() {
    return expandRange;
  }

  public void setExpandRange(boolean expandRange) {
    this.expandRange = expandRange;
  }


  /**
   * hideIfNoSeries getter and setter.
   */
  public boolean isHideIfNoSeries() {
    return hideIfNoSeries;
  }

  public void setHideIfNoSeries(boolean hideIfNoSeries) {
    this.hideIfNoSeries = hideIfNoSeries;
  }

  /**
   * Getter and setter for histogramCutPoints.
   */
  public List<Double> getHistogramCutPoints() {
    return histogramCutPoints;
  }

  public void setHistogramCutPoints(List<Double> histogramCutPoints) {
    this.histogramCutPoints = histogramCutPoints;
  }


  public Integer getDensityPlotNumSlices() {
    return densityPlotNumSlices;
  }

  public void setDensityPlotNumSlices(Integer densityPlotNumSlices) {
    this.densityPlotNumSlices = densityPlotNumSlices;
  }

  public List<MetricDetail> getMetricDetails() {
    return metricDetails;
  }

  public void setMetricDetails(List<MetricDetail> metricDetails) {
    this.metricDetails = metricDetails;
  }

  /**
   * Kept out of JSON in both directions, so it never reaches the client and never round-trips.
   */
  @JsonIgnore
  public TimeSeriesEntityType getOverrideForUnitTestValidation() {
    return overrideForUnitTestValidation;
  }

  @JsonIgnore
  public void setOverrideForUnitTestValidation(TimeSeriesEntityType overrideForUnitTestValidation) {
    this.overrideForUnitTestValidation = overrideForUnitTestValidation;
  }

  /**
   * Not serialized, and not part of equals or hashCode.
   */
  @JsonIgnore
  public List<String> getSections() {
    return sections;
  }

  @JsonIgnore
  public void setSections(List<String> sections) {
    this.sections = sections;
  }

  public String getUnitOverride() {
    return unitOverride;
  }

  public void setUnitOverride(String unitOverride) {
    this.unitOverride = unitOverride;
  }

  public LDBTimeSeriesRollup getDesiredRollup() {
    return desiredRollup;
  }

  public void setDesiredRollup(LDBTimeSeriesRollup desiredRollup) {
    this.desiredRollup = desiredRollup;
  }

  public boolean isMustUseDesiredRollup() {
    return mustUseDesiredRollup;
  }

  public void setMustUseDesiredRollup(boolean mustUseDesiredRollup) {
    this.mustUseDesiredRollup = mustUseDesiredRollup;
  }

  /**
   * Defaults to AUTO.
   */
  public ErrorStyle getErrorStyle() {
    return errorStyle;
  }

  public void setErrorStyle(ErrorStyle errorStyle) {
    this.errorStyle = errorStyle;
  }

  public Interpolation getInterpolation() {
    return interpolation;
  }

  public void setInterpolation(Interpolation interpolation) {
    this.interpolation = interpolation;
  }

  /**
   * Returns a copy of this plot. The histogram cut points and metric details lists are copied;
   * the other lists are shared with this plot.
   */
  public Plot copy() {
    Plot copy = new Plot();

    // Guarding on null gives the same result as copying unconditionally, since a new Plot starts
    // with these fields null.
    if (title != null) copy.setTitle(title);
    if (titleResourceId != null) copy.setTitleResourceId(titleResourceId);
    if (titleResourceArgs != null) copy.setTitleResourceArgs(titleResourceArgs);
    if (description != null) copy.setDescription(description);
    if (descriptionResourceId != null) copy.setDescriptionResourceId(descriptionResourceId);
    if (descriptionResourceArgs != null) copy.setDescriptionResourceArgs(descriptionResourceArgs);
    copy.setShowDescription(showDescription);
    copy.setTsquery(tsquery);
    copy.setChartType(chartType);
    copy.setScale(scale);
    copy.setTableLayout(tableLayout);
    copy.setPowerScaleExponent(powerScaleExponent);
    copy.setFacetting(facetting);
    copy.setWidth(width);
    copy.setHeight(height);
    copy.setYmin(ymin);
    copy.setYmax(ymax);
    copy.setExpandRange(expandRange);
    copy.setHideIfNoSeries(hideIfNoSeries);
    copy.setOverrideForUnitTestValidation(overrideForUnitTestValidation);
    copy.setSections(sections);

    // A new list, so adding or removing cut points on the copy leaves this plot unchanged. The
    // Double values themselves are immutable.
    if (histogramCutPoints != null) {
      copy.setHistogramCutPoints(Lists.newArrayList(histogramCutPoints));
    }
    if (densityPlotNumSlices != null) {
      copy.setDensityPlotNumSlices(densityPlotNumSlices);
    }
    if (metricDetails != null) {
      copy.setMetricDetails(Lists.newArrayList(metricDetails));
    }

    copy.setUnitOverride(unitOverride);
    copy.setDesiredRollup(desiredRollup);
    copy.setMustUseDesiredRollup(mustUseDesiredRollup);
    copy.setErrorStyle(errorStyle);
    copy.setInterpolation(interpolation);

    return copy;
  }

  /**
   * Must list the same values as equals, in any order, or equal plots could hash differently.
   */
  @Override
  public int hashCode() {
    // Uses the resolved title and description rather than the raw fields.
    return Objects.hashCode(chartType, scale, tableLayout, powerScaleExponent, facetting, getTitle(),
                            getDescription(), showDescription, tsquery, width, height, ymin, ymax,
                            expandRange,
                            hideIfNoSeries, histogramCutPoints, densityPlotNumSlices, metricDetails,
                            unitOverride, desiredRollup, mustUseDesiredRollup, errorStyle,
                            interpolation);
  }

  @Override
  public boolean equals(Object obj) {
    // Any subclass instance can pass this check.
    if (!(obj instanceof Plot)) return false;

    Plot other = (Plot)obj;
    return Objects.equal(other.chartType, chartType)
        && Objects.equal(other.scale, scale)
        && Objects.equal(other.tableLayout, tableLayout)
        && Objects.equal(other.powerScaleExponent, powerScaleExponent)
        && Objects.equal(other.facetting, facetting)
        && Objects.equal(other.getTitle(), getTitle())
        && Objects.equal(other.getDescription(), getDescription())
        && Objects.equal(other.showDescription, showDescription)
        && Objects.equal(other.tsquery, tsquery)
        && Objects.equal(other.width, width)
        && Objects.equal(other.height, height)
        && Objects.equal(other.ymin, ymin)
        && Objects.equal(other.ymax, ymax)
        && Objects.equal(other.expandRange, expandRange)
        && Objects.equal(other.hideIfNoSeries, hideIfNoSeries)
        && Objects.equal(other.histogramCutPoints, histogramCutPoints)
        && Objects.equal(other.densityPlotNumSlices, densityPlotNumSlices)
        && Objects.equal(other.metricDetails, metricDetails)
        && Objects.equal(other.unitOverride, unitOverride)
        && Objects.equal(other.desiredRollup, desiredRollup)
        && Objects.equal(other.mustUseDesiredRollup, mustUseDesiredRollup)
        && Objects.equal(other.errorStyle, errorStyle)
        && Objects.equal(other.interpolation, interpolation);
  }

  /**
   * Builder for Plot.
   */
  public static class Builder {
    private String tsquery;
    private ChartType chartType = ChartType.LINE;
    private Scale scale = Scale.LINEAR;
    private TableLayout tableLayout = null;
    private Double powerScaleExponent;
    /**
     * This differs from Plot's own default, FACETTING_NONE. Plots built here are single-plot
     * unless told otherwise, while plots deserialized from JSON without the field are not.
     */
    private String facetting = FACETTING_SINGLE_PLOT;
    private String title;
    private String titleResourceId;
    private List<String> titleResourceArgs;
    private String description;
    private String descriptionResourceId;
    private List<String> descriptionResourceArgs;
    private Boolean showDescription;
    private Integer width;
    private Integer height;
    private Double ymin;
    private Double ymax;
    private Boolean expandRange;
    private Boolean hideIfNoSeries = false;
    private List<Double> histogramCutPoints = null;
    private Integer densityPlotNumSlices = null;
    private List<MetricDetail> metricDetails = null;
    private TimeSeriesEntityType overrideForUnitTestValidation = null;
    private List<String> sections = null;
    private String unitOverride = null;
    private LDBTimeSeriesRollup desiredRollup = null;
    private boolean mustUseDesiredRollup = false;
    private ErrorStyle errorStyle = ErrorStyle.AUTO;
    private Interpolation interpolation = Interpolation.LINEAR;

    public Builder() { }

    /**
     * Sets the tsquery for the plot. Required.
     */
    public Builder setTsquery(String tsquery) {
      this.tsquery = tsquery;
      return this;
    }

    /**
     * Sets the chart type you want to generate. Defaults to line charts.
     */
    public Builder setChartType(ChartType chartType) {
      this.chartType = chartType;
      return this;
    }

    /**
     * Set the scale to use for the metrics. Defaults to linear scaling.
     */
    public Builder setScale(Scale scale) {
      this.scale = scale;
      return this;
    }

    /**
     * Sets the table layout to use. Defaults to null.
     */
    public Builder setTableLayout(TableLayout tableLayout) {
      this.tableLayout = tableLayout;
      return this;
    }

    /**
     * Supplying a powerScale exponent only makes sense if the scale is POWER.
     */
    public Builder setPowerScaleExponent(Double powerScaleExponent) {
      this.powerScaleExponent = powerScaleExponent;
      return this;
    }


    /**
     * Sets the facetting configuration. Defaults to FACETTING_SINGLE_PLOT.
     */
    public Builder setFacetting(String facetting) {
      this.facetting = facetting;
      return this;
    }


    /**
     * Sets the title for the plot.
     */
    public Builder setTitle(String title) {
      this.title = title;
      return this;
    }

    /**
     * Sets the resource id to use for selecting the appropriate title for the plot.
     */
    public Builder setTitleResourceId(String titleResourceId) {
      this.titleResourceId = titleResourceId;
      return this;
    }

    /**
     * Static list of args to use for titleResourceId.
     */
    public Builder setTitleResourceArgs(List<String> titleResourceArgs) {
      this.titleResourceArgs = titleResourceArgs;
      return this;
    }

    /**
     * Sets the description for the plot.
     */
    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    /**
     * Sets the resource id to use for selecting the appropriate description for the plot.
     */
    public Builder setDescriptionResourceId(String descriptionResourceId) {
      this.descriptionResourceId = descriptionResourceId;
      return this;
    }

    /**
     * Static list of args to use for descriptionResourceId.
     */
    public Builder setDescriptionResourceArgs(List<String> descriptionResourceArgs) {
      this.descriptionResourceArgs = descriptionResourceArgs;
      return this;
    }

    /**
     * Defaults to false.
     */
    public Builder setShowDescription(Boolean showDescription) {
      this.showDescription = showDescription;
      return this;
    }

    /**
     * Sets the width to use when rendering the chart.
     */
    public Builder setWidth(Integer width) {
      this.width = width;
      return this;
    }

    /**
     * Sets the height to use when rendering the chart.
     */
    public Builder setHeight(Integer height) {
      this.height = height;
      return this;
    }

    /**
     * Sets the minimum value for the y axis. Defaults to null.
     */
    public Builder setYmin(Double ymin) {
      this.ymin = ymin;
      return this;
    }

    public Builder setYmax(Double ymax) {
      this.ymax = ymax;
      return this;
    }

    public Builder setExpandRange(Boolean expandRange) {
      this.expandRange = expandRange;
      return this;
    }

    public Builder setHideIfNoSeries(Boolean hideIfNoSeries) {
      this.hideIfNoSeries = hideIfNoSeries;
      return this;
    }

    public Builder setHistogramCutPoints(List<Double> histogramCutPoints) {
      this.histogramCutPoints = histogramCutPoints;
      return this;
    }

    public Builder setDensityPlotNumSlices(Integer densityPlotNumSlices) {
      this.densityPlotNumSlices = densityPlotNumSlices;
      return this;
    }

    public Builder setMetricDetails(List<MetricDetail> metricDetails) {
      this.metricDetails = metricDetails;
      return this;
    }

    /**
     * Not serialized, so it only affects validation in the same process.
     */
    public Builder setOverrideForUnitTestValidation(TimeSeriesEntityType
                                                        overrideForUnitTestValidation) {
      this.overrideForUnitTestValidation = overrideForUnitTestValidation;
      return this;
    }

    public Builder setSections(List<String> sections) {
      this.sections = sections;
      return this;
    }

    public Builder setUnitOverride(String unitOverride) {
      this.unitOverride = unitOverride;
      return this;
    }

    public Builder setDesiredRollup(LDBTimeSeriesRollup desiredRollup) {
      this.desiredRollup = desiredRollup;
      return this;
    }

    /**
     * Primitive here, so unlike showDescription it needs no null guard in build.
     */
    public Builder setMustUseDesiredRollup(boolean mustUseDesiredRollup) {
      this.mustUseDesiredRollup = mustUseDesiredRollup;
      return this;
    }

    public Builder setErrorStyle(ErrorStyle errorStyle) {
      this.errorStyle = errorStyle;
      return this;
    }

    public Builder setInterpolation(Interpolation interpolation) {
      this.interpolation = interpolation;
      return this;
    }

    /**
     * Builds the plot. Throws if tsquery, chartType or scale is null.
     */
    public Plot build() {
      Plot plot = new Plot();
      plot.setTsquery(tsquery);
      plot.setChartType(chartType);
      plot.setScale(scale);
      plot.setTableLayout(tableLayout);
      plot.setPowerScaleExponent(powerScaleExponent);
      plot.setFacetting(facetting);
      plot.setTitle(title);
      plot.setTitleResourceId(titleResourceId);
      plot.setTitleResourceArgs(titleResourceArgs);
      plot.setDescription(description);
      plot.setDescriptionResourceId(descriptionResourceId);
      plot.setDescriptionResourceArgs(descriptionResourceArgs);
      // The builder holds Boolean so that null means "keep the Plot default". Passing null
      // straight into the primitive setter would throw on unboxing.
      if (showDescription != null) plot.setShowDescription(showDescription);
      plot.setWidth(width);
      plot.setHeight(height);
      plot.setYmin(ymin);
      plot.setYmax(ymax);
      // Same null guard as showDescription. Unset leaves expandRange false.
      if (expandRange != null) plot.setExpandRange(expandRange);
      // Defaults to false in the builder, but an explicit null is still skipped rather than
      // unboxed.
      if (hideIfNoSeries != null) plot.setHideIfNoSeries(hideIfNoSeries);
      plot.setOverrideForUnitTestValidation(overrideForUnitTestValidation);
      plot.setSections(sections);
      // The builder's lists are handed over, not copied, so later edits to them show up in the
      // built plot.
      plot.setHistogramCutPoints(histogramCutPoints);
      plot.setDensityPlotNumSlices(densityPlotNumSlices);
      plot.setMetricDetails(metricDetails);
      plot.setUnitOverride(unitOverride);
      plot.setDesiredRollup(desiredRollup);
      plot.setMustUseDesiredRollup(mustUseDesiredRollup);
      plot.setErrorStyle(errorStyle);
      plot.setInterpolation(interpolation);

      return plot;
    }
  }

}
