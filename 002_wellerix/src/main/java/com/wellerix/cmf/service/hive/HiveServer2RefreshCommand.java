/*
 * Role command that refreshes a HiveServer2. It is offered only while the role's configured status
 * is RUNNING, asks for confirmation naming the role, and builds a HiveServer2RefreshCmdWork for
 * the target. That factory rejects roles of other types.
 */
package com.wellerix.cmf.service.hive;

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

public class HiveServer2RefreshCommand extends AbstractRoleCmdWorkCommand<CmdArgs> {
  public static final String COMMAND_NAME = "HiveServer2Refresh";

  public HiveServer2RefreshCommand(ServiceDataProvider sdp) {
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
    // Sixty seconds, passed through the base class's heartbeat-based adjustment.
    return getHBAdjustedTimeout(60);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole target, CmdArgs args) {
    return ConfirmCommandInfo.i18n("message.roleInstance.commandConfirm.hive.hiveServer2.refresh", target.getDisplayName());
  }

  @Override
  public boolean isAvailable(DbRole target) {
    RoleState rs = target.getConfiguredStatusEnum();
    // Any other configured state, such as stopped, hides the command.
    return rs == RoleState.RUNNING;
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args)
      throws CmdNoopException {
    // A target that is not a HiveServer2 role fails with IllegalArgumentException here, not with
    // CmdNoopException.
    return HiveServer2RefreshCmdWork.of(target);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hive.hiveServer2Refresh";
  }

  @Override
  public String getAuthority() {
    // Running the command needs the service configuration authority.
    return "AUTH_SERVICE_CONFIG";
  }

}
