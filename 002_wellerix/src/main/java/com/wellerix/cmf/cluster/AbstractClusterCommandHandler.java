/*
 * Runs a cluster command in the older, non-work style. execute checks the target cluster's health,
 * then records either an already-failed command or a fresh command persisted under the given
 * parent. Only in the second case does it hand that command to the subclass's executeImpl.
 * Confirmation text, version applicability, context and authorization scope come from the cluster,
 * as in the work-based base. Because execute is final, subclasses change behaviour only through
 * executeImpl and the other overridable hooks.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractCommandHandler;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Abstract, reusable implementation of {@code ClusterCommandHandler} which
 * will validate the target argument, create the appropriate command instance,
 * and then invoke the contract-specific handler.
 *
 * @param <A> the type of the command args
 */
@Deprecated
public abstract class AbstractClusterCommandHandler<A extends CmdArgs> extends
    AbstractCommandHandler<DbCluster, A>
    implements ClusterCommandHandler<A> {

  protected AbstractClusterCommandHandler(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbCluster target, A args) {
    return ConfirmCommandInfo.i18n(
        "message.cluster.commandConfirm", getDisplayName(), target.getDisplayName());
  }

  @Override
  public boolean isApplicableForVersion(long version) {
    return true;
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em, DbCommand cmd) {
    return ImmutableList.of(cmd.getCluster());
  }

  @Override
  public final DbCommand execute(DbCluster target, A arguments, DbCommand parent) {
    // A non-null message marks the cluster as unhealthy. The command is then created already
    // failed, carrying the translated message, and executeImpl is never called.
    MessageWithArgs healthErr = checkTargetHealth(target);
    if (healthErr != null) {
      return CommandUtils.createFailedCommand(
          getName(), target, I18n.t(healthErr), parent);
    }
    DbCommand cmd = CommandUtils.createCommand(target, getName());
    cmd.setParent(parent);
    // The parent is set and the command persisted before executeImpl runs. The subclass therefore
    // works on an already-persisted command, and the caller receives that same instance.
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);

    executeImpl(cmd, target, arguments);
    return cmd;
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    checkNotNullArgsAndTxState(cmd);
    return Authorizer.CLUSTER_TO_AUTHSCOPE.apply(cmd.getCluster());
  }

  /**
   * Called only after the health check passes; implementations record their work on cmd rather
   * than returning a new command.
   */
  protected abstract void executeImpl(DbCommand cmd, DbCluster target, A arguments);
}
