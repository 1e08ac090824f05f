/*
 * Supplies the cluster-level defaults for work-based cluster commands, leaving subclasses to build
 * the actual work through CmdWorkCommand. The confirmation prompt, command context and
 * authorization scope are all taken from the target cluster. Active-command detection delegates to
 * the same static check the older handler base uses.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkCommand;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractCommandHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An extension of {@code CmdWorkCommand} that implements the {@code ClusterCommandHandler}
 * interface.
 *
 * @param <A> the command arguments type
 */
public abstract class AbstractClusterCmdWorkCommand<A extends CmdArgs> extends CmdWorkCommand<DbCluster, A>
    implements ClusterCommandHandler<A> {

  protected AbstractClusterCmdWorkCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  protected boolean hasActiveCommands(DbCluster target, A args, DbCommand parent) {
    // The args are not consulted; whether the cluster counts as busy depends only on the target
    // and the parent command.
    return AbstractCommandHandler.hasActiveCommands(target, parent);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbCluster target, A args) {
    return ConfirmCommandInfo.i18n(
        "message.cluster.commandConfirm", getDisplayName(), target.getDisplayName());
  }

  @Override
  public boolean isApplicableForVersion(long version) {
    // Returns true for any version, so any version gating has to come from an override.
    return true;
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em, DbCommand cmd) {
    return ImmutableList.of(cmd.getCluster());
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    // The argument and transaction-state check runs before the scope is mapped from the command's
    // cluster.
    checkNotNullArgsAndTxState(cmd);
    return Authorizer.CLUSTER_TO_AUTHSCOPE.apply(cmd.getCluster());
  }
}
