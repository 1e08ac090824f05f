/*
 * Command work that runs "sqoop/sqoop.sh create-database" as a one-off process of a single role.
 * It is created through of(role), sets up the process as that role before it is created, and
 * reports the role as STOPPED afterwards.
 */
package com.wellerix.cmf.service.sqoop;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Runs the Sqoop database creation as a one-off process of a role.
 */
public class SqoopCreateDatabaseCmdWork extends OneOffRoleProcCmdWork {

  private SqoopCreateDatabaseCmdWork(
      @JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.sqoop.create_database.name");
  }

  @Override
  public String getProcessName() {
    return "sqoop-create-database";
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process,
      DbRole role) {
    // Makes the process run as the given role before the program and arguments are set on it.
    ctx.getServiceDataProvider().getProcessHelper().runAsRole(process, role);
    process.setProgram("sqoop/sqoop.sh");
    process.setArguments(ImmutableList.of("create-database"));
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
      CmdWorkCtx ctx) {
    // STOPPED is returned whatever the output holds, because the process is a one-off and leaves
    // no server running.
    return RoleState.STOPPED;
  }

  /**
   * Guava's checkNotNull throws NullPointerException for a null role or a role with no id yet, so
   * the work is never built without a role id.
   */
  static SqoopCreateDatabaseCmdWork of(DbRole role) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    return new SqoopCreateDatabaseCmdWork(role.getId());
  }
}
