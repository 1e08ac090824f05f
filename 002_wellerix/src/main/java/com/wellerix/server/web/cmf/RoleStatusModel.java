package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;

/**
 * A model for displaying a DbRole together with its health report.
 */
public interface RoleStatusModel {
  /**
   * The role being shown.
   */
  DbRole getRole();
  /**
   * Health report for that role.
   */
  AvroHealthReport getHealthReport();
}
