/*
 * Exposes a user-facing role command named Refresh, offered only for roles configured as RUNNING,
 * whose work is the JobTrackerRefreshCmdWork built by constructWork. The remaining overrides
 * supply the event code, purpose, confirmation text naming the role, message keys and the
 * AUTH_SERVICE_CONFIG authority. The timeout starts from 60 seconds and is passed through
 * getHBAdjustedTimeout.
 */
package com.wellerix.cmf.service.mapreduce;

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
import com.wellerix.enterprise.MessageWithArgs;

/**
 * The JobTracker refresh command.
 */
public class JobTrackerRefreshCommand extends
    AbstractRoleCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "Refresh";

  public JobTrackerRefreshCommand(JobTrackerRoleHandler roleHandler,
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
    // 60 seconds is only the base value; the returned timeout is whatever getHBAdjustedTimeout
    // derives from it.
    return getHBAdjustedTimeout(60L);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs args) {
    return ConfirmCommandInfo.i18n(
        "message.roleInstance.commandConfirm.mapReduce.jobTracker.refresh",
        role.getDisplayName());
  }

  @Override
  public boolean isAvailable(DbRole target) {
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args)
      throws CmdNoopException {
    // The factory throws an unchecked exception, not CmdNoopException, when the target has no id
    // or is not a JOBTRACKER role.
    return JobTrackerRefreshCmdWork.of(target);
  }

  @Override
  protected String getMsgKeyInfix() {
    // This infix is the same segment that appears inside the unavailable message key below.
    return "service.mapreduce.jobTrackerRefresh";
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.mapreduce.jobTrackerRefresh.unavailable");
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }
}
