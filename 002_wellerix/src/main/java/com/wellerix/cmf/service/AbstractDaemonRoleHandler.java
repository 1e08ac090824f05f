package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRevision;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.rman.ResourceManagementUtils;
import com.wellerix.cmf.security.components.EnvironmentRedaction;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.config.EnvironmentParamSpec;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.HostNameEvaluator;
import com.wellerix.cmf.service.config.INIConfigFileGenerator;
import com.wellerix.cmf.service.config.MonitoringConfigFileDefinitions;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.RoleNameEvaluator;
import com.wellerix.cmf.service.config.StacksLogFileEvaluator;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.UrlEvaluator;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.enterprise.crypto.RandomUtils;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.common.Humanize;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for all daemon role handlers.  A daemon role handler knows how
 * to generate all the configuration/resource information common to all daemon
 * processes.
 */
public abstract class AbstractDaemonRoleHandler
    extends AbstractRoleHandler implements DaemonRoleHandler {
  private static final Logger LOG = LoggerFactory
      .getLogger(AbstractDaemonRoleHandler.class);
  // No value
  public static final String NONE = "none";

  // resource limits
  private NumericParamSpec rlimitFdsPS;
  // stacks collection
  private BooleanParamSpec stacksCollectionEnabledPS;
  private PathParamSpec stacksCollectionDirectoryPS;
  private DoubleParamSpec stacksCollectionFrequencyPS;
  private NumericParamSpec stacksCollectionDataRetentionPS;
  private StringEnumParamSpec stacksCollectionMethodPS;
  // jmap
  private BooleanParamSpec oomHeapDumpEnabledPS;
  private PathParamSpec oomHeapDumpDirectoryPS;
  // audit status checks
  private BooleanParamSpec auditStatusCheckEnabled;
  private NumericParamSpec auditFailureWindow;
  private DualThresholdParamSpec auditFailureThresholds;

  protected EnvironmentParamSpec envParamSpec;

  /**
   * The environment variable safety values are named: <roleName> +
   * ENV_SAFETY_VALVE_SUFFIX.
   */
  public static final String ENV_SAFETY_VALVE_SUFFIX = "_role_env_safety_valve";

  public static final String CM_ADD_TO_CP_DIRS = "CM_ADD_TO_CP_DIRS";

  private final static Release FIRST_JCEKS_PASSWORD_RELEASE = CdhReleases.CDH5_5_0;

  private final static int DEFAULT_JCEKS_PASSWORD_STRENGTH = 128;

  private final EnvironmentRedaction envRedactor =
      new EnvironmentRedaction();

  @VisibleForTesting
  public static final String STACK_MONITOR_PROPERTIES
      = "cloudera-stack-monitor.properties";
  public static final String CLOUDERA_MONITOR_PROPERTIES
      = "cloudera-monitor.properties";
  public static final String SERVICE_METRICS_PROPERTIES
      = "service-metrics.properties";
  public static final String CSD_MONITORING_PROPERTIES
    = "csd-monitoring.properties";

  protected AbstractDaemonRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public void initialize() {
    ProductState.Feature feature = getFeature();
    String authority = getDefaultAuthorityForParamSpecs();
    rlimitFdsPS = CommonParamSpecs.rlimitFdsBuilder()
        .feature(feature)
        .authority(authority).build();
    if (isJVMBased()) {
      oomHeapDumpEnabledPS = CommonParamSpecs.oomHeapDumpEnabled()
          .feature(feature)
          .authority(authority).build();
      oomHeapDumpDirectoryPS = CommonParamSpecs.oomHeapDumpDir()
          .feature(feature)
          .authority(authority).build();
    }
    if (isAuditable()) {
      auditStatusCheckEnabled = CommonParamSpecs.AUDIT_STATUS_CHECK_ENABLED
          .authority(authority).build();
      auditFailureWindow = CommonParamSpecs.AUDIT_FAILURE_WINDOW
          .authority(authority).build();
      auditFailureThresholds = CommonParamSpecs.AUDIT_FAILURE_THRESHOLDS
          .authority(authority).build();
    }
    if (supportsStacksCollection()) {
      stacksCollectionEnabledPS = CommonParamSpecs.stacksCollectionEnabled()
          .feature(feature)
          .authority(authority).build();
      stacksCollectionDirectoryPS = CommonParamSpecs
          .stacksCollectionDirectory()
          .feature(feature)
          .authority(authority).build();
      stacksCollectionFrequencyPS = CommonParamSpecs
          .stacksCollectionFrequency()
          .feature(feature)
          .authority(authority).build();
      stacksCollectionDataRetentionPS = CommonParamSpecs.
          stacksCollectionDataRetention()
          .feature(feature)
          .authority(authority).build();
      stacksCollectionMethodPS = CommonParamSpecs.stacksCollectionMethod(
          getDefaultStacksCollectionMethod(),
          getSupportedStacksCollectionMethods())
          .feature(feature)
          .authority(authority).build();
    }

    // The safety valve must exist before super.initialize(), because getParamSpecs requires it to
    // be non-null.
    envParamSpec = makeEnvSafetyValve();
    // The redaction rules call getJceksPasswordEnvVar(), so a subclass override of that method
    // must not depend on state it sets up later.
    setCommonEnvRedaction();
    super.initialize();
    // Standard commands are added after super.initialize(), so a STOP command a subclass
    // registered there is kept and no generic one replaces it.
    addStandardCommands();

    // Listen for updates to the role's kerberos principal name.
    StringParamSpec ps = (StringParamSpec) getConfigSpec()
        .getParam("kerberos_role_princ_name");
    // The listener is registered only when this role defines its own principal parameter;
    // otherwise the service-level principal is used.
    if (ps != null) {
      ConfigUpdateListener listener = new RoleKerbPrincConfigUpdateListener(
          this, ps, serviceProvider.getServiceHandlerRegistry());
      serviceProvider.getOperationsManager().addConfigUpdateListener(listener);
      cfgUpdateListeners.add(listener);
    }
  }

  /**
   * Generates a JCEKS password for the new role, then calls
   * onCreateForRole. Sub classes should override onCreateForRole.
   */
  @Override
  public final void onCreate(CmfEntityManager cmfEM, DbRole role) {
    // The password is generated before the subclass hook runs, so onCreateForRole already sees the
    // new value in the role's config.
    generateNewJceksPassword(cmfEM, role);
    onCreateForRole(cmfEM, role);
  }

  /**
   * Hook for role-specific implementation at creation time.
   */
  protected void onCreateForRole(CmfEntityManager cmfEM, DbRole role) {
  }

  /**
   * Generates a JCEKS password for the role at startup, then calls
   * onStartupForRole. Sub classes should override onStartupForRole.
   */
  @Override
  public final void onStartup(CmfEntityManager cmfEM, DbRole role) {
    // A fresh password is generated on every startup, not only at creation.
    generateNewJceksPassword(cmfEM, role);
    onStartupForRole(cmfEM, role);
  }

  /**
   * Hook for role-specific implementation at startup.
   */
  protected void onStartupForRole(CmfEntityManager cmfEM, DbRole role) {
  }

  /**
   * Make the environment safety valve for this role. The default
   * implementation simply generates an environment safety valve parameter using
   * the role name as the config name.
   */
  protected EnvironmentParamSpec makeEnvSafetyValve() {
    String roleName = getRoleName();
    String authority = getDefaultAuthorityForParamSpecs();
    String templateName = getEnvironmentSafetyValveTemplateName();

    return CommonParamSpecs.roleEnvSafetyValve(
        Humanize.humanizeRoleType(roleName), templateName, authority,
        getFeature());
  }

  /**
   * Commands that apply to nearly all daemon roles. These commands require some
   * knowledge of how services start/stop.
   */
  protected void addStandardCommands() {
    GenericBringUpRoleCommand bringUp = new GenericBringUpRoleCommand(this,
                                                                      serviceProvider);
    addRoleCommand(bringUp);

    BringUpDecommissionedRoleCommand bringUpDecommissioned =
        new BringUpDecommissionedRoleCommand(this, serviceProvider);
    addRoleCommand(bringUpDecommissioned);

    // If a class implements it's own bring down, use that and
    // don't create a new one.
    RoleCommandHandler<?> bringDown =
        getRoleCommand(CommandPurpose.STOP);
    if (bringDown == null) {
      bringDown = new GenericBringDownRoleCommand(this, serviceProvider);
      addRoleCommand(bringDown);
    }

    addRoleCommand(new AbstractRestartCommands.GenericRestartRoleCommand(this,
        bringDown, bringUp, serviceProvider));

    // LSOF command is available to all
    addRoleCommand(new RoleLsofCommand(this, serviceProvider));

    if (isJVMBased()) {
      // jstack and jmap
      addRoleCommand(new RoleJstackCommand(this, serviceProvider));
      addRoleCommand(new RoleJmapDumpCommand(this, serviceProvider));
      addRoleCommand(new RoleJmapHistoCommand(this, serviceProvider));
    }
  }

  /**
   * Get the default environment variables for the role: CDH_VERSION, the
   * JAVA_HOME override of the role's host (if any) and, when JCEKS password
   * generation is enabled, the JCEKS password.
   */
  protected Map<String, String> getDefaultEnvironmentVariables(
      DbRole role, Map<String, Object> configData) {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    builder.put("CDH_VERSION",
        String.valueOf(role.getService().getServiceVersion().major()));

    builder.putAll(CommandHelpers.getJavaHomeOverride(role.getHost()));


    String jceksPassword = getJceksPassword(configData);
    boolean generateJceksPassword;
    try {
      generateJceksPassword = SecurityParams.GENERATE_JCEKS_PASSWORD.extract(
          role.getService()).booleanValue();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // The variable is set only when generation is enabled for the service and the role actually
    // has a password value.
    if (generateJceksPassword && jceksPassword != null) {
      builder.put(getJceksPasswordEnvVar(), jceksPassword);
    }
    return builder.build();
  }

  /**
   * Get the merged service and role environment safety valves (if any).
   */
  private final Map<String, String> getEnvironmentSafetyValves(
      DbRole role, Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    EnvironmentParamSpec serviceSv = getServiceHandler()
        .getEnvironmentSafetyValveForService();
    if (null != serviceSv) {
      @SuppressWarnings("unchecked")
      Map<String, String> sv = serviceSv
          .extract(configData);
      if (null != sv) {
        env.putAll(sv);
      }
    }
    EnvironmentParamSpec roleSv = getEnvironmentSafetyValveForRole();
    if (null != roleSv) {
      @SuppressWarnings("unchecked")
      Map<String, String> sv = roleSv
          .extract(configData);
      // The role valve is merged after the service valve, so a key set in both takes the role's
      // value.
      if (null != sv) {
        env.putAll(sv);
      }
    }
    return env;
  }

  /**
   * Hook for a role to provide their own safety valve.
   * @return the role's custom environment safety valve.
   */
  public EnvironmentParamSpec getEnvironmentSafetyValveForRole() {
    return envParamSpec;
  }

  /**
   * Get the template name for the environment safety valve.
   */
  public String getEnvironmentSafetyValveTemplateName() {
    return getRoleName() + ENV_SAFETY_VALVE_SUFFIX;
  }

  /**
   * Get the complete processed environment of the process.
   */
  @Override
  public Map<String, String> getEnvironment(DbRole role, Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    // Order matters because later putAll calls overwrite earlier keys: defaults first, then
    // role-specific variables, then the navigator classpath, then the safety valves.
    env.putAll(getDefaultEnvironmentVariables(role, configData));
    //Get the role specific environment variables
    env.putAll(getEnvironmentForRole(role, configData));
    // Navigator plugin
    if (navigatorPluginRequired()) {
      addNavigatorPlugin(env,role);
    }
    // Safety valves go in last so that user-supplied values override every default, role-specific
    // and navigator entry with the same name.
    env.putAll(getEnvironmentSafetyValves(role, configData));
    return env;
  }

  /**
   * Hook to add daemon role-specific environment variables
   *
   * @return Map with environment key, value pairs
   */
  protected Map<String, String> getEnvironmentForRole(
      DbRole role, Map<String, Object> configData) {
    // By default, don't add any role-specific environment variables
    return Maps.newHashMap();
  }

  /**
   * Hook for roles that override navigatorPluginRequired
   *
   * @return True if the role requires the navigator plugin, or false
   */
  protected boolean navigatorPluginRequired() {
    // By default, don't modify role is specific environment variables
    return false;
  }

  private void addNavigatorPlugin(Map<String, String> env, DbRole role) {
    String navigator_plugin_dir = null;
    Release release = role.getService().getServiceVersion();

    // Versions are checked from oldest to newest, so each branch covers a half-open range: below
    // 5.7.0, then 5.7.0 up to 6.0.0, then 6.0.0 and later.
    if (release.lessThan(CdhReleases.CDH5_7_0)) {
      navigator_plugin_dir = "navigator/cdh5";
    }

    else if (release.lessThan(CdhReleases.CDH6_0_0)) {
      navigator_plugin_dir = "navigator/cdh57";
    }

    else {
      navigator_plugin_dir = "navigator/cdh6";
    }

    String plugins = env.get(CM_ADD_TO_CP_DIRS);
    // Check for pre-existing plugins
    plugins = plugins == null ? navigator_plugin_dir :
        plugins + " " + navigator_plugin_dir;
    env.put(CM_ADD_TO_CP_DIRS, plugins);
  }

  @Override
  public int getMinRunningInstanceCount() {
    return getMinInstanceCount();
  }

  @Override
  public final RoleState getDefaultState() {
    return RoleState.STOPPED;
  }

  @Override
  public final boolean isDaemon() {
    return true;
  }

  @Override
  public boolean isJVMBased() {
    return true;
  }

  private boolean isAuditable() {
    // An empty proposed set is used purely to look for an audit parameter in the role's or the
    // service's own specs.
    ImmutableSet<ParamSpec<?>> proposed = ImmutableSet.of();
    Set<ParamSpec<?>> roleParamSpecs = getDaemonParamSpecs(proposed);
    for (ParamSpec<?> ps : roleParamSpecs) {
      if ("navigator_audit_enabled".equals(
          ps.getTemplateName())) {
        return true;
      }
    }
    Set<ParamSpec<?>> serviceParamSpecs = serviceHandler.getParamSpecs(
        proposed);
    for (ParamSpec<?> ps : serviceParamSpecs) {
      if ("navigator_audit_enabled".equals(
          ps.getTemplateName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Determine the default stacks collection method. This function can be
   * overridden if desired.
   */
  protected String getDefaultStacksCollectionMethod() {
    // Only valid when stacks collection is supported. It is called from initialize() only under
    // that condition.
    Preconditions.checkState(supportsStacksCollection());
    return "jstack";
  }

  /**
   * Determine the list of supported stacks collection methods for this role.
   * This function can be overridden if desired.
   */
  protected Set<String> getSupportedStacksCollectionMethods() {
    Preconditions.checkState(supportsStacksCollection());
    return ImmutableSet.of("jstack");
  }

  /**
   * Return a config evaluator for the stacks collection servlet URL. This
   * function can be overridden if desired.
   */
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    return new HardcodedConfigEvaluator(
        "stacks_collection_servlet_url", "unsupported");
  }

  /**
   * Return a {@link UrlEvaluator} for stack collection servlet URL for the given UI path and the port, which is either
   * http or https, depending on the SSL configuration, which is service-dependent.
   *
   * @param urlPath the URL path of servlet relative to host, e.g. "/stacks"
   * @param portParamSpec the parameter specification for http or https port parameter
   * @return config evaluator for the stacks collection servlet URL
   */
  protected ConfigEvaluator getStacksServletURLConfigEvaluator(String urlPath, PortNumberParamSpec portParamSpec) {
    Preconditions.checkNotNull(urlPath);
    Preconditions.checkNotNull(portParamSpec);
    return getStacksServletURLConfigEvaluator(urlPath, new ParamSpecEvaluator(portParamSpec));
  }

  /**
   * Return a {@link UrlEvaluator} for stack collection servlet URL for the given UI path and the evaluator for
   * http or https port, which is either http or https, depending on the SSL configuration,
   * which is service-dependent.
   *
   * @param urlPath the URL path of servlet relative to host, e.g. "/stacks"
   * @param portEvaluator a evaluator which return a port number to the host
   * @return config evaluator for the stacks collection servlet URL
   */
  protected ConfigEvaluator getStacksServletURLConfigEvaluator(String urlPath, ConfigEvaluator portEvaluator) {
    Preconditions.checkNotNull(urlPath);
    Preconditions.checkNotNull(portEvaluator);

    return UrlEvaluator.builder("stacks_collection_servlet_url",
        new HostNameEvaluator(getServiceHandler().getServiceType(), getRoleTypeEnum()))
      .urlPath(urlPath)
      .required(true)
      .portEvaluator(portEvaluator)
      .build();
  }

  /**
   * Return a {@link UrlEvaluator} for stack collection servlet URL, which takes the HTTP SSL mode into consideration
   * (https or http).
   *
   * @param urlPath the URL path of servlet relative to host, e.g. "/stacks"
   * @return config evaluator for the stacks collection servlet URL
   */
  protected ConfigEvaluator getHadoopSSLAwareStacksServletURLConfigEvaluator(String urlPath) {
    Preconditions.checkNotNull(urlPath);
    return getStacksServletURLConfigEvaluator(urlPath,
        ConditionalEvaluator.builder()
            .checkCondition(HadoopSSLConfigFileDefinitions.hadoopSSLEnabled())
            .evaluators(new ParamSpecEvaluator(getWebUIHttpsPortParam()))
            .alternateEvaluators(new ParamSpecEvaluator(getWebUIHttpPortParam()))
            .build());
  }

  /**
   * Returns a Map of status links for a role.
   */
  @Override
  public Map<String, String> getStatusLinks(DbRole role) {
    Map<String, String> links = Maps.newHashMap();

    Integer port = getWebUIPort(role);
    // A missing port, or one of zero or less, produces no status link.
    if (port != null && port > 0) {
      String baseLink = HandlerUtil.formatHttpStatusLink(role, port, isWebUISSLEnabled(role));
      links.put("status",
          String.format("%s%s", baseLink, getHttpServerPath(role)));
    }
    return links;
  }

  /**
   * Returns the port for the Web UI by examining if SSL is enabled.
   */
  public Integer getWebUIPort(DbRole role) {
    PortNumberParamSpec portPs = isWebUISSLEnabled(role) ?
        getWebUIHttpsPortParam() : getWebUIHttpPortParam();
    if (portPs == null) {
      return null;
    }
    try {
      return portPs.extract(role).intValue();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the port parameter specification for non-SSL web UI port.
   *
   * The default behavior is to return null, which indicates
   * no non-SSL web UI port for a role.
   *
   * @return the port parameter for non-SSL web UI port
   */
  @Nullable
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return null;
  }

  /**
   * Returns the port parameter specification for SSL web UI port.
   *
   * The default behavior is to return null, which indicates
   * no SSL web UI port for a role.
   * @return the port parameter for SSL web UI port
   */
  @Nullable
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return null;
  }

  /**
   * Does a role use SSL to access the Web UI.
   */
  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    // If the handler can support a web UI and SSL, it should
    // return true.
    return false;
  }

  @Override
  protected Set<PortNumberParamSpec> getInactivePorts(DbRole role) {
    Set<PortNumberParamSpec> inactivePorts = super.getInactivePorts(role);
    PortNumberParamSpec httpPort = getWebUIHttpPortParam();
    PortNumberParamSpec httpsPort = getWebUIHttpsPortParam();
    // When both ports exist and are distinct specs, the one not in use for the current SSL mode is
    // marked inactive, so addDefaultResources reserves no listen resource for it.
    if (httpPort != null && httpsPort != null && httpPort != httpsPort) {
      inactivePorts.add(isWebUISSLEnabled(role) ? httpPort : httpsPort);
    }
    return inactivePorts;
  }

  /**
   * A hook for specializing the server path provided in the status link for
   * viewing the Web UI.
   */
  protected String getHttpServerPath(DbRole role) {
    return "";
  }

  /**
   * Make the process name for the role.
   */
  @Override
  public String makeProcessName(DbRole r) {
    // The role type must match this handler, so the name is derived from this handler's own type,
    // for example "hdfs-DATANODE".
    Preconditions.checkArgument(getRoleName().equals(r.getRoleType()));
    return String.format("%s-%s", serviceHandler.getServiceType().toLowerCase(),
                         getRoleName());
  }

  /**
   * Return a list of parameter used to compute monitored directories. Override
   * this method to include directories monitored by the role monitoring
   * component.
   *
   * The parameter spec can be any {@code PathParamSpec}, {@code
   * PathListParamSpec} or {@code PrefixedPathListParamSpec}.
   */
  protected ImmutableSet getMonitoredDirectoriesParamSpecs() {
    return ImmutableSet.of();
  }

  public static class MonitoredDirectory {
    @JsonProperty
    public final String path;

    @JsonProperty
    public final String type;

    public MonitoredDirectory(String type, String path) {
      Preconditions.checkNotNull(type);
      Preconditions.checkNotNull(path);

      this.type = type;
      this.path = path;
    }
  }

  /**
   * Get a list of directories to be monitored for this role.
   *
   * The list consists of {@link MonitoredDirectory} objects which
   * consist of a type to label different directories with,
   * and the path to the directory.
   */
  @Override
  public List<MonitoredDirectory> getMonitoredDirectories(DbRole role,
                                                          Map<String, Object> configs) {
    ImmutableSet<ParamSpec> psList = getMonitoredDirectoriesParamSpecs();
    if (psList.isEmpty()) {
      // Returns null rather than an empty list when no parameters are declared. Callers must
      // handle null.
      return null;
    } else {
      List<MonitoredDirectory> directories = Lists.newArrayList();
      for (ParamSpec ps : psList) {
        if (ps instanceof PathParamSpec) {
          String dir = (String) ps.extract(configs);
          // Null or empty paths are skipped, so an unset directory parameter is not monitored.
          // Other parameter types are ignored.
          if ((dir != null) && (!dir.isEmpty())) {
            directories.add(new MonitoredDirectory(ps.getTemplateName(), dir));
          }
        } else if (ps instanceof PathListParamSpec || ps instanceof PrefixedPathListParamSpec) {
          List<String> dirList;
          if (ps instanceof PathListParamSpec) {
            dirList = (List<String>) ps.extract(configs);
          } else {
            dirList = ((PrefixedPathListParamSpec) ps).extractPaths(configs);
          }
          if (dirList == null) {
            continue;
          }
          for (String dir : dirList) {
            if ((dir != null) && (!dir.isEmpty())) {
              directories.add(new MonitoredDirectory(ps.getTemplateName(), dir));
            }
          }
        }
      }

      return directories;
    }
  }

  @Override
  public final String getLogDirectory(DbRole role) {
    PathParamSpec ps = getLogDirParamSpec();
    if (ps == null) {
      return null;
    }
    try {
      // Returns null on a parse failure instead of throwing, so a bad log directory value only
      // logs a warning.
      return ps.extractFromStringMap(role.getConfigsMap(),
          role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      LOG.warn(String.format(
          "Unable to parse log directory for %s: %s ",
          role.getRoleType(), role.getName()), e);
      return null;
    }
  }

  /**
   * Gets OOM heap dump enabled param spec
   */
  public BooleanParamSpec getOomHeapDumpEnabledParam() {
    return oomHeapDumpEnabledPS;
  }

  /**
   * Returns whether role has heap dump enabled
   */
  private boolean getHeapDumpEnabled(DbRole role) {
    try {
      if (oomHeapDumpEnabledPS == null) {
        return false;
      }
      boolean heapDumpEnabled = oomHeapDumpEnabledPS
          .extractFromStringMap(role.getConfigsMap(),
              role.getService().getServiceVersion());
      return heapDumpEnabled;
    } catch (ParamParseException pe) {
      LOG.error(String.format("Unable to parse heap dump enabled config for %s:%s",
          role.getRoleType(), role.getName()), pe);
      // return default value of false
      return false;
    }
  }

  /**
   * Gets OOM heap dump directory param spec
   */
  public PathParamSpec getOomHeapDumpDirectoryParam() {
    return oomHeapDumpDirectoryPS;
  }

  /**
   * Returns heap dump directory dir as set in config/default values, or null
   */
  public String getHeapDumpDir(DbRole role) {
    try {
      if (oomHeapDumpDirectoryPS == null) {
        return null;
      }
      String heapDumpDirParamValue = oomHeapDumpDirectoryPS
          .extractFromStringMap(role.getConfigsMap(),
              role.getService().getServiceVersion());
      return heapDumpDirParamValue;
    } catch (ParamParseException pe) {
      LOG.error(String.format("Unable to parse heap dump dir config for %s:%s",
          role.getRoleType(), role.getName()), pe);
      // return default value of null
      return null;
    }
  }

  public final String getHeapDumpFile(DbRole role) {
    String heapDumDir = getHeapDumpDir(role);
    // Both conditions must hold: dumps are enabled and a directory is known.
    if (getHeapDumpEnabled(role) && heapDumDir != null) {
      StringBuilder heapDumpFile = new StringBuilder();
      heapDumpFile.append(role.getService().getName());
      heapDumpFile.append("_");
      heapDumpFile.append(role.getName());
      // The {{PID}} placeholder stays literal, to be replaced at process run time. For example,
      // service "hdfs1" and role "dn1" give "<dir>/hdfs1_dn1_pid{{PID}}.hprof".
      heapDumpFile.append("_pid{{PID}}.hprof");
      // ugly hack to replace PID at run time
      String headDumpPath = new File(heapDumDir, heapDumpFile.toString())
        .getPath();
      return headDumpPath;
    }
    return null;
  }

  @Override
  public StringParamSpec getProcessUserParamSpec() {
    StringParamSpec roleSpecific =
        (StringParamSpec) getConfigSpec().getParam("process_username");
    // A role-level parameter takes precedence over the service-level one.
    return roleSpecific != null ? roleSpecific : serviceHandler.getProcessUserParamSpec();
  }

  @Override
  public StringParamSpec getKerberosPrincipalParamSpec() {
    // If there is a role-specific principal name, use that instead.
    StringParamSpec roleSpecific =
        (StringParamSpec) getConfigSpec()
            .getParam("kerberos_role_princ_name");
    return roleSpecific != null ? roleSpecific : serviceHandler.getKerberosPrincipalParamSpec();
  }

  @Override
  public StringParamSpec getProcessGroupParamSpec() {
    // If there is a role-specific group name, use that instead.
    StringParamSpec roleSpecific =
        (StringParamSpec) getConfigSpec().getParam("process_groupname");
    return roleSpecific != null ? roleSpecific :
        serviceHandler.getProcessGroupParamSpec();
  }

  @Override
  public String getProcessUser(Map<String, Object> configData) {
    return getProcessUserParamSpec().extract(configData);
  }

  @Override
  public String getProcessUserFromStringMap(Map<String, String> configData) {
    try {
      return getProcessUserParamSpec().extractFromStringMap(configData,
        serviceHandler.getVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getProcessGroup(Map<String, Object> configData) {
    return getProcessGroupParamSpec().extract(configData);
  }

  @Override
  public String getProcessGroupFromStringMap(Map<String, String> configData) {
    try {
      return getProcessGroupParamSpec().extractFromStringMap(configData,
        serviceHandler.getVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Add any resources that are common to all daemons.
   */
  protected List<ResourceUnion> addDefaultResources(DbRole role,
      Map<String, Object> configData) {
    List<ResourceUnion> resources = Lists.newArrayList();
    Set<PortNumberParamSpec> inactivePortParamSpecs = getInactivePorts(role);
    for (ParamSpec<?> p : getConfigSpec().getParams()) {
      // The stacks directory gets a resource even when it is not configured.
      if (p.getId().equals(CommonParamSpecs.STACKS_COLLECTION_DIRECTORY)) {
        addResourcesForPathParamSpec(resources, role, configData, (PathParamSpec) p);
        continue;
      }
      // Any other parameter that is unset creates no resource.
      if (p.extract(configData) == null) {
        continue;
      }

      if (p instanceof PathParamSpec) {
        addResourcesForPathParamSpec(resources, role, configData, (PathParamSpec) p);
      } else if (p instanceof PathListParamSpec) {
        addResourcesForPathListParamSpec(resources, role, configData, (PathListParamSpec) p);
      } else if (p instanceof PrefixedPathListParamSpec) {
        addResourcesForPrefixedPathListParamSpec(resources, role, configData, (PrefixedPathListParamSpec) p);
      } else if (p instanceof PortNumberParamSpec) {
        PortNumberParamSpec portNumPS = (PortNumberParamSpec) p;
        // Don't consider this port if it's outbound or it's inactive.
        if (!portNumPS.isOutbound() &&
                !inactivePortParamSpecs.contains(portNumPS)) {
          addResourcesForPortNumberParamSpec(resources, role, configData, (PortNumberParamSpec) p);
        }
      }
    }
    return resources;
  }

  /**
   * Do not override this method. The correct extension point is
   * addDefaultResources.
   */
  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    List<ResourceUnion> resources = Lists.newArrayList();
    resources.addAll(
        ResourceManagementUtils.makeResources(role, getConfigSpec(), configData));
    resources.add(makeRLimitsResource(configData));
    ScmParamTrackerStore paramTrackerStore = serviceProvider.getScmParamTrackerStore();
    // If we have autoTLS, let's apply the certificate permission changes.
    if (paramTrackerStore.get(ScmParams.AUTO_TLS_SERVICES).equals(ScmParams.AutoTLSServicesType.ALL)) {
      for (Map.Entry<String, Integer> entry : AutoTLSPathParamSpecEvaluator.TLS_CERT_PERMISSION_MAP.entrySet()) {
        String path = entry.getKey();
        Integer mode = entry.getValue();
        resources.add(ResourcesUtil.newInstalledFileResource(path,
            path, getProcessUser(configData), getProcessGroup(configData),
            mode));
      }
    }
    // Resources are built in a fixed order: resource management, rlimits, auto-TLS certificates,
    // then per-parameter defaults.
    resources.addAll(addDefaultResources(role, configData));
    return resources;
  }

  protected final ResourceUnion makeRLimitsResource(Map<String, Object> configData) {
    ImmutableMap.Builder<ResourcesUtil.RLimitType, Long> builder = ImmutableMap.builder();
    for (Map.Entry<ResourcesUtil.RLimitType, NumericParamSpec> entry : getRLimitParams().entrySet()) {
      Long value = entry.getValue().extract(configData);
      // An unset rlimit is left out, so the resource carries only the limits that were configured.
      if (null != value) {
        builder.put(entry.getKey(), value);
      }
    }
    return ResourcesUtil.newRLimitsResource(builder.build());
  }

  /**
   * Return the RLimit parameters for this role.
   */
  protected Map<ResourcesUtil.RLimitType, NumericParamSpec> getRLimitParams() {
    return ImmutableMap.of(ResourcesUtil.RLimitType.FDS, rlimitFdsPS);
  }

  @Override
  public void updateRefreshableConfigFiles(DbRole role,
      byte[] updatedConfigurationData) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(updatedConfigurationData);
    // Callers must only use this for roles that declare at least one refreshable file.
    Preconditions.checkArgument(!getRefreshableConfigFiles().isEmpty());
    DbProcess process = getDaemonProcess(role);
    Map<String, byte[]> unzippedNewFiles, unzippedOldFiles;
    try {
      unzippedNewFiles = ZipUtil.unzipToBytes(updatedConfigurationData);
      unzippedOldFiles = ZipUtil.unzipToBytes(
          process.getConfigurationDataCoercingNull());
    } catch (IOException e) {
      throw new RuntimeException("Unable to refresh role config files " + role, e);
    }

    // Only the refreshable entries are replaced. Every other file in the previous zip is kept byte
    // for byte, and a refreshable file missing from the new data keeps its old content.
    for (String fileName : getRefreshableConfigFiles()) {
      byte[] refreshedFile = unzippedNewFiles.get(fileName);
      if (refreshedFile == null) {
        LOG.warn("Refreshable file {} is not being generated.", fileName);
        continue;
      }
      unzippedOldFiles.put(fileName, refreshedFile);
    }

    process.setConfigurationData(ZipUtil.toZipFromBytes(unzippedOldFiles));
    // The generation counter is bumped so a change to the configuration data can be detected.
    process.incrementConfigurationDataGeneration();
  }

  @Override
  public void updateDynamicResources(DbRole role, Map<String, Object> confData) {
    DbProcess process = getDaemonProcess(role);
    List<ResourceUnion> newResources = makeResources(role, confData);
    Collection<ResourceUnion> newDynamicResources = Collections2.filter(newResources, new Predicate<ResourceUnion>() {
      @Override
      public boolean apply(ResourceUnion input) {
        return input.getDynamic();
      }
    });

    List<ResourceUnion> oldResources = process.getResources();
    Collection<ResourceUnion> oldNonDynamicResources = Collections2.filter(oldResources, new Predicate<ResourceUnion>() {
      @Override
      public boolean apply(ResourceUnion input) {
        return !input.getDynamic();
      }
    });

    List<ResourceUnion> updatedResources = Lists.newArrayList();
    // Static resources from the last deploy are kept, and only the dynamic ones are rebuilt from
    // the current config.
    updatedResources.addAll(oldNonDynamicResources);
    updatedResources.addAll(newDynamicResources);
    process.setResources(updatedResources);
  }

  private DbProcess getDaemonProcess(DbRole role) {
    // Throws rather than returning null when the role has no process with the expected name.
    DbProcess process = DbProcess.getNamedProcess(role.getImmutableProcesses(), makeProcessName(role));
    if (process == null) {
      throw new RuntimeException("Could not find daemon process for role " + role.getName());
    }
    return process;
  }

  @Override
  public boolean requiresInternalUser(DbRole role) {
    return false;
  }

  @Override
  public UserRole getInternalUserRole(DbRole role) {
    return UserRole.ROLE_USER;
  }

  /**
   * Return the set of non-idempotent configuration files.
   */
  @Override
  public final Set<String> getNonIdempotentConfigFiles(DbRole role) {
    Set<String> proposed = ImmutableSet.of();
    return getNonIdempotentConfigFilesForRole(proposed, role);
  }

  protected Set<String> getNonIdempotentConfigFilesForRole(Set<String> proposed,
      DbRole role) {
    return proposed;
  }

  /**
   * List of config files that can be refreshed independently, without
   * restarting the role.
   */
  @Override
  public List<String> getRefreshableConfigFiles() {
    ImmutableList.Builder<String> b = ImmutableList.builder();
    if (supportsStacksCollection()) {
      b.add(STACK_MONITOR_PROPERTIES);
    }
    return b.build();
  }

  protected final void addResourcesForPortNumberParamSpec(
      List<ResourceUnion> resources,
      DbRole role,
      Map<String, Object> configData,
      PortNumberParamSpec ps) {
    // Assumes the port value is non-null. addDefaultResources only calls this after checking that.
    resources.add(
        ResourcesUtil.newTcpListenResource(getIpAddressForRole(role),
            ps.extract(configData).intValue()));
  }

  protected final void addResourcesForPathListParamSpec(
      List<ResourceUnion> resources,
      DbRole role,
      Map<String, Object> configData,
      PathListParamSpec ps) {
    List<String> val = ps.extract(configData);
    // Assumes the extracted list is non-null, which addDefaultResources checks before calling.
    for (String path : val) {
      addResourceForPath(role, resources, path, ps.getMode(), ps.getPathType(), configData);
    }
  }

  protected final void addResourcesForPrefixedPathListParamSpec(
      List<ResourceUnion> resources,
      DbRole role,
      Map<String, Object> configData,
      PrefixedPathListParamSpec ps) {
      List<String> paths = ps.extractPaths(configData);
      // A null path list adds nothing.
      if(paths!=null){
        for (String path: paths) {
          addResourceForPath(role, resources, path, ps.getMode(), ps.getPathType(), configData);
        }
      }
  }


  @Override
  protected ResourceUnion addResourceForPath(
      DbRole role,
      List<ResourceUnion> resources,
      String path,
      int mode,
      PathParamSpec.PathType pathType,
      Map<String,Object> configData) {
    ResourceUnion resource = null;
      switch(pathType){
        case LOG_DIR:
          resource = ResourcesUtil.newLogDirectoryResource(path,
              getProcessUser(configData),
              getProcessGroup(configData), mode);
          resources.add(resource);
          break;
        case LOCAL_DATA_DIR:
        case LOCAL_MANAGED_DIR:
          resource = ResourcesUtil
              .newDirectoryResource(path, getProcessUser(configData),
                  getProcessGroup(configData), mode);
          resources.add(resource);
          break;
        case HEAP_DUMP_DIR:
          // /tmp is not managed as a resource
          if (!"/tmp".equals(path)) {
            resource = ResourcesUtil
                .newHeapDumpDirectoryResource(path, getProcessUser(configData),
                    getProcessGroup(configData), mode);
            resources.add(resource);
          }
          break;
        case STACKS_DIR:
          // A null stacks path falls back to the default directory. If that is also null, no
          // resource is added.
          if (path == null) {
            path = StacksLogFileEvaluator.getDefaultStacksDirectory(this, role);
          }
          if (path != null) {
            resource = ResourcesUtil
                .newStacksDirectoryResource(path, getProcessUser(configData),
                    getProcessGroup(configData), mode);
            resources.add(resource);
          }
          break;
        default:
          // Noop. We don't have to do anything for other paths.
          break;
      }
    return resource;
  }

  protected List<ResourceUnion> makePortResources(DbRole role,
      Map<String, Object> configData) {
    List<ResourceUnion> resources = Lists.newArrayList();
    HostResources hr = new HostResources();
    computePortResources(hr, role, configData);
    for (HostResources.PortResource pr : hr.getPorts()) {
      resources.add(ResourcesUtil.newTcpListenResource(
          getIpAddressForRole(role), pr.getPort()));
    }

    return resources;
  }

  /**
   * Returns the IP address of the role's host for clusters older than CDH 7,
   * otherwise "0.0.0.0" (INADDR_ANY, listen on all interfaces).
   */
  private String getIpAddressForRole(DbRole role) {
    DbCluster cluster = role.getService().getCluster();

    // A role whose service has no cluster also binds to 0.0.0.0. Only a cluster older than CDH 7
    // uses the host's own IP.
    if (cluster != null && !cluster.getCdhVersion().atLeast(CdhReleases.CDH7_0_0)) {
      return role.getHost().getIpAddress();
    } else {
      return "0.0.0.0";
    }
  }


  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    ProductState.Feature feature = getFeature();
    String authority = getDefaultAuthorityForParamSpecs();
    ImmutableSet.Builder<ParamSpec<?>> daemonProposed =
        new ImmutableSet.Builder<ParamSpec<?>>();

    ParamSpec<?> autoRestartPS = CommonParamSpecs.processAutoRestartBuilder(
        shouldAutoRestartByDefault())
        .feature(feature)
        .authority(authority).build();
    daemonProposed.add(autoRestartPS);

    ParamSpec<?> startSecsPS = CommonParamSpecs.processStartSecsBuilder(
        startSecsDefault())
        .feature(feature)
        .authority(authority).build();
    daemonProposed.add(startSecsPS);

    ParamSpec<?> startRetriesPS =
        CommonParamSpecs.processStartRetriesBuilder(
            startRetriesDefault())
            .feature(feature)
            .authority(authority).build();
    daemonProposed.add(startRetriesPS);

    ParamSpec<?> shouldMonitorPS = CommonParamSpecs.processShouldMonitorBuilder()
        .feature(feature)
        .authority(authority).build();
    daemonProposed.add(shouldMonitorPS);

    daemonProposed.add(CommonParamSpecs.buildMetricFilterParamSpec(authority));

    if (isJVMBased()) {
      // These heap-dump specs exist only when isJVMBased() was true during initialize(). The
      // result must stay the same between the two calls, or null would be added here.
      daemonProposed.add(oomHeapDumpEnabledPS);

      daemonProposed.add(oomHeapDumpDirectoryPS);

      daemonProposed.add(CommonParamSpecs.oomSigKillEnabled()
          .feature(feature)
          .authority(authority).build());
    }

    // isAuditable() calls getDaemonParamSpecs, so a subclass implementing that method must not
    // call back into getParamSpecs, or the calls recurse.
    if (isAuditable()) {
      daemonProposed.add(auditStatusCheckEnabled);
      daemonProposed.add(auditFailureWindow);
      daemonProposed.add(auditFailureThresholds);
    }

    if (supportsStacksCollection()) {
      daemonProposed.add(stacksCollectionEnabledPS);
      daemonProposed.add(stacksCollectionDirectoryPS);
      daemonProposed.add(stacksCollectionFrequencyPS);
      daemonProposed.add(stacksCollectionDataRetentionPS);
      daemonProposed.add(stacksCollectionMethodPS);
    }

    daemonProposed.addAll(getRLimitParams().values());
    // Caller-proposed specs are added after the daemon defaults. The builder is a set, so an
    // identical spec appears only once.
    daemonProposed.addAll(proposed);

    EnvironmentParamSpec sv = getEnvironmentSafetyValveForRole();
    // Fails fast if a subclass's makeEnvSafetyValve or getEnvironmentSafetyValveForRole returned
    // null.
    Preconditions.checkNotNull(sv);
    daemonProposed.add(getEnvironmentSafetyValveForRole());

    // Add log4j or logback parameters if applicable
    switch (getLogFileType()) {
    case LOG4J:
      String roleName = Humanize.humanizeRoleType(getRoleName());
      daemonProposed.addAll(makeLog4jParamSpecs(roleName, feature, authority));
      break;

    case LOGBACK:
      roleName = Humanize.humanizeRoleType(getRoleName());
      daemonProposed.addAll(makeLogbackParamSpecs(roleName, feature, authority));
      break;
    default:
      break;
    }

    // The JCEKS password parameter is offered only for service versions at or after CDH 5.5.0.
    if (serviceHandler.getVersion().atLeast(FIRST_JCEKS_PASSWORD_RELEASE)) {
      daemonProposed.add(SecurityParams.jceksPasswordParamSpec(getAuthorityForPowerState()));
    }

    return getDaemonParamSpecs(daemonProposed.build());
  }

  /**
   * Hook for subclasses to add their own parameters to the proposed set.
   * @param proposed the parameters common to all daemon roles.
   * @return the complete set of ParamSpecs for the role.
   */
  protected abstract Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed);

  protected boolean shouldAutoRestartByDefault() {
    return false;
  }

  protected long startSecsDefault() {
    return 20L;
  }

  protected long startRetriesDefault() {
    return 3L;
  }

  @Override
  public final boolean supportsLogSearch() {
    // Log search is offered only for the LOG4J and LOGBACK style log types.
    return getLogFileType() != LogSearcher.LogFileType.NONE
        && getLogFileType() != LogSearcher.LogFileType.OTHER;
  }

  @Override
  public boolean supportsStacksCollection() {
    return isJVMBased();
  }

  @Override
  protected ImmutableSet<ConfigFileGenerator> getCommonConfigFileGenerators() {
    ImmutableSet.Builder<ConfigFileGenerator> builder = ImmutableSet.builder();
    builder.addAll(super.getCommonConfigFileGenerators());
    builder.add(MonitoringConfigFileDefinitions.
        getMonitorPropertiesGenerator(this, getRoleName().toLowerCase()));
    if (getServiceHandler().includeMetricsInConfigFiles()) {
      builder.add(new TextConfigFileGenerator(new ServiceDefinedMetricsEvaluator(),
              SERVICE_METRICS_PROPERTIES));
    }
    if (supportsStacksCollection()) {
      builder.add(new INIConfigFileGenerator(ImmutableList.<ConfigEvaluator>
              of(new RoleNameEvaluator("rolename"),
              new ParamSpecEvaluator(stacksCollectionEnabledPS),
              new ParamSpecEvaluator(stacksCollectionFrequencyPS),
              new ParamSpecEvaluator(stacksCollectionDataRetentionPS),
              new ParamSpecEvaluator(stacksCollectionMethodPS),
              new StacksLogFileEvaluator(),
              ConditionalEvaluator.builder()
                  .expectedValue(stacksCollectionMethodPS,
                      "servlet")
                  .evaluators(getStacksServletURLConfigEvaluator())
                  .build()), "stacks", STACK_MONITOR_PROPERTIES));
    }
    // The redaction policy file is generated only for service versions at or after CDH 5.4.0.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_4_0)) {
      builder.add(CoreConfigFileDefinitions.REDACTION_POLICY_FILE);
    }
    return builder.build();
  }

  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    ImmutableSet.Builder<ConfigUpdateListener> builder
        = ImmutableSet.builder();
    builder.addAll(super.getConfigUpdateListeners());

    if (supportsStacksCollection()) {
      builder.add(new RefreshConfigListener(
              serviceProvider.getServiceHandlerRegistry(),
              serviceProvider.getHeartbeatRequester(),
              this,
              RefreshConfigListener.Refreshable.CONFIGS,
              stacksCollectionEnabledPS,
              stacksCollectionFrequencyPS,
              stacksCollectionDataRetentionPS,
              stacksCollectionMethodPS,
              stacksCollectionDirectoryPS));

      // Changing the stacks directory refreshes both the stacks config file and the directory
      // resource.
      builder.add(
          new RefreshConfigListener(serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(),
          this, RefreshConfigListener.Refreshable.RESOURCES,
          stacksCollectionDirectoryPS));
    }

    return builder.build();
  }

  @Override
  public final String getKerberosPrincipalName(DbRole role) {
    StringParamSpec ps = (StringParamSpec)  getConfigSpec()
        .getParam("kerberos_role_princ_name");
    if (ps == null) {
      return serviceHandler.getKerberosPrincipalName(role.getService());
    }
    try {
      return ps.extractFromStringMap(role.getConfigsMap(),
                                     role.getService().getServiceVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public final String getHdfsUser(DbRole role) {
    // With credentials required, the Kerberos principal is used as the HDFS user; otherwise the
    // process user is used.
    if (requiresCredentials(CmfEntityManager.currentCmfEntityManager(),
                            role)) {
      return getKerberosPrincipalName(role);
    } else {
      return getProcessUserFromStringMap(role.getConfigsMap());
    }
  }

  @SuppressWarnings("unchecked")
  protected ParamSpec<String> getJceksPasswordPS() {
    return (ParamSpec<String>) getConfigSpec().getParam(
        "role_jceks_password");
  }

  protected final String generateJceksPasswordImpl(CmfEntityManager cmfEM, DbRole role,
      ParamSpec<String> outParamSpec) {
    OperationsManager om = serviceProvider.getOperationsManager();
    // When generation is disabled, NONE is both returned and stored, so the parameter always holds
    // a value after this call.
    String password = NONE;
    boolean generateJceksPassword;
    try {
      generateJceksPassword =
          SecurityParams.GENERATE_JCEKS_PASSWORD.extract(
              role.getService()).booleanValue();
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    if (generateJceksPassword) {
      password = RandomUtils.getRandomPassword(
          DEFAULT_JCEKS_PASSWORD_STRENGTH);
    }
    // A null outParamSpec still returns a password but persists nothing. Otherwise the write is
    // grouped under an internal config revision for this role.
    if (null != outParamSpec) {
      om.beginConfigWork(cmfEM,
          DbRevision.InternalRevisions._INTERNAL_JCEKS_PASSWORD_REVISION_.createRevisionMessage(role.getDisplayName()),
          false);
      om.setConfig(cmfEM, outParamSpec,
          password, role.getService(), role, null, null, null);
    }
    return password;
  }

  /**
   * Generate a new JCEKS password for a role.
   */
  protected void generateNewJceksPassword(CmfEntityManager cmfEM, DbRole role) {
    if (null != getJceksPasswordPS()) {
      generateJceksPasswordImpl(cmfEM, role, getJceksPasswordPS());
    }
  }

  @Override
  public String getJceksPassword(Map<String, Object> configData) {
    ParamSpec<String> jceksPasswordPS = getJceksPasswordPS();
    if (null != jceksPasswordPS) {
      return jceksPasswordPS.extract(configData);
    }
    return null;
  }

  @Override
  public String getJceksPassword(ConfigValueProvider provider) {
    ParamSpec<String> jceksPasswordPS = getJceksPasswordPS();
    if (null != jceksPasswordPS) {
      try {
        return jceksPasswordPS.extract(provider);
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }
    return null;
  }

  /**
   * Registers redaction of key/trust store passwords and of the JCEKS
   * password environment variable.
   */
  private void setCommonEnvRedaction() {
    // The key/trust store rule keeps the option name (group 1) and masks its value, so
    // "keyStorePassword=abc" becomes "keyStorePassword=******". The JCEKS variable is registered
    // with a null replacement, leaving how it is masked to EnvironmentRedaction.
    addEnvRedactionRegex("((key|trust)StorePassword)=([^ ])*", "$1=******");
    addEnvRedactionRegex(getJceksPasswordEnvVar(), null);
  }

  /**
   * Returns the name of the environment variable containing the JCEKS
   * password. Override if the actual variable is different.
   *
   * @return name of environment variable containing JCEKS password
   */
  protected String getJceksPasswordEnvVar() {
    return "HADOOP_CREDSTORE_PASSWORD";
  }

  protected void addEnvRedactionRegex(String regex, String replace) {
    envRedactor.add(regex,replace);
  }

  @Override
  public Map<String, String> redactEnvironment(Map<String, String> env) {
    return envRedactor.redact(env);
  }

  protected void addMetricsSampleFileLocationResourceIfNeeded(
      PathParamSpec pathParamSpec, HostResources hr, DbRole role,
      Map<String,Object> props) {
    // Parameters that do not apply to this service version add no path.
    if (!pathParamSpec.supportsVersion(role.getService().getServiceVersion())) {
      return;
    }
    String path = pathParamSpec.extract(props);
    // Get the default value
    if (path == null) {
      // If the parameter is unset, the default location is used. A null default adds nothing.
      path = MetricsSampleFileLocationEvaluator
          .getDefaultMetricsSampleFileLocation(this, role);
    }
    if (path != null) {
      hr.addPath(role, pathParamSpec.getDisplayName(), path);
    }
  }

  @Override
  public boolean allowWithStartIfUncommissioned(DbRole role) {
    return false;
  }

  @Override
  public Map<String, String> getExtendedVariables(
      ConfigEvaluationContext context) {
    return ImmutableMap.of();
  }
}
