/*
 * Exposes the heap dump diagnostic as a command on a daemon role. It ties its name, purpose and
 * event code to RoleJmapDumpCmdWork and allows two hours before timing out.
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

public class RoleJmapDumpCommand extends AbstractSimpleRoleDiagnosticCommand {

  protected RoleJmapDumpCommand(
      AbstractDaemonRoleHandler roleHandler,
      ServiceDataProvider serviceDataProvider) {
    super(roleHandler, serviceDataProvider);
  }

  @Override
  public String getName() {
    return RoleJmapDumpCmdWork.NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.JMAP_DUMP;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ROLE_JMAP_DUMP;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // Two hours, which is 7200 seconds, whatever command is passed.
    return Duration.standardHours(2).getStandardSeconds();
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args)
      throws CmdNoopException {

    // Passes the three values the work's JSON constructor takes; args are not used.
    return new RoleJmapDumpCmdWork(target.getId(),
        roleHandler.getServiceHandler().getServiceType(),
        roleHandler.getRoleName());
  }
}
