/*
 * Holds a time-series query result in a shape Jackson serializes to JSON, with nested types for
 * units, per-series metadata, series, stream filters and related queries. transformStream turns a
 * TimeSeriesStream into a TimeSeries: it maps each TimeSeriesDataPoint to a TsPoint through
 * transformFromTsDataPointToTsPoint and copies the metadata field by field. StreamFilterData
 * applies the same conversion to filtered and implied streams. At the top level, the collections
 * are final and start empty, and callers fill them through the getters. Only tsquery has a setter.
 */
package com.wellerix.server.web.common.charts.include;

import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilterData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

public class TimeSeriesResponse {
  /**
   * Lists of numerator and denominator unit names. They are final and start empty, and callers
   * fill them through the getters, as transformStream does with addAll.
   */
  public static class Units {
    @JsonProperty private final List<String> numerators = Lists.newLinkedList();
    @JsonProperty private final List<String> denominators = Lists.newLinkedList();

    public List<String> getNumerators() {
      return numerators;
    }

    public List<String> getDenominators() {
      return denominators;
    }
  }
  public static class Metadata {
    @JsonProperty private String tsquery;
    @JsonProperty private String label;

    /**
     * Builds a new Metadata through the setters and throws NullPointerException when m is null.
     * The Units instance is passed by reference, so the copy and the source share one Units
     * object, and adding a unit to either list changes both.
     */
    public static Metadata copy(Metadata m) {
      Preconditions.checkNotNull(m);
      Metadata ret = new Metadata();
      ret.setAlias(m.getAlias());
      ret.setEndTime(m.getEndTime());
      ret.setEntityDisplayName(m.getEntityDisplayName());
      ret.setLabel(m.getLabel());
      ret.setLinkCategory(m.getLinkCategory());
      ret.setLinkName(m.getLinkName());
      ret.setMetricCollectionFrequencyMs(m.getMetricCollectionFrequencyMs());
      // getMetric returns metricDisplayName, so this pairing copies the display name into the same
      // field.
      ret.setMetricDisplayName(m.getMetric());
      ret.setMetricExpression(m.getMetricExpression());
      ret.setReturnType(m.getReturnType());
      ret.setStartTime(m.getStartTime());
      ret.setTsquery(m.getTsquery());
      ret.setUnits(m.getUnits());
      return ret;
    }

    /**
     * Not final because setUnits, and copy through it, replaces the instance. It starts as an
     * empty Units, so callers can add to it without a null check.
     */
    @JsonProperty private Units units = new Units();
    /**
     * A LinkedHashMap keeps the attributes in insertion order, so they serialize in the order
     * transformStream copied them.
     */
    @JsonProperty private final Map<String, String> attributes = Maps.newLinkedHashMap();
    @JsonProperty private String metricDisplayName;
    @JsonProperty private String metricExpression;
    @JsonProperty private String entityDisplayName;
    @JsonProperty private long startTime;
    @JsonProperty private long endTime;
    @JsonProperty private long metricCollectionFrequencyMs;
    @JsonProperty private String alias;
    @JsonProperty private String returnType;
    @JsonProperty private String linkCategory;
    @JsonProperty private String linkName;

    public String getTsquery() {
      return tsquery;
    }

    public void setTsquery(String tsquery) {
      this.tsquery = tsquery;
    }


    public String getLabel() {
      return label;
    }
    public void setLabel(String label) {
      this.label = label;
    }


    public String getEntityDisplayName() {
      return entityDisplayName;
    }
    public void setEntityDisplayName(String entityDisplayName) {
      this.entityDisplayName = entityDisplayName;
    }

    public Units getUnits() {
      return units;
    }
    public void setUnits(Units units) {
      this.units = units;
    }
    public Map<String, String> getAttributes() {
      return attributes;
    }
    public String getMetric() {
      return metricDisplayName;
    }
    public void setMetricDisplayName(String metric) {
      this.metricDisplayName = metric;
    }
    public String getMetricExpression() {
      return metricExpression;
    }
    public void setMetricExpression(String metricExpression) {
      this.metricExpression = metricExpression;
    }

    public long getStartTime() {
      return startTime;
    }

    public void setStartTime(long startTime) {
      this.startTime = startTime;
    }

    public long getEndTime() {
      return endTime;
    }

    public void setEndTime(long endTime) {
      this.endTime = endTime;
    }

    public long getMetricCollectionFrequencyMs() {
      return metricCollectionFrequencyMs;
    }

    public void setMetricCollectionFrequencyMs(long metricCollectionFrequencyMs) {
      this.metricCollectionFrequencyMs = metricCollectionFrequencyMs;
    }

    public String getAlias() {
      return alias;
    }

    public void setAlias(String alias) {
      this.alias = alias;
    }

    public String getReturnType() {
      return returnType;
    }

    public void setReturnType(String returnType) {
      this.returnType = returnType;
    }

    public String getLinkCategory() {
      return linkCategory;
    }

