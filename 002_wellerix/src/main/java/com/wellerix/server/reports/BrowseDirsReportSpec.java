/*
 * Describes the Browse Dirs report: its disk-usage category, the resource key for its title, and
 * its relative URL.
 */
package com.wellerix.server.reports;

import com.wellerix.reports.AbstractReportSpec;
import com.wellerix.reports.ReportCategory;

/**
 * Report specification for the Browse Dirs report.
 * 
 */
public class BrowseDirsReportSpec extends AbstractReportSpec {
  public BrowseDirsReportSpec() {
    super(ReportCategory.DISK_USAGE);
  }

  @Override
  public String getTitleResourceId() {
    return "label.reports.browseDirs";
  }
  
  @Override
  public String getUrl() {
    return "reports/browseDirs";
  }
}
