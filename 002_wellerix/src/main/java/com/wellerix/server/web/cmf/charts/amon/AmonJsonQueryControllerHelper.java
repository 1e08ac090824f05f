package com.wellerix.server.web.cmf.charts.amon;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.chart.ChartMetricDescriptor;
import com.wellerix.cmon.chart.MetricBuddyGroup;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.server.web.cmon.ContextChartModel;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.wellerix.server.web.common.charts.include.TsPoint;
import com.wellerix.server.web.common.charts.include.XYPoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

public class AmonJsonQueryControllerHelper {

  /**
   * Cluster lookups only see the shared groups, while activity lookups also see the activity-only
   * groups. A metric ID that appears twice in one map makes the builder throw when the class
   * loads.
   */
  private static ImmutableMap<Integer, ChartMetricDescriptor> CLUSTER_METRIC_TO_DESCRIPTOR = generateMetricToDescriptorMap(false);
  private static ImmutableMap<Integer, ChartMetricDescriptor> ACTIVITY_METRIC_TO_DESCRIPTOR = generateMetricToDescriptorMap(true);

  private static ImmutableMap<Integer, ChartMetricDescriptor> generateMetricToDescriptorMap(boolean includeActivities) {
    ImmutableMap.Builder<Integer, ChartMetricDescriptor> builder = ImmutableMap.builder();
    addToMetricToDescriptorMap(builder, ContextChartModel.GROUPS_FOR_BOTH);
    if (includeActivities) {
      addToMetricToDescriptorMap(builder, ContextChartModel.GROUPS_FOR_ACTIVITIES);
    }
    return builder.build();
  }

  private static void addToMetricToDescriptorMap(ImmutableMap.Builder<Integer, ChartMetricDescriptor> result, Map<String, List<MetricBuddyGroup>> input) {
    for (Map.Entry<String, List<MetricBuddyGroup>> entry : input.entrySet()) {
      for (MetricBuddyGroup g : entry.getValue()) {
        for (ChartMetricDescriptor d : g.getChartMetricDescriptors()) {
          result.put(d.getMetricId(), d);
        }
      }
    }
  }

  Multimap<Integer, TimeSeriesResponse.TimeSeries> toTimeSeriesList(
      AvroTimeSeries2Response response,
      List<Integer> metricIds,
      List<Context> contexts,
      long requestedStartTimeMillis,
      long requestedEndTimeMillis) {

    // map from metricId to List<TimeSeries>
    Multimap<Integer, TimeSeriesResponse.TimeSeries> result = HashMultimap.create();

    int index = 0;

    List<AvroTimeSeries2ResponseElement> elements = response.getElements();

    // Response elements line up with contexts by position, so both lists must have the same
    // length.
    Preconditions.checkArgument(contexts.size() == elements.size());
    for (Context context : contexts) {
      AvroTimeSeries2ResponseElement element = elements.get(index++);
      for (Integer metricId : metricIds) {
        // get the MetricInfo for the specified metric ID.
        MetricInfo mi = CMONSchema.getSingleton().getMetricInfo(metricId);

        // generate Metadata instance for this metric and context
        TimeSeriesResponse.Metadata metadata = generateMetadata(context, mi);

        // generate List<XYPoint> data points for this metric from the response element
        List<XYPoint> data = generateData(context, mi, element, true, requestedStartTimeMillis, requestedEndTimeMillis);

        List<TsPoint> points = Lists.newArrayList();
        for (XYPoint p : data) {
          points.add(new TsPoint(p.x, p.y, TimeSeriesDataPointType.SAMPLE, null));
        }
        result.put(metricId, new TimeSeriesResponse.TimeSeries(metadata, points, "RAW",
            new TimeSeriesResponse.RelatedQueries()));
      }
    }

    return result;
  }

