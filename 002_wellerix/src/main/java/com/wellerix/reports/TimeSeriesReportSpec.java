package com.wellerix.reports;

import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A report drawn from time series: the work aggregates of YARN applications or Impala queries by
 * an aggregation target (user, pool ...), or an HBase table or namespace report. Each can be
 * exported as CSV.
 */
public class TimeSeriesReportSpec extends AbstractReportSpec {

  private final TimeSeriesEntityType aggregationTarget;
  private final TimeAggregation timeAggregation;
  private final TimeRange timeRange;
  private final String urlBase;
  private final String titleResourceId;

  /**
   * A report whose title follows from the report's page and its aggregation target:
   * {@code label.reports.<urlBase>.<aggregation target>}.
   */
  public TimeSeriesReportSpec(ReportCategory category, TimeSeriesEntityType aggregationTarget,
      TimeAggregation timeAggregation, TimeRange timeRange, String urlBase) {
    this(category, aggregationTarget, timeAggregation, timeRange, urlBase,
        "label.reports." + urlBase + "." + Preconditions.checkNotNull(aggregationTarget));
  }

  /**
   * @param aggregationTarget what the report groups by, or null when it does not group
   * @param urlBase the report's page under the service's reports, such as "yarnApplications"
   * @param titleResourceId the message key of the title
   */
  public TimeSeriesReportSpec(ReportCategory category, TimeSeriesEntityType aggregationTarget,
      TimeAggregation timeAggregation, TimeRange timeRange, String urlBase,
      String titleResourceId) {
    super(category, true);
    this.aggregationTarget = aggregationTarget;
    this.timeAggregation = Preconditions.checkNotNull(timeAggregation);
    this.timeRange = Preconditions.checkNotNull(timeRange);
    this.urlBase = Preconditions.checkNotNull(urlBase);
    this.titleResourceId = Preconditions.checkNotNull(titleResourceId);
  }

  @Override
  public String getTitleResourceId() {
    return titleResourceId;
  }

  /** The report's page, relative to the service, with every setting the page reads back. */
  @Override
  public String getUrl() {
    Map<String, Object> params = Maps.newLinkedHashMap();
    if (aggregationTarget != null) {
      params.put("groupBy", aggregationTarget);
    }
    params.put("timeAggregation", timeAggregation);
    params.put("start", timeRange.getStart());
    params.put("end", timeRange.getEnd());
    return CmfPath.buildGetUrl("reports/" + urlBase, params);
  }

  public TimeSeriesEntityType getAggregationTarget() {
    return aggregationTarget;
  }

  public TimeAggregation getTimeAggregation() {
    return timeAggregation;
  }

  public TimeRange getTimeRange() {
    return timeRange;
  }
}
