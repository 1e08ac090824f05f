/*
 * Defines the Hue server role: its instance limits, validators, config files, host resources,
 * environment variables and config listeners. Most of these depend on the Hue service version or
 * on whether the Navigator feature is licensed. Most overrides start from the parent's result and
 * add to it, so parent behavior is kept. The sqlite database path is read in three places: host
 * resources, directory resources, and the old and new database path environment variables.
 * checkNavMetaServerEnabled decides whether an internal user is required, and it also gates
 * copying that user's password into config on role create and on every startup.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.HdfsDependentDirValidators;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.GflagConfigFileGenerator;
import com.wellerix.cmf.service.config.HueConfigFileDefinitions;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RefreshConfigListener;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HueServerRoleHandler extends BaseHueRoleHandler {

  private static final Logger LOG = LoggerFactory.getLogger(HueServerRoleHandler.class);


  /**
   * Names of the environment variables for the previous and current sqlite database paths; both
   * are set in the same branch of getEnvironmentForConcreteRole.
   */
  private static final String HUE_OLD_DB_PATH_ENV_VAR = "HUE_OLD_DB_PATH";
  private static final String HUE_DB_PATH_ENV_VAR = "HUE_DB_PATH";
  /**
   * A new sqlite path starting with this prefix makes environment building throw. The test is a
   * plain string prefix, so /usr/share/hue/desktopdb is rejected as well.
   */
  private static final String UNSAFE_DB_DIR = "/usr/share/hue/desktop";

  /**
   * Environment variable name pointing Kerberos at the Hue keytab; the {{CMF_CONF_DIR}}
   * placeholder stays in the value as written here.
   */
  @VisibleForTesting
  protected static final String KRB5_KTNAME = "KRB5_KTNAME";
  @VisibleForTesting
  protected static final String HUE_KEYTAB_FILENAME = "{{CMF_CONF_DIR}}/hue.keytab";

  HueServerRoleHandler(HueServiceHandler serviceHandler,
                     ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // At least one Hue server is required. Before CDH5_0_0 exactly one is allowed; from that
    // release on, the maximum is whatever the parent set.
    minInstanceCount = 1;
    if (serviceHandler.getVersion().lessThan(CdhReleases.CDH5_0_0)) {
      maxInstanceCount = 1;
    }
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    List<Validator> validators = super.getAdditionalValidators();
    // Remote data dir checks are skipped for service version 3
    if (serviceHandler.getServiceVersion().longValue() != 3L) {
      // Both remote data dir checks are skipped together, while the SSL and safety-valve checks
      // below apply to every service version.
      validators.add(new HdfsDependentDirValidators.DependentDirFederationValidator(
          HueParams.HUE_SERVER_REMOTE_DATA_DIR));
      validators.add(new HdfsDependentDirValidators.SharedDependentDirValidator(
          HueParams.HUE_SERVER_REMOTE_DATA_DIR));
    }
    validators.add(new HueSslValidator());
    validators.add(HueServiceHandler.hueServerSafetyValveValidator(
      serviceProvider));
    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HueServiceHandler.RoleNames.HUE_SERVER;
  }

  @Override
  public boolean isWebUISSLEnabled(DbRole role) {
    try {
      // A value that can't be parsed is rethrown unchecked, since the overridden signature can't
      // declare ParamParseException.
      return HueParams.HUE_SSL_ENABLE.extract(role);
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected String getArgument() {
    return "runcpserver";
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return HueParams.HUE_HTTP_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return HueParams.HUE_HTTP_PORT;
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    HostResources hr = new HostResources();

    Map<String, Object> props;
    try {
      // Any failure building the configuration, not only a parse error, is logged and yields an
      // empty HostResources rather than failing the caller.
      props = prepareConfiguration(role);
    } catch (Exception e) {
      LOG.warn("Unable to generate host resources for " + role.getName(), e);
      return hr;
    }

    computePortResources(hr, role, props);
    addMemoryResource(hr, role, props);

    if (isDbSqlite(props)) {
      // DATABASE_DIR is treated as a file path, so its parent directory is recorded; for example
      // /var/lib/hue/desktop.db gives /var/lib/hue.
      hr.addPath(role, "sqlite database directory",
          new File(
              HueParams.DATABASE_DIR.extract(props)).getParent());
    }
    hr.addPath(role, "Hue Server Log Directory",
        getLogDirParamSpec().extract(props));
    addMetricsSampleFileLocationResourceIfNeeded(HueParams.HUE_SERVER_SAMPLE_FILE_LOCATION, hr, role, props);

    return hr;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    // Add directory resources
    List<ResourceUnion> res = super.makeResources(role, configData);

    if (isDbSqlite(configData)) {
      // Make sure the directory containing the sqlite database exists.
      String dbPath = new File(HueParams.DATABASE_DIR.extract(configData)).getParent();
      // Same parent directory as in computeHostResources, owned by the process user and group and
      // created with the mode declared on DATABASE_DIR.
      res.add(ResourcesUtil.newDirectoryResource(dbPath, getProcessUser(configData),
          getProcessGroup(configData), HueParams.DATABASE_DIR.getMode()));
    }

    // Add resources for the audit log dir if audit collection is supported
    if (serviceProvider.getFeatureManager().hasFeature(ProductState.Feature.NAVIGATOR)) {
      if (HueParams.NAVIGATOR_COLLECTION_ENABLED.supportsVersion(getServiceHandler().getVersion())) {
        // Created only when Navigator is licensed and the version supports audit collection; the
        // dynamic flag pairs with the RESOURCES refresh listener in getConfigUpdateListeners.
        ResourceUnion resource = addResourcesForPathParamSpec(res, role, configData, HueParams.AUDIT_LOG_DIR);
        // Mark the audit log dir resource as dynamic.
        resource.setDynamic(true);
      }
    }

    return res;
  }

  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(DbRole role,
                                                             Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();

    // SPNEGO is checked on the service, not the role, so every Hue server of a service gets the
    // same keytab variable.
    if (isSpnegoEnabled(role.getService())) {
      // The location of the Hue keytab file.
      env.put(KRB5_KTNAME, HUE_KEYTAB_FILENAME);
    }

    // Pass the old and new sqlite database paths from the service configs
    // to the environment
    Map<String, String> serviceConfigs = role.getService().getServiceConfigsMap();
    // Both paths come from service-level configs, while the sqlite check below reads the role's
    // configData.
    String oldDbPath = null;

    Release serviceVersion = role.getService().getServiceVersion();
    try {
      oldDbPath = HueParams.OLD_DATABASE_DIR.extractFromStringMap(serviceConfigs, serviceVersion);
    } catch (ParamParseException e) {
      throw new IllegalArgumentException("Could not parse old_database_dir of service "
          + role.getService().getName(), e);
    }

    // The database variables are set only for sqlite with a configured old path; a null or empty
    // old path leaves the map holding at most the keytab variable.
    if (isDbSqlite(configData) && !StringUtils.isEmpty(oldDbPath)) {
      env.put(HUE_OLD_DB_PATH_ENV_VAR, oldDbPath);
      try {
        String newDbPath = HueParams.DATABASE_DIR
            .extractFromStringMap(serviceConfigs, serviceVersion);
        // Checked before HUE_DB_PATH is added, so a rejected path throws and no environment is
        // returned for the role.
        if (StringUtils.startsWith(newDbPath, UNSAFE_DB_DIR)) {
          throw new RuntimeException(HueParams.DATABASE_DIR.getDisplayName()
              + " should not be in a sub-directory of " + UNSAFE_DB_DIR);
        }

        env.put(HUE_DB_PATH_ENV_VAR, newDbPath);
      } catch (ParamParseException e) {
        throw new IllegalArgumentException("Could not parse database_dir of service "
            + role.getService().getName(), e);
      }

    }

    return env;
  }

  private boolean isDbSqlite(Map<String, Object> configData) {
    return HueParams.DATABASE_TYPE.extract(configData) ==
        DatabaseParamSpecs.DBType.SQLITE3;
  }

  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    // Adds a Hive client-config overlay to the parent's map; ImmutableMap.Builder throws on build
    // if the parent already maps HueParams.HIVE.
    return ImmutableMap.<ServiceParamSpec, ConfigFilesTransform>builder()
        .putAll(super.getTypesForDependencyClientConfigs(service, role))
        .put(HueParams.HIVE, getHiveCcTransform())
        .build();
  }

  @Override
  protected void onCreateForRole(CmfEntityManager cmfEM, DbRole role) {
    // This calls the create hook of the parent first.
    super.onCreateForRole(cmfEM, role);
    // A key is generated only when none is set, so an existing value is kept. The new key is 30
    // letters and digits drawn with SecureRandom, and the flush writes it before the Navigator
    // step runs.
    if (role.getConfig(HueParams.SECRET_KEY.getTemplateName()) == null) {
      OperationsManager om = serviceProvider.getOperationsManager();
      om.setConfig(cmfEM, HueParams.SECRET_KEY,
          RandomStringUtils.random(30, 0, 0, true, true, null, new SecureRandom()),
          role.getService(), role, null, null, null, Enums.ConfigUpdateContext.AUTO_CONFIG);
      cmfEM.flush();
    }

    if (checkNavMetaServerEnabled(role)) {
      updateNavMetaPassword(cmfEM, role);
    }
  }


  @Override
  protected void onStartupForRole(CmfEntityManager cmfEM, DbRole role) {
    super.onStartupForRole(cmfEM, role);
    // Runs on every start, so the stored config always holds the internal user's current password.
    if (checkNavMetaServerEnabled(role)) {
      updateNavMetaPassword(cmfEM, role);
    }
  }


  /**
   * True only when all four hold: Navigator is licensed, the version supports the setting, the
   * service enables the metadata server, and the role's auth type is CMDB. The two cheap checks
   * come first, so unsupported versions never parse configs; parse failures become
   * IllegalArgumentException.
   */
  protected boolean checkNavMetaServerEnabled(DbRole role) {

    if(!serviceProvider.getFeatureManager().hasFeature(ProductState.Feature.NAVIGATOR)) {
      return false;
    }

    if (!HueParams.ENABLE_NAVMETADATASERVER.supportsVersion(serviceHandler.getVersion())) {
      return false;
    }

    Map<String, String> serviceConfigsMap = role.getService().getServiceConfigsMap();
    Release serviceVersion = role.getService().getServiceVersion();
    Boolean chk = false;
    try {
      chk = HueParams.ENABLE_NAVMETADATASERVER.extractFromStringMap(serviceConfigsMap, serviceVersion);
    } catch (ParamParseException e) {
      throw new IllegalArgumentException("Could not parse ENABLE_NAVMETADATASERVER config "
          + role.getService().getName(), e);
    }

    HueParams.NavMetaServiceAuthType nea;
    try {
      nea = HueParams.NAVMETADATASERVER_AUTH_TYPE.extract(role);
    } catch (ParamParseException e) {
      throw new IllegalArgumentException("Could not parse NAVMETADATASERVER_AUTH_TYPE config "
          + role.getService().getName(), e);
    }

    // Compared by enum name rather than identity; for constants of one enum type the result is the
    // same.
    if (chk && nea.name().equals(HueParams.NavMetaServiceAuthType.CMDB.name() ))  {
      return true;
    } else {
      return false;
    }
  }

  protected void updateNavMetaPassword(CmfEntityManager cmfEM, DbRole role) {
    OperationsManager om = serviceProvider.getOperationsManager();

    // The internal user's name is derived from the role name; if no such user exists yet, nothing
    // is written and no flush happens.
    String username = DbUser.getInternalUserName(role.getName());
    DbUser user = cmfEM.findUserByName(username);

    if (user != null) {
      om.setConfig(cmfEM, HueParams.NAVMETADATASERVER_CMDB_PASSWORD,
          user.getRawPassword(),
          role.getService(), role, null, null, null, Enums.ConfigUpdateContext.AUTO_CONFIG);
      cmfEM.flush();
    }
  }

  private static ConfigFilesTransformBuilder getHiveCcTransform() {
    // Hue's own hive-site.xml definition is overlaid on the Hive dependency's client config of the
    // same name.
    return ConfigFilesTransformBuilder.builder().overlayConfigFile(
        "hive-site.xml",
        HueConfigFileDefinitions.HUE_SERVER_HIVE_SITE_XML);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns a view over both sets, not a copy.
    return Sets.union(HueParams.HUE_SERVER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // Copied into a mutable set because the parent's result may be immutable; proposed is merged
    // back at the end as a union view.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet(super.getConfigFileGenerators(proposed));
    cfgs.add(new TextConfigFileGenerator(HueConfigFileDefinitions.HUE_SERVER_SAFETY_VALVE_EVALUATOR,
        "hue_safety_valve_server.ini"));

    // Generate Sentry configs for Hue
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_2_0_TILL_CDH7_0_0.contains(serviceHandler.getVersion())) {
      cfgs.add(new XMLConfigFileGenerator(HueConfigFileDefinitions.SENTRY_SITE,
          new File("sentry-conf", "sentry-site.xml").getPath()));
      cfgs.add(new XMLConfigFileGenerator(HueConfigFileDefinitions.HIVE_SENTRY_SITE,
          new File("hive-conf", "sentry-site.xml").getPath()));
    }

    // Generate impalad_flags for Hue
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_11_0)) {
      cfgs.add(new GflagConfigFileGenerator(HueConfigFileDefinitions.IMPALAD_FLAGS,
          "impala-conf/impalad_flags"));

    }

    // generate sqoop2_flags for Hue
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_5_0)) {
      cfgs.add(new PropertiesConfigFileGenerator(HueConfigFileDefinitions.SQOOP2_FLAGS,
          "sqoop2-conf/sqoop.properties"));
    }

    if (HueParams.NAVIGATOR_COLLECTION_ENABLED.supportsVersion(serviceHandler.getVersion())) {
      // Audit log dir and max audit log size feed the Navigator client properties through
      // evaluators over the role's params.
      cfgs.add(MgmtConfigFileDefinitions.navigatorClientConfigGenerator(HueParams.NAVIGATOR_COLLECTION_ENABLED,
          null,
          HueParams.NAVIGATOR_EVENT_TRACKER,
          null,
          HueParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
          false,
          new ParamSpecEvaluator<>(HueParams.AUDIT_LOG_DIR),
          new ParamSpecEvaluator<>(HueParams.MAX_AUDIT_LOG_SIZE)));
    }
    if (HueParams.HUE_NAVIGATOR_LINEAGE_COLLECTION_ENABLED.supportsVersion(serviceHandler.getVersion())) {
      cfgs.add(MgmtConfigFileDefinitions.navigatorLineageClientConfigGenerator(
          HueParams.HUE_NAVIGATOR_LINEAGE_COLLECTION_ENABLED,
          HueParams.HUE_NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE));
    }

    return Sets.union(cfgs, proposed);
  }

  @Override
  public boolean requiresInternalUser(DbRole role) {
    // An internal user is needed exactly when the CMDB-authenticated metadata server is enabled;
    // its password is what updateNavMetaPassword copies into config.
    if (checkNavMetaServerEnabled(role)) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public UserRole getInternalUserRole(DbRole role) {
    return UserRole.ROLE_NAVIGATOR_ADMIN;
  }


  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    Set<ConfigUpdateListener> culs = Sets.newHashSet(super.getConfigUpdateListeners());

    // The CONFIGS listener refreshes config files when any of the five Navigator params change.
    // The RESOURCES listener reacts only to the audit log dir, matching the dynamic resource added
    // in makeResources.
    if (HueParams.NAVIGATOR_COLLECTION_ENABLED.supportsVersion(serviceHandler.getVersion())) {
      culs.add(new RefreshConfigListener(
          serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(),
          this,
          RefreshConfigListener.Refreshable.CONFIGS,
          HueParams.NAVIGATOR_COLLECTION_ENABLED,
          HueParams.NAVIGATOR_EVENT_TRACKER,
          HueParams.NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
          HueParams.AUDIT_LOG_DIR,
          HueParams.MAX_AUDIT_LOG_SIZE));

      culs.add(new RefreshConfigListener(
          serviceProvider.getServiceHandlerRegistry(),
          serviceProvider.getHeartbeatRequester(),
          this,
          RefreshConfigListener.Refreshable.RESOURCES,
          HueParams.AUDIT_LOG_DIR));
    }

    return culs;
  }

  @Override
  public List<String> getRefreshableConfigFiles() {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    builder.addAll(super.getRefreshableConfigFiles());

    // The Navigator client properties files are listed only for versions that support audit
    // collection.
    if (HueParams.NAVIGATOR_COLLECTION_ENABLED.supportsVersion(serviceHandler.getVersion())) {
      builder.add("navigator.client.properties");
    }

    if (HueParams.NAVIGATOR_COLLECTION_ENABLED.supportsVersion(serviceHandler.getVersion())) {
      builder.add("navigator.lineage.client.properties");
    }
    return builder.build();
  }

  @Override
  public boolean isSingletonForWizards() {
    return false;
  }
}
