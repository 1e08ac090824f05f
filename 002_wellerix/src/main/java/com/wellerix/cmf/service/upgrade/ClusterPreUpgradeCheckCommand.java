/*
 * Builds and runs a cluster-wide pre-upgrade check. constructWork asks each service's upgrade
 * handlers for check command names, filters them, and chains one service command per distinct name
 * into a sequential work. When the command finishes, onFinish collects each child's JSON result
 * and adds a synthetic error result for any child whose command was unavailable. It then merges
 * the results, grouped by service, check type and state, and writes the report as a JSON file to
 * command storage. The parent is always marked successful, so check outcomes appear only in the
 * report.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command that executes all pre-upgrade check related accounting.
 */
public class ClusterPreUpgradeCheckCommand extends AbstractClusterCmdWorkCommand<ClusterUpgradeCmdArgs> {

  public static final String COMMAND_NAME = "ClusterPreUpgradeCheck";

  /**
   * Key inside each child's result-data JSON map; its value is itself a JSON string holding a list
   * of PreUpgradeCheckResult.
   */
  public static final String RESULT_DATA_KEY = "cluster-pre-upgrade-checks";

  private static Logger LOG = LoggerFactory.getLogger(ClusterPreUpgradeCheckCommand.class);

  private static final String MSG_INFIX = "cluster.preUpgradeCheck";

  public ClusterPreUpgradeCheckCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, ClusterUpgradeCmdArgs args) throws CmdNoopException {

    Preconditions.checkNotNull(cluster);

    Release newVersion = Preconditions.checkNotNull(args.getTargetRelease());
    Release oldVersion = cluster.getCdhVersion();

    // Runs before any step is built, so the old and new release pair is validated first.
    UpgradeUtils.ensureUpgradeAvailableForCluster(sdp, oldVersion, newVersion);

    List<String> excludedCmds = Lists.newArrayList();
    // The exclude list is read only when this feature is on; otherwise every non-blank check name
    // is kept.
    if (sdp.getFeatureManager().hasFeature(ProductState.Feature.PRE_UPGRADE_CHECK_TUNING)) {
      excludedCmds.addAll(sdp.getScmParamTrackerStore().get(ScmParams.PRE_UPGRADE_CHECKS_EXCLUDE_LIST));
    }

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // create upgrade context
    UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
    UpgradeContext upgradeContext = UpgradeContext.ofCluster(sdp, cluster, newVersion);
    List<DbService> services = em.findServicesInCluster(cluster);
    // Step order follows the order of the services, then of their handlers, then of the names each
    // handler returns.
    List<CmdStep> steps = Lists.newLinkedList();
    Set<String> cmdNames = Sets.newHashSet();
    // Gather pre-upgrade check steps from all service handlers.
    for (DbService service : services) {
      List<UpgradeHandler> uhs = uhr.getUpgradeHandlers(upgradeContext.ofService(service));
      for (UpgradeHandler uh : uhs) {
        for (String cmdName : uh.getPreUpgradeCheckCommandNames(service)) {
          if (StringUtils.isBlank(cmdName)) {
            continue;
          }
          // Exclusion matches whole command names exactly.
          if (excludedCmds.contains(cmdName)) {
            LOG.info(String.format("Skipping excluded pre-upgrade check: %s.", cmdName));
            continue;
          }
          // For example, if services A and B both return "checkX", one step is created and it runs
          // against A, the first one visited.
          if (!cmdNames.contains(cmdName)) {
            // A check registered more than once is only added for the first service that declares it.
            cmdNames.add(cmdName);
            LOG.debug("Adding pre-upgrade check command: {}", cmdName);
            steps.add(CmdStep.of(ExecSvcCmdWork
                .of(service, cmdName, SvcCmdArgs.of())));
          }
        }
      }
    }
    // The steps run one after another; with no checks gathered the list is empty.
    return SeqCmdWork.of(steps, null);
  }

  @Override
  protected void onFinish(CmfEntityManager em, DbCommand command) {
    postGather(em, command);
  }

  /**
   * Utility method to gather all the results from pre-upgrade check sub-commands and
   * persist them as an output for the main command.
   */
  private void postGather(CmfEntityManager em, DbCommand command) {
    // We always mark ourselves successful, regardless of the outcome of the individual checks.
    Preconditions.checkState(!command.isActive());
    // Success is set before the children are read, so a failed child shows up only as entries in
    // the report.
    command.setSuccess(true);

    // Collect all results from children pre-upgrade check commands
    List<PreUpgradeCheckResult> stagedResults = Lists.newArrayList();
    for (DbCommand childCmd : command.getChildren()) {
      try {
        byte[] resultData = childCmd.getResultData();
        // Only failed children without result data are tested for unavailability. If the command
        // turns out to be available, the null check below skips the child.
        if (!childCmd.isSuccess() && resultData == null) {
          if (handleCommandNotAvailability(em, childCmd, stagedResults)) {
            // The unavailable command was reported as an error result.
            continue;
          }
        }

        if (resultData == null) {
          LOG.debug(String.format("No result data found for %s {id=%d}.", childCmd.getName(), childCmd.getId()));
          continue;
        }
        // Decoding chain: raw bytes to a map, the string under RESULT_DATA_KEY, then a list of
        // results. Each missing link just skips the child.
        Map<String, String> resultAsMap = JsonUtil2.valueFromBytes(Map.class, resultData);
        if (resultAsMap == null) {
          LOG.debug(String.format("No result bytes found for %s {id=%d}.", childCmd.getName(), childCmd.getId()));
          continue;
        }
        String resultAsString = resultAsMap.get(RESULT_DATA_KEY);
        if (resultAsString == null) {
          LOG.debug(String.format("No result string found for %s {id=%d}.", childCmd.getName(), childCmd.getId()));
          continue;
        }
        List<PreUpgradeCheckResult> preUpgradeCheckResults = JsonUtil2.valueFromString(
          new TypeReference<List<PreUpgradeCheckResult>>() {},
          resultAsString);
        stagedResults.addAll(preUpgradeCheckResults);
      } catch (Exception e) {
        LOG.warn(String.format("Failed to collect pre-upgrade check result(s) for %s {id=%d}.", childCmd.getName(), childCmd.getId()), e);
      }
    }

    // Merge and group/nest by service, check type and status.
    PreUpgradeChecksMerger merger = new PreUpgradeChecksMerger();
    // Nested TreeMaps keep every level sorted: service, then check, then state, then message key,
    // then a sorted set of results.
    TreeMap<ServiceInfo, TreeMap<CheckInfo, TreeMap<PreUpgradeCheckResult.State, TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>>
      mergedServiceChecks = merger.mergeServiceChecks(stagedResults);

    // Wrap the results in an easily-serializable structure, persist it to CmdStorage.
    DbCluster cluster = command.getCluster();
    ClusterUpgradeCmdArgs clusterUpgradeCmdArgs = (ClusterUpgradeCmdArgs) CommandUtils.getCmdArguments(command);
    Preconditions.checkState(cluster != null, "Cluster not found.");
    Preconditions.checkState(clusterUpgradeCmdArgs != null, "Cluster args not found.");
    PreUpgradeCheckReport clusterReport = PreUpgradeCheckReport.of(
      cluster.getName(),
      cluster.getUuid(),
      cluster.getCdhVersion().toString(),
      clusterUpgradeCmdArgs.getTargetRelease().toString(),
      mergedServiceChecks);

    // Can throw CommandException, which then leaves onFinish after success has already been set.
    persistResultsToCmdStorage(em, command, clusterReport);
  }

  /**
   * A child command is deemed unavailable and we do not want failure propagated to the parent command.
   * Also, if the command is unavailable a message with an error severity is needed to inform the user
   * accordingly; we fake an error here to merge it nicely with the rest of the checks.
   */
  private boolean handleCommandNotAvailability(CmfEntityManager em, DbCommand cmd, List<PreUpgradeCheckResult> stagedResults) {
    String cmdName = cmd.getName();
    DbService service = cmd.getService();
    // The handler for the child's command name must exist; checkNotNull throws otherwise.
    ServiceCommandHandler<?> ch = sdp.getServiceHandlerRegistry().get(service).getServiceCommand(cmdName);
    Preconditions.checkNotNull(ch);
    // A non-null availability message means the command could not run on this service.
    if (ch.checkAvailability(service) != null) {
      PreUpgradeCheckContext context = PreUpgradeCheckContext.serviceOf(ServiceInfo.of(service));
      // Requires the handler to be an AbstractPreUpgradeCheckServiceCommand; its infix builds the
      // message keys.
      String serviceKey = ((AbstractPreUpgradeCheckServiceCommand) ch).getPreUpgradeMsgKeyInfix();
      CheckInfo checkInfo = CheckInfo.of(ClusterPreUpgradeCheckHelper.constructCheckType(serviceKey), null);
      // With infix "svc", the type key is "validation.preUpgradeCheck.svc.type" and the message
      // key is "validation.preUpgradeCheck.svc.unavailable", with the command name as its
      // argument.
      PreUpgradeCheckResult res = PreUpgradeCheckResult.error(context, checkInfo,
              ClusterPreUpgradeCheckHelper.constructCheckFormat(serviceKey, "unavailable", cmdName));
      stagedResults.add(res);
      return true;
    }

    return false;
  }

  /**
   * Serialize the pre-upgrade check data and persist them to command storage.
   */
  private void persistResultsToCmdStorage(CmfEntityManager em, DbCommand command, PreUpgradeCheckReport report) {
    OutputStream os = null;
    try {
      CommandStorage storage =  AppContext.getBeanByClass(CommandStorage.class);
      // The file name includes the command id, e.g. id 42 gives
      // "pre_upgrade_check_output_42.json", so reports of different runs do not collide.
      String filename = String.format("pre_upgrade_check_output_%d.json", command.getId());
      File resultFile = storage.getTempFile(em, command, filename);
      os = new FileOutputStream(resultFile);
      os.write(Utf8Utils.getBytes(JsonUtil2.valueAsString(report, true)));
      // The file is registered as the command result, with a JSON content type, only after the
      // report bytes are written.
      storage.setCommandResult(em, command, filename, "application/json",  resultFile);
    } catch (Exception e) {
      LOG.warn(String.format("Exception while persisting checks to command storage for %s {id=%d}.", command.getName(), command.getId()), e);
      // The failure is wrapped and rethrown, so a report that could not be stored is not silently
      // lost.
      throw new CommandException(e);
    } finally {
      // Runs on both paths; a null stream from an early failure is tolerated.
      IOUtils.closeQuietly(os);
    }
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_PRE_UPGRADE_CHECK;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.CLUSTER_PRE_UPGRADE_CHECK;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
    // No cluster-level availability condition; unavailability is handled per child in
    // handleCommandNotAvailability.
    return null;
  }

  @Override
  protected boolean isExclusive() {
    // Returning true marks this command as exclusive.
    return true;
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