    public void setLinkCategory(String linkCategory) {
      this.linkCategory = linkCategory;
    }

    public String getLinkName() {
      return linkName;
    }

    public void setLinkName(String linkName) {
      this.linkName = linkName;
    }

  }

  /**
   * One series: its metadata, its points, its related queries and the rollup name. The constructor
   * rejects a null for any of the four arguments with NullPointerException, but setData accepts
   * any list afterwards.
   */
  public static class TimeSeries {
    @JsonProperty private final Metadata metadata;

    @JsonProperty private final RelatedQueries relatedQueries;
    @JsonProperty private List<TsPoint> data;
    private final String rollupUsed;
    public TimeSeries(Metadata metadata, List<TsPoint> data, String rollupUsed, RelatedQueries relatedQueries) {
      Preconditions.checkNotNull(metadata);
      Preconditions.checkNotNull(data);
      Preconditions.checkNotNull(rollupUsed);
      Preconditions.checkNotNull(relatedQueries);

      this.metadata = metadata;
      this.data = data;
      this.rollupUsed = rollupUsed;
      this.relatedQueries = relatedQueries;
    }

    public Metadata getMetadata() {
      return metadata;
    }

    public String getRollupUsed() {
      return rollupUsed;
    }

    public List<TsPoint> getData() {
      return data;
    }

    public RelatedQueries getRelatedQueries() {
      return relatedQueries;
    }

    public void setData(List<TsPoint> data) {
      this.data = data;
    }
  }
  /**
   * A value copy of a MetricStreamFilter. equals and hashCode cover the same four fields, so equal
   * filters can be used together as set members or map keys.
   */
  public static class StreamFilter {
    @JsonProperty private String metricExpression;
    @JsonProperty private String scalarFunction;
    @JsonProperty private double value;
    @JsonProperty private String comparator;

    public StreamFilter(MetricStreamFilter avroMetricStreamFilter) {
      Preconditions.checkNotNull(avroMetricStreamFilter);
      metricExpression = avroMetricStreamFilter.getMetricExpression();
      scalarFunction = avroMetricStreamFilter.getScalarFunction();
      value = avroMetricStreamFilter.getValue();
      comparator = avroMetricStreamFilter.getComparator();
    }

    public String getMetricExpression() {
      return metricExpression;
    }

    public String getScalarFunction() {
      return scalarFunction;
    }

    public double getValue() {
      return value;
    }

    public String getComparator() {
      return comparator;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(metricExpression, scalarFunction, value, comparator);
    }

    @Override
    public boolean equals(Object o) {
      // Objects.equal boxes the double value, so equality follows Double.equals: two NaN values
      // compare equal, and 0.0 and -0.0 do not.
      return (this == o) ||
        (
          (o != null)
            && (o instanceof StreamFilter)
            && (Objects.equal(this.metricExpression, ((StreamFilter)o).getMetricExpression()))
            && (Objects.equal(this.scalarFunction, ((StreamFilter)o).getScalarFunction()))
            && (Objects.equal(this.value, ((StreamFilter)o).getValue()))
            && (Objects.equal(this.comparator, ((StreamFilter)o).getComparator()))
        );
    }
  }
  /**
   * The constructor copies the tsqueries map into a new HashMap, so later changes to the source
   * map do not reach this object. HashMap order is not preserved in the JSON.
   */
  public static class RelatedQueries {
    @JsonProperty private Map<String, String> tsqueries;


    public RelatedQueries(TimeSeriesRelatedQueries relatedQueries) {
      Preconditions.checkNotNull(relatedQueries);
      // Both the related-queries object and its map must be non-null, otherwise
      // NullPointerException is thrown before anything is copied.
      Preconditions.checkNotNull(relatedQueries.getTsqueries());
      tsqueries = Maps.newHashMap(relatedQueries.getTsqueries());
    }

    /**
     * Create an empty instance. Used to create empty default relatedQueries attribute.
     */
    public RelatedQueries() {
      tsqueries = Maps.newHashMap();
    }

    public Map<String, String> getTsqueries() {
      return tsqueries;
    }
  }
  public static class StreamFilterData {
    @JsonProperty private StreamFilter streamFilter;
    @JsonProperty private List<TsPoint> scalarStream;
    @JsonProperty private List<TimeSeries> filteredStreams;
    @JsonProperty private List<TimeSeries> impliedMetricStreams;

    public StreamFilterData(MetricStreamFilterData filterData, String rollupUsed) {
      Preconditions.checkNotNull(filterData);
      streamFilter = new StreamFilter(filterData.getFilter());
      // Lists.transform returns a lazy view, not a copy. Every access re-runs the conversion on
      // the source list and picks up any change made to it.
      scalarStream = Lists.transform(filterData.getScalarStream(), transformFromTsDataPointToTsPoint);

      filteredStreams = Lists.newArrayList();
      // Unlike scalarStream, the filtered and implied streams are converted eagerly into new
      // ArrayLists, and every one of them gets the same rollupUsed.
      for(TimeSeriesStream stream : filterData.getFilteredStreams()) {
        filteredStreams.add(transformStream(stream, rollupUsed));
      }

      impliedMetricStreams = Lists.newArrayList();
      for(TimeSeriesStream stream : filterData.getImpliedMetricStreams()) {
        impliedMetricStreams.add(transformStream(stream, rollupUsed));
      }

    }
    public StreamFilter getStreamFilter() {
      return streamFilter;
    }

