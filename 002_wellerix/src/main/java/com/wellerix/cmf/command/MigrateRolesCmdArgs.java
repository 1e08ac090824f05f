/*
 * Holds the arguments for migrating roles: the role names, kept in the inherited args list, the id
 * of the target host, and whether stale role data should be cleared. The of factory is the checked
 * way to build one. Equality and hashing extend the parent's with the two extra fields.
 */
package com.wellerix.cmf.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class MigrateRolesCmdArgs extends CmdArgs {

  private String targetHostId;
  /**
   * This default of true holds only for instances that are not built through of, which always sets
   * the value explicitly.
   */
  private boolean clearStaleRoleData = true;

  public static MigrateRolesCmdArgs of(
      List<String> roleNamesToMigrate,
      String targetHostId,
      boolean clearStaleRoleData) {
    // Both inputs must be non-null. The role list is copied into an immutable list, so later
    // changes to the caller's list have no effect.
    Preconditions.checkNotNull(roleNamesToMigrate);
    Preconditions.checkNotNull(targetHostId);

    MigrateRolesCmdArgs migrateArgs = new MigrateRolesCmdArgs();
    migrateArgs.args = ImmutableList.copyOf(roleNamesToMigrate);
    migrateArgs.targetHostId = targetHostId;
    migrateArgs.clearStaleRoleData = clearStaleRoleData;
    return migrateArgs;
  }

  public List<String> getRoleNamesToMigrate() {
    return args;
  }

  public String getTargetHostId() {
    return targetHostId;
  }

  public boolean clearStaleRoleData() {
    return clearStaleRoleData;
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add("targetHostId", targetHostId)
        .add("clearStaleRoleData", clearStaleRoleData);
  }

  @Override
  public int hashCode() {
    // The parent hash, which covers the role names, is combined with the two added fields so that
    // it agrees with equals.
    return Objects.hashCode(super.hashCode(),
        targetHostId, clearStaleRoleData);
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj))
      return false;

    // This cast is reached only when super.equals returned true, so it depends on super.equals
    // having rejected objects of other types.
    MigrateRolesCmdArgs that = (MigrateRolesCmdArgs)obj;
    return Objects.equal(targetHostId, that.targetHostId) &&
        Objects.equal(clearStaleRoleData, that.clearStaleRoleData);
  }

}
