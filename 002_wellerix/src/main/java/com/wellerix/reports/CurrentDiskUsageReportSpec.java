/*
 * Describes the exportable disk-usage report that lists current usage per user, group or directory
 * for one nameservice. The grouping chosen at construction picks the title key and becomes the
 * groupBy query parameter of the per-nameservice URL built under the "nameservices" key.
 */
package com.wellerix.reports;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.collect.ImmutableMap;

/**
 * Report specification for the current disk usage report, which shows how much disk space
 * is used by each user, group, or directory.
 */
public class CurrentDiskUsageReportSpec extends AbstractNameserviceReportSpec {

  public static final String CURRENT_DISK_USAGE_NAME = "currentDiskUsage";

  private ReportGroupBy groupBy;

  public CurrentDiskUsageReportSpec(ReportGroupBy groupBy) {
    super(ReportCategory.DISK_USAGE, true);
    this.groupBy = groupBy;
  }

  @Override
  public String getTitleResourceId() {
    // Anything other than USER or GROUP, null included, falls through to the directory title.
    if (groupBy == ReportGroupBy.USER) {
      return "label.reports.currentDiskUsageByUser";
    } else if (groupBy == ReportGroupBy.GROUP) {
      return "label.reports.currentDiskUsageByGroup";
    } else { // directory
      return "label.reports.currentDiskUsageByDirectory";
    }
  }

  @Override
  public String getUrl(DbService service, String nameservice) {
    String subpath = CURRENT_DISK_USAGE_NAME;
    String key = "nameservices";
    // Guava's ImmutableMap.of rejects null values, so groupBy must be non-null by the time a URL
    // is built.
    return CmfPath.Report.buildGetUrl(service, key, nameservice, subpath,
        ImmutableMap.<String, Object>of("groupBy", groupBy));
  }

  public ReportGroupBy getGroupBy() {
    return groupBy;
  }
}
