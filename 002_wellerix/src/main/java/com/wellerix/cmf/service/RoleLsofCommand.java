/*
 * Exposes the open files diagnostic as a command on a daemon role. It overrides no timeout, so the
 * base class timeout applies.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;

public class RoleLsofCommand extends AbstractSimpleRoleDiagnosticCommand {

  protected RoleLsofCommand(
      AbstractDaemonRoleHandler roleHandler,
      ServiceDataProvider serviceDataProvider) {
    super(roleHandler, serviceDataProvider);
  }

  @Override
  public String getName() {
    return RoleLsofCmdWork.NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.LSOF;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ROLE_LSOF;
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args)
      throws CmdNoopException {

    // Passes the role id, service type and role name matching the work's JSON constructor; args
    // are not used.
    return new RoleLsofCmdWork(target.getId(),
        roleHandler.getServiceHandler().getServiceType(),
        roleHandler.getRoleName());
  }
}
