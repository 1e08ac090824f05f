package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.WrappedWorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * One phase of a Hive replication (export, incremental export, metadata check or import), run as a
 * one-off process of the Hive replication tool on the host of a role of the Hive service (a Hive
 * Metastore Server, or any role when the clients bypass the metastore server). The tool writes its
 * summary to logs/results.json in the process directory; the path of the export's summary is left
 * in the command's bag for the later phases.
 */
public class HiveReplicationWork extends OneOffRoleProcCmdWork
    implements HiveCmdWork, WorkOutput {

  private static final String PROCESS_NAME_BASE = "hive-replication-";
  static final String PROGRAM = "hive/hive.sh";
  static final String PROGRAM_COMMAND = "replicate";
  static final String RESULT_FILE = "logs/results.json";
  /** Folder of the process directory that holds the target's client configuration. */
  static final String TARGET_CONF_DIR = "target-conf";

  private final HiveCmdWork.Type type;
  private final String processName;

  @VisibleForTesting
  final HiveReplicationCmdArgs args;

  private WorkOutput output;

  /** Used only to reach the helpers that need no step, such as {@link #getImpalaSslConfig}. */
  @VisibleForTesting
  HiveReplicationWork() {
    this(null, null, null, null);
  }

  @JsonCreator
  HiveReplicationWork(@JsonProperty("roleId") Long roleId,
      @JsonProperty("type") HiveCmdWork.Type type,
      @JsonProperty("args") HiveReplicationCmdArgs args,
      @JsonProperty("processName") String processName) {
    super(roleId);
    this.type = type;
    this.args = args;
    this.processName = processName;
  }

  /** A phase of the replication, run on the host of the given role. */
  static HiveReplicationWork of(DbRole metastore, HiveCmdWork.Type type,
      HiveReplicationCmdArgs args) {
    String name = PROCESS_NAME_BASE + type.name().toLowerCase() + "-"
        + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
    return new HiveReplicationWork(metastore.getId(), type, args, name);
  }

  @Override
  public String getProcessName() {
    return processName;
  }

  @Override
  public HiveCmdWork.Type getHiveWorkType() {
    return type;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(type.getMsgKey());
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    CmfEntityManager em = ctx.getCmfEM();
    DbService hive = role.getService();
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(hive);
    Map<String, String> serviceConfigs = hive.getServiceConfigsMap();

    Map<String, String> env = Maps.newHashMap();
    byte[] clientConfig = CommandUtils.buildClientConfigWithKeytab(sdp, em, hive,
        HiveServiceHandler.RoleNames.HIVEMETASTORE.name(), env, null,
        getReplicationConfigs(em, hive));
    // A remote export carries the target's client configuration (under target-conf/); the tool
    // writes the export where that configuration points.
    String targetConfPath = null;
    if (args.targetClientConfig != null) {
      clientConfig = ZipUtil.mergeZipBuffers(
          Lists.newArrayList(clientConfig, args.targetClientConfig));
      targetConfPath = TARGET_CONF_DIR;
    }

    proc.setUser(sh.getProcessUserFromStringMap(serviceConfigs));
    proc.setGroup(sh.getProcessGroupFromStringMap(serviceConfigs));

    // The replication environment of the service goes to the tool.
    Map<String, String> replEnv = HiveReplicationCommand.getEnvSafetyValveOrEmpty(hive);
    env.putAll(replEnv);
    // Parameters of the replicated objects are copied unless the service turns it off.
    boolean replicateParameters = !"false".equalsIgnoreCase(
        StringUtils.trim(replEnv.get(HiveReplicationCommand.ENV_REPLICATE_PARAMETERS)));
    String impalaCatalogServer = null;
    String impalaUser = null;
    if (isExport() && args.replicateImpalaMetadata != null && args.replicateImpalaMetadata) {
      DbRole catalogServer = findImpalaCatalogServer(em, hive.getCluster());
      if (catalogServer != null) {
        try {
          impalaCatalogServer = catalogServer.getHost().getName() + ":"
              + ImpalaParams.CATALOGSERVER_PORT.extract(catalogServer);
        } catch (ParamParseException e) {
          throw new IllegalStateException(e);
        }
        DbService impala = catalogServer.getService();
        impalaUser = sdp.getServiceHandlerRegistry().get(impala)
            .getProcessUserFromStringMap(impala.getServiceConfigsMap());
        env.putAll(getImpalaSslConfig(em, hive.getCluster(),
            ReplicationUtils.findHdfsService(em, hive)));
      }
    }
    if (type == HiveCmdWork.Type.IMPORT) {
      // The counts of the export let the import report its progress.
      Object counters = getExportSummary(ctx).get(HiveReplicationCommand.SUMMARY_CURRENT_COUNTER);
      if (counters instanceof Map) {
        for (HiveReplicationCommand.StatType stat : HiveReplicationCommand.StatType.values()) {
          Object count = ((Map<?, ?>) counters).get(stat.name());
          if (count != null) {
            env.put(stat.getEnvName(), count.toString());
          }
        }
      }
    }

    List<String> procArgs = Lists.newArrayList(PROGRAM_COMMAND);
    procArgs.addAll(args.toCommandArguments(type, targetConfPath, impalaCatalogServer,
        impalaUser, replicateParameters));
    proc.setProgram(PROGRAM);
    proc.setArguments(procArgs);
    proc.setConfigurationData(clientConfig);
    proc.setEnvironment(env);
    RoleHandler rh = sh.getRoleHandler(role.getRoleType());
    proc.setResources(rh.makeResources(role, rh.prepareConfiguration(role)));
  }

  /**
   * The replication settings of the Hive service, of the MapReduce service that copies the data
   * and of the HDFS service of the cluster, by client configuration file.
   */
  private Map<String, Map<String, String>> getReplicationConfigs(CmfEntityManager em,
      DbService hive) {
    Map<String, Map<String, String>> configs = Maps.newHashMap();
    configs.putAll(ReplicationUtils.getHiveBdrConfigs(hive));
    if (args.hdfsArguments != null && args.hdfsArguments.mapreduceServiceName != null) {
      DbService mr = em.findServiceByName(args.hdfsArguments.mapreduceServiceName);
      if (mr != null) {
        configs.putAll(ReplicationUtils.getMrBdrConfigs(mr));
      }
    }
    DbService hdfs = ReplicationUtils.findHdfsService(em, hive);
    if (hdfs != null) {
      configs.putAll(ReplicationUtils.getHdfsBdrConfigs(hdfs));
    }
    return configs;
  }

  private boolean isExport() {
    return type == HiveCmdWork.Type.EXPORT || type == HiveCmdWork.Type.INCR_EXPORT;
  }

  /** The catalog server of an Impala service of the cluster, or null. */
  private static DbRole findImpalaCatalogServer(CmfEntityManager em, DbCluster cluster) {
    for (DbService impala : em.findServicesByType("IMPALA")) {
      if (!cluster.equals(impala.getCluster())) {
        continue;
      }
      for (DbRole role : impala.getRolesWithType(
          ImpalaServiceHandler.RoleNames.CATALOGSERVER.name())) {
        return role;
      }
    }
    return null;
  }

  /**
   * The SSL settings an Impala client of the given cluster needs: empty when no Impala service of
   * the cluster has client TLS on.
   */
  Map<String, String> getImpalaSslConfig(CmfEntityManager em, DbCluster cluster,
      DbService hdfs) {
    return HiveReplicationCommand.getImpalaSslConfig(em, cluster, hdfs);
  }

  /** The process keeps running the metastore, so the role stays as it was. */
  @Override
  protected RoleState getRoleStateDuringProcess() {
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return null;
  }

  @Override
  protected WorkOutput transformWorkOutput(WorkOutput procOutput) {
    WrappedWorkOutput wrapper = WorkOutputs.withMessages(procOutput,
        MessageWithArgs.of(HiveReplicationCommand.I18nKeys.PHASE_SUCCESS.getKey()),
        MessageWithArgs.of(HiveReplicationCommand.I18nKeys.PHASE_FAILURE.getKey()));
    this.output = new ResultFetcherWorkOutput(wrapper, procId, RESULT_FILE);
    return this;
  }

  @VisibleForTesting
  void setOutput(WorkOutput output) {
    this.output = output;
  }

  @VisibleForTesting
  Map getExportSummary(CmdWorkCtx ctx) {
    return HiveReplicationCommand.getExportSummary(ctx);
  }

  /**
   * Once the export finished, the path of its summary goes into the bag, where the later phases
   * read it; the incremental export also leaves its outcome, which decides whether the full
   * export runs. A successful import records the event id the export reached in the schedule.
   */
  @Override
  public void onFinish(WorkOutput workOutput, CmdWorkCtx ctx) {
    boolean success = output != null && output.getType() == WorkOutputType.SUCCESS;
    if (isExport() && success) {
      File result = getResultFile();
      if (result != null) {
        ctx.putIntoBag(HiveReplicationCommand.EXPORT_FINAL_RESULT, result.getAbsolutePath());
      }
    }
    if (type == HiveCmdWork.Type.INCR_EXPORT) {
      ctx.putIntoBag(HiveReplicationCommand.INCR_EXPORT_STATUS,
          (success ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE).name());
    }
    if (type == HiveCmdWork.Type.IMPORT && success && !args.dryRun) {
      HiveReplicationCommand.saveLastSuccessfulEventId(ctx, args, getExportSummary(ctx));
    }
    super.onFinish(workOutput, ctx);
  }

  @Override
  public File getResultFile() {
    return (output instanceof ResultFetcherWorkOutput)
        ? ((ResultFetcherWorkOutput) output).getFile() : null;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    Preconditions.checkState(output != null, "Work has not run");
    output = output.update(ctx);
    return this;
  }

  @Override
  public WorkOutputType getType() {
    return output.getType();
  }

  @Override
  public MessageWithArgs getMessage() {
    return output.getMessage();
  }

  @Override
  public boolean inWait() {
    return output.inWait();
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    return output.onAbort(ctx);
  }
}
