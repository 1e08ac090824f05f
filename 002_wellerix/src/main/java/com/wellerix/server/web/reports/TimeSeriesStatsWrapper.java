package com.wellerix.server.web.reports;

import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.wellerix.server.web.common.charts.include.TsPoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * This class is a wrapper for timeSeries stats.
 *
 *  Below are the stats provided by this class.
 *
 *  1. min - minimum value of all points in the timeSeries.
 *  2. minTimestampMs - timestamp for min value
 *  3. max - maximum value of all points in the timeSeries.
 *  4. maxTimestampMs - timestamp for max value.
 *  5. mean - For points with rollup statistics, the count-weighted mean of the rollup means.
 *           For raw points, the sum of all values divided by numOfHours contained in the requested time range.
 *  6. maxOfDailyMax - maximum value of the dailyMaxes.
 *  7. avgOfDailyMax - sum of the dailyMaxes divided by the number of days, where each dailyMax is the max value of that day.
 */
public class TimeSeriesStatsWrapper {
  /**
   * Fields stay null when the series has no points; callers must handle null stats.
   */
  private TimeSeriesResponse.Metadata metadata;
  private Double mean;
  /**
   * Equals the total rollup count for rollup data, or numOfHours for raw data.
   */
  private Long denominatorForMean;
  private Double min;
  private Long minTimestampMs;
  private Double max;
  private Long maxTimestampMs;

  private Double maxOfDailyMax;
  private Double avgOfDailyMax;
  /**
   * Keyed by the local-date string of each point in the default time zone, for example
   * "2020-01-31".
   */
  private Map<String, Double> dailyMaxes = Maps.newHashMap();

  private Long cnt;
  private Double sum;

  // This is used to store all (field, doubleValue) other than min/max/mean/avg/sum/numOfPoints.
   private Map<String, Double> relatedValue = Maps.newHashMap();

   /**
    * Only used by newStatsWithSumOnly, which fills in just metadata and sum.
    */
   private TimeSeriesStatsWrapper() {};

  /**
  * Converts an collection of TimeSeries as input to the function and return a list of an equivalent new Stats information.
  *
  * @param timeSeries
  * @param numOfHours number of hours in the requested time range.
  * @return A list of new TimeSeriesStatsWrapper
  */
  public static List<TimeSeriesStatsWrapper> convertTimeSeries(Collection<TimeSeriesResponse.TimeSeries> timeSeries, long numOfHours) {
    Preconditions.checkNotNull(timeSeries);

    List<TimeSeriesStatsWrapper> ret = Lists.<TimeSeriesStatsWrapper>newArrayListWithExpectedSize(timeSeries.size());
    for (TimeSeriesResponse.TimeSeries ts : timeSeries) {
      ret.add(convertTimeSeries(ts, numOfHours));
    }

    return ret;
  }

  /**
   * numOfHours matters only for raw points and must then be greater than zero.
   */
  public static TimeSeriesStatsWrapper convertTimeSeries(TimeSeriesResponse.TimeSeries ts, long numOfHours) {
    return new TimeSeriesStatsWrapper(ts, numOfHours);
  }

  /**
   * Every other stat stays null and dailyMaxes stays empty.
   */
  public static TimeSeriesStatsWrapper newStatsWithSumOnly(String metricExpression, double sum){
    TimeSeriesStatsWrapper statsWrapper = new TimeSeriesStatsWrapper();

    TimeSeriesResponse.Metadata metadata = new TimeSeriesResponse.Metadata();
    metadata.setMetricExpression(metricExpression);
    statsWrapper.setMetadata(metadata);
    statsWrapper.setSum(sum);
    return statsWrapper;
  }

  public TimeSeriesStatsWrapper(TimeSeriesResponse.TimeSeries timeSeries, long numOfHours) {
    Preconditions.checkNotNull(timeSeries);

    List<TsPoint> tsPoints = timeSeries.getData();

    this.metadata = timeSeries.getMetadata();

    if(tsPoints.isEmpty()) {
      return;
    }

    // The first point decides the path for the whole series; in the rollup path every later point
    // must also carry statistics, or the loop throws.
    TimeSeriesRollupStatistics stats = tsPoints.get(0).rollupStatistics;
    if (stats != null) {
      aggregateForHourlyRollup(tsPoints);
    } else {
      aggregateRawHourlyData(tsPoints, numOfHours);
    }

    // Runs after either aggregation, because it reads the dailyMaxes they filled.
    aggregateDailyMax();
  }

  public TimeSeriesResponse.Metadata getMetadata() {
    return metadata;
  }

  public Double getMean() {
    return mean;
  }

  public Long getDenominatorForMean() {
    return denominatorForMean;
  }


  public Double getMin() {
    return min;
  }

  public Long getMinTimestampMs() {
    return minTimestampMs;
  }

  public Double getMax() {
    return max;
  }

  public Long getMaxTimestampMs() {
    return maxTimestampMs;
  }

  /**
   * Maximum value among the dailyMaxes, where each dailyMax is the max value of one day.
   */
  public Double getMaxOfDailyMax() {
    return maxOfDailyMax;
  }

  public Double getAvgOfDailyMax() {
    return avgOfDailyMax;
  }

  public Map<String, Double> getDailyMaxes() {
    return dailyMaxes;
  }

  public void setMetadata(TimeSeriesResponse.Metadata metadata) {
    this.metadata = metadata;
  }

  public void setMean(Double mean) {
    this.mean = mean;
  }

  public void setMin(Double min) {
    this.min = min;
  }

  public void setMinTimestampMs(Long minTimestampMs) {
    this.minTimestampMs = minTimestampMs;
  }

  public void setMax(Double max) {
    this.max = max;
  }

