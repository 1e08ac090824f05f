package com.wellerix.server.web.cmon;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

import org.joda.time.Instant;

/**
 * Describes a heatmap chart.
 */
public interface HeatmapDescriptor {

  /**
   * An empty map for descriptors that report no extra attributes.
   */
  public static final ImmutableMap<String, String> NO_ATTRIBUTES = ImmutableMap.of();

  /**
   * @return the id of the chart.
   */
  public String getChartId();

  /**
   * @return the title of the chart.
   */
  public String getChartTitle();

  /**
   * @return the subject type to look up.
   */
  public String getSubjectType();

  /**
   * @return the descriptions of the attributes returned for the heatmap descriptor.
   */
  public ImmutableMap<String, String> getAttributeDescriptions();

  /**
   * Returns the attributes that should be returned for this particular time series.
   *
   * @param element the time series
   * @return the attributes as a map of strings.
   */
  public ImmutableMap<String, String> getAttributes(AvroTimeSeries2ResponseElement element);

  /**
   * @return the value as a human readable value
   */
  public String getValueAsString(Double value);

  /**
   * @return how many decimals to display
   */
  public int getNumDecimals();

  /**
   * @return true if this is a percentage value.
   */
  public boolean isPercentage();

  /**
   * @return the scale, like /sec
   */
  public String getScale();

  /**
   * @return the metrics to query for this time series.
   */
  public Set<MetricEnum> getMetrics();

  /**
   * Returns the value of the time series for generating the heat map.
   *
   * @param element the time series
   * @return the value.
   */
  public double getValue(AvroTimeSeries2ResponseElement element);

  /**
   * Lets a descriptor widen the lookup window before the requested start. The argument is the
   * start the caller asked for.
   */
  public Instant getDataLookupStartInstant(Instant startInstant);

}
