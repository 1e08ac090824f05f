/*
 * Offers the DataNode refresh as the "RefreshDataNode" role command. The command is available only
 * when the role's configured status is RUNNING. Each run builds a DataNodeRefreshCmdWork for the
 * target role. The class also supplies the command's event code, purpose, confirmation text,
 * message-key infix and required authority.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

public class DataNodeRefreshCommand extends AbstractRoleCmdWorkCommand<CmdArgs> {
  public static final String COMMAND_NAME = "RefreshDataNode";

  public DataNodeRefreshCommand(ServiceDataProvider sdp) {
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
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role,
      CmdArgs args) {
    // The confirmation message takes the role's display name as its only argument.
    return ConfirmCommandInfo.i18n("message.roleInstance.commandConfirm.hdfs.dataNode.refresh",
        role.getDisplayName());
  }

  @Override
  public boolean isAvailable(DbRole target) {
    // Only the configured status is compared, and any state other than RUNNING makes the command
    // unavailable.
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args) {
    // of() throws if the target is not a DATANODE role or has no id.
    return DataNodeRefreshCmdWork.of(target);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hdfs.dataNodeRefresh";
  }

  @Override
  public String getAuthority() {
    // Running this command requires the AUTH_SERVICE_CONFIG authority.
    return "AUTH_SERVICE_CONFIG";
  }
}
