/*
 * Exposes the thread stack diagnostic as a command on a daemon role. It overrides no timeout, so
 * the base class timeout applies.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;

public class RoleJstackCommand extends AbstractSimpleRoleDiagnosticCommand {

  protected RoleJstackCommand(
      AbstractDaemonRoleHandler roleHandler,
      ServiceDataProvider serviceDataProvider) {
    super(roleHandler, serviceDataProvider);
  }

  @Override
  public String getName() {
    return RoleJstackCmdWork.NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.JSTACK;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ROLE_JSTACK;
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args)
      throws CmdNoopException {

    // Passes the role id, service type and role name matching the work's JSON constructor; args
    // are not used.
    return new RoleJstackCmdWork(target.getId(),
        roleHandler.getServiceHandler().getServiceType(),
        roleHandler.getRoleName());
  }
}
