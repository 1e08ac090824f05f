package com.wellerix.cmf.service;

import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for handling all of the service specific logic, except that related to
 * making services and roles.  Those are defined in the {@code RoleHandler}
 * instances.  The framework has logic specific to service handling, but all of it is
 * responsible for calling into the {@code ServiceHandler} interfaces.  Extending this
 * interface is very involved, as there are lots of aspects to managing a service.
 * Therefore, there is a default implementation for the interface available as
 * {@code com.wellerix.cmf.service.ServiceHandlerImpl}.
 *
 */
public interface ServiceHandler extends ServiceModelValidator, FeatureAware {
  /**
   * Gets the descriptive identifier string for the service. This is used as a prefix for all
   * role names in the service, and is used to identify rows of service handler rules in
   * various tables. For example these rules are responsible for determining roles names and
   * listing them in the heartbeat response. Note that we identify all roles by type, which
   * have a service type prefix applied. For example, DataNode role type is {@literal HDFS-DATANODE}.
   * <p>
   * Service type names must be valid identifiers, that is, only using {@code \w} and not
   * starting with a digit. Also, each such identifier must be globally unique within the system.
   *
   * @return  Service type string, e.g. {@literal HDFS}.
   */
  String getServiceType();

  /**
   * The generation of the service handler. Since services are created against a set of
   * handlers, and some of those handlers might become incompatible, we allow a handler to
   * change it's identifying characteristics by bumping the generation identifier. The
   * current service generation is also a property of the service itself. If the generation
   * for a service mismatches the generation returned by the service handler, then the service
   * and handler know they must be upgraded.
   *
   * @return  Generation of the class, starting from 1
   */
  long getGeneration();

  /**
   * List of parcel tags required for a service type to run.
   */
  List<String> getRequiredParcelTags();

  /**
   * List of parcel tags which are activated if they exist, but not required to run.
   */
  List<String> getOptionalParcelTags();

  /**
   * For services where documentation does not exist,
   * this function provides officially supported service descriptor
   * 
   * @return the resource id for service description file
   */
  String getServiceDescriptionResourceId();
  
  /**
   * If this service placeholder, then return true. Placeholder services are used temporarily
   * before adding real services; they are a lightweight way of declaring the existence of
   * part of a service. For example, if HDFS needs to be added before ZooKeeper gets added,
   * then the HDFS service can depend on the ZooKeeper placeholder. Once ZooKeeper gets added,
   * then the placeholder is replaced.
   *
   * @return  True if behaviors defined for the service are just for a placeholder
   */
  boolean isPlaceholder();

  /**
   * Returns the health of the service
   * @param service This is the service whose health needs to be determined
   * @return the health of the service
   */
  Enums.ScmHealth getHealth(DbService service);

  /**
   * Get the maximum number of instances of the service that can be created by CM.
   *
   * @return Max number
   */
  int getMaxInstanceCount();

  /**
   * Returns true if the provided connector type is supported by this service handler given
   * the specified context.
   *
   * @param type    Connector type
   * @param context Context for context-dependent decision making
   * @return True if supported, else false
   */
  <R extends ServiceConnector> boolean supportsConnectorType(
      ServiceConnectorType<R> type, ConnectorContext context);

  <R extends ServiceConnector> R createConnector(
      ServiceConnectorType<R> type, DbService service);

  /**
   * Return collection of available service-wide commands for this service.
   *
   * @return Collection of commands. Null should never be returned, just an empty Collection.
   */
  Collection<ServiceCommandHandler<? extends SvcCmdArgs>>
  getAvailableServiceCommands(DbService service);

  /**
   * Return a collection of commands that can be executed on this service. Before
   * executing any command on a service a check on the state of that service will be made
   * and based on the state of the service different commands will be available.
   * This method will be used by controllers for retrieving all commands that can be
   * potentially executed on this service for example G_STOP.
   *
   * Service commands will be referenced by simple names,
   * i.e.
   * this mydbservice:
   *    role type name = CLOUDERA-SCM-HUE
   *    role name = HUE_3
   * the command name would be simply HUE_3-<command-name>
   *
   * @return Collection of all service commands available to a service even though
   * they may not be able to be executed at this time, examples HUE_3-<command-name>,
   * HUE_3-<command-name>.  Null should never be returned, just an empty Collection.
   */
  CommandContainer<ServiceCommandHandler<? extends SvcCmdArgs>> getCommandContainer();

  /**
   * Returns every service command this handler defines, whatever state the service is in.
   */
  Collection<ServiceCommandHandler<? extends SvcCmdArgs>> getServiceCommands();

  /**
   * Looks up a service command by its simple name.
   */
  ServiceCommandHandler<? extends SvcCmdArgs> getServiceCommand(String name);

