package com.wellerix.server.web.common.charts.include;

import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Turns the series of a stacked-area plot, points by series name, into the response form that the
 * client's time-series visualizer draws: one time series per name, in the map's order, labelled
 * with the name and carrying the unit.
 */
public class StackAreaDataHelper {

  public TimeSeriesResponse toTimeSeriesResponse(Map<String, List<TimeSeriesPoint>> allSeries,
      String unit) {
    TimeSeriesResponse response = new TimeSeriesResponse();
    for (Map.Entry<String, List<TimeSeriesPoint>> series : allSeries.entrySet()) {
      TimeSeriesResponse.Metadata metadata = new TimeSeriesResponse.Metadata();
      metadata.setLabel(series.getKey());
      metadata.getUnits().getNumerators().add(unit);
      List<TsPoint> data = Lists.newArrayList();
      for (TimeSeriesPoint point : series.getValue()) {
        data.add(new TsPoint(point.date.getMillis(), point.value, TimeSeriesDataPointType.SAMPLE,
            null));
      }
      if (!data.isEmpty()) {
        metadata.setStartTime(data.get(0).x);
        metadata.setEndTime(data.get(data.size() - 1).x);
      }
      response.getTimeSeries().add(new TimeSeriesResponse.TimeSeries(metadata, data, "RAW",
          new TimeSeriesResponse.RelatedQueries()));
    }
    return response;
  }
}
