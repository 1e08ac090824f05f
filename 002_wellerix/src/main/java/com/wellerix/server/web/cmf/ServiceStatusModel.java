package com.wellerix.server.web.cmf;

import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;

/**
 * The status information of a service.
 */
public interface ServiceStatusModel {

  /**
   * Gets the health report.
   *
   * @return the health report
   */
  public AvroHealthReport getHealthReport();
}
