/*
 * Supplies everything the management server needs to configure and run an Impala daemon role:
 * validators, command-line arguments, environment variables, host resources, generated config
 * files, refresh listeners, log file naming and Kerberos principals, each layered on what
 * BaseImpalaRoleHandler returns. The constructor registers the role's commands once, and the
 * graceful and forced shutdown commands only for releases that support a graceful shutdown
 * deadline. makeResources adds YARN cgroups from a co-located YARN role and a profiles directory
 * when a telemetry publisher role exists. Config file generators, refresh listeners and the
 * refreshable file list share one version check, so lineage files are generated, watched and
 * refreshed together.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.BasicResourceManagementHandler;
import com.wellerix.cmf.service.ConditionalErrorParamSpecValidator;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.SafetyValveDetectOverrideValidator;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.AtlasHookConfigGenerators;
import com.wellerix.cmf.service.config.AtlasHookParams;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.GflagConfigFileGenerator;
import com.wellerix.cmf.service.config.HtPasswordFileEvaluator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.cmf.service.config.RangerPluginParams;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.config.transform.ObjectStoreAuthenticationTransform;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.yarn.NodeManagerRoleHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpaladRoleHandler extends BaseImpalaRoleHandler {

  /**
   * Used both as the output path of the fair-scheduler generator and as an entry in
   * getRefreshableConfigFiles, so changing it here keeps the two in step.
   */
  private static final String FAIR_SCHEDULER_ALLOCATION_PATH =
      "impala-conf/fair-scheduler.xml";
  /**
   * Shared in the same way between the llama-site generator and the refreshable file list.
   */
  private static final String LLAMA_SITE_PATH = "impala-conf/llama-site.xml";

  private static final Logger LOG = LoggerFactory.getLogger(
      ImpaladRoleHandler.class);


  /** This is exposed for testing. */
  @VisibleForTesting
   static final String IMPALAD_FLAG_FILE = "impalad_flags";

  /**
   * Drives getLogFileName and getLogFileNameSearchPattern; isLogFileBelongsToRole matches the same
   * text as a literal, so a new prefix has to be changed there too.
   */
  public static final String IMPALAD_LOG_FILE_PREFIX = "impalad";

  /**
   * Only registered as a command when the release supports a graceful shutdown deadline (see the
   * constructor).
   */
  public static final String IMPALA_FORCE_SHUTDOWN_CMD_NAME =
      "ImpalaForcedShutDown";

  /**
   * Message keys for the two memory-limit validators built in getAdditionalValidators; each
   * declares zero message arguments.
   */
  public static enum I18nKeys implements I18nKey {
    UNLIMITED_IMPALAD_MEMORY_LIMIT("unlimited_impalad_memory_limit_validator.validationFailure", 0),
    DEFAULT_IMPALAD_MEMORY_LIMIT("default_impalad_memory_limit_validator.validationFailure", 0);

    private static final String PREFIX = "message.impala.";
    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      // The stored key is PREFIX plus the given suffix, e.g. DEFAULT_IMPALAD_MEMORY_LIMIT resolves
      // to "message.impala.default_impalad_memory_limit_validator.validationFailure".
      this.key = PREFIX + key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public ImpaladRoleHandler(ImpalaServiceHandler impalaServiceHandler, ServiceDataProvider sdp) {
    super(impalaServiceHandler, sdp);
    // Sets the minimum instance count for this role type to 1.
    this.minInstanceCount = 1;
    addRoleCommand(new ImpaladRefreshCommand(serviceProvider));

    // The shutdown commands are only added for versions that support a
    // graceful shutdown deadline.
    Release version = serviceHandler.getVersion();
    // The same version check decides whether both the forced and the graceful shutdown commands
    // exist; older releases get neither.
    if (ImpalaParams.IMPALA_GRACEFUL_SHUTDOWN_DEADLINE.supportsVersion(version)) {
      // Registered under IMPALA_FORCE_SHUTDOWN_CMD_NAME with a null second argument and both
      // boolean flags set to true; the last argument is the message key for the command's display
      // name.
      addRoleCommand(new GenericBringDownRoleCommand(this, serviceProvider,
          IMPALA_FORCE_SHUTDOWN_CMD_NAME, null,
          true, true,
          "message.command.role.impala.impalaForcedShutdown.name"));
      addRoleCommand(new ImpalaGracefulShutDownCommand(this, serviceProvider));
    }
    // Registered on the shared operations manager each time a handler is constructed; it watches
    // IMPALAD_HS2_HTTP_PORT, the same parameter that decides in getPrincipalPrefixes whether an
    // HTTP principal is required.
    sdp.getOperationsManager().addConfigUpdateListener(
        new ImpaladHs2HttpPortConfigUpdateListener(sdp,
            ImpalaParams.IMPALAD_HS2_HTTP_PORT));
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The parent's list is extended in place, so it has to be mutable.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new ImpalaAuditEnabledValidator());
    validators.add(new ImpalaLineageEnabledValidator());
    validators.add(new ImpalaWebserverHtpasswdValidator());
    // Warns, without failing validation, when the memory limit evaluates to null, i.e. no explicit
    // limit is set.
    validators.add(ConditionalErrorParamSpecValidator.builder(
        serviceProvider, ImpalaParams.IMPALAD_MEMORY_LIMIT, "default_impalad_memory_limit_validator",
        I18nKeys.DEFAULT_IMPALAD_MEMORY_LIMIT.getKey())
        .condition(ConditionalEvaluator.paramEvaluatesToValue(ImpalaParams.IMPALAD_MEMORY_LIMIT, null))
            .warnOnly()
            .build());
    // Second warning for the case where the memory limit evaluates to -1L; both use warnOnly so
    // neither blocks the configuration.
    validators.add(ConditionalErrorParamSpecValidator.builder(
        serviceProvider, ImpalaParams.IMPALAD_MEMORY_LIMIT, "unlimited_impalad_memory_limit_validator",
        I18nKeys.UNLIMITED_IMPALAD_MEMORY_LIMIT.getKey())
        .condition(ConditionalEvaluator.paramEvaluatesToValue(ImpalaParams.IMPALAD_MEMORY_LIMIT, -1L))
        .warnOnly()
        .build());
    // Checks the impalad command-line safety valve for flags that override settings managed
    // elsewhere.
    validators.add(getImpaladCmdArgsSafetyValveValidator(ImpalaParams.IMPALAD_CMD_ARGS_SAFETY_VALVE));
    return validators;
  }

  /**
   * Custom detector used only for IMPALAD_SPECIALIZATION: plain substring match on the raw
   * safety-valve text.
   */
  static class SpecializationSafetyValveDetectionFunc implements
          SafetyValveDetectOverrideValidator.DetectionFunc {
    @Override
    public boolean detect(String propertyName, String safetyValveValue) {
      // Returns true if either literal appears anywhere, e.g. "-is_executor=false" is detected
      // while "is_coordinator=true" or "is_coordinator = false" (with spaces) is not; propertyName
      // is ignored.
      return safetyValveValue
              .contains("is_coordinator=false") ||
              safetyValveValue.contains("is_executor=false");
    }
  }

  /**
   * Returns an instance of SafetyValveDetectOverrideValidator for a
   * safety-valve-type ParamSpec for impalad arguments which will produce
   * warning states if it detects impalad-restriction parameters in the SV.
   */
  static Validator getImpaladCmdArgsSafetyValveValidator(
          ParamSpec<String> safetyValveParam) {
    // Validator name is the safety valve's template name plus "_validator"; both detected params
    // raise WARNING, the frontend-connections one with the builder's default detection and the
    // specialization one with SpecializationSafetyValveDetectionFunc.
    return SafetyValveDetectOverrideValidator.builder(
            safetyValveParam.getTemplateName() + "_validator")
            .validatedParam(safetyValveParam)
            .addDetectedParam(ImpalaParams.IMPALAD_FRONTEND_MAX_CONNECTIONS,
                    Validation.ValidationState.WARNING,
                    "message.safetyValveDetectOverrideValidator.impalad_args_sv_validator_frontend_max_connections.message")
            .addDetectedParam(ImpalaParams.IMPALAD_SPECIALIZATION,
                    Validation.ValidationState.WARNING,
                    "message.safetyValveDetectOverrideValidator.impalad_args_sv_validator_impalad_specialization.message",
                    new SpecializationSafetyValveDetectionFunc())
            .build();
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return ImpalaServiceHandler.RoleNames.IMPALAD;
  }

  @Override
  protected List<String> getArguments(DbRole role) {
    // Fixed for every role: the binary name plus the flag file name, which matches
    // IMPALAD_FLAG_FILE written under impala-conf by getConfigFileGenerators.
    return ImmutableList.of("impalad", "impalad_flags");
  }

  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    // The DFS client-config transform gets an extra object-store authentication step using the
    // Hadoop credential provider encryption mode.
    final ConfigFilesTransformBuilder dfsTransform = getDfsCcTransform();

    dfsTransform.custom(new ObjectStoreAuthenticationTransform(ObjectStoreAuthenticationTransform.EncryptionMode.HADOOP_CREDENTIAL_PROVIDER));

    // Guava's ImmutableMap builder throws on duplicate keys at build(), so the parent's map must
    // not already contain HBASE or DFS_CONNECTOR.
    return ImmutableMap.<ServiceParamSpec, ConfigFilesTransform>builder()
            .putAll(super.getTypesForDependencyClientConfigs(service, role))
            .put(ImpalaParams.HBASE, getHBaseCcTransform())
            .put(ImpalaParams.DFS_CONNECTOR, dfsTransform)
            .build();
  }


  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return ImpalaParams.IMPALAD_HTTP_PORT;
  }


  @Override
  public String getLogFileName(DbRole role) {
    // Yields "impalad.INFO".
    return IMPALAD_LOG_FILE_PREFIX + ".INFO";
  }

  @Override
  public String getLogFileNameSearchPattern(DbRole role) {
    // Regex: literal "impalad.", any characters, then ".INFO." followed by at least one more
    // character, e.g. "impalad.h1.INFO.1" matches while "impalad.INFO" does not.
    return IMPALAD_LOG_FILE_PREFIX + "\\..*\\.INFO\\..";
  }

  @Override
  public boolean isLogFileBelongsToRole(DbRole role, String logFileName) {
    // A null name fails fast with NullPointerException instead of returning false.
    Preconditions.checkNotNull(logFileName);
    // Plain prefix test, so "impalad.INFO", "impalad.h1.INFO.1" and any other name starting with
    // "impalad" are all claimed.
    return logFileName.startsWith("impalad");
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role, Map<String, Object> configData) {
    // Environment variables passed to the daemon; glog reads the GLOG_* settings from here.
    Map<String, String> env = Maps.newHashMap();

    // Adds Glog flags as environment variable
    String logBufferLevel = ImpalaParams.IMPALAD_LOG_BUF_LEVEL
                                        .extractToConfigFileString(configData);
    env.put("GLOG_logbuflevel", logBufferLevel);

    String logLevel = ImpalaParams.IMPALAD_LOG_THRESHOLD.extract(configData);
    // Translates the log4j-style threshold into a glog level through the parent's lookup map; a
    // level missing from that map puts a null value in the environment map.
    env.put("GLOG_minloglevel", log4jLevelToGlogLevel.get(logLevel));

    String verboseLogLevel = ImpalaParams.IMPALAD_VERBOSE_LOG_LEVEL
                                          .extractToConfigFileString(configData);
    env.put("GLOG_v", verboseLogLevel);

    String maxLogSize = ImpalaParams.IMPALAD_MAX_LOG_SIZE
                                    .extractToConfigFileString(configData);
    env.put("GLOG_max_log_size", maxLogSize);

    // Enable core dump
    Boolean enableCoreDump = ImpalaParams.IMPALA_ENABLE_CORE_DUMP
        .extract(configData);
    // Guards against a null Boolean before unboxing; core dump variables are set only when the
    // flag is explicitly true.
    if (enableCoreDump != null && enableCoreDump) {
      env.put("ENABLE_CORE_DUMPS", "true");
      env.put("CORE_DUMP_DIR", ImpalaParams.IMPALAD_CORE_DUMP_DIR
          .extractToConfigFileString(configData));
    }

    // Same version check as isJVMBased: the embedded JVM options are only produced for releases
    // that support the embedded heap size parameter.
    if (ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE.supportsVersion(serviceHandler.getVersion())) {
      env.put("JAVA_TOOL_OPTIONS", HadoopCommonHelpers.makeJavaOpts(
          ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE,
          ImpalaParams.IMPALAD_EMBEDDED_JAVA_OPTS,
          getHeapDumpFile(role),
          configData, this, role, role.getService(), serviceProvider));
    }

    // Sentry variables are added to the same map last, through the base class helper.
    addSentryEnvVariables(env, role, configData);

    return env;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> args)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Delegates unchanged to the parent.
    DbProcess process = super.makeProcess(role, args);

    return process;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    List<ResourceUnion> resources = super.makeResources(role, configData);

    DbService yarn = null;
    try {
      // Reads the YARN dependency from the role's config map for the service version; yarn stays
      // null only when no dependency is configured.
      yarn = ImpalaParams.YARN_FOR_RM.extractFromStringMap(
          role.getConfigsMap(), role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      // A parse failure is rethrown unchecked, so makeResources aborts rather than silently
      // skipping cgroups.
      Throwables.propagate(e);
    }

    if (yarn != null) {
      // Use the named cgroups of the co-located YARN node manager, if any.
      DbRole nm = findMyNodeManager(role, yarn);
      // Named cgroups come from the YARN role found on the same host; when none exists the daemon
      // runs without them and only a warning is logged.
      if (nm != null) {
        // The registry lookup is cast to YarnServiceHandler; the extracted dependency is expected
        // to be a YARN service.
        YarnServiceHandler ysh = (YarnServiceHandler) serviceProvider
            .getServiceHandlerRegistry().get(yarn);
        NodeManagerRoleHandler.addNamedCGroups(resources, ysh, nm);
      } else {
        LOG.warn("No YARN node manager colocated with impala daemon {}. Impala daemon " +
            "will be missing named cgroups.", role);
      }
    }

    // Runs whether or not a YARN dependency exists.
    updateResourcesForTelemetryPublisher(resources, configData);
    return resources;
  }


  /**
   * Create directories for impala profiles if a TelemetryPublisher role exists.
   */
  @VisibleForTesting
  void updateResourcesForTelemetryPublisher(List<ResourceUnion> resources,
      Map<String, Object> configData) {

    // Requires an active entity manager on the current thread.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<DbService> services = cmfEM.findServicesByType("MGMT");
    if (services.isEmpty()) {
      // Management service is not required.
      return;
    }
    // Iterables.getOnlyElement throws IllegalArgumentException if more than one MGMT service
    // exists.
    DbService mgmtService = Iterables.getOnlyElement(services);
    DbRole tpRole = mgmtService
        .getSingleRoleWithType(MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.name());
    if (null == tpRole) {
      // TelemetryPublisher role is not required.
      return;
    }

    // E.g. a log dir of "/var/log/impalad" gives "/var/log/impalad/profiles".
    String profilesDir = ImpalaParams.IMPALAD_LOG_DIR.extract(configData) + "/profiles";
    // Created with the daemon's process user and group and octal mode 0755: owner
    // read/write/execute, group and others read/execute.
    resources.add(ResourcesUtil.newDirectoryResource(profilesDir,
        getProcessUser(configData),
        getProcessGroup(configData),
        0755));
  }

  private DbRole findMyNodeManager(DbRole impalad, DbService yarn) {
    // Returns the first role of the given YARN service on the impala daemon's host.
    for (DbRole r : impalad.getHost().getRoles()) {
      // Matches on service equality only; the role type is not checked, so any role of that YARN
      // service on the host is accepted.
      if (r.getService().equals(yarn)) {
        return r;
      }
    }
    return null;
  }

  @Override
  protected boolean showStatusLink(Map<String, Object> configData) {
    // The status link is shown only when the embedded web server is enabled.
    return ImpalaParams.IMPALAD_ENABLE_WEB_SERVER.extract(configData);
  }

  @Override
  public PathParamSpec getCertLocationParam(DbRole role) {
    return ImpalaParams.IMPALAD_WEBSERVER_SSL_CERT;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns an unmodifiable live view over both sets, not a copy.
    Set<ParamSpec<?>> params = Sets.union(ImpalaParams.IMPALAD_PARAMS, proposed);
    return params;
  }

  @Override
  public Set<ParamSpec<?>> getRoletypeParams() {
    return ImpalaParams.IMPALAD_ROLETYPE_PARAMS;
  }

  @Override
  public Map<String, String> getRequiredPrincipals(DbRole role, String instanceOverride) {
    Map<String, String> principals = super.getRequiredPrincipals(role, instanceOverride);

    // Adds principals needed when a load balancer is configured through IMPALAD_LOAD_BALANCER.
    addRequiredPrincipalsWithLoadBalancer(principals, role, ImpalaParams.IMPALAD_LOAD_BALANCER);

    return principals;
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    // Built fresh on every call and merged with the proposed generators at the end.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(ImpalaConfigFileDefinitions.HIVE, "hive-conf/hive-site.xml"));
    cfgs.add(new PropertiesConfigFileGenerator(ImpalaConfigFileDefinitions.LOG4J_PROPERTIES, "impala-conf/log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(ImpalaConfigFileDefinitions.IMPALAD_LOG_WHITELIST, "log-whitelist.json"));

    List<GenericConfigEvaluator> evals = Lists.newArrayList();
    evals.addAll(ImpalaConfigFileDefinitions.IMPALAD_EVALUATORS);
    evals.addAll(ImpalaConfigFileDefinitions.IMPALAD_SV_EVALUATORS);

    // One gflag file combines the regular and the safety-valve evaluators, written to
    // "impala-conf/impalad_flags".
    cfgs.add(new GflagConfigFileGenerator(evals, String.format("%s/%s",
        "impala-conf", IMPALAD_FLAG_FILE)));


    // The keytab name "impala.keytab" is also given to the Ranger and Atlas builders below, so
    // they must stay identical.
    cfgs.add(new KerberosKeytabGenerator("impala.keytab"));
    HtPasswordFileEvaluator htPasswdEval = new HtPasswordFileEvaluator(
        ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_USER,
        ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_PASSWD);
    // HTPASSWORD_FILE comes from the parent; the file is generated from the web server user and
    // password params.
    cfgs.add(new TextConfigFileGenerator(htPasswdEval, HTPASSWORD_FILE));

    // Navigator properties
    cfgs.add(MgmtConfigFileDefinitions.navigatorClientConfigGenerator(
        ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED,
        ImpalaParams.NAVIGATOR_EVENT_FILTER,
        ImpalaParams.NAVIGATOR_EVENT_TRACKER,
        ImpalaParams.NAVIGATOR_QUEUE_POLICY,
        ImpalaParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
        false,
        new ParamSpecEvaluator<>(
            ImpalaParams.IMPALAD_AUDIT_LOG_DIR)));

    // fair-scheduler.xml
    cfgs.add(new TextConfigFileGenerator(
        ImpalaConfigFileDefinitions.FAIR_SCHED_XML, FAIR_SCHEDULER_ALLOCATION_PATH));

    // llama-site.xml
    cfgs.add(new XMLConfigFileGenerator(
        ImpalaConfigFileDefinitions.LLAMA_SITE, LLAMA_SITE_PATH));

    // Same version check as in getConfigUpdateListeners and getRefreshableConfigFiles, keeping
    // lineage generation, listening and refresh aligned.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0.contains(serviceHandler.getVersion())) {
      // Navigator lineage properties.
      cfgs.add(MgmtConfigFileDefinitions.navigatorLineageClientConfigGenerator(
              ImpalaParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED,
              ImpalaParams.NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE,
              new ParamSpecEvaluator(ImpalaParams.IMPALAD_LINEAGE_LOG_DIR)));
    }

    // Telepub Profile
    cfgs.add(MgmtConfigFileDefinitions.telepubProfileClientConfigGenerator(
        ImpalaParams.ENABLE_TELEPUB_PROFILE_COLLECTION,
        new ParamSpecEvaluator<>(ImpalaParams.IMPALAD_LOG_DIR)));

    // sentry-site.xml
    if (serviceHandler.getVersion().atLeast(SentryServiceHandler.SINCE)) {
      // Written only for versions at least SentryServiceHandler.SINCE.
      cfgs.add(new XMLConfigFileGenerator(
              ImpalaConfigFileDefinitions.SENTRY_SITE,
              String.format("%s/%s", "impala-conf", "sentry-site.xml")));
    }

    // Add Ranger plugin config generators.
    RangerPluginConfigGenerators.BuildInfo info = new RangerPluginConfigGenerators.BuildInfo()
        .pluginType(RangerPluginParams.PluginType.HIVE)
        .enabledIfDependency(ImpalaParams.RANGER)
        .keytabFile("impala.keytab")
        .serviceType("IMPALA")
        .roleType(ImpalaServiceHandler.RoleNames.IMPALAD)
        .cacheDir(ImpalaParams.RANGER_POLICY_CACHE_DIR)
        .auditHdfsPath(ImpalaParams.RANGER_AUDIT_HDFS_PATH)
        .auditHdfsSpool(ImpalaParams.RANGER_AUDIT_HDFS_SPOOL)
        .auditSolrSpool(ImpalaParams.RANGER_AUDIT_SOLR_SPOOL)
        .useXForwardedIpaddress(ImpalaParams.RANGER_PLUGIN_USE_X_FORWARDED_IPADDRESS)
        .useTrustedPoxyIpaddress(ImpalaParams.RANGER_PLUGIN_TRUSTED_PROXY_IPADDRESS)
        .auditSafetyValve(ImpalaParams.RANGER_AUDIT_SAFETY_VALVE)
        .securitySafetyValve(ImpalaParams.RANGER_SECURITY_SAFETY_VALVE)
        .policymgrSSLSafetyValve(ImpalaParams.RANGER_POLICY_MGR_SSL_SAFETY_VALVE)
        .trustStoreFile(ImpalaParams.RANGER_TRUSTSTORE_FILE)
        .trustStorePassword(ImpalaParams.RANGER_TRUSTSTORE_PASSWORD);
    // Ranger plugin files go under "hadoop-conf", unlike the Atlas hook files, which go under
    // "impala-conf".
    RangerPluginConfigGenerators.addAll(info, "hadoop-conf", cfgs);

     // add atlas hooks config generator.
    AtlasHookConfigGenerators.BuildInfo buildInfo = new AtlasHookConfigGenerators.BuildInfo()
            .hookType(AtlasHookParams.HookType.IMPALA)
            .enabledIfDependency(ImpalaParams.ATLAS)
            .keytabFile("impala.keytab")
            .serviceType("IMPALA")
            .roleType(ImpalaServiceHandler.RoleNames.IMPALAD)
            .trustStoreFile(ImpalaParams.RANGER_TRUSTSTORE_FILE)
            .trustStorePassword(ImpalaParams.RANGER_TRUSTSTORE_PASSWORD)
            .psApplicationPropertiesSafetyValve(ImpalaParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE)
            ;

    // Atlas hook generators reuse the Ranger truststore params for their truststore settings.
    AtlasHookConfigGenerators.addAll(buildInfo, "impala-conf", cfgs);

    // Returns an unmodifiable union view; generators equal to one in proposed appear once.
    return Sets.union(cfgs, proposed);
  }

  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    // Copies the parent's listeners into a mutable set before adding this role's own.
    Set<ConfigUpdateListener> culs = Sets.newHashSet(super.getConfigUpdateListeners());

    // A change to any Navigator audit parameter triggers a CONFIGS refresh of the role.
    culs.add(new RefreshConfigListener(
        serviceProvider.getServiceHandlerRegistry(),
        serviceProvider.getHeartbeatRequester(), this,
        RefreshConfigListener.Refreshable.CONFIGS,
        // parameters
        ImpalaParams.NAVIGATOR_AUDIT_COLLECTION_ENABLED,
        ImpalaParams.NAVIGATOR_EVENT_FILTER,
        ImpalaParams.NAVIGATOR_EVENT_TRACKER,
        ImpalaParams.NAVIGATOR_QUEUE_POLICY,
        ImpalaParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE));

    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0.contains(serviceHandler.getVersion())) {
      // Lineage listener exists only where lineage files are generated (same version check).
      culs.add(new RefreshConfigListener(
        serviceProvider.getServiceHandlerRegistry(),
        serviceProvider.getHeartbeatRequester(), this,
        RefreshConfigListener.Refreshable.CONFIGS,
        // parameters
        ImpalaParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED,
        ImpalaParams.NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE));
    }

    // Each monitoring period parameter has its own listener, both refreshing CONFIGS.
    culs.add(new RefreshConfigListener(
        serviceProvider.getServiceHandlerRegistry(),
        serviceProvider.getHeartbeatRequester(), this,
        RefreshConfigListener.Refreshable.CONFIGS,
        // parameters
        MonitoringParams.IMPALAD_QUERY_MONITORING_PERIOD));

    culs.add(new RefreshConfigListener(
        serviceProvider.getServiceHandlerRegistry(),
        serviceProvider.getHeartbeatRequester(), this,
        RefreshConfigListener.Refreshable.CONFIGS,
        // parameters
        MonitoringParams.IMPALAD_QUERY_MONITORING_FULL_SYNC_PERIOD));

    return culs;
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    // Base refreshable files come first, then this role's additions in a fixed order.
    ImmutableList.Builder<String> builder = ImmutableList.builder();

    //include all base refreshable configs
    builder.addAll(super.getRefreshableConfigFiles());

    builder.add("cloudera-monitor.properties");
    builder.add("navigator.client.properties");
    // Matches the version check that adds the lineage generator.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0.contains(serviceHandler.getVersion())) {
      builder.add("navigator.lineage.client.properties");
    }
    // Same constants as the generator output paths, so these files are regenerated on refresh.
    builder.add(FAIR_SCHEDULER_ALLOCATION_PATH);
    builder.add(LLAMA_SITE_PATH);
    builder.add("telepub.client.properties");

    return builder.build();
  }

  /**
   * Add HTTP principal if the HS2 HTTP port is enabled.
   */
  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    Map<String, String> principalPrefixes = super.getPrincipalPrefixes(serviceVersion,
        role);

    try {
      // extract may throw ParamParseException, which is caught below.
      Long hs2HttpPort = ImpalaParams.IMPALAD_HS2_HTTP_PORT.extract(role);

      // Only a positive port enables HTTP, e.g. 28000 adds the HTTP prefix while null, 0 or a
      // negative value does not.
      if (hs2HttpPort != null && hs2HttpPort > 0) {
        // Add HTTP principal.
        principalPrefixes.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
      }
    } catch (ParamParseException ex) {
      // An unparseable port leaves the prefixes unchanged.
    }
    return principalPrefixes;
  }

  @Override
  public boolean isSlave() {
    // Always reports this role as a slave role.
    return true;
  }

  @Override
  protected ResourceManagementHandler constructResourceManagementHandler() {
    // The handler is built from the memory-limit params found among this role's config spec
    // params.
    return new BasicResourceManagementHandler(getMemoryLimitParams(getConfigSpec().getParams()));
  }

  @Override
  public boolean isJVMBased() {
    // The result is exactly the version check used for JAVA_TOOL_OPTIONS in
    // getEnvironmentForConcreteRole.
    if (ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE.supportsVersion(serviceHandler.getVersion())) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public String getKillScriptPath() {
    // Returns a templated path whose {{AGENT_COMMON_DIR}} placeholder is left for later
    // substitution.
    return "{{AGENT_COMMON_DIR}}/killparent.sh";
  }
}
