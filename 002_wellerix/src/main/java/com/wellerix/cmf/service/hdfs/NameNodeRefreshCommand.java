/*
 * Defines the role command that refreshes a NameNode's node list. It is offered only for roles
 * whose configured status is RUNNING, and it asks for confirmation using the role's display name.
 * The work itself is handed to a NameNodeRefreshCmdWork built from the target role. The command
 * reports itself as non-exclusive and requires the AUTH_SERVICE_CONFIG authority.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

public class NameNodeRefreshCommand
    extends AbstractRoleCmdWorkCommand<CmdArgs> {
  public static final String COMMAND_NAME = "Refresh Node List";

  public NameNodeRefreshCommand(NameNodeRoleHandler roleHandler,
      ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ROLE_REFRESH;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.REFRESH;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The 60-second base is passed through getHBAdjustedTimeout; the command argument is not
    // consulted.
    return getHBAdjustedTimeout(60);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs args) {
    return ConfirmCommandInfo.i18n(
        "message.roleInstance.commandConfirm.hdfs.nameNode.refresh",
        role.getDisplayName());
  }

  @Override
  public boolean isAvailable(DbRole target) {
    // Checks the configured status rather than any observed state, so every status other than
    // RUNNING makes the command unavailable.
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args) {
    // The target role alone defines the work; the CmdArgs are not used.
    return NameNodeRefreshCmdWork.of(target);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hdfs.nameNodeRefresh";
  }

  @Override
  public boolean isExclusive() {
    return false;
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }
}
