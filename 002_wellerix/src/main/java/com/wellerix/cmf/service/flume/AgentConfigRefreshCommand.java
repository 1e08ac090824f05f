/*
 * Defines the role command that asks a Flume agent to reload its configuration. It is offered only
 * while the role's configured status is RUNNING. It reports itself as a refresh with the
 * role-refresh event code and needs the service-config authority. The actual work is built by
 * AgentConfigRefreshCmdWork.of from the target role.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRoleCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

/**
 * A command to tell the agent to refresh its configuration.
 */
public class AgentConfigRefreshCommand
    extends AbstractRoleCmdWorkCommand<CmdArgs> {
  public static final String COMMAND_NAME = "AgentConfigRefresh";

  @Override
  public boolean isAvailable(DbRole target) {
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  AgentConfigRefreshCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.flume.agentConfigRefresh";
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
    // A fixed one-second timeout, whatever command is passed in.
    return 1L;
  }

  @Override
  /**
   * Builds the work that refreshes the agent configuration.
   */
  public CmdWork constructWork(DbRole target, CmdArgs args)
    throws CmdNoopException {
    // The factory throws if the target has no id or is not an agent role, so this command only
    // suits handlers for agent roles. AgentRoleHandler is the one that registers it.
    return AgentConfigRefreshCmdWork.of(target);
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }
}
