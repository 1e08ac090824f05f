package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;

/**
 * A simple extension of {@link EntityChange} for roles that also holds on to
 * a few commonly used attributes within the {@link DbRole} object.
 */
public class RoleChange extends EntityChange<DbRole> {
  private final DbService service;
  private final String name;
  private final String roleType;
  private final DbHost host;

  public RoleChange(DbRole oldRole, DbRole newRole) {
    super(oldRole, newRole);
    // The old role is preferred, so for an update the cached attributes reflect the role before
    // the change.
    DbRole notNullRole = oldRole != null ? oldRole : newRole;
    this.service = notNullRole.getService();
    this.name = notNullRole.getName();
    this.roleType = notNullRole.getRoleType();
    this.host = notNullRole.getHost();
  }

  public DbService getService() {
    return service;
  }

  public String getRoleName() {
    return name;
  }

  public String getRoleType() {
    return roleType;
  }

  public DbHost getHost() {
    return host;
  }
}
