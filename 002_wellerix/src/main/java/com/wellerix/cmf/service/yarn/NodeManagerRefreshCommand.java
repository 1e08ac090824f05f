/*
 * Defines the role-level Refresh command for NodeManagers. The command framework asks it for a
 * name, event code, purpose, confirmation text, timeout and required authority. It offers the
 * command only for roles configured as RUNNING, and constructWork turns an accepted request into a
 * NodeManagerRefreshCmdWork for the target role.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

public class NodeManagerRefreshCommand extends AbstractRoleCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "Refresh";

  public NodeManagerRefreshCommand(NodeManagerRoleHandler roleHandler,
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
    return 1;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs args) {
    // The confirmation message key is filled with the role's display name as its single argument.
    return ConfirmCommandInfo.i18n(
        "message.roleInstance.commandConfirm.yarn.nodeManager.refresh",
        role.getDisplayName());
  }

  @Override
  public boolean isAvailable(DbRole target) {
    // Availability depends only on the role's configured status: any status other than RUNNING
    // hides the command.
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public CmdWork constructWork(DbRole target,
      CmdArgs args) throws CmdNoopException {
    // A target that is not a NodeManager, or a role with no id, fails the factory's preconditions
    // and throws instead of producing work.
    return NodeManagerRefreshCmdWork.of(target);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.yarn.nodeManagerRefresh";
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }
}
