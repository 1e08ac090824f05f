/*
 * Builds the work flow of the diagnostic-bundle command from its arguments. constructWork resolves
 * an optional cluster and selects hosts through findHosts. It then chains a scatter of per-host
 * statistics steps, one global inspector step, an optional scatter of monitor metrics collections
 * and an optional estimation step. The diagnostics upload helper wraps that list with the
 * archiving of every DataArchiverCategory. The cluster name parsed from stored command arguments
 * also sets the command's auth scope and context.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandReapMetadata;
import com.wellerix.cmf.command.CommandScheduler;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecHostCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.inspector.InspectorCommand;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.inspector.Inspection;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.mgmt.HostMonitorMetricsCollectionCommand;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.ServiceMonitorMetricsCollectionCommand;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the diagnostic (support) bundle: the host statistics of the selected hosts (all hosts,
 * those of one cluster, or those of the named roles), the inspector's output, when asked the
 * monitors' metrics data, then the data of
 * every archiver category, which is archived and, when asked, uploaded. Also runs on the cluster
 * stats schedule.
 */
public class GlobalCollectHostStatisticsCommand
    extends AbstractGlobalCmdWorkCommand<GlobalCollectHostStatCmdArgs> {
  /**
   * Shared by the static helpers, which run without an instance.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(GlobalCollectHostStatisticsCommand.class);

  public static final String COMMAND_NAME = "global-collect-host-statistics";
  /** Bag key of the extra files to archive; this command adds none. */
  static final String FILES_KEY = "globalCollectHostStatisticsFiles";

  /**
   * Set once in the constructor; subclasses choose it by overriding
   * constructClusterStatsCommandScheduler.
   */
  private final ClusterStatsCommandScheduler scheduler;

  /**
   * The factory method runs while the superclass constructor chain is still in progress, so an
   * override must not read fields of its own subclass; those are not yet set.
   */
  public GlobalCollectHostStatisticsCommand(ServiceDataProvider sdp) {
    super(sdp);
    this.scheduler = constructClusterStatsCommandScheduler(sdp);
  }

  /**
   * The scheduler of the periodic cluster stats collection; null for a command that is not
   * scheduled.
   */
  protected ClusterStatsCommandScheduler constructClusterStatsCommandScheduler(
      ServiceDataProvider sdp) {
    return new ClusterStatsCommandScheduler(sdp);
  }

  /**
   * May return null, for example in the estimate subclass.
   */
  @Override
  public CommandScheduler getCommandScheduler() {
    return scheduler;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_GLOBAL_COLLECT_HOST_STATS;
  }

  /**
   * Every cluster, or none, is a valid scope, so no target state blocks the command.
   */
  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "datacollection.globalCollectHostStatistics";
  }

  /**
   * Results kept on local storage (a cluster stats path is set) are reaped by count; the others
   * by age.
   */
  @Override
  public CommandReapMetadata getCommandReapMetadata() {
    CommandReapMetadata crm = new CommandReapMetadata();
    // An empty or unset path counts as disabled. The value is read on each call, so a changed
    // setting applies to the next reap.
    crm.localStorageEnabled = StringUtils.isNotEmpty(
        sdp.getScmParamTrackerStore().get(ScmParams.CLUSTER_STATS_PATH));
    return crm;
  }

  @Override
  protected AuthScope getGlobalAuthScope(DbCommand cmd) {
    String clusterName = getClusterName(cmd);
    // With a cluster name, only that cluster's scope is needed; otherwise the default global scope
    // applies.
    return clusterName == null ? super.getGlobalAuthScope(cmd) : AuthScope.cluster(clusterName);
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em, DbCommand cmd) {
    String clusterName = getClusterName(cmd);
    // A name that no longer matches a cluster yields an empty context rather than an error.
    DbCluster cluster = clusterName == null ? null : em.findClusterByName(clusterName);
    return cluster == null ? ImmutableList.<TypedDbBase>of() : ImmutableList.of(cluster);
  }

  private static String getClusterName(DbCommand cmd) {
    GlobalCollectHostStatCmdArgs args =
        (GlobalCollectHostStatCmdArgs) CommandUtils.getCmdArguments(cmd);
    // Null arguments and a blank name both return null. For example, "  " gives null, while "c1"
    // gives "c1".
    return args == null || StringUtils.isBlank(args.getClusterName())
        ? null : args.getClusterName();
  }

  @Override
  public CmdWork constructWork(DbNull target, GlobalCollectHostStatCmdArgs args)
      throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DbCluster cluster = null;
    // A blank name means all hosts, but a named cluster must exist. Failing here stops the command
    // before any step is built.
    if (StringUtils.isNotBlank(args.getClusterName())) {
      cluster = em.findClusterByName(args.getClusterName());
      if (cluster == null) {
        throw new IllegalArgumentException(I18n.t(
            "message.command.datacollection.globalCollectHostStatistics.noCluster",
            args.getClusterName()));
      }
    }

    List<CmdStep> hostSteps = Lists.newArrayList();
    // Each selected host gets its own statistics collection step with empty arguments.
    for (DbHost host : findHosts(em, cluster, args.getRoles())) {
      hostSteps.add(CmdStep.of(ExecHostCmdWork.of(host,
          CollectHostStatisticsCommand.COMMAND_NAME, BasicCmdArgs.of()), true));
    }
    // A count of 0 is possible, for example when every named role is unknown; the flow is still
    // built.
    LOG.info("Collecting host statistics from {} hosts", hostSteps.size());

    List<CmdStep> steps = Lists.newArrayList();
    // The host steps come first, as one scatter, and the inspector step follows them.
    steps.add(CmdStep.of(ScatterCmdWork.ofSteps(hostSteps), true));
    steps.add(CmdStep.of(ExecGlobalCmdWork.of(InspectorCommand.COMMAND_NAME,
        BasicCmdArgs.of(Inspection.Inspections.DEFAULT.name())), true));
    // Each MGMT service adds up to two works, one for its host monitor and one for its service
    // monitor. Monitors that are missing or have a bad storage directory add none.
    if (args.getEnableMonitorMetricsCollection()) {
      List<CmdWork> metricsWorks = Lists.newArrayList();
      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      for (DbService mgmt : em.findServicesByType("MGMT")) {
        // The same argument class is built for both monitor commands. Only the command name and
        // storage directory parameter differ.
        addMetricsCollection(metricsWorks, shr.getMgmtHandler().getHostMonitor(mgmt),
            MgmtParams.FIREHOSE_HOST_MONITOR_STORAGE_DIR, HostMonitorMetricsCollectionCommand.NAME,
            args);
        addMetricsCollection(metricsWorks, shr.getMgmtHandler().getServiceMonitor(mgmt),
            MgmtParams.FIREHOSE_SERVICE_MONITOR_STORAGE_DIR,
            ServiceMonitorMetricsCollectionCommand.NAME, args);
      }
      // The scatter step is added only when at least one monitor qualified, so there is never an
      // empty scatter.
      if (!metricsWorks.isEmpty()) {
        steps.add(CmdStep.of(ScatterCmdWork.of(metricsWorks), true));
      }
    }
    // The estimate runs last among the collection steps, after metrics collection.
    if (args.isEnableEstimation()) {
      steps.add(CmdStep.of(DataEstimatorCmdWork.of(args), true));
    }
    // A missing feature manager is treated as lacking the feature, so service diagnostics are then
    // skipped.
    boolean skipServiceDiagnostics = sdp.getFeatureManager() == null
        || !sdp.getFeatureManager().hasFeature(ProductState.Feature.SERVICE_DIAGNOSTICS);
    // All categories are passed every time. The helper gets the plain step list and the FILES_KEY
    // bag key, and it decides what follows the steps.
    return sdp.getDiagnosticsDataUploadHelper().createDiagnosticsDataUploadCmdWorkFor(
        steps, FILES_KEY, args, Arrays.asList(DataArchiverCategory.values()),
        skipServiceDiagnostics);
  }

  /**
   * Has the monitor collect its metrics data from its storage directory.
   */
  private static void addMetricsCollection(List<CmdWork> works, DbRole monitor,
      PathParamSpec storageDirParam, String cmdName, GlobalCollectHostStatCmdArgs args) {
    // A service without this monitor role adds no work.
    if (monitor == null) {
      return;
    }
    String storageDir;
    try {
      // The storage directory is parsed against the monitor's own service version. A parse failure
      // skips only this monitor.
      storageDir = storageDirParam.extractFromStringMap(monitor.getConfigsMap(),
          monitor.getService().getServiceVersion());
    } catch (ParamParseException e) {
      LOG.warn("Skipping metrics collection of " + monitor.getName(), e);
      return;
    }
    works.add(ExecRoleCmdWork.of(monitor, cmdName,
        new HostMonitorMetricsCollectionCommand.HostMonitorMetricsCollectionCommandArgs(
            args, storageDir), true));
  }

  /**
   * The hosts of the named roles (in the cluster, when one is given; unknown names are skipped),
   * or without names every host of the cluster, or every host.
   */
  private static Collection<DbHost> findHosts(CmfEntityManager em, DbCluster cluster,
      List<String> roleNames) {
    // Null and empty role lists are handled the same way: every host of the cluster, or of all
    // clusters when none is given.
    if (roleNames == null || roleNames.isEmpty()) {
      return cluster == null ? em.findAllHosts() : em.findHostsInCluster(cluster);
    }
    // The linked set removes duplicates and keeps the order of first appearance. For example,
    // roles r1 and r2 on host h1 and r3 on h2 give [h1, h2], so h1 is collected once.
    Set<DbHost> hosts = Sets.newLinkedHashSet();
    for (String name : roleNames) {
      DbRole role = em.findRoleByName(name);
      if (role == null) {
        LOG.info("Skipping unknown role {}", name);
        continue;
      }
      // A role whose service belongs to another cluster is skipped without error. Only a missing
      // cluster argument lets roles from any cluster through.
      if (cluster != null && !cluster.equals(role.getService().getCluster())) {
        LOG.info("Skipping role {} outside cluster {}", name, cluster.getName());
        continue;
      }
      hosts.add(role.getHost());
    }
    return hosts;
  }
}
