/*
 * Runs a global command after a health check on its target, delegating the real work to
 * executeImpl and linking the result to the parent command.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;

/**
 * Tasks that does not involve any particular services or host go in this
 * command.
 */
@Deprecated
public abstract class AbstractGlobalCommand<A extends CmdArgs>
  extends AbstractCommandHandler<DbNull, A>
  implements GlobalCommandHandler<A> {

  protected AbstractGlobalCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public final DbCommand execute(DbNull target, A arg, DbCommand parent) {
    // If the health check fails, a failed command is returned and executeImpl is never called.
    MessageWithArgs healthErr = checkTargetHealth(target);
    if (healthErr != null) {
      return CommandUtils.createFailedCommand(getName(), target,
        I18n.t(healthErr), parent);
    }
    DbCommand cmd = executeImpl(arg);
    // The parent is attached only after executeImpl has built the command, so it is not set while
    // executeImpl runs.
    cmd.setParent(parent);
    return cmd;
  }

  protected abstract DbCommand executeImpl(A arguments);

}
