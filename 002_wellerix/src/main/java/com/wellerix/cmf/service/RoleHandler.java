package com.wellerix.cmf.service;

import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.log.LogSearcher;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a type of role in a service.
 *
 */
public interface RoleHandler extends RoleModelValidator, FeatureAware {
  /**
   * @return name of this type of role
   */
  String getRoleName();

  /**
   * @return the enum that refers to this role type
   */
  Enum<?> getRoleTypeEnum();

  /**
   * @return health for the given DbRole of this type
   */
  Enums.ScmHealth getHealth(DbRole role);

  /**
   * @return scm health and reason for the given DbRole of this type
   */
  ScmHealthAndReason getHealthAndReason(DbRole role);

  /**
   * @return the ServiceHandler for the service containing this role type.
   */
  ServiceHandler getServiceHandler();

  /**
   * @return the default state for roles of this type.
   */
  RoleState getDefaultState();

  /**
   * @return true if this role represents a daemon
   */
  boolean isDaemon();

  /**
   * Hook to run on any role creation.
   *
   * @param cmfEM the cmf entity manager instance
   * @param role the new role
   */
  void onCreate(CmfEntityManager cmfEM, DbRole role);

  /**
   * Hook to run on role startup.
   *
   * @param cmfEM the cmf entity manager instance
   * @param role the role
   */
  void onStartup(CmfEntityManager cmfEM, DbRole role);

  /**
   * Hook to run when uninstalling the role.
   *
   * @param cmfEM the cmf entity manager instance
   */
  void onUninstall(CmfEntityManager cmfEM);

  /**
   * Returns the command container for this role.
   */
  CommandContainer<RoleCommandHandler<? extends CmdArgs>> getCommandContainer();

  /**
   * @return The set of all supported commands
   */
  Collection<RoleCommandHandler<? extends CmdArgs>> getRoleCommands();

  /**
   * Return the command handler for a given command name.
   *
   * @param name the command name
   * @return the command
   */
  RoleCommandHandler<? extends CmdArgs> getRoleCommand(String name);

  /**
   * Return the command handler for a given command name. This version
   * returns the command with no type information.
   *
   * @param name the command name
   * @return the command
   */
  RoleCommandHandler<CmdArgs> getRoleCommandUnsafe(String name);

  /**
   * @return The command that implement the given purpose
   */
  RoleCommandHandler<? extends CmdArgs> getRoleCommand(CommandPurpose purpose);

