package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;

/**
 * A model for displaying a DbHost together with its health report.
 */
public interface HostStatusModel {
  /**
   * The host being shown.
   */
  DbHost getHost();
  /**
   * Health report for that host; null when there is none.
   */
  AvroHealthReport getHealthReport();
}
