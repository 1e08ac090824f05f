package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.google.common.base.Preconditions;

/**
 * Trivial implementation of a role status model for a CMF role.
 */
public class ScmRoleStatusModel implements RoleStatusModel {
  /**
   * Never null, because the constructor enforces it.
   */
  private final DbRole role;

  public ScmRoleStatusModel(DbRole role) {
    Preconditions.checkNotNull(role);
    this.role = role;
  }

  @Override
  public DbRole getRole() {
    return role;
  }

  /**
   * This model carries no health report and always returns null. Callers must handle null.
   */
  @Override
  public AvroHealthReport getHealthReport() {
    return null;
  }
}