  /**
   * Same lookup as the name-based variant, but the argument type is widened without a check; the
   * caller must pass arguments of the command's real type.
   */
  @SuppressWarnings("unchecked")
  ServiceCommandHandler<SvcCmdArgs> getServiceCommandUnsafe(String name);

  /**
   * Looks up the service command that serves the given purpose.
   */
  ServiceCommandHandler<? extends SvcCmdArgs> getServiceCommand(
      CommandPurpose purpose);

  /**
   * Gets all role handlers in the service.
   *
   * @return  Collection of all roles for services
   */
  Collection<RoleHandler> getRoleHandlers();

  /**
   * Return role handlers w.r.t. utilization.
   *
   * @return role handlers
   */
  Collection<RoleHandler> getLicensedRoleHandlers();

  /**
   * Gets the role handlers that should be shown in the Add Role Wizard.  These may be
   * a subset of the roles available for getRoleHandlers, as we may offer multiple
   * instances where one is best for the Add Role Wizard and others are done via the
   * Add Role Instances Wizard.  For example, not all Role Instances are available in
   * the "getRoleInstanceOptions" wizard, but some may be done by specifying multiple
   * values in the Add Role Instances Wizard as comma-separated lists.
   *
   * @return Subset of Role handlers to show for the Add Role Wizard
   */
  Collection<RoleHandler> getRoleHandlersForAddWizard();

  /**
   * Gets the role handlers that are marked as daemon.
   *
   * @return  Collection of all daemon roles for the service
   */
  Collection<DaemonRoleHandler> getDaemonRoleHandlers();

  /**
   * Registers a placeholder role handler described by the given string.
   */
  void addPlaceholderHandler(String placeholderStr);

  /**
   * Returns the role handlers registered as placeholders.
   */
  Collection<RoleHandler> getPlaceholderRoleHandlers();

  /**
   * Returns true if this service handles the named role type.
   */
  boolean isSupported(String roleTypeName);

  /**
   * Gets the role handler that corresponds to a given role name.  If the role instance
   * name does not correspond to one of the known role instances for the service, then
   * null is returned.
   *
   * @param roleName  Role instance name, e.g. {@code "HBASE-MASTER"}
   * @return  Specific role handler, or null if service does not know
   */
  RoleHandler getRoleHandler(String roleName);

  /**
   * Compute the service state from the given service.  This is used to determine if the service
   * should be considered running.  This will return a non-null value.
   *
   * @param service Service in question
   * @return Service state
   */
  ServiceState computeServiceState(DbService service);

  /**
   * Returns true if the service requires a credential.
   */
  boolean requiresCredentials(CmfEntityManager cmfEM, DbService service);

  /**
   * Verifies that there are sufficient running roles in a service.
   */
  String hasSufficientRunningRoles(DbService service);

  /**
   * Verifies that there are sufficient running roles in a service - does not use health of roles.
   */
  String hasSufficientRunningRolesIgnoreHealth(DbService service);

  /**
   * Gets the dependencies for the service. This is used to determine the correct order for
   * handling services. Note that since placeholder services can also have dependencies, we
   * actually request the real version of the dependency. This makes standard service
   * handling easier. For example, the agent deploys client configurations in topological
   * order, but if placeholders are used, then we must use the real service dependencies
   * rather than the placeholder.
   *
   * @param includeOptional Whether to include optional dependencies
   * @return Service dependencies
   */
  DependencyList getDependencies(CmfEntityManager cmfEM, DbService service, boolean includeOptional);

  /**
   * Get the list of handler types for service dependencies that are not
   * tracked in the db.
   */
  List<String> getUntrackedServiceDependencies();

  /**
   * Get the version of the service handler that this service is actually based on. This is
   * used only for backwards compatibility in the case of this handler.
   *
   * @return  Version of the service
   */
  Long getServiceVersion();

  /**
   * Gets the CDH version for the service by pulling it from its role handlers. This is used
   * primarily to pick the correct parcel for the service. Note this will only return null
   * if there are no roles defined
   *
   * @return  Version of the service
   */
  Release getVersion();

  /**
   * Gets the range of versions supported by this service handler.
   *
   * @return Version range
   */
  Range<Release> getSupportedReleaseRange();

  /**
   * Gets the client config handler for the service. This can be created on demand, but
   * invocation will always return the same instance
   *
   * @return Client config handler
   */
  ClientConfigHandler getClientConfigHandler();

  /**
   * Gets the environment variables to use on all service clients.
   *
   * @return  Map of environment variable names and values
   */
  Map<String, String> getEnvironmentVariablesForClients(DbService service);

  /**
   * Returns true if this service is considered a cluster service.
   */
  boolean isClusterMember();

