/*
 * Resolves the role for a command work by looking up a stored role id through the context's entity
 * manager, once per call. Equality, hash and text form use only that id, so two getters for the
 * same role are interchangeable.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Get the role of the given id.
 */
public class CmdWorkRoleGetterById implements CmdWorkRoleGetter {
  private long roleId;

  /**
   * No-argument constructor, used when the object is rebuilt from JSON.
   */
  private CmdWorkRoleGetterById() {
  }

  public CmdWorkRoleGetterById(long roleId) {
    this.roleId = roleId;
  }

  @Override
  public DbRole getRoleFromCtx(CmdWorkCtx ctx) {
    // The role is not cached here; each call asks the entity manager again.
    return ctx.getCmfEM().findRole(roleId);
  }

  @VisibleForTesting
  public long getRoleId() {
    return roleId;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(roleId);
  }

  @Override
  public boolean equals(Object obj) {
    // Comparing exact classes means a subclass is never equal to this class, which keeps equals
    // symmetric.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    return roleId == ((CmdWorkRoleGetterById) obj).roleId;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("roleId", roleId)
        .toString();
  }
}
