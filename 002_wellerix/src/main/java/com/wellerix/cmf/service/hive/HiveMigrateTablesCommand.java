/*
 * Builds and launches a one-off process that runs the Hive script with the "migrateTables"
 * subcommand against a stopped role, and offers the command only during an upgrade. makeProcess is
 * the central path: it asks the role handler for the role's configuration once, then derives the
 * user, group, arguments, configuration files, environment and resources from that same map.
 * Configuration files get a log4j overlay before they are serialized, and the script's second
 * argument is the HDFS user resolved from the DFS connector. Availability depends on upgrade
 * session state, and only exit status 0 is treated as success.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServer2RoleHandler;
import com.wellerix.cmf.service.upgrade.UpgradeStateFactory;
import com.wellerix.cmf.service.upgrade.UpgradeStateManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Command that starts the Hive MigrateTables tool.
 */
public class HiveMigrateTablesCommand extends AbstractOneOffRoleCommand<CmdArgs> {
  /**
   * Common prefix of every I18n key used here; each message method appends a suffix such as
   * ".help", ".name" or ".failure" to it.
   */
  private static final String HIVE_SERVICE_MSG_PREFIX =
      "message.command.service.hive.migratetables";

  private static final String PROCESS_NAME = "hive-migrate-tables";

  public static final String COMMAND_NAME = "HiveMigrateTables";

  // Filename of the log4j configuration file
  private static final String LOG4J_FILENAME = "hive-log4j2.properties";

  /**
   * Shared, stateless overlay that sets the console appender reference level to INFO inside
   * hive-log4j2.properties; getProcessConfigurationData applies it to the generated files.
   */
  private static final PropertiesConfigFileGenerator OVERLAY_LOG4J =
      new PropertiesConfigFileGenerator(new HardcodedConfigEvaluator(
          "rootLogger.appenderRef.console.level",
          "INFO"),
          LOG4J_FILENAME);

  /**
   * Supplies the configuration map, process user and group, base environment, resources and
   * generated configuration files for the process.
   */
  protected final HiveOnTezServer2RoleHandler roleHandler;

  public HiveMigrateTablesCommand(HiveOnTezServer2RoleHandler roleHandler,
      ServiceDataProvider sdp) {
    super(sdp);
    this.roleHandler = roleHandler;
  }

  @Override
  protected Collection<Integer> getExpectedExitCodes() {
    // Any exit status other than 0 is not an expected exit code for this command.
    return Collections.singleton(0);
  }

  @Override
  public String getHelp() {
    return I18n.t(HIVE_SERVICE_MSG_PREFIX + ".help");
  }

  @Override
  public String getDisplayName() {
    return I18n.t(HIVE_SERVICE_MSG_PREFIX + ".name");
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(HIVE_SERVICE_MSG_PREFIX + ".unavailable");
  }

  @Override
  protected String getFailureMessage(DbCommand dbc, ProcessStatus status) {
    return I18n.t(HIVE_SERVICE_MSG_PREFIX + ".failure");
  }

  @Override
  protected String getSuccessMessage(DbCommand command, ProcessStatus status) {
    return I18n.t(HIVE_SERVICE_MSG_PREFIX + ".success");
  }

  @Override
  protected String getConfirmCommandWarning(DbRole dbRole, CmdArgs cmdArgs) {
    return I18n.t(HIVE_SERVICE_MSG_PREFIX + ".commandConfirmWarning");
  }

  /**
   * configData is computed once and passed to every helper, so the user, arguments, configuration
   * files, environment and resources all come from the same configuration snapshot.
   */
  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
      // Prepare config.
      Map<String, Object> configData = roleHandler.prepareConfiguration(role);

      // Prepare DbProcess.
      DbProcess process = new DbProcess(getProcessName());

      // User and group.
      process.setUser(roleHandler.getProcessUser(configData));
      // The user and group are both taken from the prepared configuration rather than from the
      // role directly.
      process.setGroup(roleHandler.getProcessGroup(configData));

