/*
 * Builds the process that runs yarn/yarn.sh on a ResourceManager to upload the YARN service
 * framework and turn on fast launch for YARN services. Setup follows the MapReduce upload command:
 * role handler environment plus Kerberos variables, role configuration with a replaced
 * log4j.properties, and the role handler's user and group. The arguments are "app
 * --enableFastLaunch" followed by the target directory, prefixed with "enable-fast-launch-cloud"
 * when that directory is a cloud path. Unlike the MapReduce upload, no replication variables are
 * set and no config is written after the process finishes.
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
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigGeneratorHelpers;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.RegenerateConfigFileTransform;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One off command that uploads a service framework tarball.
 */
public class YarnUploadServiceFrameworkJarsCommand
    extends AbstractOneOffRoleCommand<CmdArgs> {

  public static final String COMMAND_NAME = "YarnUploadServiceFrameworkJars";
  public static final String PROCESS_NAME =
      "yarn-RESOURCE-MANAGER-upload-service-framework-jars";

  private static final TextConfigFileGenerator LOG4J_PROPS_CFG;

  @VisibleForTesting
  static final String LOG4J_PROPS_TEXT =
      ConfigGeneratorHelpers.loadFileToString(
          "yarn/log4j-install-services-framework.properties");

  static {
    // LOG4J_PROPS_TEXT is declared above this block, so it is already loaded when the generator is
    // built.
    HardcodedConfigEvaluator eval = HardcodedConfigEvaluator.builder().
        value(LOG4J_PROPS_TEXT).build();
    LOG4J_PROPS_CFG = new TextConfigFileGenerator(eval, "log4j.properties");
  }

  private static Logger LOG =
      LoggerFactory.getLogger(YarnUploadServiceFrameworkJarsCommand.class);
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Supplies the configuration data, environment, generated files, and process user and group.
   */
  private final ResourceManagerRoleHandler rh;

  protected YarnUploadServiceFrameworkJarsCommand(ResourceManagerRoleHandler rh,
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
    return I18n.t("message.command.service.yarn.uploadServiceFrameworkJars.name");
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
    return I18n.t("message.command.service.yarn.uploadServiceFrameworkJars.success");
  }

  @Override
  protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
    return I18n.t("message.command.service.yarn.uploadServiceFrameworkJars.failure");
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

    // Only the role handler's environment is used here; no replication settings are added.
    Map<String, String> env = rh.getEnvironment(rm, configData);
    process.setEnvironment(env);

    ConfigFilesTransform replaceLog4jProps =
        new RegenerateConfigFileTransform("log4j.properties",
            LOG4J_PROPS_CFG);
    // The regenerate transform replaces the role's log4j.properties with the services-specific
    // properties text.
    byte[] rmConfig = rh.generateConfiguration(rm, configData, ImmutableList
        .of(replaceLog4jProps));
    process.setConfigurationData(rmConfig);

    // Adds Kerberos variables to the environment set just above.
    HadoopCommonHelpers.addKerberosEnvironments(rh, rm,
        process.getEnvironment());

    String yarnUser = rh.getProcessUser(configData);
    String yarnGroup = rh.getProcessGroup(configData);

    process.setUser(yarnUser);
    process.setGroup(yarnGroup);
    process.setProgram("yarn/yarn.sh");
    
    // Target directory for the framework; it may or may not carry a filesystem scheme.
    String dirName =
        YarnInstallServiceDependenciesCommand.getDirectoryName(yarn, sdp);

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DfsConnector connector = DependencyUtils.
        getDfsConnectorForService(yarn, sdp.getServiceHandlerRegistry(), em);
    // Throws NullPointerException when YARN has no filesystem dependency, since the default FS is
    // used for both the cloud check and the path.
    Preconditions.checkNotNull(connector);

    ImmutableList.Builder<String> argsBuilder = ImmutableList.builder();

    // Allow for the possibility that the service framework is not moved to hdfs.
    if (YarnInstallMrFrameworkJarsCommand.isMrFrameworkInCloudPath(dirName,
        connector.getDefaultFS())) {
      // The cloud marker comes before "app", so it is the first argument when present.
      argsBuilder.add("enable-fast-launch-cloud");
    }
    argsBuilder.add("app");
    argsBuilder.add("--enableFastLaunch");

    // Add the filesystem uri if dirName does not have it set.
    String fwPath = dirName;
    if (!YarnInstallMrFrameworkJarsCommand.isSchemePresent(dirName)) {
      fwPath = connector.getDefaultFS() + dirName;
    }

    // The directory, now fully qualified, is always the last argument.
    argsBuilder.add(fwPath);
    process.setArguments(argsBuilder.build());

    return process;
  }

  @Override
  protected boolean isRoleBusyDuringCommand() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