    public List<TsPoint> getScalarStream() {
      return scalarStream;
    }

    public List<TimeSeries> getFilteredStreams() {
      return filteredStreams;
    }

    public List<TimeSeries> getImpliedMetricStreams() {
      return impliedMetricStreams;
    }
  }

  /**
   * Copies timestamp, value, type and rollup statistics one to one. TsPoint rejects a null type,
   * so a data point without a type throws NullPointerException while the point is converted.
   */
  public static final Function<TimeSeriesDataPoint, TsPoint> transformFromTsDataPointToTsPoint = new Function<TimeSeriesDataPoint, TsPoint>() {
    @Override
    public TsPoint apply(TimeSeriesDataPoint input) {
      return new TsPoint(
        input.getTimestampMs(),
        input.getValue(),
        input.getType(),
        input.getRollupStatistics()
      );
    }
  };
  /**
   * Both arguments must be non-null. The returned points list is a lazy Lists.transform view over
   * input.getData(), while the metadata is copied eagerly into a fresh Metadata.
   */
  public static final TimeSeries transformStream(TimeSeriesStream input, String rollupUsed) {
    Preconditions.checkNotNull(input);
    Preconditions.checkNotNull(rollupUsed);
    List<TsPoint> points = Lists.transform(input.getData(), transformFromTsDataPointToTsPoint);
    TimeSeriesResponse.Metadata metadata = new TimeSeriesResponse.Metadata();
    metadata.getAttributes().putAll(input.getMetadata().getAttributes());
    metadata.setTsquery(input.getMetadata().getExpression().getExpression());
    // The label joins the entity and metric display names with ", ". For example, entity "host1"
    // and metric "cpu" produce "host1, cpu", and a null name shows up as "null".
    metadata.setLabel(input.getMetadata().getEntityDisplayName() + ", " + input.getMetadata().getMetricDisplayName());
    metadata.setMetricDisplayName(input.getMetadata().getMetricDisplayName());
    metadata.setMetricExpression(input.getMetadata().getMetricExpression());
    metadata.setEntityDisplayName(input.getMetadata().getEntityDisplayName());
    // A fresh Metadata starts with empty unit lists, so addAll leaves exactly the stream's units,
    // in their original order.
    metadata.getUnits().getNumerators().addAll(input.getMetadata().getUnits().getNumerators());
    metadata.getUnits().getDenominators().addAll(input.getMetadata().getUnits().getDenominators());
    metadata.setStartTime(input.getMetadata().getStartTime());
    metadata.setEndTime(input.getMetadata().getEndTime());
    metadata.setMetricCollectionFrequencyMs(input.getMetadata().getMetricCollectionFrequencyMs());
    metadata.setAlias(input.getMetadata().getAlias());
    metadata.setReturnType(input.getMetadata().getReturnType());
    metadata.setLinkCategory(input.getMetadata().getLinkCategory());
    metadata.setLinkName(input.getMetadata().getLinkName());

    // Copies the stream's related queries, and throws if they or their tsqueries map are null.
    RelatedQueries relatedQueries = new RelatedQueries(input.getRelatedQueries());

    return new TimeSeries(metadata, points, rollupUsed, relatedQueries);
  }
  @JsonProperty private String tsquery;
  @JsonProperty private final List<TimeSeries> timeSeries = Lists.newArrayList();

  /**
   * Always starts empty and cannot be replaced, so it is filled only through getRelatedQueries.
   */
  @JsonProperty private final RelatedQueries relatedQueries = new RelatedQueries();

  @JsonProperty private final List<StreamFilterData> filtersData = Lists.newArrayList();

  /**
   * Warnings and errors are hash sets, so duplicate messages collapse into one and their order in
   * the JSON is not fixed.
   */
  @JsonProperty private final Set<String> warnings = Sets.newHashSet();
  @JsonProperty private final Set<String> errors = Sets.newHashSet();

  public String getTsquery() {
    return tsquery;
  }

  public void setTsquery(String tsquery) {
    this.tsquery = tsquery;
  }

  public List<TimeSeries> getTimeSeries() {
    return timeSeries;
  }

  public Set<String> getWarnings() {
    return warnings;
  }

  public Set<String> getErrors() {
    return errors;
  }

  public RelatedQueries getRelatedQueries() {
    return relatedQueries;
  }

  public List<StreamFilterData> getFiltersData() {
    return filtersData;
  }

}
