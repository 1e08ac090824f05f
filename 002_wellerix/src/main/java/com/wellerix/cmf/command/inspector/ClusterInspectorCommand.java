/*
 * Runs the cluster inspector by creating one parent command for a cluster and starting a
 * ClusterHostInspectorCommand child on every host in it. The inherited executeHostInspector
 * creates the children and stores the inspection name. The inherited update later waits for all
 * children and merges their outputs into one result file.
 */
package com.wellerix.cmf.command.inspector;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.inspector.Inspection;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Scatter/gathers {@link ClusterHostInspectorCommand} across a cluster.
 */
public class ClusterInspectorCommand extends
    AbstractInspectorCommand<DbCluster> implements ClusterCommandHandler<CmdArgs> {

  public static final String COMMAND_NAME = "ClusterInspector";

  public ClusterInspectorCommand(ServiceDataProvider sdp) {
    super(sdp,
        I18n.t("message.command.clusterInspector.help"),
        COMMAND_NAME,
        I18n.t("message.command.clusterInspector.name"));
  }

  @Override
  public boolean isAvailable(DbCluster target) {
    // Available only when the cluster has at least one host, since with none there would be no
    // child commands to gather.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbHost> hosts = em.findHostsInCluster(target);
    return hosts.size() > 0;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_INSPECTOR_RUN;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbCluster target,
      CmdArgs args) {
    return ConfirmCommandInfo.i18n("message.cluster.commandConfirm",
        getDisplayName(), target.getDisplayName());
  }

  @Override
  public DbCommand execute(DbCluster target,
                           CmdArgs arg,
                           DbCommand grandparent) {
    DbCommand cmd = CommandUtils.createCommand(target, getName());
    // With no arguments the DEFAULT inspection name is used. Otherwise the base class reads
    // exactly one argument via getOnlyElement, which throws if more are given. The stored name is
    // later read back with Inspections.valueOf, so it must be a valid enum name.
    if (arg.getArgs().size() == 0) {
      // Execute with the default inspection.
      executeHostInspector(cmd, target.getHosts(),
          BasicCmdArgs.of(Inspection.Inspections.DEFAULT.name()),
          grandparent, ClusterHostInspectorCommand.COMMAND_NAME);
    } else {
      // Execute with the arg as the inspection.
      executeHostInspector(cmd, target.getHosts(), arg, grandparent,
          ClusterHostInspectorCommand.COMMAND_NAME);
    }
    // The returned command already has its children attached and has been persisted by
    // executeHostInspector.
    return cmd;
  }

  @Override
  public boolean isApplicableForVersion(long version) {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.CLUSTER_INSPECTOR_RUN;
  }

  /**
   * Checks the command and transaction state first, then maps the command's cluster to its
   * authorization scope.
   */
  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    checkNotNullArgsAndTxState(cmd);
    return Authorizer.CLUSTER_TO_AUTHSCOPE.apply(cmd.getCluster());
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em,
                                                DbCommand cmd) {
    // Commands without a cluster yield an empty context list rather than a list holding null.
    if (cmd.getCluster() != null) {
      return ImmutableList.of(cmd.getCluster());
    } else {
      return ImmutableList.of();
    }
  }
}