  /**
   * @param role the role
   * @return True if SCM should pass the required credentials at startup time.
   */
  boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role);

  /**
   * @param principalType Type of the principal
   * @return the required user or service principal mapped to the local user
   */
  Map<String, String> getRequiredPrincipals(DbRole role, String principalType);

  /**
   * Return the Auto-TLS related changes necessary when enabling Auto-TLS with the specified
   * {@link com.wellerix.cmf.service.scm.ScmParams.AutoTLSServicesType}
   *
   * @param autoTlsServicesType The types of services to get config overrides for
   * @return A Map with {@link ParamSpec} -> Value
   */
  Map<ParamSpec<?>, String> getConfigChangesForAutoTls(ScmParams.AutoTLSServicesType autoTlsServicesType, DbService service);

  /**
   * @return the host resources required by the given role.
   */
  HostResources computeHostResources(DbRole role);

  /**
   * Generate the set of configuration information for the given role.
   */
  Map<String, Object> prepareConfiguration(DbRole role);

  /**
   * Generate configuration files, returns a map of filename to generator.
   */
  Map<ConfigFile, ConfigFileGenerator> generateConfigFiles(DbService service,
                                                           DbRole role,
                                                           Map<String, Object> configuration);

  /**
   * Generate configuration files, returns a map of filename to generator.
   */
  Map<ConfigFile, ConfigFileGenerator> generateConfigFiles(ConfigEvaluationContext ctx);

  /**
   * Generate configuration files, returns a map of filename to generator.
   * The transforms are run in order before returning the files.
   */
  Map<ConfigFile, ConfigFileGenerator> generateConfigFiles(
          ConfigEvaluationContext ctx,
          List<ConfigFilesTransform> transforms);

  /**
   * Generate configuration so that it can be sent to an agent.
   */
  byte[] generateConfiguration(DbRole role, Map<String, Object> configuration);

  /**
   * Generate configuration so that it can be sent to an agent.
   * The transforms are run in order before returning the files.
   */
  byte[] generateConfiguration(DbRole role, Map<String, Object> configuration,
      List<ConfigFilesTransform> transforms);

  /**
   * @return the validator for role counts
   */
  Validator makeRoleCountValidator();

  /**
   * @return the min role instance count for this type of role
   */
  int getMinInstanceCount();

  /**
   * @return the max role instance count for this type of role
   */
  int getMaxInstanceCount();

  /**
   * @return the soft min role instance count for this type of role
   */
  int getSoftMinInstanceCount();

  /**
   * @return the soft max role instance count for this type of role
   */
  int getSoftMaxInstanceCount();

  /**
   * @return true if this role type is a singleton
   */
  boolean isSingleton();

  /**
   * @return true if this role type is a singleton for the sake of automated
   * wizards
   */
  boolean isSingletonForWizards();

  /**
   * @return the role, potentially from another service, that must be with this
   * role, or null if there is none.
   */
  RoleHandler alwaysWith(DbService service);

  /**
   * @return A list of associated roles in order of precedence.
   */
  Collection<RoleHandler> alwaysWithAny(DbService service);

  /**
   * @return the roles, potentially from other services, that must never exist
   * with the given service.
   */
  Collection<RoleHandler> neverWith(DbService service);

  /**
   * @return true if this role is a slave role. False otherwise.
   */
  boolean isSlave();

  /**
   * @return the directories for this role for which SCM should maintain free
   * space metrics.
   */
  List<AbstractDaemonRoleHandler.MonitoredDirectory> getMonitoredDirectories(DbRole role, Map<String, Object> config);

  /**
   * @return the base log directory for this role
   */
  String getLogDirectory(DbRole role);

  /**
   * @return the log file name for the given role
   */
  String getLogFileName(DbRole role);

  /**
   * @return regular expression that identifies log files which can be associated with this role
   */
  String getLogFileNameSearchPattern(DbRole role);

  /**
   * Checks if the given log file belongs to this role.
   */
  public boolean isLogFileBelongsToRole(DbRole role, String logFile);

  /**
   * @return if this role supports log searching feature
   */
  boolean supportsLogSearch();

  /**
   * @return if this role supports stacks collection.
   * @see com.wellerix.cmf.model.DbStackCollection
   */
  boolean supportsStacksCollection();

  /**
   * @return true if the role is a firehose client.
   */
  boolean isFirehoseClient();

  /**
   * Tells what type of log files supported by the role
   */
  public LogSearcher.LogFileType getLogFileType();

  /**
   * @return the resource management handler for this role type
   */
  ResourceManagementHandler getResourceManagementHandler();

  /**
   * Get a view of all the configuration parameters for the role handler.
   */
  Set<ParamSpec<?>> getRoletypeParams();

  /**
   * Returns configuration values derived for some of the parameters for this instance of a daemon.
   *
   * @param role for which the derivation is done
   * @return a map of config parameter names to values of derived parameters for this role
   */
  Map<String,String> getDerivedConfigsForDescriptor(DbRole role, CmfEntityManager cmfEM)
      throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException;

  /**
   * @return the authority for power management
   */
  String getAuthorityForPowerState();

  /**
   * @return the authority for add/remove role operations on a service.
   */
  String getAuthorityForAddRemove();

  /**
   * Redacts the input environment map and returns another map where any value
   * considered sensitive is redacted.
   */
  Map<String,String> redactEnvironment(Map<String,String> env);

  /**
   * @return String path of the kill script or null if the role does not need a kill script
   */
  String getKillScriptPath();

  /**
   * Initialize this handler.
   */
  void initialize();

  /**
   * The resources this role will need to manage for an instance of the service.
   */
  List<ResourceUnion> makeResources(DbRole role, Map<String, Object> config);

  /**
   * Returns evaluators for credential provider settings built from the given evaluation context.
   */
  List<ConfigEvaluator> getExplicitCredProvEvaluators(ConfigEvaluationContext ctx);
}
