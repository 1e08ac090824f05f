/*
 * Refreshes a running daemon role by building a SimpleRefreshCmdWork for it. The DaemonRoleHandler
 * passed in supplies the role name, the refreshable config file list and the authority. Those
 * values fill the display, help, success and failure message arguments.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A basic refresh command for a running daemon role.
 */
public class BasicRoleRefreshCommand extends AbstractRoleCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "BasicRoleRefresh";
  private static final Joiner COMMA_JOINER = Joiner.on(", ");
  /**
   * Source of the role name, refreshable config files and authority used by the message and
   * authority methods below.
   */
  private final DaemonRoleHandler rh;

  public BasicRoleRefreshCommand(ServiceDataProvider sdp,
      DaemonRoleHandler rh) {
    super(sdp);
    this.rh = rh;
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
    // A base of 60 seconds goes through getHBAdjustedTimeout rather than being returned directly.
    return getHBAdjustedTimeout(60);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs args) {
    return ConfirmCommandInfo.i18n("message.roleInstance.commandConfirm.roleRefresh",
            role.getDisplayName());
  }

  @Override
  public boolean isAvailable(DbRole target) {
    // Only roles whose configured status is RUNNING can be refreshed.
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args)
      throws CmdNoopException {
    // The work depends only on the target; the command arguments are not used.
    return SimpleRefreshCmdWork.of(target);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.roleRefresh";
  }

  @Override
  protected List<String> getDisplayNameArgs() {
    return ImmutableList.of(
        Humanize.humanizeRoleType(rh.getRoleName()));
  }

  @Override
  protected List<String> getHelpMsgArgs() {
    // Gives two arguments: the humanized role type and the refreshable files joined by ", ". For
    // example, files a.xml and b.xml become "a.xml, b.xml".
    return ImmutableList.of(
        Humanize.humanizeRoleType(rh.getRoleName()),
        COMMA_JOINER.join(rh.getRefreshableConfigFiles()));
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbRole target, CmdArgs args) {
    // Success and failure messages reuse the help arguments, so neither depends on the target or
    // the arguments.
    return getHelpMsgArgs();
  }

  @Override
  protected List<String> getFailureMsgArgs(DbRole target, CmdArgs args) {
    return getHelpMsgArgs();
  }

  @Override
  public String getAuthority() {
    return rh.getAuthorityForPowerState();
  }
}
