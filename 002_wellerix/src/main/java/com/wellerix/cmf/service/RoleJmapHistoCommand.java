/*
 * Exposes the heap histogram diagnostic as a command on a daemon role. Name, purpose and event
 * code match RoleJmapHistoCmdWork.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;

import org.joda.time.Duration;

public class RoleJmapHistoCommand extends AbstractSimpleRoleDiagnosticCommand {

  protected RoleJmapHistoCommand(
      AbstractDaemonRoleHandler roleHandler,
      ServiceDataProvider serviceDataProvider) {
    super(roleHandler, serviceDataProvider);
  }

  @Override
  public String getName() {
    return RoleJmapHistoCmdWork.NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.JMAP_HISTO;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ROLE_JMAP_HISTO;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // Fixed two-hour timeout, which is 7200 seconds, whatever command is passed.
    return Duration.standardHours(2).getStandardSeconds();
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args)
      throws CmdNoopException {

    // Passes only the role id, service type and role name that the work's JSON constructor takes;
    // args are not used.
    return new RoleJmapHistoCmdWork(target.getId(),
        roleHandler.getServiceHandler().getServiceType(),
        roleHandler.getRoleName());
  }
}
