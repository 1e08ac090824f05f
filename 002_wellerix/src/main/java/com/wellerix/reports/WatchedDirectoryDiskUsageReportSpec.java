/*
 * Describes the watched-directory disk-usage report. It holds an aggregation and a time range, and
 * builds its GET URL from them under a fixed base path.
 */
package com.wellerix.reports;

import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.collect.ImmutableMap;

public class WatchedDirectoryDiskUsageReportSpec extends AbstractReportSpec {
  public static final String WATCHED_DIRECTORY_DISK_USAGE_BASE = "reports/watchedDirectoryDiskUsage";
  private TimeAggregation aggregation;
  private TimeRange timeRange;
  
  public WatchedDirectoryDiskUsageReportSpec(TimePeriodType timePeriod, TimeAggregation aggregation) {
    // The period type becomes a concrete range through TimeRange.from, so both constructors end in
    // the same state.
    this(TimeRange.from(timePeriod), aggregation);
  }
  
  public WatchedDirectoryDiskUsageReportSpec(TimeRange timeRange, TimeAggregation aggregation) {
    super(ReportCategory.DISK_USAGE);
    this.aggregation = aggregation;
    this.timeRange = timeRange;
  }

  @Override
  public String getTitleResourceId() {
    return "label.reports.watchedDirectoryDiskUsage";
  }

  @Override
  public String getUrl() {
    // The query carries aggregation, start and end. ImmutableMap.of rejects null values, so a null
    // aggregation or range bound throws here.
    return CmfPath.buildGetUrl(WATCHED_DIRECTORY_DISK_USAGE_BASE,
        ImmutableMap.of(
            "aggregation",  aggregation,
            "start", timeRange.getStart(),
            "end", timeRange.getEnd()));
  }
  
  public TimeRange getTimeRange() {
    return timeRange;
  }

  public TimeAggregation getAggregation() {
    return aggregation;
  }

}