      // Script.
      process.setProgram("hive/hive.sh");
      // The arguments resolve the HDFS user, which fails with NullPointerException when no DFS
      // connector is found.
      process.setArguments(getScriptArguments(role, configData));

      // Status links and configuration.
      process.setStatusLinks(Collections.<String,String>emptyMap());
      // The role handler's files plus the log4j overlay are serialized here; a configuration
      // generation failure surfaces as IllegalStateException.
      process.setConfigurationData(getProcessConfigurationData(role, configData));

      // Environment.
      process.setEnvironment(roleHandler.getEnvironment(role, configData));
      // The Kerberos variables are written into the map returned by getEnvironment, so the base
      // environment must already be set at this point.
      HadoopCommonHelpers.addKerberosEnvironments(roleHandler,
          role,
          process.getEnvironment());
      // This runs after the Kerberos step, so entries from getExtraEnvironment replace any
      // existing variables of the same name.
      process.getEnvironment().putAll(getExtraEnvironment(role));

      // Resources.
      process.setResources(roleHandler.makeResources(role, configData));

      return process;
  }

  /**
   * The role handler's files are generated first, and the log4j overlay is then applied to that
   * map before emitConfigFiles reads it. The result is therefore a serialization that includes the
   * INFO console level.
   */
  protected byte[] getProcessConfigurationData(DbRole role,
      Map<String, Object> props) {
    byte[] confbytes = null;

    try {
      DbService service = role.getService();
      Map<ConfigFile, ConfigFileGenerator> configFiles =
          roleHandler.generateConfigFiles(service, role, props);

      // The overlay must run before emitting, otherwise the serialized files would carry the role
      // handler's log4j settings unchanged.
      ConfigFilesTransformBuilder.builder()
          .overlayConfigFile(LOG4J_FILENAME, OVERLAY_LOG4J)
          .transform(ConfigEvaluationContext.of(sdp, role), configFiles);
      confbytes = HandlerUtil.emitConfigFiles(configFiles, false);


    } catch (ConfigGenException e) {
      // The checked ConfigGenException is wrapped as unchecked, so makeProcess can call this
      // without declaring it.
      throw new IllegalStateException(e);
    }

    return confbytes;
  }

  @Override
  public long getTimeoutInSeconds(DbCommand dbc) {
    return 0;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  /**
   * Each role type can override this method to add additional
   * environment variables.
   */
  protected Map<String, String> getExtraEnvironment(DbRole dbRole) {
    return ImmutableMap.of();
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  protected List<String> getScriptArguments(DbRole role, Map<String, Object> props) {
    // The result is always two elements: the literal subcommand "migrateTables", followed by the
    // HDFS user name.
    return ImmutableList.of("migrateTables", getHdfsUserName(role));
  }

  /**
   * The Hive service's own DFS connector or one from its dependencies is looked up. checkNotNull
   * throws when neither exists, and the HDFS service's handler then reports the user name.
   */
  private String getHdfsUserName(DbRole role) {
    DbService hiveOnTez = role.getService();

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    DfsConnector dfs = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(shr, hiveOnTez, DfsConnector.TYPE);
    Preconditions.checkNotNull(dfs);

    return dfs.getServiceHandler().getHdfsUser(dfs.getService());
  }

  @Override
  public String getName() {
    // Use COMMAND_NAME to refer to this command rather than getName(), to make the code more readable.
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HIVE_MIGRATE_TABLES;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HIVE_MIGRATE_TABLES;
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbRole target) {
    // The command is unavailable only when there is no current upgrade session and no unfinished
    // upgrade session is recorded. Returning null means it is available.
    UpgradeStateManager usm = sdp.getUpgradeHandlerRegistry().getUpgradeStateManager();
    UpgradeStateFactory usf = sdp.getUpgradeHandlerRegistry().getUpgradeStateFactory();
    if (usm.getSession() == null && !usf.hasAnyUnfinishedUpgradeSession()) {
      return getUnavailableMessage();
    }
    return null;
  }

  @Override
  protected RoleState getRequiredRoleState() {
    // The target role must be stopped before this command can run on it.
    return RoleState.STOPPED;
  }
}