  /**
   * Gets called when a service is created. All API calls to a service should handle their
   * semantics internally. For example, CRUD calls should create or delete their internal
   * structures. Also cross-service calls should be completed.
   */
  void onCreate(CmfEntityManager cmfEM, DbService svc);

  /**
   * Gets called when a service is uninstalled. This should handle all the necessary
   * clean-up of resources on service uninstall.
   */
  void onUninstall(CmfEntityManager cmfEm);

  /**
   * Log4jConfigHelper.java sets the root logger via an environment. CDH
   * services set hadoop.root.logger, but some other services will need other environment names.
   *
   * This method will be called for every role type and the environment name will be derived based on the value
   * returned by this function. For example, Hdfs returns {@code hadoop.root.logger} and Hbase returns
   * {@code hbase.root.logger}.
   *
   * The value of the environment will be RRR,THRESHOLD, where RRR is the value returned by this function. THRESHOLD
   * is the value of log threshold for that role, which is derived from the service definition or role
   * logging_threshold configuration.
   *
   * This function can return null, in which case nothing is set in env and the root logger is not changed.
   *
   * @return String used as the base for the environment name used to set the root logging level.
   */
  String getRootLoggerEnvName();

  /**
   * Cross service configs are the scm keys referenced in some service's configs, for which
   * we don't add definition to the descriptor. (normally this is to get around some technical
   * issue with config definition).
   * This is in the same format as serviceConfig in the descriptor.
   *
   * @return a map where key is the config key and value is a clean json string of the config
   */
  Map<String,String> getDerivedConfigsForDescriptor(DbService service,
                                                    CmfEntityManager cmfEntityManager);

  /**
   * Get the primary links for this service. This method returns a map from role to and absolute/relative URL
   * that is to be used as a primary link to the role. The URL is a template that will be expanded by
   * the client.
   *
   * @param service     Service for which the links should be done.
   * @return            A map that maps a role to template from which the URL can be derived by the client.
   */
  Map<DbRole, String> getPrimaryStatusLinks(DbService service);

  /**
   * Get the map of external links for the role. Clicking on those links takes you to systems outside of cm.
   *
   * @param service Service for which the links should be generated.
   * @return Map of Link name to the link itself.
   * Example: {"Resource Manager Web UI" -> "http://localhost:8088/cluster", ...
   */
  Map<String, String> getExternalLinks(DbService service);

  /**
   * This method indicates whether this service is in express wizard or not.
   *
   * @return boolean.
   */
  boolean isInExpressWizard();

  /**
   * Return true iff |this| supports the init command.
   *
   * @return a boolean that whether |this| service supports Init command or not.
   */
  boolean supportsInit();

  /**
   * Param spec holding the user the service's processes run as.
   */
  StringParamSpec getProcessUserParamSpec();

  /**
   * Param spec holding the service's Kerberos principal.
   */
  StringParamSpec getKerberosPrincipalParamSpec();

  /**
   * Param spec holding the group the service's processes run as.
   */
  StringParamSpec getProcessGroupParamSpec();

  /**
   * Reads the process user from a config string map, keyed as the process user param spec defines.
   */
  String getProcessUserFromStringMap(Map<String, String> stringMap);

  /**
   * Reads the process group from a config string map, keyed as the process group param spec
   * defines.
   */
  String getProcessGroupFromStringMap(Map<String, String> stringMap);

  /**
   * Returns the recommended order to execute steps before start command on the service.
   *
   * @return ImmutableMap of CmdStepOrderInfo to CmdStep which is a topographically sorted DAG
   */
  ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(DbService service)
      throws CmdWorkCreationException;

  /**
   * Returns the recommended order for start command on the service.
   *
   * @return CmdStepOrderInfo of start command on the service.
   */
  CmdStepOrderInfo getStartOrderInfo(DbService service,
                                     ImmutableMap<CmdStepOrderInfo, CmdStep> stepsBeforeStart);

  /**
   * Returns the recommended order to execute steps after start command on the service.
   *
   * @return ImmutableMap of CmdStepOrderInfo to CmdStep which is a topographically sorted DAG
   */
  ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsAfterStart(DbService service)
      throws CmdWorkCreationException;


  /**
   * Returns the name of the primary component for this service.
   * For eg:
   * for mapreduce  - return role JT, if it has role JT, else TT, if it has role TT, else TASK, if it has role TASK
   * for sqoop - return undefined, because its not a daemon
   * for hive - return hiveserver2, if it has role HS2, else Metastore
   * for oozie - return the oozie server
   * for flume - return any ONE agent of those colocated
   * for greeter - the single greeter, or none if more than one.
   * for 2.x hdfs - return NN, JN, DN ( prefer NN over JN, prefer DN over NN )
   * for 2.x hbase - return any role we have (!)
   * for InternalMonDepService - as mapreduce above.
   *
   * @return  The name of the primary component or null.
   */
  String getPrimaryComponentName();

