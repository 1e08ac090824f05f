/*
 * Work unit that deletes one role by id through the operations manager. The factory stores only
 * the role id. doWork loads the role, deletes it, then adds the loaded entity to the context and
 * reports success. A retry returns the same instance.
 */
package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Work to delete a role.
 */
public class DeleteRoleCmdWork extends AbstractCmdWork {

  private final long deleteRoleId;

  @JsonCreator
  private DeleteRoleCmdWork(
      @JsonProperty("deleteRoleId") long deleteRoleId) {
    this.deleteRoleId = deleteRoleId;
  }

  @VisibleForTesting
  public long getDeleteRoleId() {
    return deleteRoleId;
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.deleteRoleCmdWork.desc");
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    CmfEntityManager cmfEM = ctx.getCmfEM();
    OperationsManager om = ctx.getServiceDataProvider().getOperationsManager();
    // The role is fetched before deleteRole so the entity is still at hand to attach to the
    // context after deletion.
    DbRole role = cmfEM.findRole(deleteRoleId);
    om.deleteRole(cmfEM, deleteRoleId);
    ctx.addContext(role);
    return WorkOutputs.success("message.deleteRoleCmdWork.success");
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return this;
  }

  /**
   * Requires a persisted role, since the id is all that is kept.
   */
  public static DeleteRoleCmdWork of(DbRole deleteRole) {
    Preconditions.checkNotNull(deleteRole);
    Preconditions.checkNotNull(deleteRole.getId());
    return new DeleteRoleCmdWork(deleteRole.getId());
  }
}