  private TimeSeriesResponse.Metadata generateMetadata(Context context, MetricInfo mi) {
    TimeSeriesResponse.Metadata metadata = new TimeSeriesResponse.Metadata();

    String metricDisplayName = I18n.t(mi.getNameI18NDetails());

    if (mi.getNumerator() != null) {
      metadata.getUnits().getNumerators().add(mi.getNumerator().toString());
    }

    if (mi.getDenominator() != null) {
      metadata.getUnits().getDenominators().add(mi.getDenominator().toString());
    }

    String contextDisplayName = context.getPrettyId();
    // Service contexts are labelled as the whole cluster rather than by their own pretty ID.
    if (context.getType() == ContextType.SERVICE) {
      contextDisplayName = I18n.t("label.cluster");
    }

    String label = contextDisplayName + ", " + metricDisplayName;
    metadata.setLabel(label);
    metadata.setEntityDisplayName(contextDisplayName);
    metadata.setMetricDisplayName(metricDisplayName);

    return metadata;
  }

  private List<XYPoint> generateData(
      Context context,
      MetricInfo mi,
      AvroTimeSeries2ResponseElement element,
      boolean addPadding,
      long requestedStartTimeMillis,
      long requestedEndTimeMillis) {

    int metricId = mi.getMetricEnum().getUniqueMetricId();

    // This is null for a metric ID absent from the matching map, and the next line would then
    // throw NullPointerException.
    ChartMetricDescriptor descriptor = getChartDescriptor(metricId, context);

    if (descriptor.getDerivativeType() == ChartMetricDescriptor.DerivativeType.NONE) {
      return toTimestampAndValue(metricId, element.getData(), addPadding, requestedStartTimeMillis, requestedEndTimeMillis);
    } else {
      return toDerivativeTimestampAndValue(metricId, element.getData(), descriptor.getDerivativeType(), descriptor.getDerivativeScale(), mi.isCounter(), addPadding, requestedStartTimeMillis, requestedEndTimeMillis);
    }
  }

  private ChartMetricDescriptor getChartDescriptor(int metricId, Context context) {
    if (context.getType() == ContextType.ACTIVITY) {
      return ACTIVITY_METRIC_TO_DESCRIPTOR.get(metricId);
    } else {
      return CLUSTER_METRIC_TO_DESCRIPTOR.get(metricId);
    }
  }


  private List<XYPoint> toDerivativeTimestampAndValue(int metricId, List<SingleMetricData> timeSeriesData, ChartMetricDescriptor.DerivativeType dType, double scale, boolean ignoreNegativeSlope, boolean addPadding, long requestedStartTimeMillis, long requestedEndTimeMillis) {

    List<XYPoint> result = Lists.newArrayList();

    // Several entries may share this metric ID; their values are appended one after another.
    for (SingleMetricData smd : timeSeriesData) {
      if (smd.getMetricId().equals(metricId)) {

        List<DoubleMetricValue> dmvs = smd.getValues();

        DoubleMetricValue lastValue = null;

        for (DoubleMetricValue value : dmvs) {

          double slope = 0;
          // A point is only emitted once there is an earlier point with a different timestamp, so
          // the first value of each series never yields a point, and repeated timestamps are
          // skipped while the earlier value is kept as the baseline.
          if ((lastValue == null) || (lastValue.getTimestampSeconds().longValue() == value.getTimestampSeconds().longValue())) {
            // initially set lastValue, and skip adding to the result.
            lastValue = value;
            continue; // ignore first points and values with the same timestamps.
          } else {
            // Values must arrive in strictly increasing time order; a later point with an older
            // timestamp throws IllegalArgumentException.
            Preconditions.checkArgument(lastValue.getTimestampSeconds() < value.getTimestampSeconds());
            double changeInY = value.getValue() - lastValue.getValue();

            // Only PER_SECOND computes a slope; any other derivative type leaves slope at 0, so
            // every emitted point is 0 times scale.
            switch (dType) {
              case PER_SECOND:
                double changeInX = value.getTimestampSeconds() - lastValue.getTimestampSeconds();
                Preconditions.checkState(changeInX != 0);
                // For example, a value going from 100 to 160 over 30 seconds gives a slope of 2.0
                // before scaling.
                slope = changeInY / changeInX;
                break;
              default:
                break;
            }
          }

          // Timestamps arrive in seconds and are scaled to milliseconds to match the requested
          // window, e.g. 1500 s becomes 1500000 ms.
          long x = value.getTimestampSeconds() * 1000;

          // Counters drop negative slopes, which occur when a counter resets, and points outside
          // the requested window are dropped. The baseline still advances to this value below.
          if ((x >= requestedStartTimeMillis && x <= requestedEndTimeMillis) &&
              (!ignoreNegativeSlope || slope >= 0)) {

            if (addPadding && result.isEmpty()) {
              // we are adding the first point. so, flatline from 0 at the requested start time
              // until 1 ms before the first point. See comments in toTimestampAndValue().
              addLeftPadding(result, x, requestedStartTimeMillis);
            }

            result.add(new XYPoint(x, slope * scale));
          }

          // Advance the baseline even when the point was filtered out, so the next slope is
          // measured from the adjacent sample.
          lastValue = value;
        }
      }
    }

    if (addPadding) {
      completePadding(result, requestedStartTimeMillis, requestedEndTimeMillis);
    }

    return result;
  }

