package com.wellerix.cmf.service.impala;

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

/**
 * Refreshes the configuration of a running Impala Daemon, such as its resource pools.
 */
public class ImpaladRefreshCommand extends AbstractRoleCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "Refresh";
  
  public ImpaladRefreshCommand(ServiceDataProvider sdp) {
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
    // Base of 60 seconds, adjusted by the heartbeat-based helper.
    return getHBAdjustedTimeout(60L);
  }
  
  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs args) {
    return ConfirmCommandInfo.i18n(
        "message.roleInstance.commandConfirm.impala.impalad.refresh",
        role.getDisplayName());
  }

  @Override
  public boolean isAvailable(DbRole target) {
    // Refresh is only offered while the role's configured state is RUNNING.
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args) throws CmdNoopException {
    // Throws rather than returning no work if the target is not an IMPALAD role with an id.
    return ImpaladRefreshCmdWork.of(target);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.impala.impaladRefresh";
  }
  
  @Override
  public String getAuthority() {
    // Refreshing needs service configuration authority, not only operator rights.
    return "AUTH_SERVICE_CONFIG";
  }
}