  public void setMaxTimestampMs(Long maxTimestampMs) {
    this.maxTimestampMs = maxTimestampMs;
  }

  public void setMaxOfDailyMax(Double maxOfDailyMax) {
    this.maxOfDailyMax = maxOfDailyMax;
  }

  public void setAvgOfDailyMax(Double avgOfDailyMax) {
    this.avgOfDailyMax = avgOfDailyMax;
  }

  public void setDailyMaxes(Map<String,Double> dailyMaxes) {
    this.dailyMaxes = dailyMaxes;
  }

  public Long getCount() {
    return cnt;
  }

  public void setCount(Long cnt) {
    this.cnt = cnt;
  }

  public Double getSum() {
    return sum;
  }

  public void setSum(Double sum) {
    this.sum = sum;
  }

  public Map<String, Double> getRelatedValue() {
    return relatedValue;
  }
  
  public void setRelatedValue(Map<String, Double> relatedValue) {
    this.relatedValue = relatedValue;
  }

  /** Aggregates points that carry rollup statistics; the mean is weighted by each rollup's count. **/
  private void aggregateForHourlyRollup(List<TsPoint> tsPoints) {
    Preconditions.checkNotNull(tsPoints);
    Preconditions.checkArgument(tsPoints.size() > 0);

    TimeSeriesRollupStatistics stats0 = tsPoints.get(0).rollupStatistics;

    double min = stats0.getMin();
    double max = stats0.getMax();
    long minTs = stats0.getMinTimestampMs();
    long maxTs = stats0.getMaxTimestampMs();
    // Mean is weighted by count: means 2 and 4 with counts 1 and 3 give (2 + 12) / 4 = 3.5.
    double sumOfMean = stats0.getMean() * stats0.getCount();
    double sum = stats0.getSum();


    // The day is taken from the rollup's max timestamp, because this entry records that rollup's
    // max.
    String dateStr = new Instant(stats0.getMaxTimestampMs()).toDateTime().toLocalDate().toString();
    dailyMaxes.put(dateStr, max);

    long cnt = stats0.getCount();

    for (int i = 1; i < tsPoints.size(); i ++) {
      TsPoint p = tsPoints.get(i);
      TimeSeriesRollupStatistics stats = p.rollupStatistics;

      sum += stats.getSum();

      if (stats.getMin() < min) {
        min = stats.getMin();
        minTs = stats.getMinTimestampMs();
      }

      dateStr = new Instant(stats.getMaxTimestampMs()).toDateTime().toLocalDate().toString();
      Double prevMax = dailyMaxes.get(dateStr);
      if (prevMax == null || prevMax < stats.getMax()) {
        dailyMaxes.put(dateStr, stats.getMax());
      }

      // Uses >= so that on ties the latest point's timestamp wins, while min keeps the earliest.
      if (stats.getMax() >= max) {
        max = stats.getMax();
        maxTs = stats.getMaxTimestampMs();
      }

      sumOfMean += stats.getMean() * stats.getCount();
      cnt += stats.getCount();
    }

    this.min = min;
    this.minTimestampMs = minTs;
    this.max = max;
    this.maxTimestampMs = maxTs;

    // If all counts are 0 this yields NaN, not an exception.
    this.mean = sumOfMean/cnt;
    this.sum = sum;
    this.cnt = cnt;
    this.denominatorForMean = cnt;
  }

  /** Aggregates raw points; the mean is taken over numOfHours. **/
  private void aggregateRawHourlyData(List<TsPoint> tsPoints, long numOfHours) {
    Preconditions.checkNotNull(tsPoints);
    Preconditions.checkArgument(tsPoints.size() > 0);
    // A zero numOfHours would make the mean divide by zero, so it is rejected up front.
    Preconditions.checkArgument(numOfHours > 0);

    TsPoint firstPoint = tsPoints.get(0);
    double v0 = firstPoint.y;
    long ts0 = firstPoint.x;

    double min = v0;
    double max = v0;
    long minTs = ts0;
    long maxTs = ts0;
    double sum = v0;

    String dateStr = new Instant(ts0).toDateTime().toLocalDate().toString();
    dailyMaxes.put(dateStr, max);

    long cnt = 1;

    for (int i = 1; i < tsPoints.size(); i ++) {
      TsPoint p = tsPoints.get(i);
      double v = p.y;
      long ts = p.x;
      if (v < min) {
        min = v;
        minTs = ts;
      }

      // A day's max is the largest raw value whose timestamp falls on that local date.
      dateStr = new Instant(ts).toDateTime().toLocalDate().toString();
      Double prevMax = dailyMaxes.get(dateStr);
      if (prevMax == null || prevMax < v) {
        dailyMaxes.put(dateStr, v);
      }
      if (v >= max) {
        max = v;
        maxTs = ts;
      }

      sum += v;
      cnt ++;
    }

    this.min = min;
    this.minTimestampMs = minTs;
    this.max = max;
    this.maxTimestampMs = maxTs;

    // Divides by hours, not points: 10 points summing to 48 over 24 hours give mean 2.0, not 4.8.
    this.mean = sum/numOfHours;
    this.denominatorForMean = numOfHours;
    this.sum = sum;
    this.cnt = cnt;
  }

  private void aggregateDailyMax() {
    double sumOfDailyMax = 0.0;

    for (Double dailyMax: dailyMaxes.values()) {
      if (maxOfDailyMax == null || dailyMax > maxOfDailyMax) {
        maxOfDailyMax = dailyMax;
      }
      sumOfDailyMax += dailyMax;
    }

    // Without points no days are recorded, so both daily stats stay null.
    if (dailyMaxes.size() >0 ) {
      avgOfDailyMax = sumOfDailyMax/dailyMaxes.size();
    }
  }
}
