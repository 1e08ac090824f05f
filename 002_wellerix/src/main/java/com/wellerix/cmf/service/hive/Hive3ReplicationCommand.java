/*
 * Builds and finishes the command that creates, alters, deletes, executes or queries Hive3
 * replication schedules on a Hive-on-Tez service. constructWork fills in the argument object's
 * policy-options map (Atlas, Ranger, distcp, external tables, base directories) in place before
 * any work object is built, so every step sees the same updated options. It then chains an
 * optional remote source-side step, an optional local target-side step and, on create, a finally
 * step that undoes the source-side create. When the command ends, onFinish stores a
 * replication-metric row and saves the output of a query step as the command's downloadable
 * result.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbReplicationMetric;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.bdr.Hive3ReplicationMetrics;
import com.wellerix.cmf.service.config.AtlasHookConfigGenerators;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.DefaultFsEvaluator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplOperations;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs.HiveReplUpdateOp;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezParams;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One class serves two registered commands; the name given at construction decides whether it
 * accepts query operations or schedule-changing ones.
 */
public class Hive3ReplicationCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  /**
   * constructWork fails its state check unless query operations arrive under QUERY_COMMAND_NAME
   * and all other operations under CRUD_COMMAND_NAME.
   */
  public static final String CRUD_COMMAND_NAME = "Hive3ReplicationCommand";
  public static final String QUERY_COMMAND_NAME = "Hive3ReplicationQueryCommand";
  private static final Logger LOG = LoggerFactory.getLogger(Hive3ReplicationCommand.class);

  private static final String I18N_INFIX = "service.hive3.replicationSchedule";
  /**
   * Full message keys are this prefix, a dot and the enum's short key, e.g.
   * "message.command.service.hive3.replicationSchedule.argsUnspecified".
   */
  static final String I18N_PREFIX = "message.command." + I18N_INFIX;

  /**
   * Either CRUD_COMMAND_NAME or QUERY_COMMAND_NAME in practice, since constructWork checks it
   * against the operation type.
   */
  private String name;

  /**
   * Every key here is declared with zero message arguments.
   */
  public enum I18nKeys implements I18nKey {
    SCHEDULED_QUERIES_SUCCESS("scheduledQueries.success", 0),
    SCHEDULED_QUERIES_FAILURE("scheduledQueries.failure", 0),

    SCHEDULED_EXECUTIONS_SUCCESS("scheduledExecutions.success", 0),
    SCHEDULED_EXECUTIONS_FAILURE("scheduledExecutions.failure", 0),

    REPLICATION_METRICS_SUCCESS("replicationMetrics.success", 0),
    REPLICATION_METRICS_FAILURE("replicationMetrics.failure", 0),

    HIVE3_ARGS_UNSPECIFIED("argsUnspecified", 0),
    HIVE3_ARGS_SRC_UNSPECIFIED("srcArgsUnspecified", 0),
    HIVE3_ARGS_CLAUSE_UNSPECIFIED("clauseUnspecified", 0),
    HIVE3_ARGS_POLICYNAME_UNSPECIFIED("policyNameUnspecified", 0),
    HIVE3_ARGS_DBNAME_UNSPECIFIED("dbNameUnspecified", 0),
    HIVE3_ARGS_OPTIONS_UNSPECIFIED("optionsUnspecified", 0),
    HIVE3_ARGS_STATUS_UNSPECIFIED("statusUnspecified", 0),
    HIVE3_ARGS_RUNAS_UNSPECIFIED("runAsUnspecified", 0),
    HIVE3_REPL_CM_NOT_SET("hiveReplCMNotSet", 0);

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }
    @Override
    public String getKey() {
      return I18N_PREFIX + "." + key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * toString yields the Hive property name, which is the key this class writes into the
   * policy-options map.
   */
  public enum HiveReplicationConfigs {
    REPL_ROOTDIR("hive.repl.rootdir"),
    REPL_AUTH_METADATA("hive.repl.include.authorization.metadata"),
    REPL_AUTH_PROVIDER("hive.repl.authorization.provider.service"),
    REPL_RANGER_TARGET_DENY("hive.repl.ranger.target.deny.policy"),
    REPL_ATLAS_METADATA("hive.repl.include.atlas.metadata"),
    REPL_ATLAS_ENDPOINT("hive.repl.atlas.endpoint"),
    REPL_ATLAS_TARGET_DB("hive.repl.atlas.replicatedto"),
    REPL_SRC_CLUSTER_NAME("hive.repl.source.cluster.name"),
    REPL_TGT_CLUSTER_NAME("hive.repl.target.cluster.name"),
    REPL_DISTCP_ON_TARGET("hive.repl.run.data.copy.tasks.on.target"),
    /**
     * Distcp tuning entries use bare "distcp.options." keys, not the "hive.repl." namespace.
     */
    REPL_DISTCP_NUM_MAPS("distcp.options.m"),
    REPL_DISTCP_BANDWIDTH("distcp.options.bandwidth"),

    REPL_EXTERNAL_TABLE_REPLICATION("hive.repl.include.external.tables"),
    REPL_EXTERNAL_TABLE_BASE_DIRECTORY("hive.repl.replica.external.table.base.dir");

    private final String keyName;

    HiveReplicationConfigs(String keyName) {
      this.keyName = keyName;
    }

    @Override
    public String toString() {
      return keyName;
    }
  }

  public Hive3ReplicationCommand(ServiceDataProvider sdp, String name) {
    super(sdp);
    this.name = name;
  }

  /**
   * Follows the service's dependency chain to the DFS connector that supplies the default
   * filesystem.
   */
  private DfsConnector getDfsConnector(DbService hiveOnTez) {
    CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    return DependencyUtils.createDependencyConnectorFromChain(
        hiveOnTez, shr, cmf,
        DfsConnector.TYPE);
  }

  private void updateBaseDirInPolicyOptions(Hive3ReplicationCmdArgs args, String dir, String property, DbService hiveOnTez) {
    if (!Strings.isNullOrEmpty(dir) && dir.startsWith("/")) {
        String defaultFS = getDefaultFSPath(hiveOnTez);
        dir = defaultFS + dir;
        LOG.info(String.format("Updated %s to %s", property, dir));
        args.getPolicyOptions().put(property, dir);
    }
  }

  /**
   * The evaluator must return exactly one entry, since getOnlyElement throws otherwise; a
   * ConfigGenException is rethrown unchecked, so constructWork fails instead of building a command
   * with a partial path.
   */
  private String getDefaultFSPath(DbService hiveOnTez) {
    try {
      DfsConnector dfs = getDfsConnector(hiveOnTez);
      ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, hiveOnTez, null);
      List<EvaluatedConfig> cfglist = new DefaultFsEvaluator(dfs).evaluateConfig(ctx);
      EvaluatedConfig cfg = Iterables.getOnlyElement(cfglist);
      return cfg.getValue();
    } catch(ConfigGenException e) {
      LOG.error("Cannot evaluate defaultFS");
      throw new RuntimeException(e);
    }
  }

  /**
   * Work proceeds in this order: enrich policy options, map the operation to a sub-command and
   * help key, validate the command name, check change management for target-only work, then add
   * the source step, the target step and the optional cleanup step.
   */
  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args) throws CmdNoopException {
    // The generic SvcCmdArgs type is forced to the Hive3 subtype, so other argument types fail
    // fast here.
    Preconditions.checkArgument(args instanceof Hive3ReplicationCmdArgs);
    Hive3ReplicationCmdArgs cmdArgs = (Hive3ReplicationCmdArgs) args;

    // The flag is a nullable Boolean, so null counts as off; missing endpoint or cluster names
    // make updateAtlasPolicyOptions throw.
    if (cmdArgs.getAtlasReplication() != null && cmdArgs.getAtlasReplication() &&
        hasServiceDependency(target, HiveParams.ATLAS)) {
      updateAtlasPolicyOptions(cmdArgs.getPolicyOptions(), cmdArgs, target);
    }

    // Ranger options are added only when a source reference exists, unlike the Atlas options
    // above.
    if (cmdArgs.getRangerReplication() != null && cmdArgs.getRangerReplication() &&
        hasServiceDependency(target, HiveParams.RANGER) && cmdArgs.getSourceRef() != null) {
      updateRangerPolicyOptions(cmdArgs.getPolicyOptions());
    }

    // A source reference marks a policy that replicates from a remote source, so distcp and
    // external-table settings apply only then.
    if (cmdArgs.getSourceRef() != null) {
      // update distcp option if its replication policy.
      updateDistcpOptions(cmdArgs.getPolicyOptions(), cmdArgs);

      // An explicit flag in the arguments overwrites any value the caller placed in the options
      // map.
      if (cmdArgs.getExternalTableReplication() != null) {
        cmdArgs.getPolicyOptions().put(
            HiveReplicationConfigs.REPL_EXTERNAL_TABLE_REPLICATION.toString(),
            cmdArgs.getExternalTableReplication().toString());
      }
    }

    // Operations not matched below leave subCommand null and isQuery false, so they use the
    // generic help key and must run under CRUD_COMMAND_NAME.
    boolean isQuery = false;
    String subCommand = null;
    String describe = "message.command.service.hive3.replicationSchedule.help";
    if (cmdArgs.getHiveOp() != null) {
      if (cmdArgs.getHiveOp() == HiveReplOperations.CREATE_SCHEDULE) {
        subCommand = "create";
      } else if (cmdArgs.getHiveOp() == HiveReplOperations.DELETE_SCHEDULE) {
        subCommand = "delete";
      } else if (cmdArgs.getHiveOp() == HiveReplOperations.EXECUTE_SCHEDULE) {
        subCommand = "execute";
      }else if (cmdArgs.getHiveOp() == HiveReplOperations.ALTER_SCHEDULE) {
        subCommand = "alter";
      }else if (cmdArgs.getHiveOp() == HiveReplOperations.QUERY_SCHEDULED_QUERIES) {
        subCommand = "scheduledQueries";
        isQuery = true;
      } else if (cmdArgs.getHiveOp() == HiveReplOperations.QUERY_SCHEDULED_EXECUTIONS) {
        subCommand = "scheduledExecutions";
        isQuery = true;
      } else if (cmdArgs.getHiveOp() == HiveReplOperations.QUERY_REPLICATION_METRICS) {
        subCommand = "replicationMetrics";
        isQuery = true;
      }
    }

    // sanity checks
    Preconditions.checkState((isQuery && name.equals(QUERY_COMMAND_NAME) ||
        (!isQuery && name.equals(CRUD_COMMAND_NAME))));

    // For example, CREATE_SCHEDULE yields
    // "message.command.service.hive3.replicationSchedule.create.help".
    if (subCommand != null) {
      describe = "message.command.service.hive3.replicationSchedule." + subCommand + ".help";
    }

    // Only schedule-changing work without a source reference needs change management on the target
    // Hive; this throws if it is not enabled.
    if (!isQuery && cmdArgs.getSourceRef() == null) {
      // Check if change management is enabled on target hive.
      checkChangeManagementEnabled(target);
    }

    MessageWithArgs description = MessageWithArgs.of(describe);
    List<CmdStep> steps = new LinkedList<>();

    // A delete keeps going past a failed step, so the target side is still attempted when the
    // source side fails.
    boolean ignoreFailure = false;
    if (cmdArgs.getHiveOp() == HiveReplOperations.DELETE_SCHEDULE) {
      ignoreFailure = true;
    }
    // The remote step runs only for schedule-changing work on a source-backed policy that doesn't
    // exclude the source, and needs the peer, cluster and service names.
    if (!isQuery && !cmdArgs.getExcludeSource() && cmdArgs.getSourceRef() != null) {
      Preconditions.checkArgument(cmdArgs.getSourceClusterPeerName() != null,
          "Hive replication peer is null");
      Preconditions.checkArgument(cmdArgs.getSourceClusterName() != null,
          "Hive replication source cluster is null");
      Preconditions.checkArgument(cmdArgs.getSourceClusterServiceName() != null,
          "Hive replication source service is null");
      // Base directories are qualified only when options are being set, that is on create or on an
      // alter that updates options.
      if (cmdArgs.getHiveOp() == HiveReplOperations.CREATE_SCHEDULE || (cmdArgs.getHiveOp() == HiveReplOperations.ALTER_SCHEDULE
          && cmdArgs.getHiveUpdateOp() == HiveReplUpdateOp.UPDATE_OPTIONS)) {
        updateBaseDirInPolicyOptions(cmdArgs, cmdArgs.getPolicyOptions().get(HiveReplicationConfigs.REPL_ROOTDIR.toString()),
                                     HiveReplicationConfigs.REPL_ROOTDIR.toString(), target);
        // Set default external base directory, if not specified in policy-options map
        String externalTableBaseDir = cmdArgs.getPolicyOptions().get(
            HiveReplicationConfigs.REPL_EXTERNAL_TABLE_BASE_DIRECTORY.toString());
        // A directory already in the map wins over the one carried in the arguments.
        if (externalTableBaseDir == null) {
          externalTableBaseDir = cmdArgs.getExternalTableBaseDir();
        }
        // Stores the argument's directory only when the map has no usable entry, then qualifies
        // whichever value is in effect.
        cmdArgs.getPolicyOptions().putIfAbsent(
            HiveReplicationConfigs.REPL_EXTERNAL_TABLE_BASE_DIRECTORY.toString(), externalTableBaseDir);
        updateBaseDirInPolicyOptions(cmdArgs, externalTableBaseDir,
            HiveReplicationConfigs.REPL_EXTERNAL_TABLE_BASE_DIRECTORY.toString(), target);
      }
      // Built after the options are final, so the remote call carries the qualified paths.
      CmdWork work = new HiveRemoteCmdWork(cmdArgs);
      steps.add(CmdStep.of(work, ignoreFailure));
    }
    // The target step runs unless the target is excluded, so a command can run on either side
    // alone or on both.
    if (!cmdArgs.getExcludeTarget()) {
      String processNameSuffix = "replication-schedule-";
      if (subCommand != null) {
        processNameSuffix += subCommand + "-";
      }
      // The suffix ends with the first UUID segment, e.g.
      // "replication-schedule-scheduledQueries-1a2b3c4d"; onFinish matches these prefixes to pick
      // a result file name.
      processNameSuffix += StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
      CmdWork work = Hive3ReplicationCmdWork.of(
          Hive3ReplicationCmdWork.getRole(target),
          processNameSuffix,
          (Hive3ReplicationCmdArgs) args,
          description);
      steps.add(CmdStep.of(work, ignoreFailure));
    }

    // Only a source-backed create needs cleanup, because it may leave a schedule on the source
    // with none on the target.
    CmdStep finallyStep = null;
    if (!isQuery && !cmdArgs.getExcludeSource() && cmdArgs.getSourceRef() != null &&
        cmdArgs.getHiveOp() == HiveReplOperations.CREATE_SCHEDULE) {
      // delete mirror metadata at source if create mirror fails at target
      Hive3ReplicationCmdArgs deleteArgs = new Hive3ReplicationCmdArgs(cmdArgs);
      deleteArgs.setHiveOp(HiveReplOperations.DELETE_SCHEDULE);
      // if the policy creation failed at target side, we clean policy created at source cluster.
      CmdWork deleteCmdWork = new HiveRemoteCmdWork(deleteArgs);
      // The delete is conditional on the two outcome markers named on Hive3ReplicationCmdWork, for
      // a remote pass with a local failure or a failed remote command.
      CmdWork conditionalDeleteWork = ConditionalCmdWork.onBag(deleteCmdWork,
          Hive3ReplicationCmdWork.REMOTE_PASSED_LOCAL_FAILED, Hive3ReplicationCmdWork.REMOTE_CMD_FAILED);
      finallyStep = CmdStep.of(conditionalDeleteWork);
    }

    // Without a cleanup step the sequence is built from the listed steps alone.
    if (finallyStep == null) {
      return SeqCmdWork.of(steps);
    }
    return SeqCmdWork.of(steps, finallyStep);
  }

  @Override
  protected String getMsgKeyInfix() {
    return I18N_INFIX;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HIVE_REPLICATION_COMMAND;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  @Override
  public boolean isExclusive() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  /**
   * Offered only when the service has at least one HiveServer2 role.
   */
  @Override
  public boolean isAvailable(DbService target) {
    // Check if the service has HS2s
    return !target.getRolesWithType(HiveOnTezServiceHandler.RoleNames.HIVESERVER2.name()).isEmpty();
  }

  /**
   * Metrics are stored for every finished command, success or not; result files are saved only for
   * successful ones.
   */
  @Override
  protected void onFinish(CmfEntityManager em, DbCommand command) {
    super.onFinish(em, command);

    // The arguments are read back from the command's stored JSON to recover the schedule id.
    Hive3ReplicationCmdArgs cmdArgs = JsonUtil2.valueFromString(Hive3ReplicationCmdArgs.class, command.getArguments());
    persistReplicationMetrics(em, command, cmdArgs.getScheduleId());

    // Also make the results of certain queries available for download
    if (!command.isSuccess()) {
      LOG.info("Command failed, will not check for replication query results.");
      return;
    }

    // Scans the steps for the first target-side work that produced a result file, handles that one
    // and returns.
    SeqFlowCmd flow = SeqFlowCmd.from(command);
    for (CmdStep step : flow.getFlow().getSteps()) {
      if (step.getWork() instanceof Hive3ReplicationCmdWork) {
        Hive3ReplicationCmdWork work = (Hive3ReplicationCmdWork) step.getWork();
        if (work.hasResults() && work.getResults().getFile() != null) {
          File resultFile = work.getResults().getFile();
          CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
          try {
            String resultFileName = null;
            LOG.info("Found work with results: " + work.getProcessName());
            // Process-name prefixes from constructWork pick the download name; other operations
            // get no stored result.
            if (work.getProcessName().contains("replication-schedule-scheduledQueries")) {
              resultFileName = "scheduled-queries-results.json";
            } else if (work.getProcessName().contains("replication-schedule-scheduledExecutions")) {
              resultFileName = "scheduled-executions-results.json";
            } else if (work.getProcessName().contains("replication-schedule-replicationMetrics")) {
              resultFileName = "replication-metrics-results.json";
            }
            if (resultFileName != null) {
              // Stored as JSON under the chosen name; the file is removed afterwards whether or
              // not a name matched.
              storage.setCommandResult(em, command, resultFileName, "application/json", resultFile);
              LOG.info("Results saved as: " + command.getResultDataFilename() + " " + command.getResultDataPath());
            }
            resultFile.delete();
            return;
          } catch (IOException e) {
            LOG.error(e.toString());
            e.printStackTrace();
            throw new RuntimeException(e);
          }
        }
      }
    }
  }

  /**
   * Persist replication metrics to database.
   * The metric is associated with the command's schedule; if the command has none, the
   * schedule of this service is looked up by command name.
   */
  private void persistReplicationMetrics(CmfEntityManager em,
                                         DbCommand command,
                                         Long schedId) {
    // Writes one metric row per command that has a schedule, holding its times, state and result
    // message, with the command id in the metrics JSON.
    LOG.info("Persisting command in REPLICATION_METRICS id: " + command.getId());
    DbReplicationMetric metric = new DbReplicationMetric();
    metric.setCluster(command.getService().getCluster());
    metric.setService(command.getService());
    metric.setSchedule(command.getSchedule());
    // Without a schedule on the command, a non-null schedId leaves the schedule unset, so the
    // check below returns without persisting.
    if (metric.getSchedule() == null) {
      if (schedId != null) {
        //schedule-is given
      } else {
        //extract schedule using command
        for (DbCommandSchedule sched : em.findCommandSchedulesByName(CRUD_COMMAND_NAME)) {
          if (sched.getService().equals(command.getService())) {
            metric.setSchedule(sched);
            break;
          }
        }
      }

      // if a schedule reference isn't available, then alas
      if (metric.getSchedule() == null) {
        LOG.info("Unable to find command schedule to persist Hive3 command, cmdId=" + command.getId());
        return;
      }
    }
    metric.setStartInstant(command.getStartInstant());
    metric.setEndInstant(command.getEndInstant());
    // Status is the command's state enum name as text.
    metric.setStatus(command.getStateEnum().toString());
    metric.setErrorMessage(command.getResultMessage());

    // Add command id as metrics
    Hive3ReplicationMetrics h3m = new Hive3ReplicationMetrics();
    h3m.setCommandId(command.getId());
    h3m.setType("CM_COMMAND");

    metric.setMetrics(JsonUtil2.valueAsString(h3m));
    em.persistReplicationMetric(metric);
  }

  /**
   * Uses the first ATLAS_SERVER role in the cluster; returns null when evaluation throws
   * ConfigGenException, which updateAtlasPolicyOptions turns into an IllegalArgumentException.
   */
  private String getAtlasEndpoint(DbCluster cluster) {
    CmfEntityManager cmfEntityManager = CmfEntityManager.currentCmfEntityManager();
    String atlasServerUrl = null;
    try {
      ConfigEvaluator eval = AtlasHookConfigGenerators.getAtlasRestAddressEvaluator();
      DbRole atlasServer = Iterables.getFirst(
          cmfEntityManager.findRolesInClusterByType(cluster, "ATLAS_SERVER"), null);
      ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, atlasServer);
      List<EvaluatedConfig> serverUrls = eval.evaluateConfig(ctx);
      // getOnlyElement throws unless exactly one address is evaluated.
      atlasServerUrl = Iterables.getOnlyElement(serverUrls).getValue();
      LOG.info("atlasServerUrl " + atlasServerUrl);
    } catch (ConfigGenException cge) {
      LOG.error("Atlas server endpoint not found. Exception: " + cge.getMessage());
    }
    return atlasServerUrl;
  }

  /**
   * True only when the dependency resolves to a service for this Hive service.
   */
  private boolean hasServiceDependency(DbService hiveService, ServiceParamSpec dependency) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    DbService dependencyService = DependencyUtils.getDependencyService(
            hiveService, shr.get(hiveService), shr, dependency,
            CmfEntityManager.currentCmfEntityManager());

    if (dependencyService == null) {
      // no service found for the given dependency hence return false
      LOG.debug("Dependent service(Atlas/Ranger) not found");
      return false;
    }
    return true;
  }

  /**
   * Requires an Atlas endpoint and both source and target cluster names in the map. The endpoint
   * is always overwritten, while the other entry is added only if absent.
   */
  private void updateAtlasPolicyOptions(Map<String, String> policyOptions, Hive3ReplicationCmdArgs cmdArgs, DbService dbService) {
    String atlasEndpoint = getAtlasEndpoint(dbService.getCluster());
    if (atlasEndpoint != null &&
        policyOptions.containsKey(HiveReplicationConfigs.REPL_SRC_CLUSTER_NAME.toString()) &&
        policyOptions.containsKey(HiveReplicationConfigs.REPL_TGT_CLUSTER_NAME.toString())) {
      policyOptions.put(HiveReplicationConfigs.REPL_ATLAS_ENDPOINT.toString(), atlasEndpoint);
      // Without a source reference the target database name becomes the default replicated-to
      // value; with one, Atlas metadata inclusion defaults to true.
      if (cmdArgs.getSourceRef() == null) {
        policyOptions.putIfAbsent(HiveReplicationConfigs.REPL_ATLAS_TARGET_DB.toString(),
            cmdArgs.getTargetDbName());
      } else {
        policyOptions.putIfAbsent(HiveReplicationConfigs.REPL_ATLAS_METADATA.toString(),
            Boolean.TRUE.toString());
      }
    } else {
      throw new IllegalArgumentException("Atlas replication not set because Atlas endpoint " +
          "not found or source/target clustername not set");
    }
  }

  /**
   * Every Ranger entry is a default added only when absent, so caller-supplied values win.
   */
  private void updateRangerPolicyOptions(Map<String, String> policyOptions) {
    // setting ranger replication related policy options
    policyOptions.putIfAbsent(HiveReplicationConfigs.REPL_AUTH_METADATA.toString(),
        Boolean.TRUE.toString());
    policyOptions.putIfAbsent(HiveReplicationConfigs.REPL_AUTH_PROVIDER.toString(),
        "RANGER");
    policyOptions.putIfAbsent(HiveReplicationConfigs.REPL_RANGER_TARGET_DENY.toString(),
        "true");
  }

  /**
   * Defaults come from the arguments, but entries the caller already placed in the map are kept;
   * the distcp-on-target and bandwidth arguments are dereferenced, so they must be non-null.
   */
  private void updateDistcpOptions(Map<String, String> policyOptions, Hive3ReplicationCmdArgs cmdArgs) {
    policyOptions.putIfAbsent(HiveReplicationConfigs.REPL_DISTCP_ON_TARGET.toString(),
        cmdArgs.getDistcpOnTarget().toString());
    policyOptions.putIfAbsent(HiveReplicationConfigs.REPL_DISTCP_NUM_MAPS.toString(),
        String.valueOf(cmdArgs.getNumMaps()));
    policyOptions.putIfAbsent(HiveReplicationConfigs.REPL_DISTCP_BANDWIDTH.toString(),
        cmdArgs.getBandwidthPerMap().toString());
  }

  /**
   * Reads hive.repl.cm.enabled from the metastore service reached through the HMS connector
   * dependency and fails the command when it is false.
   */
  private void checkChangeManagementEnabled(DbService service) {
    Boolean isEnabled = false;

    CmfEntityManager cmfEntityManager = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    DbService hive = DependencyUtils.getDependencyService(
        service, shr.get(service), shr,
        HiveOnTezParams.HMS_CONNECTOR, cmfEntityManager);
    // A Hive-on-Tez service with no resolvable metastore dependency cannot be checked, so the
    // command fails here.
    Preconditions.checkState(hive != null, "Hive dependency service not found");

    try {
      isEnabled = HiveParams.HIVE_REPL_CM_ENABLED.extract(hive);
      // A false value fails with the localized HIVE3_REPL_CM_NOT_SET message; an unreadable value
      // is rethrown as IllegalStateException.
      Preconditions.checkState(isEnabled, I18n.t(I18nKeys.HIVE3_REPL_CM_NOT_SET));
    } catch (ParamParseException ppe) {
      throw new IllegalStateException("Unable to read hive.repl.cm.enabled property.", ppe);
    }
  }
}
