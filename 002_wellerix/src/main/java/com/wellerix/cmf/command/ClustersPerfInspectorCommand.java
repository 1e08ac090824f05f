package com.wellerix.cmf.command;

import com.wellerix.api.model.PerfInspectorPolicyType;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecHostCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Parent command to check that inter-cluster hosts can communicate with one another.
 * Diagnostics are run from the hosts of the source cluster against the hosts of the target cluster.
 */
public class ClustersPerfInspectorCommand extends AbstractGlobalCmdWorkCommand<ClustersPerfInspectorCmdArgs> {

  public static String COMMAND_NAME = "ClustersPerfInspectorCommand";
  private static String MSG_KEY_INFIX = "clustersPerfInspector";

  // Can be overridden via system property.
  // Quick policy has a maximum duration so that commands end in a reasonably timely manner
  public static final Duration MAX_QUICK_TEST_DURATION =
      Duration.ofMinutes(Integer.getInteger("PERF_INSPECTOR_MAX_QUICK_TEST_DURATION_MINS", 3));
  // Maximum number of target hosts per source host, so that the assignment of target hosts
  // to source hosts can be done while respecting the MAX_QUICK_TEST_DURATION.
  public static final int MAX_QUICK_TEST_NUM_TARGET_HOSTS_PER_SRC_HOST =
      Integer.getInteger("PERF_INSPECTOR_MAX_QUICK_NUM_TARGET_HOSTS_PER_SRC_HOST", 40);

  /**
   * Map to i18n message
   */
  enum I18nKeys implements I18nKey {
    SOURCE_CLUSTER_NOT_FOUND(1),
    TARGET_CLUSTER_NOT_FOUND(1),
    SOURCE_TARGET_CLUSTER_SAME(1),
    SOURCE_CLUSTER_NO_HOSTS(1),
    TARGET_CLUSTER_NO_HOSTS(1),
    INVALID_PING_TIMEOUT(1),
    INVALID_BANDWIDTH_TIMEOUT(1);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public ClustersPerfInspectorCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  // Wrapper around cluster fetching to throw appropriate exception if cluster does not exist
  private DbCluster getClusterSafely(CmfEntityManager em, String clusterName, I18nKeys key) {
    DbCluster cluster = em.findClusterByName(clusterName);
    if (cluster == null) {
      throw new CmdWorkCreationException(MessageWithArgs.of(key, clusterName));
    }
    return cluster;
  }

