/*
 * Serves as the shared base for YARN daemon role handlers. makeProcess builds a DbProcess that
 * runs yarn/yarn.sh with a single subclass-supplied argument, and it fills user, group, config
 * files, environment and resources from one prepared configuration map. The class also supplies
 * the web UI path (ui2 for a ResourceManager on new enough releases), Kerberos principal prefixes,
 * the web UI SSL check, and the transform for DFS client configs. Subclasses hook in through
 * getArgument, getSpecialFileInfo and getRoleSpecificDfsTransform.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseYarnRoleHandler extends AbstractDaemonRoleHandler {

  private static final Logger LOG = LoggerFactory.getLogger(BaseYarnRoleHandler.class);
  protected static final String YARN_USER = "yarn";
  protected static final String YARN_GROUP = "hadoop";
  /**
   * Dir permissions for log dirs.
   */
  static final int LOG_DIR_MODE = 0775;


  BaseYarnRoleHandler(YarnServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {

    // Callers must pass no arguments, because the only argument yarn.sh receives comes from
    // getArgument; a non-empty list throws IllegalArgumentException.
    Preconditions.checkArgument(arguments.isEmpty());
    // The configuration is prepared once and passed to every step below that needs it, so user,
    // group, environment, resources and special files are all derived from the same values.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("yarn/yarn.sh");
    process.setArguments(Lists.newArrayList(getArgument()));
    process.setStatusLinks(getStatusLinks(role));
    process.setConfigurationData(generateConfiguration(role, configData));
    process.setEnvironment(getEnvironment(role, configData));
    process.setResources(makeResources(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    process.initWithRole(role);
    process.setSpecialFileInfo(getSpecialFileInfo(role, configData));
    return process;
  }

  @Override
  protected String getHttpServerPath(DbRole role) {
    // A null role type fails here with NullPointerException before any comparison runs.
    Preconditions.checkNotNull(role.getRoleType(), "Role type should not be null!");
    Release version = role.getService().getServiceVersion();
    // Uses non-short-circuit &, so atLeast is evaluated for every role. For example, a
    // RESOURCEMANAGER on a release at or after REPLACE_UI2_LINK_SINCE gets "ui2", while a
    // NODEMANAGER on the same release gets "".
    if ((YarnServiceHandler.RoleNames.RESOURCEMANAGER.name().equals(role.getRoleType())
        & version.atLeast(YarnServiceHandler.REPLACE_UI2_LINK_SINCE))) {
      LOG.debug("Overriding RM web UI link with UIv2 link as service type is {} "
            + "and Role type is equal to {}!",
        "YARN", YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
      return "ui2";
    }
    LOG.debug("Skipping override of RM web UI link with UIv2 link, as version does not match! "
        + "Actual version: {}, required version (at least): {}", version,
        YarnServiceHandler.REPLACE_UI2_LINK_SINCE);
    return "";
  }

  /**
   * Gets the argument (e.g. "resourcemanager") that's the first arg to
   * yarn.sh.
   */
  protected abstract String getArgument();

  @Override
  public YarnServiceHandler getServiceHandler() {
    return (YarnServiceHandler) this.serviceHandler;
  }

  @Override
  public String getLogFileName(DbRole role) {
    // formatLogName fills the three %s placeholders of this pattern from the role.
    return formatLogName("hadoop-cmf-%s-%s-%s.log.out", role);
  }

  /**
   * Sets up a few standard environment variables for the YARN services.
   * Intended to be called by subclasses that support the params used below.
   */
  protected static void addLogEnvironments(ServiceHandlerRegistry shr,
      Map<String, String> env, DbRole role, ParamSpec<String> logDirParamSpec,
      Map<String, Object> configData) {
    // Looks up the handler registered for the role, which need not be this one, and reads its
    // log_threshold param; that param must be a StringEnumParamSpec, or the cast throws
    // ClassCastException.
    RoleHandler rh = shr.getRoleHandler(role);
    StringEnumParamSpec logThreshPS = (StringEnumParamSpec)rh.getConfigSpec().getParam("log_threshold");
    String logThreshold = logThreshPS.extract(configData);
    env.put("YARN_LOG_DIR", logDirParamSpec.extract(configData));
    env.put("YARN_LOGFILE", rh.getLogFileName(role));
    // Joins the threshold with the RFA appender name; a threshold of INFO yields "INFO,RFA".
    env.put("YARN_ROOT_LOGGER", String.format("%s,%s", logThreshold, "RFA"));
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    // Sets the role principal from the service handler and a fixed HTTP principal, then lets the
    // helper add any principal the secure web UI needs.
    Map<String, String> prefixes = Maps.newHashMap();
    prefixes.put(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
         serviceHandler.getKerberosPrincipalName(role.getService()));
    prefixes.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
    HadoopCommonHelpers.addHttpPrincForSecureWebUI(role, prefixes);
    return prefixes;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();
    // Takes the entity manager bound to the current context rather than one passed in, so this
    // depends on one being current when it is called.
    return DependencyUtils.hadoopSSLEnabledForRole(role, this, shr, CmfEntityManager.currentCmfEntityManager());
  }

  /**
   * Returns no special files by default; subclasses override this hook.
   */
  protected List<SpecialFileInfo> getSpecialFileInfo(DbRole role, Map<String, Object> configData) {
    return Collections.emptyList();
  }

  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
      DbService service, DbRole role) {
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b = ImmutableMap.builder();

    // The DFS client configs get the common transform plus any role-specific one.
    ConfigFilesTransformBuilder dfsCcTransform = getDfsCcTransform(null);
    // A non-null role-specific transform is appended after the common DFS steps.
    ConfigFilesTransform roleSpecificTransform = getRoleSpecificDfsTransform();
    if (roleSpecificTransform != null) {
      dfsCcTransform.custom(roleSpecificTransform);
    }

    // The parent's entries come first. ImmutableMap.Builder throws at build() if the parent
    // already maps DFS_CONNECTOR, because duplicate keys are rejected.
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));
    b.put(YarnParams.DFS_CONNECTOR, dfsCcTransform);
    return b.build();
  }

  /**
   * Return a role specific {@link ConfigFilesTransform} item, or null if none
   * needs to be applied.
   */
  protected ConfigFilesTransform getRoleSpecificDfsTransform() {
    // Null means no extra transform; getTypesForDependencyClientConfigs checks for it.
    return null;
  }

  // Files and configs left out of the DFS client configs.
  static final Set<String> dfsCcExcludes = Sets.newHashSet("topology.py",
      "topology.map", "hadoop-env.sh", "log4j.properties");

  /**
   * Config keys stripped from the DFS client configs.
   */
  static final ImmutableSet<String> yarnGwConfigExcludes = ImmutableSet.of(
      "io.file.buffer.size",
      "net.topology.script.file.name");

  /**
   * Steps run in order: drop the excluded files, remove the listed keys, overlay core-site.xml and
   * ssl-client.xml from the YARN definitions, then move the files under parentDir.
   */
  static ConfigFilesTransformBuilder getDfsCcTransform(String parentDir) {
    return ConfigFilesTransformBuilder.builder()
        .excludeFilename(dfsCcExcludes)
        .removeConfigs(yarnGwConfigExcludes)
        .overlayConfigFile("core-site.xml",
            YarnConfigFileDefinitions.CORE_SITE_XML)
        .overlayConfigFile("ssl-client.xml",
            HadoopSSLConfigFileDefinitions.YARN_SSL_CLIENT_XML)
        .changeParentDir(parentDir);
  }

  @Override
  protected Set<String> getSupportedStacksCollectionMethods() {
    // Adds "servlet" to the parent's methods; the immutable set builder ignores a duplicate.
    return ImmutableSet.<String>builder()
        .addAll(super.getSupportedStacksCollectionMethods())
        .add("servlet")
        .build();
  }

  @Override
  protected ConfigEvaluator getStacksServletURLConfigEvaluator() {
    // Use a fixed relative path to retrieve information from the
    // StacksServlet.
    return getHadoopSSLAwareStacksServletURLConfigEvaluator("stacks");
  }
}
