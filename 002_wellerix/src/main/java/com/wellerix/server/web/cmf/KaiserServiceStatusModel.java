/*
 * Exposes a health report through ServiceStatusModel. The constructor requires a non-null service,
 * and getHealthReport returns the given report, which may be null.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.google.common.base.Preconditions;

public class KaiserServiceStatusModel implements ServiceStatusModel {
  private final AvroHealthReport healthReport;

  public KaiserServiceStatusModel(DbService service, String key,
                                  AvroHealthReport healthReport) {
    Preconditions.checkNotNull(service);
    this.healthReport = healthReport;
  }

  @Override
  public AvroHealthReport getHealthReport() {
    return healthReport;
  }
}
