/*
 * Base daemon role handler for Hue roles. It builds the process that runs hue/hue.sh with the
 * subclass's argument, together with hue.ini, the safety-valve file, a keytab, an environment
 * carrying the log directory, port and log directory resources, and Kerberos principals that
 * include HTTP principals when SPNEGO is on. The constructor registers SPNEGO-related listeners
 * based on the release. Dependency client configs follow either an HDFS path or a MapReduce/YARN
 * path. Subclasses supply the role type enum and the script argument, which also names the log
 * file.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HueConfigFileDefinitions;
import com.wellerix.cmf.service.config.HueConfigFileGenerator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseHueRoleHandler extends AbstractDaemonRoleHandler {

  /**
   * Prefix reserved for Sentry configuration directory names.
   */
  public static final String SENTRY_CONF_DIR_PREFIX = "sentry-conf";
  /**
   * Host, then realm; for example host hostA and realm R give "HTTP/hostA@R".
   */
  private static final String HTTP_PRINC_FORMAT = "HTTP/%s@%s";

  private static final Logger LOG = LoggerFactory.getLogger(BaseHueRoleHandler.class);
  protected static final String STATUS = "status";
  protected static final String HUE_GROUP = "hue";
  /**
   * Public user name constant, alongside the group name above.
   */
  public static final String HUE_USER = "hue";

  protected BaseHueRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);

    // No listeners are added below CDH5_1_0; the Knox and load balancer listeners are nested
    // inside this check, so they also need at least 5.1.0.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_1_0)) {
      serviceProvider.getOperationsManager().addConfigUpdateListener(
          new HueSpnegoSecurityListener(serviceProvider, this));
      if (serviceHandler.getVersion().atLeast(CdhReleases.CDH7_0_0)) {
        serviceProvider.getOperationsManager().addConfigUpdateListener(
            new HueKnoxSpnegoSecurityListener(serviceProvider, this));
      }
      // The load balancer listener is a role update listener, not a config update listener, and is
      // added only for releases in the load balancer's supported range.
      if (HueLoadBalancerRoleHandler.SINCE.contains(serviceHandler.getVersion())) {
        serviceProvider.getOperationsManager().addRoleUpdateListener(
            new HueLoadBalancerSpnegoRoleUpdateListener(serviceProvider));
      }
    }
  }

  /**
   * Subclasses name their own role type.
   */
  @Override
  public abstract Enum<?> getRoleTypeEnum();

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // Hue takes no caller arguments; a non-empty list throws IllegalArgumentException.
    Preconditions.checkArgument(arguments.isEmpty());
    // A missing MapReduce/YARN dependency is only logged, and the process is still built.
    if (null == HueServiceHandler.getMRDependency(role.getService(), serviceProvider)) {
      LOG.info("Hue is missing MR/Yarn dependency." +
          "Please review configuration.");
    }
    // The configuration is computed once and shared by the user, group, config file, environment
    // and resource steps below.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess process = new DbProcess(makeProcessName(role));

    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("hue/hue.sh");
    // The single script argument comes from the subclass.
    process.setArguments(Lists.newArrayList(getArgument()));
    process.setStatusLinks(getStatusLinks(role));
    process.setConfigurationData(generateConfiguration(role, configData));
    process.setEnvironment(getEnvironment(role, configData));
    process.setResources(makeResources(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    // Role-specific process fields are filled in last, after everything set above.
    process.initWithRole(role);

    return process;
  }

  @Override
  public Map<? extends ServiceParamSpec, ConfigFilesTransform>
      getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    // HBase is always listed with the NULL transform. For a CDH7 cluster with a file system
    // connector set, only HBase and that connector are returned; otherwise a MapReduce/YARN entry
    // is added.
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b = ImmutableMap.builder();
    b.put(HueParams.HBASE, ConfigFilesTransform.NULL);
    // If CDH version is Hue >= CDH 7
    if (service.getCluster().getCdhVersion().atLeast(CdhReleases.CDH7_0_0)) {
      try {
        // A ParamParseException here is rethrown as a RuntimeException.
        DbService hdfs = HueParams.DFS_CONNECTOR.extract(service);
        // If Hue runs against HDFS/CDH7, don't add MR/Yarn requirement
        if (hdfs != null) {
          // This check uses the service version, not the cluster version: for a CDH7 cluster whose
          // Hue service is 7.0.1, the connector gets NULL, so topology files are kept.
          if (service.getServiceVersion().atLeast(CdhReleases.CDH7_0_2)) {
            b.put(HueParams.DFS_CONNECTOR,
                ConfigFilesTransformBuilder.builder()
                    .excludeFilename(CoreConfigFileDefinitions.TOPOLOGY_FILES));
          } else {
            b.put(HueParams.DFS_CONNECTOR, ConfigFilesTransform.NULL);
          }
          // Returning early skips the MapReduce/YARN entry below.
          return b.build();
        }
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }
    // Overlays hdfs-site.xml with Hue's own MapReduce/YARN variant of that file.
    ConfigFilesTransformBuilder builder1 = ConfigFilesTransformBuilder.builder()
        .overlayConfigFile("hdfs-site.xml", HueConfigFileDefinitions.MAPREDUCE_YARN_HDFS_SITE_XML);
    // From 7.0.2, topology files are left out of this dependency's client configs as well.
    if (service.getServiceVersion().atLeast(CdhReleases.CDH7_0_2)) {
      builder1.excludeFilename(CoreConfigFileDefinitions.TOPOLOGY_FILES);
    }
    b.put(HiveParams.MAPREDUCE_YARN, builder1);

    return b.build();
  }

  /**
   * Argument for hue script.
   */
  protected abstract String getArgument();

  /**
   * Runs prepareConfiguration and generateConfiguration in one call; final, so subclasses cannot
   * change it.
   */
  @VisibleForTesting
  protected final byte[] createConfiguration(DbRole role) {
    return generateConfiguration(role, prepareConfiguration(role));
  }


  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    // DESKTOP_LOG_DIR is read from the role's config map; a parse failure becomes a
    // RuntimeException.
    Map<String, String> env = Maps.newHashMap();
    try {
      env.put("DESKTOP_LOG_DIR", getLogDirParamSpec()
          .extractFromStringMap(
              role.getConfigsMap(),
              role.getService().getServiceVersion()));
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // Subclass entries are added last, so they replace any key already set, DESKTOP_LOG_DIR
    // included.
    env.putAll(getEnvironmentForConcreteRole(role, configData));
    return env;
  }

  /**
   * Hook for subclasses; the default adds nothing.
   */
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
      Map<String, Object> configData) {
    return Maps.newHashMap();
  }

  /**
   * Hue adds no default resources, so the base class gets an empty list from this hook.
   */
  @Override
  protected List<ResourceUnion> addDefaultResources(DbRole role,
      Map<String, Object> configData) {
    // No default resources for Hue.
    return Lists.newArrayList();
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role,
      Map<String, Object> configData) {
    // Starts from the base resources, then adds port resources and finally the log directory
    // resource.
    List<ResourceUnion> resources = super.makeResources(role, configData);
    resources.addAll(makePortResources(role, configData));
    // The log path comes from the prepared configuration, while the environment reads it from the
    // role's config map.
    String logPath =
        getLogDirParamSpec().extract(configData);
    // The directory is owned by the process user and group and uses the mode of the log directory
    // param spec.
    resources.add(ResourcesUtil.newLogDirectoryResource(
        logPath,
        getProcessUser(configData),
        getProcessGroup(configData),
        getLogDirParamSpec().getMode()));

    return resources;
  }

  @Override
  public final boolean isJVMBased() {
    // Final: no Hue role is treated as a JVM process.
    return false;
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion,
      DbRole role) {
    Map<String, String> ret = Maps.newHashMap();
    // Only the role principal is given a prefix, taken from the service handler's principal name
    // for the Hue service.
    ret.put(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        serviceHandler.getKerberosPrincipalName(role.getService()));
    return ret;
  }

  /**
   * True when the configured auth backend is one of the two SPNEGO backends and that value is also
   * valid for the service version; a parse failure gives false.
   */
  protected static boolean isSpnegoEnabled(DbService hue) {
    try {
      return (HueParams.AUTH_BACKEND.getValidValues(hue.getServiceVersion())
          .contains("desktop.auth.backend.SpnegoDjangoBackend") &&
          "desktop.auth.backend.SpnegoDjangoBackend".equals(HueParams.AUTH_BACKEND
              .extractFromStringMap(hue.getServiceConfigsMap(),
                  hue.getServiceVersion())))
          ||
          (HueParams.AUTH_BACKEND
              .getValidValues(hue.getServiceVersion())
              .contains("desktop.auth.backend.KnoxSpnegoDjangoBackend") &&
              "desktop.auth.backend.KnoxSpnegoDjangoBackend".equals(HueParams.AUTH_BACKEND
                  .extractFromStringMap(hue.getServiceConfigsMap(),
                      hue.getServiceVersion())));
    } catch (ParamParseException e) {
      // Unparseable configuration counts as SPNEGO being off.
      return false;
    }
  }

  @Override
  public Map<String, String> getRequiredPrincipals(DbRole role, String instanceOverride) {
    Map<String,String> standardPrincipals = super.getRequiredPrincipals(role, instanceOverride);
    // With no standard principals, no HTTP principals are added either, and the base result is
    // returned as it is.
    if (standardPrincipals == null || standardPrincipals.isEmpty()) {
      return standardPrincipals;
    }

    DbService hue = role.getService();
    boolean spnegoEnabled = isSpnegoEnabled(hue);
    // Realm from the SCM configuration; a null or empty realm suppresses every HTTP principal
    // below.
    String realm = ScmHandler.getScmConfigValue(ScmParams.SECURITY_REALM,
        CmfEntityManager.currentCmfEntityManager().getScmConfigProvider());
    Set<DbRole> lbRoles =
        role.getService().getRolesWithType(HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name());
    // Works on a copy, so the base class's map is not changed.
    Map<String,String> ret = Maps.newHashMap(standardPrincipals);
    Set<String> hostnamesAdded = Sets.newHashSet();
    if (lbRoles != null && !lbRoles.isEmpty() && spnegoEnabled &&
        realm != null && !realm.isEmpty()) {
      // Each load balancer host gets the key "loadbalancer_" plus the host name, so two balancers
      // on one host share a single entry.
      for (DbRole lbRole : lbRoles) {
        String hostname = lbRole.getHost().getName();
        String key = "loadbalancer_" + hostname; // can be anything random
        String value = String.format(HTTP_PRINC_FORMAT, hostname, realm);
        ret.put(key, value);
        hostnamesAdded.add(hostname);
      }
    }
    // Hue is sending out HTTP requests (and header) using current host for determining Kerberos
    // principal.
    String host = role.getHost().getName();
    // The Hue host's own HTTP principal is skipped when a load balancer entry already covers that
    // host: with a balancer on hostA, a role on hostA gets only loadbalancer_hostA, while a role
    // on hostB gets both entries.
    if (spnegoEnabled && realm != null && !realm.isEmpty() &&
        !hostnamesAdded.contains(host)) {
      ret.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL,
          String.format(HTTP_PRINC_FORMAT, host, realm));
    }
    return ret;
  }
  
  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // The three Hue files are merged with the proposed generators; a generator present in both
    // appears once.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new HueConfigFileGenerator(HueConfigFileDefinitions.HUE, "hue.ini"));
    cfgs.add(new TextConfigFileGenerator(HueConfigFileDefinitions.SERVICE_SAFETY_VALVE_EVALUATOR,
        "hue_safety_valve.ini"));
    cfgs.add(new KerberosKeytabGenerator("hue.keytab"));
    return Sets.union(cfgs, proposed);
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    return LogSearcher.LogFileType.HUE;
  }

  @Override
  public String getLogFileName(DbRole role) {
    // The log file is named from the script argument, so argument "x" gives "x.log".
    return getArgument() + ".log";
  }
}