  private List<XYPoint> toTimestampAndValue(int metricId, List<SingleMetricData> timeSeriesData, boolean addPadding, long requestedStartTimeMillis, long requestedEndTimeMillis) {

    List<XYPoint> result = Lists.newArrayList();

    for (SingleMetricData smd : timeSeriesData) {
      if (smd.getMetricId().equals(metricId)) {

        List<DoubleMetricValue> dmvs = smd.getValues();

        for (DoubleMetricValue dmv : dmvs) {

          // Unlike the derivative path, every point is kept here, including points outside the
          // requested window.
          long x = dmv.getTimestampSeconds() * 1000;

          if (addPadding &&
              result.isEmpty()) {
            // we are adding the first point. so, flatline the series at 0 from the requested
            // start time until 1ms before the first point.
            addLeftPadding(result, x, requestedStartTimeMillis);
          }

          result.add(new XYPoint(x, dmv.getValue()));
        }
      }
    }

    if (addPadding) {
      completePadding(result, requestedStartTimeMillis, requestedEndTimeMillis);
    }

    return result;
  }

  /**
   * An empty series becomes a flat zero line across the whole window, so the chart still draws
   * something.
   */
  private void completePadding(List<XYPoint> result, long requestedStartTimeMillis, long requestedEndTimeMillis) {
    if (result.isEmpty()) {
      // add two points with value flatlining to 0, covering the requested time interval.
      // this is done in case there is no data for that period.
      result.add(new XYPoint(requestedStartTimeMillis, 0));
      result.add(new XYPoint(requestedEndTimeMillis, 0));
    } else {
      // flatline the last point until the requested end time.
      addRightPadding(result, result.get(result.size() - 1).x, requestedEndTimeMillis);
    }
  }

  /**
   * The guards keep the padding strictly before the first point. With start 1000 and a first point
   * at 1001, only the point at 1000 is added, because 1000 ms is not after the start.
   */
  private void addLeftPadding(List<XYPoint> result, long firstTimestampInMillis, long requestedStartTimeMillis) {
    // add a point on the start, to flatline with 0 until the first point
    if (firstTimestampInMillis > requestedStartTimeMillis) { // sanity check: don't add padding to the left if the first point's timestamp is already the start
      result.add(new XYPoint(requestedStartTimeMillis, 0));
    }

    // add a point one millisecond before the first point, to flatten the line.
    if (firstTimestampInMillis - 1 > requestedStartTimeMillis) { // sanity check: don't add padding to the left if the first point's timestamp - 1ms is already the start
      result.add(new XYPoint(firstTimestampInMillis - 1, 0));
    }
  }

  /**
   * Mirror of the left padding. A drop to zero at last + 1 ms stops the chart from interpolating a
   * slope out to the end. With end 5000 and a last point at 4999, only the point at 5000 is added.
   */
  private void addRightPadding(List<XYPoint> result, long lastTimestampInMillis, long requestedEndTimeMillis) {
    if (lastTimestampInMillis + 1 < requestedEndTimeMillis) { // sanity check: don't add padding to the right if the last point's timestamp + 1ms is already the end
      // add a point one millisecond after the last point to flatten the graph there, to avoid interpolation between the last point and the end.
      result.add(new XYPoint(lastTimestampInMillis + 1, 0));
    }
    if (lastTimestampInMillis < requestedEndTimeMillis) { // sanity check: don't add padding to the right if the last point's timestamp is already the end
      result.add(new XYPoint(requestedEndTimeMillis, 0));
    }
  }
}