  /**
   * Get the number of target hosts per source host if quick policy is used.
   * General algorithm here is to spread the target hosts across all source hosts. If the number of target hosts
   * is less than the number of source hosts, then each source host gets at least one target host.
   *
   * At most maxTargetHostsPerSourceHost target hosts per source host. Upon some edge cases, not all target
   * hosts may get tested.
   * If the max duration is less than the ping timeout, then throws CmdWorkCreationException.
   * If bandwidth diagnostics are requested and the max duration is less than the bandwidth timeout,
   * throws CmdWorkCreationException as well.
   *
   * @param args Command args that were requested from the particular cluster wide command
   * @param numTargetHosts Number of hosts in target cluster
   * @param numSourceHosts Number of hosts in source cluster
   * @return Number of target hosts per source host
   * according to the specified test duration / timeout.
   */
  static int getNumTargetHostsPerSourceHostForQuickPolicy(ClustersPerfInspectorCmdArgs args,
      int numTargetHosts, int numSourceHosts) {
    Preconditions.checkArgument(args.policyType == PerfInspectorPolicyType.QUICK);
    Preconditions.checkArgument(numSourceHosts != 0);
    Preconditions.checkArgument(numTargetHosts != 0);

    if (args.pingArgs.pingTimeoutSecs > MAX_QUICK_TEST_DURATION.getSeconds()) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.INVALID_PING_TIMEOUT,
          Long.toString(MAX_QUICK_TEST_DURATION.getSeconds())));
    }

    int maxTargetHostsPerSourceHost;
    if (args.bandwidthArgs.runBandwidthDiagnostics) {
      // The number of target hosts per source host is dominated by the bandwidth timeout.
      if (args.bandwidthArgs.bandwidthTimeoutSecs > MAX_QUICK_TEST_DURATION.getSeconds()) {
        throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.INVALID_BANDWIDTH_TIMEOUT,
            Long.toString(MAX_QUICK_TEST_DURATION.getSeconds())));
      }
      maxTargetHostsPerSourceHost = (int) MAX_QUICK_TEST_DURATION.getSeconds() /
          args.bandwidthArgs.bandwidthTimeoutSecs;
      // The above is the max given the timeout. It is further capped by the fixed maximum
      // number of target hosts per source host.
      maxTargetHostsPerSourceHost = Math.min(maxTargetHostsPerSourceHost,
          MAX_QUICK_TEST_NUM_TARGET_HOSTS_PER_SRC_HOST);
    } else { // not bandwidth diagnostics
      maxTargetHostsPerSourceHost = MAX_QUICK_TEST_NUM_TARGET_HOSTS_PER_SRC_HOST;
    }

    // Do a division then ceiling to spread load evenly across hosts
    int targetHostsPerSourceHost = (numTargetHosts + numSourceHosts - 1) / numSourceHosts;
    // At least 1 target host per source host, at most the computed maximum
    targetHostsPerSourceHost = Math.min(maxTargetHostsPerSourceHost,
        Math.max(1, targetHostsPerSourceHost));
    return targetHostsPerSourceHost;
  }

  /**
   * Constructs command to run on source cluster hosts if quick policy is used.
   * The interesting cases are to determine how many source hosts to target host diagnostics we should run.
   */
  private CmdWork constructQuickCheckCmdWork(ClustersPerfInspectorCmdArgs args,
      List<DbHost> srcClusterHostList, List<DbHost> targetClusterHostList) {
    Preconditions.checkState(args.policyType == PerfInspectorPolicyType.QUICK);

    int targetHostsPerSourceHost = getNumTargetHostsPerSourceHostForQuickPolicy(args,
        targetClusterHostList.size(), srcClusterHostList.size());

    List<List<DbHost>> partitionedTargetHostList =
        Lists.partition(targetClusterHostList, targetHostsPerSourceHost);

    List<CmdStep> runDiagnosticsSteps = Lists.newArrayList();
    // List of hosts in target cluster selected for which we need to spin up servers for bandwidth diagnostics
    List<DbHost> selectedTargetHostList = Lists.newArrayList();
    // Each source host is paired with one partition of target hosts.
    // In edge cases, not all target hosts will be tested.
    for (int i = 0; i < srcClusterHostList.size() && i < partitionedTargetHostList.size(); i++) {
      DbHost srcHost = srcClusterHostList.get(i);
      List<DbHost> targetHostList = partitionedTargetHostList.get(i);
      List<String> targetHostnameList = targetHostList.stream()
          .map(DbHost::getName)
          .collect(Collectors.toList());

      HostPerfInspectorCmdArgs hostArgs = HostPerfInspectorCmdArgs.of(
          targetHostnameList, args.pingArgs, args.bandwidthArgs);
      ExecHostCmdWork hostCmdWork = ExecHostCmdWork.of(srcHost,
          "HostPerfInspector", hostArgs);

      runDiagnosticsSteps.add(CmdStep.of(hostCmdWork));
      selectedTargetHostList.addAll(targetHostList);
    }

    // If the bandwidth diagnostics were not requested do not schedule the spin up and shut down of
    // servers.
    if (args.bandwidthArgs.runBandwidthDiagnostics) {
      List<CmdStep> startBandwidthServerSteps =
          Lists.newArrayListWithExpectedSize(selectedTargetHostList.size());
      List<CmdStep> stopBandwidthServerSteps =
          Lists.newArrayListWithExpectedSize(selectedTargetHostList.size());
      for (DbHost targetHost : selectedTargetHostList) {
        // Bandwidth command that spins up server.
        ExecHostCmdWork startCmdWork = ExecHostCmdWork.of(targetHost, "PerfInspectorBandwidthServer",
            BasicCmdArgs.of("start"));
        startBandwidthServerSteps.add(CmdStep.of(startCmdWork));

        // Bandwidth command that shuts down server.
        ExecHostCmdWork stopCmdWork = ExecHostCmdWork.of(targetHost, "PerfInspectorBandwidthServer",
            BasicCmdArgs.of("stop"));
        stopBandwidthServerSteps.add(CmdStep.of(stopCmdWork));
      }

      return SeqCmdWork.of(
          ScatterCmdWork.ofSteps(startBandwidthServerSteps),
          ScatterCmdWork.ofSteps(runDiagnosticsSteps),
          ScatterCmdWork.ofSteps(stopBandwidthServerSteps));
    } else { // not bandwidth diagnostics
      return ScatterCmdWork.ofSteps(runDiagnosticsSteps);
    }
  }

  /**
   * Constructs command to run on source cluster hosts if full policy is used.
   * The assumption here is that all these arguments have undergone validation and that
   * targetClusterHostnameList cannot be empty.
   */
  private CmdWork constructFullCheckCmdWork(ClustersPerfInspectorCmdArgs args,
      List<DbHost> srcClusterHostList, List<String> targetClusterHostnameList) {
    Preconditions.checkState(args.policyType == PerfInspectorPolicyType.FULL);

    // Full policy does not run bandwidth diagnostics
    Preconditions.checkNotNull(args.bandwidthArgs);
    Preconditions.checkState(!args.bandwidthArgs.runBandwidthDiagnostics);

    List<CmdStep> steps = Lists.newArrayList();

    // Every source host runs diagnostics against all target hosts
    HostPerfInspectorCmdArgs hostArgs = HostPerfInspectorCmdArgs.of(
        targetClusterHostnameList, args.pingArgs, args.bandwidthArgs);
    for (DbHost srcHost : srcClusterHostList) {
      ExecHostCmdWork hostCmdWork = ExecHostCmdWork.of(srcHost,
          "HostPerfInspector", hostArgs);
      steps.add(CmdStep.of(hostCmdWork));
    }

    return ScatterCmdWork.ofSteps(steps);
  }

  /**
   * Construct main work with some error checks.
   * In constructing work among other things we check that:
   * 1. Source/Target cluster exists
   * 2. Source/Target clusters are not the same
   * 3. Source/Target clusters both have some hosts in them
   * @param unused : This command runs commands on source cluster hosts
   */
  @Override
  public CmdWork constructWork(DbNull unused, ClustersPerfInspectorCmdArgs args) throws CmdNoopException {
    Preconditions.checkNotNull(args.sourceCluster);
    Preconditions.checkNotNull(args.targetCluster);

    if (args.sourceCluster.equals(args.targetCluster)) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.SOURCE_TARGET_CLUSTER_SAME, args.sourceCluster));
    }

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DbCluster srcCluster = getClusterSafely(em,
        args.sourceCluster, I18nKeys.SOURCE_CLUSTER_NOT_FOUND);
    DbCluster targetCluster = getClusterSafely(em,
        args.targetCluster, I18nKeys.TARGET_CLUSTER_NOT_FOUND);

    List<DbHost> srcClusterHostList = em.findHostsInCluster(srcCluster);
    if (CollectionUtils.isEmpty(srcClusterHostList)) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.SOURCE_CLUSTER_NO_HOSTS, args.sourceCluster));
    }

    List<DbHost> targetClusterHostList = em.findHostsInCluster(targetCluster);
    List<String> targetClusterHostnameList = targetClusterHostList.stream()
        .map(DbHost::getName)
        .collect(Collectors.toList());
    if (CollectionUtils.isEmpty(targetClusterHostnameList)) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.TARGET_CLUSTER_NO_HOSTS, args.targetCluster));
    }

    // Construct command that will run on source hosts given the policy
    switch (args.policyType) {
      case FULL:
        return constructFullCheckCmdWork(args, srcClusterHostList, targetClusterHostnameList);
      case QUICK:
        return constructQuickCheckCmdWork(args, srcClusterHostList, targetClusterHostList);
      default :
        throw new IllegalStateException("Unknown/not implemented performance inspector policy");
    }
  }

  /**
   * Store results in the database with respect to details of constructed
   * child commands that have run on the source cluster.
   */
  @Override
  protected void onFinish(CmfEntityManager em, DbCommand command) {
    PerfInspectorCommandUtil.prepareAndPersistCommandResult(em, command);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  protected List<String> getFailureMsgArgs(DbNull target, ClustersPerfInspectorCmdArgs args) {
    return ImmutableList.of(args.sourceCluster, args.targetCluster);
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbNull target, ClustersPerfInspectorCmdArgs args) {
    return ImmutableList.of(args.sourceCluster, args.targetCluster);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTERS_PERF_INSPECTOR_RUN;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbNull target) {
    return null;
  }
}
