/*
 * Arguments for a scatter-and-wait command over roles: a command to run, the names of commands to
 * wait for, plain string arguments, and target roles whose ids are copied into targetRoleIds. The
 * checked of factory is the usual way in. The public no-argument constructor leaves cmdToRun null
 * and the wait list empty. Hashing and equality add the two new fields to what SvcCmdArgs
 * provides, while the string form shows only these two.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbRole;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Args for the scatter wait command.
 */
public class ScatterRoleWaitCmdArgs extends SvcCmdArgs {
  private String cmdToRun;
  private List<String> cmdsToWaitFor;

  @VisibleForTesting
  public ScatterRoleWaitCmdArgs() {
    // Starts with an empty mutable list, so getCmdsToWaitFor returns non-null for instances built
    // this way.
    this.cmdsToWaitFor = Lists.newArrayList();
  }

  @Override
  protected MoreObjects.ToStringHelper toStringHelper() {
    return MoreObjects.toStringHelper(this)
        .add("cmdToRun", cmdToRun)
        .add("cmdToWaitFor", cmdsToWaitFor);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), cmdToRun, cmdsToWaitFor);
  }

  @Override
  public boolean equals(Object obj) {
    if (!super.equals(obj)) {
        return false;
    }
    // As in the parent, the cast relies on super.equals having already returned false for objects
    // of another class.
    final ScatterRoleWaitCmdArgs that = (ScatterRoleWaitCmdArgs) obj;
    return Objects.equal(this.cmdToRun, that.cmdToRun)
        && Objects.equal(this.cmdsToWaitFor, that.cmdsToWaitFor);
  }

  private ScatterRoleWaitCmdArgs(
      String cmdToRun,
      List<String> cmdsToWaitFor,
      List<String> cmdArgs,
      Set<DbRole> targetRoles) {
    // The lists and role set are stored without copying. This overwrites the empty list the
    // SvcCmdArgs constructor put in args. Filling targetRoleIds works because the superclass field
    // initialiser has created that set before this body runs.
    this.args = cmdArgs;
    this.cmdToRun = cmdToRun;
    this.cmdsToWaitFor = cmdsToWaitFor;
    this.targetRoles = targetRoles;
    for (DbRole role : targetRoles) {
      this.targetRoleIds.add(role.getId());
    }
  }

  public static ScatterRoleWaitCmdArgs of(
      String cmdToRun,
      List<String> cmdsToWaitFor,
      List<String> cmdArgs,
      Set<DbRole> targetRoles) {
    // Rejects a null for any input with NullPointerException, and an empty wait list or role set
    // with IllegalArgumentException; cmdArgs may be empty. For example, an empty targetRoles fails
    // at the second checkArgument.
    Preconditions.checkNotNull(cmdToRun);
    Preconditions.checkNotNull(cmdsToWaitFor);
    Preconditions.checkArgument(!cmdsToWaitFor.isEmpty());
    Preconditions.checkNotNull(cmdArgs);
    Preconditions.checkNotNull(targetRoles);
    Preconditions.checkArgument(!targetRoles.isEmpty());
    return new ScatterRoleWaitCmdArgs(cmdToRun, cmdsToWaitFor, cmdArgs, targetRoles);
  }

  public String getCmdToRun() {
    return cmdToRun;
  }

  public List<String> getCmdsToWaitFor() {
    return cmdsToWaitFor;
  }
}
