/*
 * Finds a role by reading a role id from the work context's bag under a fixed key and loading that
 * role through the entity manager. Equality, hashing and the string form depend only on that key.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Get a role for the command based on a key in the work context
 */
public class CmdWorkRoleGetterByKey implements CmdWorkRoleGetter {
  /**
   * Bag key whose value must be the role id written as a decimal long.
   */
  private String roleIdKey;

  private CmdWorkRoleGetterByKey() {
  }

  public CmdWorkRoleGetterByKey(String roleIdKey) {
    this.roleIdKey = roleIdKey;
  }

  @Override
  public DbRole getRoleFromCtx(CmdWorkCtx ctx) {
    // A missing bag entry or a value that is not a number makes parseLong throw
    // NumberFormatException; for example, a bag value of "42" loads role 42.
    return ctx.getCmfEM().findRole(Long.parseLong(ctx.getFromBag(roleIdKey)));
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(roleIdKey);
  }

  @Override
  public boolean equals(Object obj) {
    // The exact class must match, so a subclass instance never equals an instance of this class.
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    CmdWorkRoleGetterByKey that = (CmdWorkRoleGetterByKey) obj;
    return Objects.equal(this.roleIdKey, that.roleIdKey);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("roleIdKey", roleIdKey)
        .toString();
  }

  @VisibleForTesting
  public String getRoleIdKey() {
    return roleIdKey;
  }
}
