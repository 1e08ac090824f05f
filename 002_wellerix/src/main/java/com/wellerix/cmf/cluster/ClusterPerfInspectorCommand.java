/*
 * Builds a cluster command that makes each host of a cluster run "HostPerfInspector" against every
 * other host of that cluster. constructWork loads the cluster's hosts and refuses clusters with
 * fewer than two. It creates one host-level step per host, each aimed at the other host names, and
 * combines the steps in a ScatterCmdWork. When the command finishes, onFinish passes it to
 * PerfInspectorCommandUtil, which builds and persists the result. Message keys, both the base
 * class's and the local INSUFFICIENT_HOSTS key, use the "cluster.perfInspector" infix.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.HostPerfInspectorCmdArgs;
import com.wellerix.cmf.command.PerfInspectorBandwidthArgs;
import com.wellerix.cmf.command.PerfInspectorCommandUtil;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecHostCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A command that runs HostPerfInspector on all the hosts of a cluster.
 */
public class ClusterPerfInspectorCommand extends AbstractClusterCmdWorkCommand<ClusterPerfInspectorCmdArgs> {

  public static final String COMMAND_NAME = "ClusterPerfInspector";
  private static final String MSG_KEY_INFIX = "cluster.perfInspector";

  public ClusterPerfInspectorCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, ClusterPerfInspectorCmdArgs args)
      throws CmdNoopException {
    Preconditions.checkNotNull(cluster);
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbHost> dbHostList = em.findHostsInCluster(cluster);
    // Each host needs at least one other host to probe, so a null list or a single-host cluster
    // stops here, with the cluster's display name as the one message argument.
    if (dbHostList == null || dbHostList.size() < 2) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.INSUFFICIENT_HOSTS, cluster.getDisplayName()));
    }

    // The names are collected once, and each loop pass filters this same list rather than
    // rebuilding it.
    List<String> targetHostNames = dbHostList.stream()
        .map(DbHost::getName)
        .collect(Collectors.toList());

    List<CmdStep> steps = Lists.newArrayList();
    // for each host, run HostPerfInspector on all other hosts
    for (DbHost srcHost : dbHostList) {
      // filters out srcHost's host name from targetHostNames
      Collection<String> filteredTargetHostNames = Collections2.filter(targetHostNames,
          hostName -> !srcHost.getName().equals(hostName));
      // Every step shares the caller's ping arguments but gets its own default bandwidth
      // arguments.
      HostPerfInspectorCmdArgs hostArgs = HostPerfInspectorCmdArgs.of(filteredTargetHostNames,
          args.pingArgs, new PerfInspectorBandwidthArgs());
      ExecHostCmdWork hostCmdWork =
          ExecHostCmdWork.of(srcHost, "HostPerfInspector", hostArgs);
      steps.add(CmdStep.of(hostCmdWork));
    }

    // A cluster of n hosts yields n steps, and each step probes n-1 targets.
    return ScatterCmdWork.ofSteps(steps);
  }

  @Override
  protected void onFinish(CmfEntityManager em, DbCommand command) {
    PerfInspectorCommandUtil.prepareAndPersistCommandResult(em, command);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  protected List<String> getFailureMsgArgs(DbCluster target, ClusterPerfInspectorCmdArgs args) {
    return ImmutableList.of(target.getDisplayName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbCluster target, ClusterPerfInspectorCmdArgs args) {
    return ImmutableList.of(target.getDisplayName());
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_PERF_INSPECTOR_RUN;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.CLUSTER_PERF_INSPECTOR;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
    return null;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  enum I18nKeys implements I18nKey {
    /**
     * One argument, the cluster display name supplied when the exception is raised in
     * constructWork.
     */
    INSUFFICIENT_HOSTS(1);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // Builds the key from the shared infix and the lower-cased constant name, e.g.
      // "message.command.cluster.perfInspector.insufficient_hosts", with the underscore kept.
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }
}
