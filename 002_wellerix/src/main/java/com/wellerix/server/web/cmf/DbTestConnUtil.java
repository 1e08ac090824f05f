package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.mgmt.HeadlampParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.ReleaseUtils;
import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DbProvisioner;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for {@link DbTestConnInfo}.
 */
public class DbTestConnUtil {

  /**
   * The web UI input form is structured so that we receive one set of DB params
   * per role type (ex. HMON, HOOZIE, etc). The role type names are conveyed
   * using this query parameter field.
   */
  public static final String QUALIFIED_TYPE = "qualifiedType";

  /**
   * The web UI input form is structured so that we receive one set of DB params
   * per role. The role names are conveyed using this query parameter field.
   */
  public static final String ROLE_HOST_NAME = "roleHostName";

  /**
   * Key to pass ACCEPT_DB_PARAMS to request parameters.
   */
  public static final String ACCEPT_DB_PARAMS = "ACCEPT_DB_PARAMS";

  private static final Logger LOG = LoggerFactory
      .getLogger(DbTestConnUtil.class);

  public enum DbParamNames {
    NAME, HOST, USER, PASSWORD, TYPE, PORT;

    /**
     * This returns null instead of throwing for a name that is not a constant.
     */
    static DbParamNames get(String name) {
      try {
        return valueOf(name);
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
  }

  /**
   * The DB configuration params for each service or role that has a database.
   */
  private static final ConfigRegistry REGISTRY = new ConfigRegistry(
      new ConfigRegistryEntry(ConfigLocator.getConfigLocator("HIVE"),
          HiveParams.HIVE_METASTORE_DATABASE_HOST,
          HiveParams.HIVE_METASTORE_DATABASE_PORT,
          HiveParams.HIVE_METASTORE_DATABASE_TYPE,
          HiveParams.HIVE_METASTORE_DATABASE_NAME,
          HiveParams.HIVE_METASTORE_DATABASE_USER,
          HiveParams.HIVE_METASTORE_DATABASE_PASSWORD,
          HiveServiceHandler.RoleNames.HIVEMETASTORE),
      new ConfigRegistryEntry(
          MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.getConfigLocator(),
          MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_HOST,
          null,
          MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_TYPE,
          MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_NAME,
          MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_USER,
          MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_PASSWORD),
      new ConfigRegistryEntry(
          MgmtServiceHandler.RoleNames.SERVICEMONITOR.getConfigLocator(),
          MgmtParams.FIREHOSE_SERVICE_MONITOR_DATABASE_HOST,
          null,
          MgmtParams.FIREHOSE_SERVICE_MONITOR_DATABASE_TYPE,
          MgmtParams.FIREHOSE_SERVICE_MONITOR_DATABASE_NAME,
          MgmtParams.FIREHOSE_SERVICE_MONITOR_DATABASE_USER,
          MgmtParams.FIREHOSE_SERVICE_MONITOR_DATABASE_PASSWORD),
      new ConfigRegistryEntry(
          MgmtServiceHandler.RoleNames.HOSTMONITOR.getConfigLocator(),
          MgmtParams.FIREHOSE_HOST_MONITOR_DATABASE_HOST,
          null,
          MgmtParams.FIREHOSE_HOST_MONITOR_DATABASE_TYPE,
          MgmtParams.FIREHOSE_HOST_MONITOR_DATABASE_NAME,
          MgmtParams.FIREHOSE_HOST_MONITOR_DATABASE_USER,
          MgmtParams.FIREHOSE_HOST_MONITOR_DATABASE_PASSWORD),
      new ConfigRegistryEntry(
          MgmtServiceHandler.RoleNames.REPORTSMANAGER.getConfigLocator(),
          HeadlampParams.HEADLAMP_DATABASE_HOST.getParamSpec(),
          null,
          HeadlampParams.HEADLAMP_DATABASE_TYPE.getParamSpec(),
          HeadlampParams.HEADLAMP_DATABASE_NAME.getParamSpec(),
          HeadlampParams.HEADLAMP_DATABASE_USER.getParamSpec(),
          HeadlampParams.HEADLAMP_DATABASE_PASSWORD.getParamSpec()),
      new ConfigRegistryEntry(
          MgmtServiceHandler.RoleNames.NAVIGATOR.getConfigLocator(),
          MgmtParams.NAVIGATOR_DATABASE_HOST,
          null,
          MgmtParams.NAVIGATOR_DATABASE_TYPE,
          MgmtParams.NAVIGATOR_DATABASE_NAME,
          MgmtParams.NAVIGATOR_DATABASE_USER,
          MgmtParams.NAVIGATOR_DATABASE_PASSWORD));

  private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

  /**
   * Private constructor to prevent instantiation of utility class.
   */
  private DbTestConnUtil() {
  }

  /**
   * Parses the {@link DbTestConnInfo} instances from the requestParams Map.
   *
   * @param requestParams RequestParams Map.
   * @return The parsed DB connection info.
   */
  public static Map<ConfigLocator, DbTestConnInfo>
      getConfigLocator2DbTestConnInfoFromRequestParams(
      Map<String, String[]> requestParams) {
    String[] qualifiedRoleTypes = requestParams.get(QUALIFIED_TYPE);
    String[] roleHostNames = requestParams.get(ROLE_HOST_NAME);
    Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo =
        Maps.newHashMap();
    if (qualifiedRoleTypes == null) {
      return roleType2DbTestConnInfo;
    }
    // The form sends role types and host names as parallel arrays, and index i of each describes
    // the same role. A request with qualifiedType but no roleHostName fails here with a
    // NullPointerException rather than the state check.
    Preconditions.checkState(qualifiedRoleTypes.length == roleHostNames.length);
    for (int i = 0; i < qualifiedRoleTypes.length; i++) {
      String qualifiedRoleType = qualifiedRoleTypes[i];
      String roleHostName = roleHostNames[i];
      ConfigLocator locator = ConfigLocator.getConfigLocator(qualifiedRoleType);
      // The first host seen for a locator wins, and later duplicates of that type are ignored.
      DbTestConnInfo dbInfo = roleType2DbTestConnInfo.get(locator);
      // There can be multiple roles with same role type. We only create a
      // single db connection for them.
      if (dbInfo == null) {
        dbInfo = new DbTestConnInfo(locator, roleHostName);
        String dbType =
            getParamForConfigLocator(requestParams, locator, DbParamNames.TYPE);
        // DbType.valueOf expects the enum constant name, not the property value. An unknown name
        // throws IllegalArgumentException.
        dbInfo.setDbType(DbType.valueOf(dbType));
        populateDbTestConnInfoFromParams(dbInfo, requestParams, locator);
        roleType2DbTestConnInfo.put(locator, dbInfo);
      }
    }
    return roleType2DbTestConnInfo;
  }

  private static void populateDbTestConnInfoFromParams(DbTestConnInfo dbInfo,
      Map<String, String[]> requestParams, ConfigLocator locator) {
    String dbName =
        getParamForConfigLocator(requestParams, locator, DbParamNames.NAME);
    String dbType =
        getParamForConfigLocator(requestParams, locator, DbParamNames.TYPE);
    String dbHost =
        getParamForConfigLocator(requestParams, locator, DbParamNames.HOST);
    String dbUser =
        getParamForConfigLocator(requestParams, locator, DbParamNames.USER);
    String dbPassword =
        getParamForConfigLocator(requestParams, locator, DbParamNames.PASSWORD);
    dbInfo.setDbName(dbName);
    // This repeats the type set by the caller, so this method also works on a fresh DbTestConnInfo
    // by itself.
    dbInfo.setDbType(DbType.valueOf(dbType));
    dbInfo.setDbHostName(dbHost);
    dbInfo.setDbUsername(dbUser);
    dbInfo.setDbPassword(dbPassword);
  }

  private static String getParamForConfigLocator(
      Map<String, String[]> requestParams, ConfigLocator roleType,
      DbParamNames paramName) {
    String[] paramValues =
        requestParams.get(getInputName(roleType, paramName));
    // Each input must appear exactly once. A missing input gives a NullPointerException, and a
    // repeated one fails the state check.
    Preconditions.checkState(paramValues.length == 1);
    return paramValues[0];
  }

  /**
   * Create the service-role structure for accessing configs.
   *
   * @param serviceRoleHostsByServiceType Map from service type name to
   *        {@link ServiceRoleHost} instances.
   * @param serviceDefaultHost The service's default host to use when it cannot
   *        be successfully looked up.
   */
  public static Map<ConfigLocator, DbTestConnInfo> getConfigLocator2DbTestConnInfo(
      Map<String, List<ServiceRoleHost>> serviceRoleHostsByServiceType,
      String serviceDefaultHost) {
    Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo =
        Maps.newLinkedHashMap();
    for (Map.Entry<String, List<ServiceRoleHost>> entry : serviceRoleHostsByServiceType
        .entrySet()) {
      String serviceType = entry.getKey();
      ConfigLocator svcConfigLocator =
          ConfigLocator.getConfigLocator(serviceType);

      String preferredHostRoleType =
          REGISTRY.getPreferredHostRoleType(svcConfigLocator);
      String preferredHost = null;

      List<ServiceRoleHost> serviceRoleHosts = entry.getValue();
      // This starts at the default host, so a service with no roles still gets a host.
      String lastSeenHost = serviceDefaultHost;
      // Create one entry for each role type that has its own DB config.
      for (ServiceRoleHost srh : serviceRoleHosts) {
        String roleType = srh.getRoleType();
        ConfigLocator configLocator = ConfigLocator.getConfigLocator(
            serviceType,
            roleType);
        String roleHostName = srh.getHost().getName();
        lastSeenHost = roleHostName;
        // Only the first role of the preferred type counts. Otherwise the service-level entry
        // falls back to the last role's host.
        if (preferredHost == null && roleType.equals(preferredHostRoleType)) {
          preferredHost = roleHostName;
        }
        if (REGISTRY.hasDbConfig(configLocator) &&
            !configLocator2DbTestConnInfo.containsKey(configLocator)) {
          DbTestConnInfo dbInfo = new DbTestConnInfo(configLocator,
              roleHostName);
          configLocator2DbTestConnInfo.put(configLocator, dbInfo);
        }
      }
      // The service-level entry is put after its roles, so the linked map keeps role entries ahead
      // of it.
      if (REGISTRY.hasDbConfig(svcConfigLocator)) {
        configLocator2DbTestConnInfo.put(svcConfigLocator, new DbTestConnInfo(
            svcConfigLocator, (preferredHost != null) ? preferredHost
                : lastSeenHost));
      }
    }
    return configLocator2DbTestConnInfo;
  }

  /**
   * Given a map of DB properties, populate the DbTestConn Info entries.
   *
   * If an embedded db is available, also populates the embedded DB config
   * and generates credentials with the {@link #generateUniqueUserName} method.
   *
   * @param configLocator2DbTestConnInfo The Map to be populated.
   * @param dbProperties Map of DB properties for {@link ConfigLocator}
   * @param embeddedDbAdminProperties The embedded DB properties for the server.
   * @return true if the connection information necessary for testing
   *         database connectivity is fully populated for at least one entry;
   *         false otherwise.
   */
  public static boolean populateDbTestConnInfos(
      Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo,
      Map<ConfigLocator, ORMProperties> dbProperties,
      ORMProperties embeddedDbAdminProperties) {

    boolean result = false;
    // The set of users is fetched once for the whole loop instead of once per entry. It stays null
    // when no embedded DB is given.
    Set<String> usedAccounts = null == embeddedDbAdminProperties ? null :
        DbUtil.fetchEmbeddedDbUsers(embeddedDbAdminProperties);

    for (Map.Entry<ConfigLocator, DbTestConnInfo> entry : configLocator2DbTestConnInfo
        .entrySet()) {
      ConfigLocator locator = entry.getKey();
      DbTestConnInfo connInfo = entry.getValue();
      // A bitwise OR is used so every entry is populated. A short-circuit would skip the remaining
      // entries after the first true.
      result |=
          populateDbTestConnInfo(connInfo, dbProperties,
              embeddedDbAdminProperties, usedAccounts, locator);
    }
    return result;
  }

  /**
   * Taken together with {@link #generateUniqueUserName}, enables the
   * auto-population of embedded DB credentials in the UI.
   *
   * When no DB properties are configured for the locator and an embedded DB
   * is available, the host is taken from the first configured DB properties,
   * the type from the embedded DB, and the DB name, user and password are
   * generated.
   *
   * @param configEntry The connection info to populate.
   * @param dbProperties The configured DB properties, e.g. Hive
   * @param embeddedDbProperties The embedded DB admin properties.
   * @param embeddedUsers The existing embedded DB accounts.
   * @param locator The target ConfigLocator.
   * @return true if all the connection information necessary for testing
   *         database connectivity is populated; false otherwise.
   */
  private static boolean populateDbTestConnInfo(
      DbTestConnInfo configEntry,
      Map<ConfigLocator, ORMProperties> dbProperties,
      ORMProperties embeddedDbProperties,
      Set<String> embeddedUsers,
      ConfigLocator locator) {

    ORMProperties properties = dbProperties.get(locator);

    // For embedded DB, don't use ORM properties directly but instead generate
    // a set of properties with a user name that does not exist yet.
    if (null == properties && null != embeddedDbProperties) {
      // Here embeddedUsers is non-null, because populateDbTestConnInfos fetches it whenever the
      // admin properties are non-null.
      String userName = generateUniqueUserName(locator, embeddedUsers);

      // The host comes from the first configured entry, so at least one locator must already have
      // properties.
      Preconditions.checkArgument(!dbProperties.isEmpty(),
              "dbProperties should never be empty if embeddedDbAdminProperties is present");

      String externallyVisibleHost =
          Iterables.getFirst(dbProperties.values(), null).getHost();

      // The generated user name also serves as the DB name. The password is a fresh random
      // 10-character alphanumeric string drawn from the SecureRandom.
      properties = new ORMProperties(
          embeddedDbProperties.getType(),
          externallyVisibleHost,
          userName,
          userName,
          generateRandomPassword(),
          false,
          false);
    }

    if (null == properties) {
      return false;
    }

    String host = properties.getHost();
    String name = properties.getName();
    String password = properties.getPassword();
    DbType type = properties.getType();
    String user = properties.getUser();

    // Missing fields are shown as empty strings, and a missing type defaults to POSTGRESQL. The
    // return value still reports false in that case, so the UI can show partial data without
    // treating it as complete.
    configEntry.setDbHostName(host != null ? host : "");
    configEntry.setDbName(name != null ? name : "");
    configEntry.setDbPassword(password != null ? password : "");
    configEntry.setDbType(type != null ? type : DbType.POSTGRESQL);
    configEntry.setDbUsername(user != null ? user : "");

    if (host != null && name != null && password != null && type != null &&
        user != null) {
      return true;
    }

    return false;
  }

  /**
   * Given the current set of existing embedded DB users, generates a unique
   * user name for the given configLocator.
   *
   * The username is generated based on the service and role type,
   * ex. hive_hivemetastore
   *
   * The name is limited to 30 characters. If it is already taken, an
   * incrementing integer is appended, shortening the base name as needed.
   *
   * @param locator The config locator to generate a user name for.
   * @param existingUsers The existing embedded DB users.
   * @return The unique user name.
   */
  @VisibleForTesting
  public static String generateUniqueUserName(ConfigLocator locator,
      Set<String> existingUsers) {
    // The base name is the service type, and for role-level locators "_" plus the role type is
    // added, all lowercased in the English locale. An example is "hive_hivemetastore". The English
    // locale keeps the result independent of the JVM's default locale.
    String baseName = locator.getServiceType().toLowerCase(Locale.ENGLISH);
    if (!locator.isServiceLevelConfig()) {
      baseName += "_" + locator.getRoleType().toLowerCase(Locale.ENGLISH);
    }
    // Usernames should limit to 30 characters for Oracle compatibility
    if (baseName.length() > 30) {
      baseName = baseName.substring(0, 30);
    }
    String userName = baseName;
    // Generate a different username if an existing one matches
    int i = 1;
    // Each collision tries baseName plus a counter, starting at 1. For a 30-character base and i =
    // 1, the name "base1" would be 31 characters, so the base is cut to 29 and "base1" fits. When
    // i reaches 10, the base is cut again to 28.
    while (existingUsers.contains(userName)) {
      userName = baseName + i;
      // Don't truncate usernames that are already shorter than the limit
      if (userName.length() > 30) {
        // Shorten the base name permanently so later iterations stay in range
        baseName = baseName.substring(0, baseName.length() - 1);
        userName = baseName + i;
      }
      i++;
    }
    return userName;
  }

  private static String generateRandomPassword() {
    // The call produces 10 characters drawn from letters and digits over the full character range,
    // using the shared SecureRandom.
    return RandomStringUtils.random(10, 0, 0, true, true, null,
        PASSWORD_RANDOM);
  }

  /**
   * Return true if you should create a db account in the embedded db.
   *
   * @param embeddedDbAdminProperties The embedded DB admin properties.
   * @param externalHost The host to use to create the DB account.
   * @param configLocator The config to create a db account for.
   * @param configsMap The config entries from the UI.
   * @param serviceVersion The service version.
   *
   * @return true if you should create a db account in the embedded db.
   */
  public static boolean isDbCreationNecessary(ORMProperties embeddedDbAdminProperties,
      String externalHost, ConfigLocator configLocator,
      Map<String, String> configsMap, Long serviceVersion) {
    return createDbInternal(embeddedDbAdminProperties, externalHost,
        configLocator, configsMap, serviceVersion, true);
  }
  /**
   * Create a database account in the embedded db for the information provided.
   *
   * @param embeddedDbAdminProperties The embedded DB admin properties.
   * @param externalHost The host to use to create the DB account.
   * @param configLocator The config to create a db account for.
   * @param configsMap The config entries from the UI.
   * @param serviceVersion The service version.
   */
  public static void createDb(ORMProperties embeddedDbAdminProperties,
      String externalHost, ConfigLocator configLocator,
      Map<String, String> configsMap, Long serviceVersion) {
    boolean created = createDbInternal(embeddedDbAdminProperties, externalHost,
        configLocator, configsMap, serviceVersion, false);

    if (!created) {
      throw new RuntimeException(
          String.format("Failed to create database account for type '%s'" +
          "on host '%s' using admin account '%s'",
          configLocator.getQualifiedType(),
          embeddedDbAdminProperties.getHost(),
          embeddedDbAdminProperties.getUser()));
    }
  }

  /**
   * Create a database account in the embedded db for the information provided.
   *
   * @param embeddedDbAdminProperties The embedded DB admin properties.
   * @param externalHost The host to use to create the DB account.
   * @param configLocator The config to create a db account for.
   * @param configsMap The config entries from the UI.
   * @param serviceVersion The service version.
   *
   * @return true if the account was created (or would be created in the non
   *         dryRun mode). False if the account wasn't created.
   */
  private static boolean createDbInternal(ORMProperties embeddedDbAdminProperties,
      String externalHost, ConfigLocator configLocator,
      Map<String, String> configsMap, Long serviceVersion, boolean dryRun) {
    if (null == embeddedDbAdminProperties) {
      return false;
    }
    ORMProperties dbPropertiesToCreate;
    try {
      dbPropertiesToCreate = parseDbProperties(configLocator, configsMap,
          serviceVersion);
    } catch (ParamParseException e1) {
      LOG.info(e1.getMessage());
      return false;
    }
    if (null == dbPropertiesToCreate) {
      return false;
    }
    // Check if it is indeed an embedded config.
    if (!isEmbeddedDbConfig(embeddedDbAdminProperties, externalHost,
        dbPropertiesToCreate.getHost(),
        dbPropertiesToCreate.getType(),
        dbPropertiesToCreate.getName(),
        dbPropertiesToCreate.getUser())) {
      return false;
    }

    Set<String> embeddedDbUsers =
        DbUtil.fetchEmbeddedDbUsers(embeddedDbAdminProperties);
    // An existing user is never recreated, and this also makes the dry run report false.
    if (embeddedDbUsers.contains(dbPropertiesToCreate.getUser())) {
      return false;
    }

    // When dryRun is true, the same checks run but nothing is created. This lets
    // isDbCreationNecessary predict what createDb would do.
    if (!dryRun) {
      // Need to strip off the port from external host so we can create the user
      // in embedded DB.
      String plainHost = externalHost.split(":")[0];
      try {
        // DB creation needs to be done by an administrative account.
        DbProvisioner.createDb(
            embeddedDbAdminProperties.getUser(),
            embeddedDbAdminProperties.getPassword(),
            dbPropertiesToCreate.getName(),
            dbPropertiesToCreate.getUser(),
            dbPropertiesToCreate.getPassword(),
            plainHost,
            embeddedDbAdminProperties.getHost(),
            embeddedDbAdminProperties.getType());
      } catch (Exception e) {
        // The cause is not attached, so only this message reaches the caller.
        throw new RuntimeException(
            String.format("Failed to create database account for type '%s'" +
            "on host '%s' using admin account '%s'",
            configLocator.getQualifiedType(),
            embeddedDbAdminProperties.getHost(),
            embeddedDbAdminProperties.getUser()));
      }
    }
    return true;
  }

  public static String getEmbeddedDbExternalHost(ServiceDataProvider sdp) {
    Map<ConfigLocator, ORMProperties> mgmtEmbeddedDbProperties =
        sdp.getMgmtEmbeddedDbProperties();
    ORMProperties mgmtProperties =
        Iterables.getFirst(mgmtEmbeddedDbProperties.values(), null);
    return null == mgmtProperties ? null : mgmtProperties.getHost();
  }

  /**
   * True, iff we can auto-create/reuse the db account in the embedded db based
   * on the DB config in the UI.
   *
   * @param embeddedDbAdminProperties The embedded DB admin properties.
   * @param externalHost The externally visible host of the embedded DB.
   * @param rawHost The DB host from the UI.
   * @param type The DB type from the UI.
   * @param name The DB name from the UI.
   * @param user The DB user from the UI.
   * @return True, iff we can auto-create/reuse the db account in the embedded
   *         db based on the DB config in the UI.
   */
  public static boolean isEmbeddedDbConfig(ORMProperties embeddedDbAdminProperties,
       String externalHost, String rawHost, DbType type,
      String name, String user) {
    // The DB type and the embedded DB host and port have to match the ones
    // from the UI.
    if (!type.equals(embeddedDbAdminProperties.getType())) {
      return false;
    }
    // The host strings are compared after both are normalized by DbUtil.getHostPort for the type,
    // so a host with and without its default port can match.
    String dbHostPort = DbUtil.getHostPort(rawHost, type);
    String embeddedHostPort = DbUtil.getHostPort(externalHost, type);
    if (!dbHostPort.equals(embeddedHostPort)) {
      return false;
    }
    return true;
  }

  public static void applyDbParamsWithFormData(AutoConfigCollection editableAcc,
      Map<String, String[]> formData) {
    applyDbParams(editableAcc,
        getConfigLocator2DbTestConnInfoFromRequestParams(formData));
  }

  /**
   * Modifies the editableAcc by applying DB settings provided by
   * configLocatorType2ConnInfo.
   *
   * @param editableAcc The current view of modifications.
   * @param configLocatorType2ConnInfo Map of configLocator to DbTestConnInfo
   */
  public static void applyDbParams(AutoConfigCollection editableAcc,
      Map<ConfigLocator, DbTestConnInfo> configLocatorType2ConnInfo) {
    Map<ConfigLocator, AutoConfig> hostConfigs = Maps.newHashMap();
    Map<ConfigLocator, AutoConfig> portConfigs = Maps.newHashMap();
    Map<ConfigLocator, DbType> typeValues = Maps.newHashMap();
    Map<ConfigLocator, String> hostAndPortValues = Maps.newHashMap();
    for (AutoConfig ac : editableAcc.getAutoConfigs()) {
      ParamSpec<?> paramSpec = ac.getParamSpec();
      if (!isDbTestConnParamSpec(paramSpec)) {
        continue;
      }
      // Construct the DbTestConnInfo internal key
      ConfigLocator locator;
      switch (ac.getResourceType()) {
      case SERVICE:
        locator = ConfigLocator.getConfigLocator(ac.getService()
            .getServiceType());
        break;
      case ROLE_CONFIG_GROUP:
        locator = ConfigLocator.getConfigLocator(ac.getService().getServiceType(),
            ac.getRoleConfigGroup().getRoleType());
        break;
      case ROLE:
        locator = ConfigLocator.getConfigLocator(ac.getService().getServiceType(),
            ac.getRole().getRoleType());
        break;
      default:
        throw new IllegalStateException("Unhandled state: "
            + ac.getResourceType());
      }
      DbTestConnInfo dbTestConnInfo = configLocatorType2ConnInfo.get(locator);
      if (null != dbTestConnInfo) {
        // Only specs from the registry pass isDbTestConnParamSpec, so this lookup is never null.
        switch (REGISTRY.paramSpecToDbParamNames.get(paramSpec)) {
        case HOST:
          hostConfigs.put(locator, ac);
          // Defer setNewValue calls till later once we determine if we should
          // split the host and port or not. To do that, we need both the port
          // and host config entries to be set, which may not be the case yet.
          // Record the db host here and resume processing by examining the
          // port in a later pass.
          hostAndPortValues.put(locator, dbTestConnInfo.getDbHostName());
          break;
        case PORT:
          // Defer until later
          portConfigs.put(locator, ac);
          break;
        case TYPE:
          DbType dbType = dbTestConnInfo.getDbType();
          typeValues.put(locator, dbType);
          // The type is recorded so the second pass can find the default port when the host has no
          // port.
          ac.setNewValue(dbType.getDbPropertiesValue());
          break;
        case NAME:
          ac.setNewValue(dbTestConnInfo.getDbName());
          break;
        case USER:
          ac.setNewValue(dbTestConnInfo.getDbUsername());
          break;
        case PASSWORD:
          ac.setNewValue(dbTestConnInfo.getDbPassword());
          break;
        default:
          break;
        }
      }
    }
    // Second pass to handle port parsing
    for (Map.Entry<ConfigLocator, AutoConfig> entry : hostConfigs.entrySet()) {
      ConfigLocator locator = entry.getKey();
      AutoConfig hostConfig = entry.getValue();
      String valueToParse = hostAndPortValues.get(locator);
      Preconditions.checkNotNull(valueToParse);
      AutoConfig portConfig = portConfigs.get(locator);
      if (null == portConfig) {
        // If no port, just set the host as the raw host string. This allows
        // users to specify host:port
        hostConfig.setNewValue(valueToParse);
      } else {
        // The host string is split on ':'. For example, "db1:3306" gives host "db1" and port
        // "3306", while "db1" alone keeps the host and takes the type's default port, or empty if
        // there is none. Two or more colons are rejected.
        String[] parts = valueToParse.split(":");
        if (1 == parts.length) {
          hostConfig.setNewValue(valueToParse);
          // Use the default port for the DB type
          DbType dbType = typeValues.get(locator);
          // This assumes the type config was in the same collection as the host config.
          Preconditions.checkNotNull(dbType);
          Long defaultPort = dbType.getDbHandler().getDefaultPort();
          String newPortValue = null == defaultPort ? "" : defaultPort.toString();
          portConfig.setNewValue(newPortValue);
        } else if (2 == parts.length) {
          hostConfig.setNewValue(parts[0]);
          portConfig.setNewValue(parts[1]);
        } else {
          throw new MessageException("Illegal host name: '" + valueToParse + "'");
        }
      }
    }
  }

  public static boolean isDbTestConnParamSpec(ParamSpec<?> paramSpec) {
    return REGISTRY.paramSpecToDbParamNames.containsKey(paramSpec);
  }

  public static String getInputName(ConfigLocator locator, DbParamNames paramName) {
    if (locator.isServiceLevelConfig()) {
      // The input names follow the pattern "SERVICE-PARAM" or "SERVICE.ROLE-PARAM", for example
      // "HIVE-HOST". The form fields must use the same names.
      return locator.getServiceType() + '-' + paramName;
    } else {
      return locator.getServiceType() + '.' + locator.getRoleType() + '-' +
          paramName;
    }
  }

  public static Multimap<ConfigLocator, DbType> getConfigLocatorToSupportedDbTypes(
      Long serviceVersion) {
    return REGISTRY.getConfigLocatorToSupportedDbTypes(serviceVersion);
  }
  public static Multimap<ConfigLocator, ParamSpec<?>> getConfigLocatorToDbParams() {
    return REGISTRY.configLocatorToDbParams;
  }
  public static Set<String> getServiceTypesWithDbParams() {
    return REGISTRY.serviceTypesWithDbParams;
  }
  /**
   * Used to parse the DB properties for the given configLocator from the
   * configsMap and return it as an ORMProperties.
   *
   * @param configLocator The config locator whose DB params are parsed.
   * @param configsMap The config values.
   * @param serviceVersion The service version.
   * @return The parsed DB properties, or null if the locator has no DB params.
   * @throws ParamParseException if a config value cannot be parsed.
   */
  public static ORMProperties parseDbProperties(ConfigLocator configLocator,
      Map<String, String> configsMap, Long serviceVersion) throws ParamParseException {
    String host = null;
    Long port = null;
    DbType type = null;
    String dbName = null;
    String user = null;
    String pw = null;
    Collection<ParamSpec<?>> registeredParamSpecs =
        getConfigLocatorToDbParams().get(configLocator);
    // Locators without registry entries give null, so callers skip them.
    if (registeredParamSpecs.isEmpty()) {
      return null;
    }
    for (ParamSpec<?> ps : registeredParamSpecs) {
      // Every registered spec is in the index, so this check only guards against a mismatch
      // between the two maps.
      if (!REGISTRY.paramSpecToDbParamNames.containsKey(ps)) {
        continue;
      }
      DbParamNames paramName = REGISTRY.paramSpecToDbParamNames.get(ps);
      switch (paramName) {
      case HOST:
        host = (String) ps.extractFromStringMap(configsMap,
            ReleaseUtils.getReleaseForMajorVersion(serviceVersion));
        break;
      case PORT:
        port = (Long) ps.extractFromStringMap(configsMap,
            ReleaseUtils.getReleaseForMajorVersion(serviceVersion));
        break;
      case TYPE:
        String typeStr = (String) ps.extractFromStringMap(configsMap,
            ReleaseUtils.getReleaseForMajorVersion(serviceVersion));
        type = DbType.getDbTypeFromPropertyValue(typeStr);
        break;
      case NAME:
        dbName = (String) ps.extractFromStringMap(configsMap,
            ReleaseUtils.getReleaseForMajorVersion(serviceVersion));
        break;
      case USER:
        user = (String) ps.extractFromStringMap(configsMap,
            ReleaseUtils.getReleaseForMajorVersion(serviceVersion));
        break;
      case PASSWORD:
        pw = (String) ps.extractFromStringMap(configsMap,
            ReleaseUtils.getReleaseForMajorVersion(serviceVersion));
        break;
      default:
        throw new IllegalStateException("Unhandled DbType: " + paramName);
      }
    }
    // If the user didn't fill in values, this fails with a NullPointerException.
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(dbName);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(pw);
    // A separate port is joined onto the host as "host:port". The host must not already carry a
    // port, because that would produce two ports.
    if (null != port) {
      Preconditions.checkArgument(!host.contains(":"), "port should not be " +
          "specified if host parameter includes port");
      host = host + ":" + port;
    }
    return new ORMProperties(type, host, dbName, user, pw, false, false);
  }

  /**
   * Static class that maps each (service, role) to the corresponding
   * host, port, type, name, user, and password params.
   *
   * Note that a service-level locator indicates a database param at the
   * service level.
   *
   */
  private static class ConfigRegistry {
    private final Map<ConfigLocator, ConfigRegistryEntry> entries;
    private final Map<ParamSpec<?>, DbParamNames> paramSpecToDbParamNames;
    private final Map<ConfigLocator, StringEnumParamSpec> configLocatorToDbTypeParam;
    private final Multimap<ConfigLocator, ParamSpec<?>> configLocatorToDbParams;
    private final Set<String> serviceTypesWithDbParams;

    private ConfigRegistry(ConfigRegistryEntry... entries) {
      ImmutableMap.Builder<ConfigLocator, ConfigRegistryEntry> builder =
          ImmutableMap.builder();
      for (ConfigRegistryEntry entry : entries) {
        // ImmutableMap.Builder rejects duplicate keys at build time, so each locator may be
        // registered only once. The same applies to param specs in the inverted index.
        builder.put(entry.locator, entry);
      }
      this.entries = builder.build();
      // Populate the inverted index as well
      ImmutableMap.Builder<ParamSpec<?>, DbParamNames> psToParamNamesBuilder =
          ImmutableMap.builder();
      ImmutableMap.Builder<ConfigLocator, StringEnumParamSpec> locatorToTypeParamsBuilder =
          ImmutableMap.builder();
      ImmutableMultimap.Builder<ConfigLocator, ParamSpec<?>> locatorToAllParamsBuilder =
          ImmutableMultimap.builder();
      ImmutableSet.Builder<String> serviceTypesBuilder = ImmutableSet.builder();
      for (ConfigRegistryEntry entry : entries) {
        for (Map.Entry<DbParamNames, ParamSpec<?>> paramEntry :
          entry.params.entrySet()) {
          psToParamNamesBuilder.put(paramEntry.getValue(), paramEntry.getKey());
          // Every entry has a TYPE spec, and it must be a StringEnumParamSpec or this cast fails
          // when the class loads.
          if (DbParamNames.TYPE == paramEntry.getKey()) {
            locatorToTypeParamsBuilder.put(entry.locator,
                (StringEnumParamSpec) paramEntry.getValue());
          }
        }
        locatorToAllParamsBuilder.putAll(entry.locator,
            entry.params.values());
        serviceTypesBuilder.add(entry.locator.getServiceType());
      }
      this.paramSpecToDbParamNames = psToParamNamesBuilder.build();
      this.configLocatorToDbTypeParam = locatorToTypeParamsBuilder.build();
      this.configLocatorToDbParams = locatorToAllParamsBuilder.build();
      this.serviceTypesWithDbParams = serviceTypesBuilder.build();
    }

    public boolean hasDbConfig(ConfigLocator locator) {
      return entries.containsKey(locator);
    }

    public String getPreferredHostRoleType(ConfigLocator locator) {
      ConfigRegistryEntry configRegistryEntry = entries.get(locator);
      return (null == configRegistryEntry) ? null :
        configRegistryEntry.preferredHostRoleType;
    }

    /**
     * Returns the valid {@link DbType} values for each registered locator.
     *
     * @param serviceVersion The service version.
     * @return The valid {@link DbType} values per locator
     */
    public Multimap<ConfigLocator, DbType> getConfigLocatorToSupportedDbTypes(
        Long serviceVersion) {
      ImmutableMultimap.Builder<ConfigLocator, DbType> builder =
          ImmutableMultimap.builder();
      for (Map.Entry<ConfigLocator, StringEnumParamSpec> entry :
        configLocatorToDbTypeParam.entrySet()) {
        StringEnumParamSpec ps = entry.getValue();
        List<DbType> dbTypes = Lists.newArrayList();
        Set<String> validValues = ps.getValidValues(ReleaseUtils.getReleaseForMajorVersion(serviceVersion));
        // A type param with no valid values for this version is left out, so its locator is
        // missing from the result.
        if (null == validValues) {
          // Skip type params without valid values for this version.
          continue;
        }
        for (String dbTypeName : validValues) {
          // Derby is not offered as an option.
          if (dbTypeName.equals("derby")) {
            continue;
          }
          dbTypes.add(DbType.getDbTypeFromPropertyValue(dbTypeName));
        }
        // The types are sorted in DbType declaration order, which keeps the UI list stable.
        Collections.sort(dbTypes);
        builder.putAll(entry.getKey(), dbTypes);
      }
      return builder.build();
    }
  }

  private static class ConfigRegistryEntry {
    private final ConfigLocator locator;
    private final Map<DbParamNames, ParamSpec<?>> params;
    private final String preferredHostRoleType;

    private ConfigRegistryEntry(ConfigLocator locator,
        ParamSpec<?> hostPs,
        ParamSpec<?> portPs, ParamSpec<?> typePs,
        ParamSpec<?> namePs,
        ParamSpec<?> userPs,
        ParamSpec<?> passPs) {
      this(locator, hostPs, portPs, typePs, namePs, userPs, passPs, null);
    }

    private ConfigRegistryEntry(ConfigLocator locator,
        ParamSpec<?> hostPs,
        ParamSpec<?> portPs, ParamSpec<?> typePs,
        ParamSpec<?> namePs,
        ParamSpec<?> userPs,
        ParamSpec<?> passPs,
        Enum<?> preferredHostRoleType) {
      Preconditions.checkNotNull(locator, "locator cannot be null");
      Preconditions.checkNotNull(hostPs, "hostPs cannot be null");
      Preconditions.checkNotNull(typePs, "typePs cannot be null");
      Preconditions.checkNotNull(namePs, "namePs cannot be null");
      Preconditions.checkNotNull(userPs, "userPs cannot be null");
      Preconditions.checkNotNull(passPs, "passPs cannot be null");
      // The preferred role type chooses the host for a service-level entry. Role-level entries use
      // their own role's host, so it is not allowed there.
      Preconditions.checkArgument(
          preferredHostRoleType == null || locator.isServiceLevelConfig(),
          "preferredHostRoleType can only be set for service configs");
      this.locator = locator;
      // A linked map keeps the params in HOST, PORT, TYPE, NAME, USER, PASSWORD order. PORT is
      // present only when a port spec is given.
      this.params = Maps.newLinkedHashMap();
      this.params.put(DbParamNames.HOST, hostPs);
      if (portPs != null) {
        this.params.put(DbParamNames.PORT, portPs);
      }
      this.params.put(DbParamNames.TYPE, typePs);
      this.params.put(DbParamNames.NAME, namePs);
      this.params.put(DbParamNames.USER, userPs);
      this.params.put(DbParamNames.PASSWORD, passPs);
      this.preferredHostRoleType =
          preferredHostRoleType == null ? null : preferredHostRoleType.name();
    }
  }
}
