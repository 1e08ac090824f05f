/*
 * Builds the process that runs yarn/yarn.sh on a ResourceManager to upload the MapReduce framework
 * tarball to the YARN service's filesystem, then records the MapReduce version in the service
 * config once the command succeeds. makeProcess assembles the environment, the role configuration
 * with a replaced log4j.properties, the run-as user and group, and three arguments: a subcommand,
 * the tarball path, and the default filesystem URI. getReplicationEnvironment derives replication
 * settings from the commissioned NodeManager and DataNode counts and the HDFS maximum replication.
 * onFinish runs after the process ends and writes the version only when the command is no longer
 * active and succeeded.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigGeneratorHelpers;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.MapReduceApplicationFrameworkPathClassPathEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.RegenerateConfigFileTransform;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One off command that uploads an MR framework tarball.
 */
public class YarnUploadMrFrameworkJarsCommand
    extends AbstractOneOffRoleCommand<CmdArgs> {

  public static final String COMMAND_NAME = "YarnUploadMrFrameworkJars";
  public static final String PROCESS_NAME =
      "yarn-RESOURCE-MANAGER-upload-mr-framework-jars";

  /**
   * Environment variable names through which makeProcess hands the computed replication values and
   * upload timeout to the script.
   */
  public static final String ENV_UPLOAD_INITIAL_REPLICATION =
      "UPLOAD_INITIAL_REPLICATION";
  public static final String ENV_UPLOAD_FINAL_REPLICATION =
      "UPLOAD_FINAL_REPLICATION";
  public static final String ENV_UPLOAD_ACCEPTABLE_REPLICATION =
      "UPLOAD_ACCEPTABLE_REPLICATION";

  public static final String ENV_UPLOAD_TIMEOUT =
      "UPLOAD_TIMEOUT";

  private static final TextConfigFileGenerator LOG4J_PROPS_CFG;

  @VisibleForTesting
  static final String LOG4J_PROPS_TEXT =
      ConfigGeneratorHelpers.loadFileToString(
          "yarn/log4j-install-mr-framework.properties");

  static {
    // Static initializers run in textual order, so LOG4J_PROPS_TEXT is already loaded when this
    // block builds the generator from it.
    HardcodedConfigEvaluator eval = HardcodedConfigEvaluator.builder().
        value(LOG4J_PROPS_TEXT).build();
    LOG4J_PROPS_CFG = new TextConfigFileGenerator(eval, "log4j.properties");
  }

  private static Logger LOG =
      LoggerFactory.getLogger(YarnUploadMrFrameworkJarsCommand.class);
  // Throttling to avoid spamming the logfile in case YARN service has not
  // been configured with the correct value of an MR property.
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Source of the role's configuration data, environment, generated config files, and process user
   * and group.
   */
  private final ResourceManagerRoleHandler rh;

  protected YarnUploadMrFrameworkJarsCommand(ResourceManagerRoleHandler rh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.rh = rh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.yarn.uploadMrFrameworkJars.name");
  }

  @Override
  public String getHelp() {
    return null;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    return Collections.singleton(0);
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.yarn.uploadMrFrameworkJars.success");
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.yarn.uploadMrFrameworkJars.failure");
  }

  @Override
  protected RoleState getRequiredRoleState() {
    return null;
  }

  @Override
  protected DbProcess makeProcess(DbRole rm, List<String> arguments) {
    DbService yarn = rm.getService();

    DbProcess process = new DbProcess(getProcessName());
    Map<String, Object> configData = rh.prepareConfiguration(rm);

    try {
      // Replication variables go in first and the role handler's environment is added on top, so a
      // key present in both takes the role handler's value.
      Map<String, String> env = getReplicationEnvironment(yarn);
      env.putAll(rh.getEnvironment(rm, configData));
      process.setEnvironment(env);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      throw new RuntimeException(e);
    }

    ConfigFilesTransform replaceLog4jProps =
        new RegenerateConfigFileTransform("log4j.properties",
            LOG4J_PROPS_CFG);
    // The regenerate transform swaps the role's log4j.properties for the one built from
    // LOG4J_PROPS_TEXT, so the upload process gets its own logging setup.
    byte[] rmConfig = rh.generateConfiguration(rm, configData, ImmutableList
        .of(replaceLog4jProps));
    process.setConfigurationData(rmConfig);

    // Runs after the environment is set, so the Kerberos variables are added to the environment
    // the process already holds.
    HadoopCommonHelpers.addKerberosEnvironments(rh, rm,
        process.getEnvironment());

    String yarnUser = rh.getProcessUser(configData);
    String yarnGroup = rh.getProcessGroup(configData);

    process.setUser(yarnUser);
    process.setGroup(yarnGroup);
    process.setProgram("yarn/yarn.sh");

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DfsConnector connector = DependencyUtils.
        getDfsConnectorForService(yarn, sdp.getServiceHandlerRegistry(), em);
    // Throws NullPointerException when the YARN service has no filesystem dependency, because the
    // default FS is needed below.
    Preconditions.checkNotNull(connector);

    ImmutableList.Builder<String> argsBuilder = ImmutableList.builder();

    String frameworkPath;
    try {
      // Read at service level (no role), since the framework path is a service-wide client
      // setting.
      frameworkPath = ConfigEvaluatorHelpers.getParamSpecValue(
          ConfigEvaluationContext.of(sdp, yarn, null),
          MR2Params.CLIENT_MAPREDUCE_APPLICATION_FRAMEWORK_PATH);
    } catch (ConfigGenException e) {
      throw new RuntimeException(e);
    }

    // Allow for the possibility that the mr-framework is not moved to hdfs.
    if (YarnInstallMrFrameworkJarsCommand.isMrFrameworkInCloudPath(
        frameworkPath, connector.getDefaultFS())) {
      // The cloud variant of the subcommand is chosen when the framework path is a cloud path for
      // this default FS.
      argsBuilder.add("install-mr-framework-cloud");
    } else {
      argsBuilder.add("install-mr-framework");
    }

    try {
      String[] dirAndName = YarnInstallMrFrameworkJarsCommand
          .detectDirAndFilename(yarn, sdp);
      String fwPath;
      // A path with a scheme is joined as a plain string because Paths would collapse the double
      // slash after the scheme. Without a scheme, directory "/a/b" and name "f.tar.gz" become
      // "/a/b/f.tar.gz#mr-framework".
      if (YarnInstallMrFrameworkJarsCommand.isSchemePresent(dirAndName[0])) {
        fwPath = String.format("%s/%s#mr-framework", dirAndName[0],
            dirAndName[1]);
      } else {
        fwPath = String.format("%s#mr-framework", Paths.get(dirAndName[0])
            .resolve(dirAndName[1]).toString());
      }
      argsBuilder.add(fwPath);
    } catch (ParamParseException e) {
      // Throttled to one message per 15 minutes so a misconfigured path does not flood the log on
      // every attempt.
      THROTTLED_LOG.error("Unable to get hdfs directory to copy mr framework");
      throw new RuntimeException(e);
    }

    // The default filesystem URI is always the last argument, after the subcommand and the tarball
    // path.
    argsBuilder.add(connector.getDefaultFS());
    process.setArguments(argsBuilder.build());

    return process;
  }

  /**
   * Example with 10 commissioned NodeManagers, 8 DataNodes and max replication 512: numNodes 8,
   * initial min(3,8)=3, final min(512,max(8/2,3))=4, acceptable max(max(4*90/100,1),3)=max(3,3)=3.
   * With zero nodes, initial and final are 0 and acceptable is 1, and the env values are clamped
   * to at least 1, giving 1, 1, 1.
   */
  private Map<String, String> getReplicationEnvironment(DbService yarn) {
    Map<String, String> env = Maps.newHashMap();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    ServiceHandler sh =
        sdp.getServiceHandlerRegistry().get(yarn);
    DbService hdfs = DependencyUtils.getDependencyService(yarn, sh,
        sdp.getServiceHandlerRegistry(), YarnParams.DFS_CONNECTOR,
        cmfEM);
    long maxReplication = getMaxReplication(hdfs);
    long numNodes = Math.min(getNumNodeManagers(yarn), getNumDataNodes(hdfs));
    long initialReplication = Math.min(3, numNodes);
    long finalReplication =
        Math.min(maxReplication, Math.max(numNodes / 2, initialReplication));
    long acceptableReplication =
        Math.max(Math.max(finalReplication * 90 / 100, 1), initialReplication);

    env.put(ENV_UPLOAD_INITIAL_REPLICATION,
        String.valueOf(Math.max(initialReplication, 1)));
    env.put(ENV_UPLOAD_FINAL_REPLICATION,
        String.valueOf(Math.max(finalReplication, 1)));
    env.put(ENV_UPLOAD_ACCEPTABLE_REPLICATION,
        String.valueOf(Math.max(acceptableReplication, 1)));

    // Services at CDH 7.0.2 or later get a timeout of "0"; older ones get "120".
    String timeout = yarn.getServiceVersion().atLeast(CdhReleases.CDH7_0_2)? "0" : "120";
    env.put(ENV_UPLOAD_TIMEOUT, timeout);
    return env;
  }

  private long getMaxReplication(DbService hdfs) {
    try {
      // A parse failure of the HDFS max replication is rethrown unchecked, which aborts process
      // creation.
      return HdfsParams.DFS_REPLICATION_MAX.extract(hdfs);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only commissioned NodeManager roles are counted; decommissioned ones do not raise the
   * replication targets.
   */
  private long getNumNodeManagers(DbService yarn) {
    long countNodeManagers = 0;
    for (DbRole role : yarn.getRolesWithType(
        YarnServiceHandler.RoleNames.NODEMANAGER.name())) {
      if (role.isCommissioned()) {
        countNodeManagers++;
      }
    }
    return countNodeManagers;
  }

  /**
   * Counted like NodeManagers; the smaller of the two counts bounds the replication.
   */
  private long getNumDataNodes(DbService hdfs) {
    long countDataNodes = 0;
    for (DbRole role : hdfs.getRolesWithType(
        HdfsServiceHandler.RoleNames.DATANODE.name())) {
      if (role.isCommissioned()) {
        countDataNodes++;
      }
    }
    return countDataNodes;
  }

  @Override
  protected boolean isRoleBusyDuringCommand() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected void onFinish(boolean success, DbCommand command,
      DbProcess process, ProcessStatus ps) {
    // The parent's finish handling runs before the config update.
    super.onFinish(success, command, process, ps);

    // Only update the config if successful.
    if (!command.isActive() && command.isSuccess()) {
      String hadoopMapreduceVersion = null;
      DbService service = command.getService();
      // If the service has no ResourceManager role, the version stays null and no config is
      // written.
      DbRole resourceManagerServer = MapReduceApplicationFrameworkPathClassPathEvaluator.
          getResourceManagerRole(service, sdp);
      if (resourceManagerServer != null) {
        // A ResourceManager role must provide a MapReduce version.
        hadoopMapreduceVersion = MapReduceApplicationFrameworkPathClassPathEvaluator.
            getVersion(resourceManagerServer);
        // A found ResourceManager without a MapReduce version fails here with NullPointerException
        // instead of writing a null config value.
        Preconditions.checkNotNull(hadoopMapreduceVersion);
      }

      if (hadoopMapreduceVersion != null) {
        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        OperationsManager om = sdp.getOperationsManager();
        // Opens the config change with a description before setConfig writes the value.
        om.beginConfigWork(cmfEM,
            "Setting the value of yarn_hadoop_mapreduce_version to "
                + hadoopMapreduceVersion);

        // Writes the version on the YARN service itself; the remaining scope arguments are passed
        // as null.
        om.setConfig(cmfEM, YarnParams.YARN_HADOOP_MAPREDUCE_VERSION, hadoopMapreduceVersion,
            command.getService(), null, null, null, null);
      }
    }
  }
}
