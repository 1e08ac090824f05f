package com.wellerix.reports;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The MapReduce usage report: per time bucket and per user, the jobs run, their tasks, time and
 * I/O. It can be exported as CSV or a spreadsheet.
 */
public class MRUsageReportSpec extends AbstractReportSpec {
  public static final String MR_USAGE_NAME = "reports/mrUsage";

  private final MRUsageReportGroupBy groupBy;
  private final TimeAggregation timeAggregation;
  private final TimeRange timeRange;

  public MRUsageReportSpec(MRUsageReportGroupBy groupBy, TimeAggregation timeAggregation,
      TimePeriodType timePeriod) {
    this(groupBy, timeAggregation, TimeRange.from(timePeriod));
  }

  public MRUsageReportSpec(MRUsageReportGroupBy groupBy, TimeAggregation timeAggregation,
      TimeRange timeRange) {
    super(ReportCategory.ACTIVITIES, true);
    this.groupBy = Preconditions.checkNotNull(groupBy);
    this.timeAggregation = Preconditions.checkNotNull(timeAggregation);
    this.timeRange = Preconditions.checkNotNull(timeRange);
  }

  @Override
  public String getTitleResourceId() {
    return "label.reports.mrUsageBy" + groupBy.getTitleSuffix();
  }

  /** The report's page, relative to the service's pages. */
  @Override
  public String getUrl() {
    return CmfPath.buildGetUrl(MR_USAGE_NAME, getParams());
  }

  /** The report's page for one service. */
  public String getUrl(DbService service) {
    return CmfPath.Service.buildGetUrl(service, MR_USAGE_NAME, getParams());
  }

  private Map<String, ?> getParams() {
    return ImmutableMap.of(
        "groupBy", groupBy,
        "timeAggregation", timeAggregation,
        "start", timeRange.getStart(),
        "end", timeRange.getEnd());
  }

  public MRUsageReportGroupBy getGroupBy() {
    return groupBy;
  }

  public TimeAggregation getTimeAggregation() {
    return timeAggregation;
  }

  public TimeRange getTimeRange() {
    return timeRange;
  }
}
