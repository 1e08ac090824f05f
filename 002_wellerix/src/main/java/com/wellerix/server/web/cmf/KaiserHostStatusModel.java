/*
 * Holds a required host and an optional health report for callers of HostStatusModel; both are
 * fixed at construction.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.google.common.base.Preconditions;

public class KaiserHostStatusModel implements HostStatusModel {
  private final AvroHealthReport healthReport;
  private final DbHost host;

  public KaiserHostStatusModel(DbHost host, AvroHealthReport healthReport) {
    // A null host fails here with NullPointerException, while a null report is accepted.
    Preconditions.checkNotNull(host);
    this.host = host;
    this.healthReport = healthReport;
  }

  @Override
  public DbHost getHost() {
    return host;
  }

  @Override
  public AvroHealthReport getHealthReport() {
    return healthReport;
  }
}
