/*
 * Runs "sqoop/sqoop.sh upgrade" once, under the Sqoop server role's identity, to upgrade its
 * repository. Instances come from of(), which keeps only the role id for the superclass.
 * beforeProcessCreation fills in the process before it is created, and the role is reported as
 * stopped afterwards.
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
 * Upgrades the Sqoop 2 server's repository (its metastore) as a one-off process of the stopped
 * Sqoop server role.
 */
public class SqoopServerUpgradeCmdWork extends OneOffRoleProcCmdWork {

  /**
   * The constructor is private and takes only the role id, so JSON deserialization can rebuild the
   * work from that one property.
   */
  private SqoopServerUpgradeCmdWork(
      @JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.sqoop.upgrade.name");
  }

  @Override
  public String getProcessName() {
    return "sqoop-upgrade-server";
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process,
      DbRole role) {
    // The process is set to run as the role's user first, then gets the same launcher script that
    // the server uses.
    ctx.getServiceDataProvider().getProcessHelper().runAsRole(process, role);
    process.setProgram("sqoop/sqoop.sh");
    process.setArguments(ImmutableList.of("upgrade"));
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
      CmdWorkCtx ctx) {
    // The upgrade runs only while the server is stopped, and leaves it stopped.
    return RoleState.STOPPED;
  }

  /**
   * Both the role and its id must be non-null, so only a persisted role can be upgraded.
   */
  static SqoopServerUpgradeCmdWork of(DbRole role) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    return new SqoopServerUpgradeCmdWork(role.getId());
  }
}
