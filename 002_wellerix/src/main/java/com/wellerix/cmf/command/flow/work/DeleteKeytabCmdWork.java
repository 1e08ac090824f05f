/*
 * Work unit that clears a role's merged keytab. The factory keeps only the role id. doWork reloads
 * the role, sets its merged keytab to null and reports success using the role's display name. A
 * retry reruns the same instance, which simply clears the keytab again.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Work to delete a keytab.
 */
public class DeleteKeytabCmdWork extends AbstractCmdWork {

  private final long roleId;

  @JsonCreator
  private DeleteKeytabCmdWork(
      @JsonProperty("roleId") long roleId) {
    this.roleId = roleId;
  }

  @VisibleForTesting
  public long getRoleId() {
    return roleId;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // Relies on the role still existing when the work runs.
    DbRole role = ctx.getCmfEM().findRole(roleId);
    role.setMergedKeytab(null);
    return WorkOutputs.success("message.deleteKeytabCmdWork.success",
        role.getDisplayName());
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.deleteKeytabCmdWork.desc");
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return this;
  }

  /**
   * The role must already be persisted, because only its non-null id is kept.
   */
  public static DeleteKeytabCmdWork of(DbRole deleteRole) {
    Preconditions.checkNotNull(deleteRole);
    Preconditions.checkNotNull(deleteRole.getId());
    return new DeleteKeytabCmdWork(deleteRole.getId());
  }
}
