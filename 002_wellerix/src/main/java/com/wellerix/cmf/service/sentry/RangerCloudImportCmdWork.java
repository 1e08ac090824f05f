/*
 * Builds and runs a one-off process on a Hive metastore role that imports authorization policies
 * into Ranger, usually after an export step. The static factory fixes the filter, a random process
 * name, the cloud path prefix and the flags from the replication arguments. Jackson can also
 * rebuild the work from those same properties. Before the process is created,
 * beforeProcessCreation takes the metastore role handler's normal configuration and adds two
 * generated files: the migration settings and a log4j properties file. It also uses that handler's
 * environment, process group and resources, adds Kerberos variables when the Ranger dependency
 * needs credentials, and launches hive/hive.sh with the argument importRanger.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.AddGeneratorTransform;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hive.HiveCloudReplicationCmdArgs;
import com.wellerix.cmf.service.hive.HiveCmdWork;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.service.hive.HiveReplicationCommand;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This represents the work needed to do a Ranger Cloud style migration import.
 */
public class RangerCloudImportCmdWork extends OneOffRoleProcCmdWork implements HiveCmdWork {
  private static final Logger LOG = LoggerFactory.getLogger(RangerCloudImportCmdWork.class);
  private static final String PROCESS_NAME_BASE = "ranger-cloud-import-";
  /**
   * Sends the root logger to a console appender on System.err at INFO. The log4j.rootLogger entry
   * refers to authzmigrator.root.logger through ${} substitution, so that one key sets the root
   * level. ZooKeeper, Hadoop and DataNucleus are raised to WARN or ERROR to keep the output short.
   */
  private static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList.of(
      new HardcodedConfigEvaluator("authzmigrator.root.logger", "INFO,console"),
      new HardcodedConfigEvaluator("log4j.rootLogger", "${authzmigrator.root.logger}"),
      new HardcodedConfigEvaluator("log4j.appender.console", "org.apache.log4j.ConsoleAppender"),
      new HardcodedConfigEvaluator("log4j.appender.console.target", "System.err"),
      new HardcodedConfigEvaluator("log4j.appender.console.layout", "org.apache.log4j.PatternLayout"),
      new HardcodedConfigEvaluator("log4j.appender.console.layout.ConversionPattern",
          "%d{yy/MM/dd HH:mm:ss} %p %c{2}: %m%n"),
      new HardcodedConfigEvaluator("log4j.logger.com.cloudera.enterprise.authzmigrator", "INFO"),
      new HardcodedConfigEvaluator("log4j.logger.org.apache.zookeeper", "WARN"),
      new HardcodedConfigEvaluator("log4j.logger.org.apache.hadoop", "WARN"),
      new HardcodedConfigEvaluator("log4j.category.DataNucleus", "ERROR"));
  /**
   * These fields are set only through the constructor and are read when the process is configured
   * and by the getters.
   */
  String outputFileName;
  String filter;
  boolean dryRun = false;
  String cloudpathPrefix;
  boolean skipUrlPermissions = false;
  private String processName = null;

  /**
   * Jackson calls this constructor to rebuild the work. The JSON property is spelled
   * cloudPathPrefix, while the field is cloudpathPrefix.
   */
  private RangerCloudImportCmdWork(@JsonProperty("roleId") Long roleId,
      @JsonProperty("outputFileName") String outputFileName,
      @JsonProperty("filter") String filter,
      @JsonProperty("dryRun") boolean dryRun,
      @JsonProperty("processName") String processName,
      @JsonProperty("cloudPathPrefix") String cloudPathPrefix,
      @JsonProperty("skipUrlPermissions") boolean skipUrlPermissions) {
    super(roleId);
    this.outputFileName = outputFileName;
    this.filter = filter;
    this.dryRun = dryRun;
    this.processName = processName;
    this.cloudpathPrefix = cloudPathPrefix;
    this.skipUrlPermissions = skipUrlPermissions;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.ranger.cloud.import.name");
  }

