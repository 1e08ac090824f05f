package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HardcodedIndependentConfigsEvaluator;
import com.wellerix.cmf.service.config.HostNameEvaluator;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.UrlEvaluator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Abstract base class that implements common functionality for java
 * roles hosted in the Cloudera Manager service, such as the Service Monitor.
 */
public abstract class BaseMgmtRoleHandler extends AbstractDaemonRoleHandler {

  /**
   * Every management role runs through this one wrapper script; the role is chosen by the
   * arguments from getArguments(), not by the program.
   */
  public static final String MGMT_WRAPPER = "mgmt/mgmt.sh";
  /**
   * The three %s slots are filled by formatLogName for the given role.
   */
  public static final String LOG_FILE_FORMAT = "mgmt-cmf-%s-%s-%s.log.out";
  /** rwxrwxr-x: owner and group get full access, world gets rx. */
  public static final int MGMT_DIR_MODE = 0775;

  /**
   * Written for every management role by getCommonConfigFileGenerators.
   */
  public static final String MONITORING_ENTITIES_FILENAME =
      "monitoringEntities.properties";
  public static final String CLOUDERA_MANAGER_VERSION_FILENAME =
      "clouderaManagerVersion.txt";

  /**
   * Constructor.
   *
   * @param serviceProvider the service provider
   */
  public BaseMgmtRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    // Exactly one instance is allowed by default; subclasses may lower the minimum (the Activity
    // Monitor sets it to 0) to make the role optional.
    super(serviceHandler, serviceProvider);
    this.minInstanceCount = 1;
    this.maxInstanceCount = 1;
  }

  /**
   * Role-type specific set of arguments.
   *
   * @return List of arguments
   */
  protected abstract List<String> getArguments();

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Callers must pass an empty list, because the real arguments always come from getArguments()
    // and any others would be silently dropped.
    Preconditions.checkArgument(arguments.isEmpty());

    // Prepared once and shared by user, group, config files, environment and resources, so all of
    // them see the same values.
    Map<String, Object> configData = prepareConfiguration(role);

    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram(MGMT_WRAPPER);
    process.setArguments(getArguments());

    process.setStatusLinks(getStatusLinks(role));
    process.setConfigurationData(generateConfiguration(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    process.setEnvironment(getEnvironment(role, configData));
    process.setResources(makeResources(role, configData));

    // Runs after every field is set, so the role-derived values are applied on top of a fully
    // built process.
    process.initWithRole(role);
    return process;
  }

  @Override
  public String makeProcessName(DbRole role) {
    return "cloudera-mgmt-" + role.getRoleType();
  }

  @Override
  public Map<String, String> getStatusLinks(DbRole role) {
    Map<String, String> statusLinks = super.getStatusLinks(role);

    // Null means the role has no debug port, so no status link is added.
    PortNumberParamSpec debugParam = getDebugPortParamSpec();
    if (debugParam != null) {
      Integer debugPort;
      try {
        debugPort = debugParam.extract(role).intValue();
      } catch (ParamParseException e) {
        // A debug port that cannot be parsed is treated as a hard error, not as a missing link.
        throw new RuntimeException(e);
      }
      // A port of -1 means the debug server is turned off, so no status link is published.
      if (debugPort != -1) {
        statusLinks.put("status", HandlerUtil.formatHttpStatusLink(role, debugPort));
      }
    }

    return statusLinks;
  }

  /**
   * Child classes should return the ParamSpec that corresponds to their debug
   * mode port.  Otherwise, return null to indicate no debug mode port is
   * supported.
   *
   * @return ParamSpec for the debug port, or null if none is supported
   */
  @Nullable protected PortNumberParamSpec getDebugPortParamSpec() {
    return null;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(
      DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();

    // Must match the log file name returned by getLogFileName.
    env.put("MGMT_LOG_FILE", getLogFileName(role));
    try {
      // Read from the service, not the role, so every management role shares one setting.
      env.put("EMIT_SENSITIVE_DATA_IN_STDERR", String.valueOf(
          MgmtParams.MGMT_EMIT_SENSITIVE_DATA_IN_STDERR.extract(role.getService())));
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }

    // Added last, so a concrete role's values replace the base keys if the names clash.
    env.putAll(getEnvironmentForConcreteRole(role, configData));

    return env;
  }

  /**
   * Role type specific environment.
   */
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    return Maps.newHashMap();
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    return false;
  }

  @Override
  public String getLogFileName(DbRole role) {
    return formatLogName(LOG_FILE_FORMAT, role);
  }

  /**
   * Non-jvm memory param
   * @return - The ParamSpec associated with this non-jvm memory parameter, or null if there is none.
   */
  public NumericParamSpec getNonJavaMemorySize() {
    // Null means the role has no non-JVM memory setting.
    return null;
  }
  /**
   * Gets the Heap Size spec.
   * @return The heap size spec.
   */
  public abstract NumericParamSpec getHeapSize();
  /**
   * Given the number of hosts, computes a default recommendation for Heap Size.
   * @param numHosts - Number of hosts for which to generate a recommendation.
   * @return - The recommended Heap Size.
   */
  public long getDefaultHeapSizeRecommendation(long numHosts) {
    NumericParamSpec heapSizeNps = getHeapSize();
    long defaultHeapSize = heapSizeNps.getDefaultValueNoVersion().longValue();
    // Adds one extra default heap for every full 250 hosts. The integer division truncates first,
    // so with a 1 GiB default: 249 hosts gives 1 GiB, 250 gives 2 GiB, and 600 gives 3 GiB.
    return defaultHeapSize + (long)(Math.floor(numHosts / 250) * defaultHeapSize);
  }
  /**
   * Not all roles have non-jvm memory considerations, as such the default
   * value is 0.
   * @param numHosts - Number of hosts for which to generate a recommendation.
   * @return - The recommended non-jvm memory size.
   */
  public long getDefaultNonJavaMemorySizeRecommendation(long numHosts) {
    return 0;
  }
  /**
   * Not all roles have non-jvm memory considerations, as such the default
   * value is 0.
   * @param numHosts - Number of hosts for which to generate a default minimum
   *    value.
   * @return - The minimum non-jvm memory size for which the default minimum
   *    value is 0.
   */
  public long getDefaultNonJavaMemorySizeMinimum(long numHosts) {
    return 0;
  }

  @Override
  protected boolean shouldAutoRestartByDefault() {
    return true;
  }

  @Override
  protected ImmutableSet<ConfigFileGenerator> getCommonConfigFileGenerators() {
    ImmutableSet.Builder<ConfigFileGenerator> builder = ImmutableSet.builder();
    // Keeps the parent's generators and adds the two files that every management role shares.
    builder.addAll(super.getCommonConfigFileGenerators());
    builder.add(new PropertiesConfigFileGenerator(
            new MonitoringEntitiesEvaluator(), MONITORING_ENTITIES_FILENAME));
    // The key name is never used; only the text body is written to the version file. The text
    // takes the server version at the time the config is built.
    builder.add(new TextConfigFileGenerator(new HardcodedIndependentConfigsEvaluator(ImmutableMap.<String, String>of(
        "unused_name",
        String.format(
            "This role was started by a Cloudera Manager Server with version %s.\n\n" +
            "This role's software version must match the version of the Cloudera Manager " +
            "Server. Whenever the Cloudera Manager Server is upgraded, this host's " +
            "cloudera-manager-daemons package must also be ugpraded, and this role " +
            "must be restarted.", VersionData.getVersion()))),
            CLOUDERA_MANAGER_VERSION_FILENAME));
    return builder.build();
  }

  /**
   * Base implementation of the stacks servlet URL evaluator which can be used by
   * classes that use the stacks servlet, as a simple wrapper on the standard
   * version.
   *
   * @return A ConfigEvaluator for the URL of this role's stacks collection
   *     servlet
   */
  protected ConfigEvaluator getCMDebugServerStacksServletURLConfigEvaluator() {
      // The port comes from the debug port spec, so a role whose getDebugPortParamSpec returns
      // null has no port source for this required URL.
      return UrlEvaluator.builder(
          "stacks_collection_servlet_url",
          new HostNameEvaluator(getServiceHandler().getServiceType(), getRoleTypeEnum()))
      .urlPath("threads")
      .required(true)
      .portEvaluator(
          new ParamSpecEvaluator<>(getDebugPortParamSpec()))
      .build();
    }

  @Override
  protected final Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {

     // Final so that every management role gets the JCEKS password param; subclasses add their own
     // params through getDaemonParamSpecsForMgmtRole instead.
     ImmutableSet.Builder<ParamSpec<?>> daemonMgmtProposed = new ImmutableSet.Builder<>();
     daemonMgmtProposed.addAll(proposed);
     daemonMgmtProposed.add(SecurityParams.jceksPasswordParamSpec(getAuthorityForPowerState()));
     return getDaemonParamSpecsForMgmtRole(daemonMgmtProposed.build());
  }

  @Override
  protected String getJceksPasswordEnvVar() {
    return "MGMT_DAEMON_CREDENTIAL_PASSWORD";
  }

  protected abstract Set<ParamSpec<?>> getDaemonParamSpecsForMgmtRole(
    ImmutableSet<ParamSpec<?>> param);

  /**
   * HTTP and HTTPS both report the single debug port.
   */
  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return getDebugPortParamSpec();
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return getDebugPortParamSpec();
  }
}
