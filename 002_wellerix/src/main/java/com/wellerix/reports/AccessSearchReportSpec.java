package com.wellerix.reports;

import com.wellerix.server.web.common.I18n;

/**
 * Report Spec for the User access report.
 */
public class AccessSearchReportSpec extends AbstractReportSpec {

  /**
   * Name used for this report in paths or lookups; other code may match on this exact string.
   */
  public static final String USER_ACCESS_NAME = "userAccess";

  public AccessSearchReportSpec() {
    // Always the user access category and always exportable.
    super(ReportCategory.USER_ACCESS, true);
  }

  @Override
  public String getTitleResourceId() {
    // Unlike the other specs, this returns the already translated text rather than a resource key.
    return I18n.t("label.reports.accessReport");
  }

  /** The report's page, relative to the service's pages. */
  @Override
  public String getUrl() {
    return "reports/" + USER_ACCESS_NAME;
  }
}
