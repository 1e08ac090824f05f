/*
 * Holds a role and its health report behind the RoleStatusModel interface, as built by the service
 * health provider; both fields are set once in the constructor.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmon.Context;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;

import java.util.Collection;

public class KaiserRoleStatusModel implements RoleStatusModel {
  private final DbRole role;
  private final AvroHealthReport healthReport;

  /**
   * Neither the role nor the report is null-checked here, so a null report passes straight through
   * to getHealthReport.
   */
  public KaiserRoleStatusModel(DbRole role, AvroHealthReport healthReport,
                               Collection<Context> childContexts) {
    this.role = role;
    this.healthReport = healthReport;
  }

  @Override
  public DbRole getRole() {
    return role;
  }

  @Override
  public AvroHealthReport getHealthReport() {
    return healthReport;
  }
}