  @Override
  public String getProcessName() {
    return processName;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process, DbRole hms) {
    // The import filter here is built from the tables listed in the export summary held in the
    // command context. The filter passed to the factory is separate from it, and forImport
    // receives both.
    Map exportSummary = HiveReplicationCommand.getExportSummary(ctx);
    // Generate the objects the same as export so we can set the filter on the import side to only import what was
    // exported
    String exportedObjects = AuthorizationMigrationConfigurationGenerator
        .generateMigrationObjects(HiveReplicationCommand.getExportedTables(exportSummary));
    AuthorizationMigrationConfigurationGenerator cloudImportConfigFileGenerator = AuthorizationMigrationConfigurationGenerator
        .forImport(hms, outputFileName, exportedObjects, dryRun, cloudpathPrefix, skipUrlPermissions, filter);

    // The second generated file is named authorization-migration-log4j.properties and holds the
    // fixed LOG4J_PROPERTIES entries.
    ConfigFileGenerator authzLog4jGenerator = new PropertiesConfigFileGenerator(
        LOG4J_PROPERTIES,
        "authorization-migration-log4j.properties");
    // The transform adds both generators to the metastore's normal configuration output, so the
    // extra files end up in the same configuration bundle.
    AddGeneratorTransform cloudImportTransformer = new AddGeneratorTransform(
        ImmutableList.of(cloudImportConfigFileGenerator, authzLog4jGenerator));

    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    // This cast assumes the handler registered for the metastore role is an
    // AbstractDaemonRoleHandler. Any other handler type fails here with a ClassCastException.
    AbstractDaemonRoleHandler hmsRh =
        (AbstractDaemonRoleHandler) sdp.getServiceHandlerRegistry().getRoleHandler(hms);

    // This one configData map feeds the configuration bytes, the environment, the process group
    // and the resources, so all four come from the same snapshot.
    Map<String, Object> configData = hmsRh.prepareConfiguration(hms);
    byte[] configBytes =
        hmsRh.generateConfiguration(hms, configData, ImmutableList.of(cloudImportTransformer));
    Map<String, String> env;
    // The checked ProcessSupplierException is wrapped in an unchecked exception because this
    // override declares no checked exceptions.
    try {
      env = hmsRh.getEnvironment(hms, configData);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      throw new RuntimeException(e);
    }

    DbService hive = hms.getService();
    // The Ranger service is found as the Hive service's dependency named by HiveParams.RANGER. If
    // it is not set, the precondition below stops the work with an IllegalStateException.
    DbService ranger = DependencyUtils.getDependencyService(hive,
        sdp.getServiceHandlerRegistry().get(hive),
        sdp.getServiceHandlerRegistry(),
        HiveParams.RANGER,
        ctx.getCmfEM());
    Preconditions.checkState(ranger != null, "Hive must have Ranger service dependency set.");
    // The Kerberos decision is made by Ranger's service handler, not Hive's. Kerberos variables go
    // into the environment only when that handler says Ranger requires credentials.
    if (isKerberosEnabled(sdp.getServiceHandlerRegistry(), ctx.getCmfEM(), ranger)) {
      HadoopCommonHelpers.addKerberosEnvironments(hmsRh, hms, env);
    }

    // The user and group are read from a fresh prepareConfiguration call. The next line then sets
    // the group again from the handler using the earlier configData.
    setHiveMetadataServerProcessUserGroup(hmsRh, hms, sdp, ctx.getCmfEM(), process);

    process.setGroup(hmsRh.getProcessGroup(configData));
    process.setProgram("hive/hive.sh");
    process.setArguments(ImmutableList.of("importRanger"));
    process.setConfigurationData(configBytes);
    process.setEnvironment(env);
    process.setResources(hmsRh.makeResources(hms, configData));
  }

  /**
   * Reads the process user and group from the role handler's prepared configuration and copies
   * them onto the process. Either one being null stops the work with an IllegalStateException. The
   * sdp and em parameters are not read.
   */
  private void setHiveMetadataServerProcessUserGroup(DaemonRoleHandler rh,
                                                     DbRole role,
                                                     ServiceDataProvider sdp,
                                                     CmfEntityManager em,
                                                     DbProcess process) {
    Map<String, Object> configData = rh.prepareConfiguration(role);
    String user = rh.getProcessUser(configData);
    Preconditions.checkState(user != null, "Unable to find Hive Server2 process user");
    String group = rh.getProcessGroup(configData);
    Preconditions.checkState(group != null, "Unable to find Hive Server2 process group");
    process.setUser(user);
    process.setGroup(group);
  }

  /**
   * Treats Kerberos as enabled exactly when the service handler registered for the Ranger service
   * requires credentials for it.
   */
  private boolean isKerberosEnabled(ServiceHandlerRegistry serviceHandlerRegistry,
                                    CmfEntityManager em,
                                    DbService ranger) {
    ServiceHandler sh = serviceHandlerRegistry.get(ranger);
    return sh.requiresCredentials(em, ranger);
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return null;
  }

  /**
   * Builds a new work from replication arguments, keyed by the metastore role's id. For example, a
   * random UUID beginning "3f2a9c1e-" gives the process name "ranger-cloud-import-3f2a9c1e".
   */
  public static RangerCloudImportCmdWork of(DbRole hiveMetaStore, String outputFileName, HiveReplicationCmdArgs args) {
    // The second argument is false here, while the Sentry export factory passes true.
    String filter = AuthorizationMigrationConfigurationGenerator.generateMigrationObjects(args, false);
    String processName = PROCESS_NAME_BASE + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
    String cloudRootPath = null;
    if (args instanceof HiveCloudReplicationCmdArgs) {
      cloudRootPath = ((HiveCloudReplicationCmdArgs) args).cloudRootPath;
    } else {
      // Assume the whole filesystem if only hdfs arguments were passed
      Preconditions.checkState(args.hdfsArguments != null, "args not set up correctly");
      cloudRootPath = "hdfs:///";
    }

    // A null skipUrlPermissions counts as false, so only an explicit true skips URL permissions.
    return new RangerCloudImportCmdWork(hiveMetaStore.getId(), outputFileName, filter, args.dryRun, processName,
        cloudRootPath, (args.skipUrlPermissions != null && args.skipUrlPermissions));
  }

  @Override
  public File getResultFile() {
    return _EMPTY_FILE;
  }

  @Override
  public Type getHiveWorkType() {
    return Type.IMPORT_SENTRY;
  }

  public String getOutputFileName() {
    return outputFileName;
  }

  public String getFilter() {
    return filter;
  }

  public boolean isDryRun() {
    return dryRun;
  }

  public boolean isSkipUrlPermissions() {
    return skipUrlPermissions;
  }
}
