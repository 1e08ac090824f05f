package com.wellerix.reports;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.headlamp.hdfs.FileSearchModel;

/**
 * Describe a report based on a "canned" HDFS query.
 */
public class HdfsCannedQueryReportSpec extends AbstractNameserviceReportSpec {

  private final FileSearchModel.QueryId qid;
  private final String titleResourceId;

  public HdfsCannedQueryReportSpec(FileSearchModel.QueryId qid) {
    // Uses the query's own i18n key as the title.
    this(qid, qid.getI18nKey());
  }

  public HdfsCannedQueryReportSpec(FileSearchModel.QueryId qid, String titleResourceId) {
    // Canned query reports are never exportable.
    super(ReportCategory.DISK_USAGE, false);
    this.qid = qid;
    this.titleResourceId = titleResourceId;
  }

  @Override
  public String getTitleResourceId() {
    return this.titleResourceId;
  }

  /*
   * Return the internal name of the canned query that this report viewer is for.
   */
  public String getCannedQueryName() {
    return qid.name();
  }

  @Override
  public String getUrl(DbService service, String nameservice) {
    // Empty query argument: canned queries carry no user or group parameter.
    return CmfPath.HDFS.getReportPageUrl(service, nameservice, qid, "");
  }
}
