/*
 * Runs a host command after a health check on the host. The command built by executeImpl is
 * persisted and linked to its parent. Context and authorization scope both come from the command's
 * host.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Tasks that target a particular agent/host go in this command.
 */
@Deprecated
public abstract class AbstractHostCommand<A extends CmdArgs>
  extends AbstractCommandHandler<DbHost, A>
  implements HostCommandHandler<A> {

  protected AbstractHostCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public final DbCommand execute(DbHost host, A arguments,
                                 DbCommand parent) {
    // If the host fails the health check, a failed command is returned and executeImpl is never
    // called.
    MessageWithArgs healthErr = checkTargetHealth(host);
    if (healthErr != null) {
      return CommandUtils.createFailedCommand(getName(), host, I18n.t(healthErr),
        parent);
    }
    DbCommand cmd = executeImpl(host, arguments);
    // The new command is persisted through the current thread's entity manager before its parent
    // is set.
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);
    cmd.setParent(parent);
    return cmd;
  }

  /**
   * Subclasses build and return the command for the host; execute persists it afterwards.
   */
  protected abstract DbCommand executeImpl(DbHost host, A arguments);  

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em,
      DbCommand cmd) {
    // The context is a one-item list holding the command's host.
    return ImmutableList.of(cmd.getHost());
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    // The command is checked before its host is read, and the scope is then derived from that host
    // through HOST_TO_AUTHSCOPE.
    checkNotNullArgsAndTxState(cmd);
    return Authorizer.HOST_TO_AUTHSCOPE.apply(cmd.getHost());
  }
}
