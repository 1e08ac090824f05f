package com.wellerix.reports;

import com.wellerix.cmf.model.DbService;

/**
 * Base class for Reports that are specific to a particular nameservice.
 */
public abstract class AbstractNameserviceReportSpec extends AbstractReportSpec {

  /**
   * Passes category and exportability straight through; the category must be non-null or the base
   * constructor throws.
   */
  public AbstractNameserviceReportSpec(ReportCategory category, boolean exportable) {
    super(category, exportable);
  }

  /** No single page: there is one per nameservice, from {@link #getUrl(DbService, String)}. */
  @Override
  public String getUrl() {
    return null;
  }

  /**
   * Get the URL for this report for a particular service and nameservice.
   *
   * @param service service of the nameservice.
   * @param nameservice nameservice name.
   * @return url for this report.
   */
  public abstract String getUrl(DbService service, String nameservice);
}
