/*
 * Gives host-targeted CMF internal work commands their host as both context and authorization
 * scope.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkCommand;
import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Abstract implementation of a host command for CMF internal work.
 */
public abstract class AbstractHostCmdWorkCommand<A extends CmdArgs>
    extends CmdWorkCommand<DbHost, A> implements HostCommandHandler<A> {

  protected AbstractHostCmdWorkCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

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