  /**
   * If the service supports staleness of client configs, compute the staleness status.
   * Returns null if the service does not track status.
   *
   * @param service DB service object.
   * @return        Staleness status object.
   */
  ConfigStalenessStatus getClientConfigStalenessStatus(DbService service);

  /**
   * The constant identifying the authority for power state for this service.
   */
  String getAuthorityForPowerState();

  /**
   * The constant identifying the authority for CRUD for this service.
   */
  String getAuthorityForAddRemove();

  /**
   * The constants identifying the authorities for configs for this service.
   */
  Set<String> getAuthoritiesForConfigs();

  /**
   * Returns true if the service supports report generation otherwise false.
   * @return a boolean indicating whether service supports report generation or not
   */
  boolean hasReports();

  /**
   * Returns true if metrics are to be included into generated client config files as well as agent hb.
   * @return a boolean indicating whether metrics are to be enabled or not
   */
  boolean includeMetricsInConfigFiles();
  /**
   * @return True if |this| service supports replication.
   */
  boolean supportsReplication();

  /*
   * Returns true if the management service is configured to use HTTPS, false otherwise
   */
  boolean mgmtServiceRequiresHTTPS(DbService service, CmfEntityManager cmfEM);

  /*
   * Returns true if the management service is configured to use Kerberos auth, false otherwise
   */
  boolean mgmtServiceRequiresKerberosAuth(DbService service, CmfEntityManager cmfEM);

  /**
   * The config changes required for this service to enable kerberos.
   * This includes changes to service's configs
   * as well as its roles' configs.
   */
  Map<ParamSpec, String> getConfigChangesForKerberos(DbService service);

  /**
   * Mapping from service's name to the kerberos principal for that service/version.
   */
  String getKerberosPrincipalName(DbService service);

  /**
   * Get any config changes required in Hadoop services for automatic TLS enablement.
   *
   * @param goal                  The AutoTLSServicesType describing what we are configuring
   * @param service               The service to configure
   * @return A map from ParamSpec to new value
   */
  Map<ParamSpec<?>, String> getConfigChangesForAutoTls(ScmParams.AutoTLSServicesType goal,
      DbService service);

  /**
   * Get the hdfs user for this service. Returns Null if this service does not require hdfs user.
   *
   * @return hdfs user, or Null
   */
  String getHdfsUser(DbService service);

  /**
   * The safety valve config for this service which takes environment variables as input.
   *
   * @return the environment param spec.
   */
  EnvironmentParamSpec getEnvironmentSafetyValveForService();

  /**
   * Get the rolling restart provider for this service handler.
   * This is not used in the preconditions since this is almost never overriden.
   *
   * @return the rolling restart provider for this service handler.
   */
  RollingRestartProvider getRollingRestartProvider();

  /**
   * Whether services followed by |this| service externally requires this service's configs.
   */
  boolean externallyRequiresClientConfigs(DbService service);

  /**
   * @return whether renaming the service through the API or UI is applicable for this service.
   */
  boolean isRenameServiceApplicable();

  /**
   * @return whether deleting the service through the API or UI is applicable for this service.
   */
  boolean isDeleteServiceApplicable();

  /**
   * Exporter used to export this service's SDX data.
   */
  SdxExporter getSdxExporter(DbService service);

  /**
   * Importer used to import SDX data into this service.
   */
  SdxImporter getSdxImporter(DbService service);

  /**
   * Produces a map of variable names and values to be used for variable expansion on config files. The
   * implementing class is responsible for providing service specific variable and value expansion.
   * @param context the relevant configuration evaluation context
   * @return a map of identifiers and their respective values
   */
  Map<String, String> getExtendedVariables(ConfigEvaluationContext context);

  /**
   * Returns true if TLS is enabled for the given service.
   */
  boolean isTlsEnabled(DbService service);

  /**
   * Result of dependency resolution. Satisfied dependencies are real services; unsatisfied ones
   * are named only by service type.
   */
  public static interface DependencyList {

    /**
     * Dependencies that resolved to an existing service.
     */
    List<DbService> getSatisfied();

    /**
     * Required dependency types with no matching service.
     */
    List<String> getUnsatisfied();

    /**
     * Optional dependency types with no matching service; only filled when optional dependencies
     * were requested.
     */
    List<String> getUnsatisfiedOptional();

    /**
     * Services for dependency types that are not tracked in the database.
     */
    List<DbService> getUntracked();

    /**
     * True if the service declares any dependency at all.
     */
    boolean hasDependencies();
  }
}
