/*
 * Describes the exportable historical disk-usage report for one nameservice, fixed at construction
 * by grouping, time range, aggregation, graphed measure and column limit. The time-period
 * constructors turn a period into a TimeRange through TimeRange.from, and the four-argument one
 * supplies the default limit; all chain to the TimeRange constructor. getUrl turns every setting
 * into a query parameter of the per-nameservice report URL, and the getters expose the same
 * settings.
 */
package com.wellerix.reports;

import com.wellerix.cmf.model.DbService;
import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.collect.ImmutableMap;

/**
 * Report specification for the Historical Disk Usage report.
 *
 * This report shows a time series graph of how disk space usage changes over time. A report can
 * group by user, by group, or by directory.
 */
public class HistoricalDiskUsageReportSpec extends AbstractNameserviceReportSpec {

  public static final String HISTORICAL_DISK_USAGE_NAME = "historicalDiskUsage";

  private ReportGroupBy groupBy;
  private TimeAggregation aggregation;
  private TimeRange timeRange;
  private DiskGraphValue diskGraphValue;
  private int limit;

  /**
   * Column limit used when the four-argument constructor is called without one.
   */
  private static int DEFAULT_LIMIT = 10;

  public HistoricalDiskUsageReportSpec(ReportGroupBy groupBy, TimePeriodType timePeriod,
      TimeAggregation aggregation, DiskGraphValue diskGraphValue) {
    this(groupBy, TimeRange.from(timePeriod),
        aggregation, diskGraphValue, DEFAULT_LIMIT);
  }

  public HistoricalDiskUsageReportSpec(ReportGroupBy groupBy, TimePeriodType timePeriod,
      TimeAggregation aggregation, DiskGraphValue diskGraphValue, int limit) {
    this(groupBy, TimeRange.from(timePeriod), aggregation, diskGraphValue, limit);
  }

  public HistoricalDiskUsageReportSpec(ReportGroupBy groupBy, TimeRange timeRange,
      TimeAggregation aggregation, DiskGraphValue diskGraphValue, int limit) {
    super(ReportCategory.DISK_USAGE, true);

    this.groupBy = groupBy;
    this.aggregation = aggregation;
    this.timeRange = timeRange;
    this.diskGraphValue = diskGraphValue;
    this.limit = limit;
  }

  @Override
  public String getTitleResourceId() {
    // A null groupBy throws NullPointerException at the switch itself, so the default branch is
    // reached only by an enum constant other than these three.
    switch (groupBy) {
    case USER:
      return "label.reports.historicalDiskUsageByUser";
    case GROUP:
      return "label.reports.historicalDiskUsageByGroup";
    case DIRECTORY:
      return "label.reports.historicalDiskUsageByDirectory";
    default:
      throw new IllegalStateException("Unrecognized groupBy: " + groupBy);
    }
  }

  @Override
  public String getUrl(DbService service, String nameservice) {
    String reportPath = HISTORICAL_DISK_USAGE_NAME;
    String key = "nameservices";
    // ImmutableMap preserves insertion order, so the query parameters keep this order; it also
    // rejects null values, so every setting, including both ends of the time range, must be
    // non-null here, while limit is boxed from an int.
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder();
    builder.put("groupBy", groupBy)
        .put("timeAggregation", aggregation)
        .put("diskGraphValue", diskGraphValue)
        .put("start", timeRange.getStart())
        .put("end", timeRange.getEnd())
        .put("limit", limit);

    return CmfPath.Report.buildGetUrl(service, key, nameservice, reportPath, builder.build());
  }

  public TimeRange getTimeRange() {
    return timeRange;
  }

  public ReportGroupBy getGroupBy() {
    return groupBy;
  }

  public TimeAggregation getAggregation() {
    return aggregation;
  }

  public DiskGraphValue getDiskGraphValue() {
    return diskGraphValue;
  }

  public int getLimit() {
    return limit;
  }
}
