/*
 * Role command that exposes the load balancer refresh and requires AUTH_SERVICE_CONFIG authority.
 * It is offered only for roles whose configured state is RUNNING, and it builds its work through
 * HttpdRefreshCmdWork.of.
 */
package com.wellerix.cmf.service.hue;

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

public class HttpdRefreshCommand extends AbstractRoleCmdWorkCommand<CmdArgs> {

  public static final String COMMAND_NAME = "HttpdRefresh";

  public HttpdRefreshCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // The base timeout is 120 seconds, which is passed through the inherited heartbeat adjustment.
    return getHBAdjustedTimeout(120);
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
  public boolean isAvailable(DbRole target) {
    // RUNNING is required because the work needs the pid of a live daemon.
    return target.getConfiguredStatusEnum() == RoleState.RUNNING;
  }

  @Override
  public CmdWork constructWork(DbRole target, CmdArgs args) throws CmdNoopException {
    // of() rejects roles that are not load balancers; the pid is not checked here but only when
    // the work builds its arguments.
    return HttpdRefreshCmdWork.of(target);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hue.httpdRefresh";
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }
}
