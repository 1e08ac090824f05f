package com.wellerix.server.web.cmf.dbsetup;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DbProvisioner;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.web.cmf.MessageException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to access and act upon the info that exists for a cluster
 * and its services' DB test connections.
 */
public class DbTestConnUtil {
  // Parameter keys for the input fields passed into the DB test connection page
  // when a user clicked to test the connection for that config.
  public static final String QUALIFIED_TYPE = "qualifiedType";
  public static final String ROLE_HOST_NAME = "roleHostName";
  public static final String ACCEPT_DB_PARAMS = "ACCEPT_DB_PARAMS";

  private static final Logger LOG = LoggerFactory.getLogger(DbTestConnUtil.class);

  private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

  public enum DbParamNames {
    NAME, // DB name
    HOST,
    USER,
    PASSWORD,
    TYPE, // RDBMS type: H2, PG, etc.
    PORT,
    JDBC_URL_OVERRIDE, //JDBC URL override
    USE_OVERRIDE; // Use override? 'yes' or 'no'

    /**
     * Convert a given string to a {@link DbParamNames} enum. Valid string
     * representations of that enum include all of the types listed in the
     * DbParamNames list above:
     * NAME, HOST, USER, PASSWORD, TYPE, PORT, JDBC_URL_OVERRIDE, USE_OVERRIDE
     *
     * @param name
     *          The string to convert
     * @return null if the string did not match one of the enum types previously
     *         listed, otherwise the enum value corresponding to the given
     *         string
     */
    static DbParamNames get(String name) {
      try {
        return DbParamNames.valueOf(name);
      } catch (IllegalArgumentException e) {
        // If the string could not be coerced into an enum, then return null
        return null;
      }
    }
  }

  @VisibleForTesting
  static final ConfigRegistry REGISTRY = ConfigRegistry.getInstance();

  private DbTestConnUtil() {
    // utility class, not instantiable
  }

  /**
   * Build a map of all DB test configIDs that exist based on the data from the
   * user input in the DB test connection page.
   *
   * @param params
   *          {@link Map} of {@link String} keys to {@link String[]} values from
   *          the database setup page post submission.
   * @return {@link Map} of all the config locators that contain DB config
   *         info. Each value in the map will contain data based on what the
   *         user provided as input for the DB config value.
   */
  public static Map<ConfigLocator, DbTestConnInfo> getConfigLocator2DbTestConnInfoFromRequestParams(
      Map<String, String[]> params) {
    String[] qualifiedRoleTypes = params.get(QUALIFIED_TYPE);
    String[] roleHostNames = params.get(ROLE_HOST_NAME);

    Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo = Maps
        .newHashMap();
    // No submitted types means nothing to test; an empty map is returned.
    if (qualifiedRoleTypes == null) {
      return roleType2DbTestConnInfo;
    }
    // Each qualified type is paired with the host name at the same index, so both arrays must have
    // equal length; a missing ROLE_HOST_NAME array here throws a NullPointerException.
    Preconditions.checkState(qualifiedRoleTypes.length == roleHostNames.length);

    for (int i = 0; i < qualifiedRoleTypes.length; i++) {
      String qualifiedRoleType = qualifiedRoleTypes[i];
      String roleHostName = roleHostNames[i];
      ConfigLocator locator = ConfigLocator
          .getConfigLocator(qualifiedRoleType);

      // Duplicate locators in the request keep only their first host name and parsed values.
      DbTestConnInfo dbInfo = roleType2DbTestConnInfo.get(locator);
      if (dbInfo == null) {
        dbInfo = new DbTestConnInfo(locator, roleHostName);
        String dbType = getParamForConfigLocator(params, locator,
            DbTestConnUtil.DbParamNames.TYPE);
        // The type must parse as a DbType name; an empty or unknown value makes valueOf throw.
        dbInfo.setDbType(DbType.valueOf(dbType));
        populateDbTestConnInfoFromParams(dbInfo, params, locator);
        roleType2DbTestConnInfo.put(locator, dbInfo);
      }
    }
    return roleType2DbTestConnInfo;
  }

  private static void populateDbTestConnInfoFromParams(DbTestConnInfo dbInfo,
      Map<String, String[]> params, ConfigLocator locator) {
    String dbName = getParamForConfigLocator(params, locator,
        DbParamNames.NAME);
    String dbType = getParamForConfigLocator(params, locator,
        DbParamNames.TYPE);
    String dbHost = getParamForConfigLocator(params, locator,
        DbParamNames.HOST);
    String dbUser = getParamForConfigLocator(params, locator,
        DbParamNames.USER);
    String dbPassword = getParamForConfigLocator(params, locator,
        DbParamNames.PASSWORD);
    String dbJdbcUrlOverride = getParamForConfigLocator(params, locator,
        DbParamNames.JDBC_URL_OVERRIDE);
    String useOverride = getParamForConfigLocator(params, locator,
        DbParamNames.USE_OVERRIDE);
    boolean dbUseOverride = false;
    // Accept either a 'yes' value or a boolean string value.
    if (useOverride.trim().toLowerCase().equals("yes")
        || Boolean.valueOf(useOverride)) {
      dbUseOverride = true;
    }
    // Only logged; the empty override is still stored and the flag kept.
    if (dbUseOverride && dbJdbcUrlOverride.trim().isEmpty()) {
      LOG.warn("Use override was set to true but a JDBC URL was not provided.");
    }
    dbInfo.setDbName(dbName);
    dbInfo.setDbType(DbType.valueOf(dbType));
    dbInfo.setDbHostName(dbHost);
    dbInfo.setDbUsername(dbUser);
    dbInfo.setDbPassword(dbPassword);
    dbInfo.setDbJdbcUrlOverride(dbJdbcUrlOverride);
    dbInfo.setDbUseOverride(dbUseOverride);
  }

  /**
   * Fetch the parameter value for the given paramName from the array map
   * passed in from the DB test connection page's input fields. If there are
   * no values provided, return an empty string. If there are multiple values
   * for that param, throw an exception.
   *
   * @param params The map of all input field data for the test db page.
   * @param roleType The config locator for the role type in question.
   * @param paramName The name of the param type you are trying to find.
   * @return The single param value listed. If it does not exist, return an
   * empty string.
   */
  private static String getParamForConfigLocator(
      Map<String, String[]> params, ConfigLocator roleType,
      DbParamNames paramName) {
    String[] paramValues = params.get(getInputName(roleType, paramName));
    if (paramValues == null) {
      return "";
    }
    // A field submitted more than once is rejected rather than silently picking one value.
    Preconditions.checkState(paramValues.length == 1);
    return paramValues[0];
  }

  /**
   * Attempt to guess host roles or services where the editableAcc might need to
   * have DB configurations set.
   *
   * @param clusterVersion
   *          The version of CDH that this cluster is using
   * @param serviceRoleHostsByServiceType
   *          A map of service types to their constituent service role types.
   * @param serviceDefaultHost
   *          A default host name to use for a service if it has neither a
   *          preferred host nor any role hosts.
   * @return A map of all the config locators that might need to contain DB
   *         config info. Each value in the map will contain a preferred host
   *         (where it exists) if any.
   */
  public static Map<ConfigLocator, DbTestConnInfo> getConfigLocator2DbTestConnInfo(
      Release clusterVersion,
      Map<String, List<ServiceRoleHost>> serviceRoleHostsByServiceType,
      String serviceDefaultHost) {
    Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo =
        Maps.newLinkedHashMap();
    Multimap<ConfigLocator, DbType> configLocatorToSupportedDbTypes =
        getConfigLocatorToSupportedDbTypes(clusterVersion);

    for (Map.Entry<String, List<ServiceRoleHost>> entry :
        serviceRoleHostsByServiceType.entrySet()) {
      String serviceType = entry.getKey();
      ConfigLocator svcConfigLocator =
          ConfigLocator.getConfigLocator(serviceType);
      String preferredHostRoleType =
          REGISTRY.getPreferredHostRoleType(svcConfigLocator);
      String preferredHost = null;

      List<ServiceRoleHost> serviceRoleHosts = entry.getValue();
      // Starts at the default host so a service with no roles still gets a host; otherwise it ends
      // as the last role host seen.
      String lastSeenHost = serviceDefaultHost;
      for (ServiceRoleHost srh : serviceRoleHosts) {
        String roleType = srh.getRoleType();
        ConfigLocator configLocator =
            ConfigLocator.getConfigLocator(serviceType, roleType);
        String roleHostName = srh.getHost().getName();
        lastSeenHost = roleHostName;
        // Only the first role of the preferred type sets the preferred host.
        if (null == preferredHost && roleType.equals(preferredHostRoleType)) {
          preferredHost = roleHostName;
        }
        // The first role seen for each config locator wins.
        if (REGISTRY.hasDbConfig(configLocator)
            && configLocatorToSupportedDbTypes.containsKey(configLocator)
            && !configLocator2DbTestConnInfo.containsKey(configLocator)) {
          DbTestConnInfo dbInfo = new DbTestConnInfo(configLocator, roleHostName);
          configLocator2DbTestConnInfo.put(configLocator, dbInfo);
        }
      }

      // The service-level entry is put after its roles, so with the linked map it follows them in
      // iteration order; it prefers the preferred host, else the last role host seen, else the
      // default.
      if (REGISTRY.hasDbConfig(svcConfigLocator)
          && configLocatorToSupportedDbTypes.containsKey(svcConfigLocator)) {
        configLocator2DbTestConnInfo.put(svcConfigLocator, new DbTestConnInfo(
            svcConfigLocator,
            preferredHost != null ? preferredHost : lastSeenHost));
      }
    }
    return configLocator2DbTestConnInfo;
  }

  /**
   * Populate the database related host, name, password, type and user values
   * in a set of DbTestConnInfo objects.
   *
   * @param locator2DbTestConnInfo
   *          The map of all DB test conn info objects to populate.
   * @param authoritativeDbInfo
   *          The values of all existing DbProperties.
   * @param embeddedDbAdminAcct
   *          The admin properties for the embedded DB, used to generate a new
   *          user and password for entries without existing properties. May
   *          be null.
   * @return true if and only if at least one value in the
   *         locator2DbTestConnInfo could be populated with a complete set of
   *         DB property values.
   */
  public static boolean populateDbTestConnInfos(
      Map<ConfigLocator, DbTestConnInfo> locator2DbTestConnInfo,
      Map<ConfigLocator, ORMProperties> authoritativeDbInfo,
      ORMProperties embeddedDbAdminAcct) {
    boolean result = false;

    //Get all users.
    Set<String> usedAccounts = null == embeddedDbAdminAcct
        ? null
        : DbUtil.fetchEmbeddedDbUsers(embeddedDbAdminAcct);

    for (Map.Entry<ConfigLocator, DbTestConnInfo> entry :
        locator2DbTestConnInfo.entrySet()) {
      ConfigLocator locator = entry.getKey();
      DbTestConnInfo connInfo = entry.getValue();
      // Uses |= rather than || so every entry is populated even after one has already succeeded.
      result |= populateDbTestConnInfo(connInfo, authoritativeDbInfo,
          embeddedDbAdminAcct, usedAccounts, locator);
    }

    return result;
  }

  private static boolean populateDbTestConnInfo(
      DbTestConnInfo connInfo,
      Map<ConfigLocator, ORMProperties> authoritativeDbInfo,
      ORMProperties embeddedDbAdminAcct,
      Set<String> embeddedDbUsers,
      ConfigLocator locator) {
    ORMProperties properties = authoritativeDbInfo.get(locator);
    if (properties == null && embeddedDbAdminAcct != null) {
      String userName = generateUniqueUserName(locator, embeddedDbUsers);
      // A generated account needs a host to point at; the first existing DbProperties entry
      // supplies the externally visible embedded DB host, so the map must not be empty here.
      Preconditions.checkArgument(!authoritativeDbInfo.isEmpty(),
          "dbProperties should never be empty if embeddedDbAdminProperties " +
          "is present");
      String externallyVisibleHost = Iterables.getFirst(
          authoritativeDbInfo.values(), null).getHost();
      // The generated user name doubles as the database name, and the password is random.
      properties = new ORMProperties(
          embeddedDbAdminAcct.getType(),
          externallyVisibleHost,
          userName,
          userName,
          generateRandomPassword(),
          false,
          false);
    }

    if (properties == null) {
      return false;
    }

    String host = properties.getHost();
    String name = properties.getName();
    String password = properties.getPassword();
    DbType type = properties.getType();
    String user = properties.getUser();

    // Missing values become empty strings (type falls back to POSTGRESQL) so the page can still
    // render the entry; the return value still reports the entry as incomplete.
    connInfo.setDbHostName(host != null ? host : "");
    connInfo.setDbName(name != null ? name : "");
    connInfo.setDbPassword(password != null ? password : "");
    connInfo.setDbType(type != null ? type : DbType.POSTGRESQL );
    connInfo.setDbUsername(user != null ? user : "");

    // Only a fully populated set of host, name, password, type and user counts as success.
    if (host == null || name == null || password == null || type == null ||
        user == null) {
      return false;
    }
    return true;
  }

  @VisibleForTesting
  public static String generateUniqueUserName(ConfigLocator locator, Set<String> existingUsers) {
    // Locale.ENGLISH keeps lower-casing stable regardless of the server's default locale, so
    // generated names do not change with host settings.
    String baseName = locator.getServiceType().toLowerCase(Locale.ENGLISH);
    if (!locator.isServiceLevelConfig()) {
      baseName += "_" + locator.getRoleType().toLowerCase(Locale.ENGLISH);
    }
    // User names are limited to 30 characters.
    if (baseName.length() > 30) {
      baseName = baseName.substring(0, 30);
    }
    String userName = baseName;
    int i = 1;
    // While the candidate is taken, append 1, 2, 3... to the base; if that pushes past 30
    // characters, the base loses one trailing character for good. Example: a 30-character base
    // "x...x" taken becomes "x...x1" trimmed to 29 chars + "1".
    while(existingUsers.contains(userName)) {
      userName = baseName + i;
      if (userName.length() > 30) {
        // Trimming is permanent, so later suffixes (e.g. 10) reuse the shorter base and can
        // trigger a further trim.
        baseName = baseName.substring(0, baseName.length() - 1);
        userName = baseName + i;
      }
      i++;
    }

    return userName;
  }

  private static String generateRandomPassword() {
    // 10 characters drawn from letters and digits only, using the shared SecureRandom.
    return RandomStringUtils.random(10, 0, 0, true, true, null, PASSWORD_RANDOM);
  }

  public static boolean isDbCreationNecessary(
      ORMProperties embeddedDbAdminAcct,
      String externalHost,
      final ConfigLocator configLocator,
      final Map<String, String> configsMap,
      final ServiceHandler serviceHandler,
      final Release serviceVersion) {
    return createDbInternal(
        embeddedDbAdminAcct,
        externalHost,
        configLocator,
        configsMap,
        serviceHandler,
        serviceVersion,
        true);
  }

  public static void createDb(
      ORMProperties embeddedDbAdminAcct,
      String externalHost,
      final ConfigLocator configLocator,
      final Map<String, String> configsMap,
      final ServiceHandler serviceHandler,
      final Release serviceVersion) {
    boolean created = createDbInternal(
        embeddedDbAdminAcct,
        externalHost,
        configLocator,
        configsMap,
        serviceHandler,
        serviceVersion,
        false);

    if (!created) {
      throw new RuntimeException(
          String.format(
              "Failed to create database account for type '%s'" +
                  "on host '%s' using admin account '%s'",
              configLocator.getQualifiedType(),
              embeddedDbAdminAcct.getHost(),
              embeddedDbAdminAcct.getUser()));
    }
  }

  private static boolean createDbInternal(
      ORMProperties embeddedDbAdminAcct,
      String externalHost,
      final ConfigLocator configLocator,
      final Map<String, String> configsMap,
      final ServiceHandler serviceHandler,
      final Release serviceVersion,
      boolean dryRun) {
    // Without an embedded admin account nothing can be created, so both dry run and real run
    // report false.
    if (null == embeddedDbAdminAcct) {
      return false;
    }

    ORMProperties dbPropertiesToCreate;
    try {
        dbPropertiesToCreate =
          parseDbProperties(
              configLocator, configsMap, serviceHandler, serviceVersion);
    } catch (ParamParseException e1) {
      LOG.info(e1.getMessage());
      return false;
    }

    if (null == dbPropertiesToCreate) {
      return false;
    }

    // Only configs that point at the embedded DB (same type and host:port) are created here.
    if (!isEmbeddedDbConfig(embeddedDbAdminAcct, externalHost,
        dbPropertiesToCreate.getHost(), dbPropertiesToCreate.getType(),
        dbPropertiesToCreate.getName(), dbPropertiesToCreate.getUser())) {
      return false;
    }
    Set<String> embeddedDbUsers =
        DbUtil.fetchEmbeddedDbUsers(embeddedDbAdminAcct);
    // An existing account is treated as already provisioned, so no creation is needed.
    if (embeddedDbUsers.contains(dbPropertiesToCreate.getUser())) {
      return false;
    }
    if (!dryRun) {
      // Drops any ":port" suffix from the external host before it is handed to the provisioner.
      String plainHost = externalHost.split(":")[0];
      try {
        DbProvisioner.createDb(
            embeddedDbAdminAcct.getUser(),
            embeddedDbAdminAcct.getPassword(),
            dbPropertiesToCreate.getName(),
            dbPropertiesToCreate.getUser(),
            dbPropertiesToCreate.getPassword(),
            plainHost,
            embeddedDbAdminAcct.getHost(),
            embeddedDbAdminAcct.getType());
      } catch(Exception e) {
        // The original exception is not attached; only the type, admin host and user are reported.
        throw new RuntimeException(
            String.format(
                "Failed to create database account for type '%s'" +
                    "on host '%s' using admin account '%s'",
                configLocator.getQualifiedType(),
                embeddedDbAdminAcct.getHost(),
                embeddedDbAdminAcct.getUser()));
      }
    }

    return true;
  }

  public static String getEmbeddedDbExternalHost(EmbeddedDbManager db) {
    Map<ConfigLocator, ORMProperties> mgmtEmbeddedDbProperties =
        db.getDbProperties();
    ORMProperties mgmtProperties =
        Iterables.getFirst(mgmtEmbeddedDbProperties.values(), null);
    return null == mgmtProperties ? null : mgmtProperties.getHost();
  }

  public static boolean isEmbeddedDbConfig(
      ORMProperties embeddedDbAdminAcct, String externalHost,
      String rawHost, DbType type, String dbName, String dbUser) {
    // Database name and user are not compared; matching type and normalized host:port is
    // sufficient.
    if (!type.equals(embeddedDbAdminAcct.getType())) {
      return false;
    }

    // Both sides are normalized through the same type so that a host with and without the default
    // port compare equal.
    String dbHostPort = DbUtil.getHostPort(rawHost, type);
    String embeddedHostPort = DbUtil.getHostPort(externalHost, type);

    if (!dbHostPort.equals(embeddedHostPort)) {
      return false;
    }

    return true;
  }

  /**
   * Applies the database parameters submitted in the form data to the
   * pre-created AutoConfigCollection.
   *
   * @param editableAcc An {@link AutoConfigCollection} to populate with database configuration
   * @param requestParams A Map containing the config name/values returned by the browser
   */
  public static void applyDbParamsWithFormData(
      AutoConfigCollection editableAcc, Map<String, String[]> requestParams) {
    Map<ConfigLocator, DbTestConnInfo> configLocatorType2ConnInfo =
        getConfigLocator2DbTestConnInfoFromRequestParams(requestParams);
    applyDbParams(editableAcc, configLocatorType2ConnInfo);
  }

  /**
   * Applies the selected database parameters from the provided dbTestConnInfo objects to the
   * pre-created AutoConfigCollection.
   *
   * @param editableAcc An AutoConfigCollection to populate with database configuration
   * @param configLocatorType2ConnInfo A Map containing for each ConfigLocator the database conn
   * info object whose values to populate with.
   */
  public static void applyDbParams(
      AutoConfigCollection editableAcc,
      Map<ConfigLocator, DbTestConnInfo> configLocatorType2ConnInfo) {
    Map<ConfigLocator, AutoConfig> hostConfigs = Maps.newHashMap();
    Map<ConfigLocator, AutoConfig> portConfigs = Maps.newHashMap();
    Map<ConfigLocator, DbType> typeValues = Maps.newHashMap();
    Map<ConfigLocator, String> hostAndPortValues = Maps.newHashMap();

    // First pass: values that stand alone are set directly, while host, port and type are
    // collected per locator because the host and port split depends on all three.
    for (AutoConfig ac : editableAcc.getDbSettings()) {
      ParamSpec<?> paramSpec = ac.getParamSpec();
      if (!isDbTestConnParamSpec(paramSpec)) {
        continue;
      }

      ConfigLocator locator;
      switch(ac.getResourceType()) {
      case SERVICE:
        locator = ConfigLocator.getConfigLocator(ac.getService().getServiceType());
        break;
      case ROLE_CONFIG_GROUP:
        locator = ConfigLocator.getConfigLocator(ac.getService().getServiceType(), ac.getRoleConfigGroup().getRoleType());
        break;
      case ROLE:
        locator = ConfigLocator.getConfigLocator(ac.getService().getServiceType(), ac.getRole().getRoleType());
        break;
      default:
        // Any other resource type is a programming error, not bad input.
        throw new IllegalStateException("Unhandled state: " + ac.getResourceType());
      }

      DbTestConnInfo dbTestConnInfo = configLocatorType2ConnInfo.get(locator);
      if (null == dbTestConnInfo) {
        continue;
      }

      Set<ParamSpecLabel> labels = paramSpec.getLabels();
      if (labels.contains(ParamSpecLabel.DB_HOST)) {
        hostConfigs.put(locator, ac);
        hostAndPortValues.put(locator, dbTestConnInfo.getDbHostName());
      } else if (labels.contains(ParamSpecLabel.DB_PORT)) {
        portConfigs.put(locator, ac);
      } else if (labels.contains(ParamSpecLabel.DB_TYPE)) {
        // The type config is set to the type's property string value.
        DbType dbType = dbTestConnInfo.getDbType();
        typeValues.put(locator, dbType);
        if (dbType != null) {
          ac.setNewValue(dbType.getDbPropertiesValue());
        }
      } else if (labels.contains(ParamSpecLabel.DB_NAME)) {
        String dbName = dbTestConnInfo.getDbName();
        if (dbName != null) {
          ac.setNewValue(dbName);
        }
      } else if (labels.contains(ParamSpecLabel.DB_USER)) {
        String dbUser = dbTestConnInfo.getDbUsername();
        if (dbUser != null) {
          ac.setNewValue(dbUser);
        }
      } else if (labels.contains(ParamSpecLabel.DB_PASSWORD)) {
        String dbPwd = dbTestConnInfo.getDbPassword();
        if (dbPwd != null) {
          ac.setNewValue(dbPwd);
        }
      } else if (labels.contains(ParamSpecLabel.DB_JDBC_URL_OVERRIDE)) {
        String dbJdbcUrl = dbTestConnInfo.getDbJdbcUrlOverride();
        boolean dbUseOverride = dbTestConnInfo.getDbUseOverride();
        // The URL is written only when the override is enabled; otherwise the existing value is
        // left as is.
        if (dbJdbcUrl != null && dbUseOverride) {
          ac.setNewValue(dbJdbcUrl);
        }
      }
    }

    for (Map.Entry<ConfigLocator, AutoConfig> entry : hostConfigs.entrySet()) {
      ConfigLocator locator = entry.getKey();
      AutoConfig hostConfig = entry.getValue();
      // The host value comes from the conn info and may include a ":port" suffix.
      String valueToParse = hostAndPortValues.get(locator);
      if (valueToParse == null) {
        continue;
      }
      AutoConfig portConfig = portConfigs.get(locator);
      // With no separate port config, the whole host string, port and all, goes into the host
      // config.
      if (null == portConfig) {
        hostConfig.setNewValue(valueToParse);
        continue;
      }

      //Pick the correct port
      String[] parts = valueToParse.split(":");
      // A host without a port gets the type's default port, or an empty port when the type has
      // none; this requires the type config to have been seen for the same locator.
      if (1 == parts.length) {
        hostConfig.setNewValue(valueToParse);
        DbType dbType = typeValues.get(locator);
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

  public static boolean isDbTestConnParamSpec(ParamSpec<?> paramSpec) {
    // True when the spec carries any of the DB config labels.
    return paramSpec.getLabels().stream().anyMatch(ParamSpecLabel.DB_CONFIGS::contains);
  }

  /**
   * Convert a config locator and DbParamNames to a string value to pass in
   * as an input field. This method converts the config locator and DbParamName
   * to strings and delimits them so that the fields can be parsed out later
   * on.
   *
   * @param locator The config locator of the config to use as an input.
   * @param paramName The DbParamName specifying the type of param we are trying
   * to differentiate in the given input field.
   * @return A delimited string representing all the info we might want to
   * encapsulate in an input field.
   */
  public static String getInputName(ConfigLocator locator,
      DbParamNames paramName) {
    // Examples: service-level "HIVE-USER", role-level "HIVE.METASTORE-USER". The request parser
    // rebuilds these same names, so both sides must stay in step.
    if (locator.isServiceLevelConfig()) {
      return locator.getServiceType() + '-' + paramName;
    } else {
      return locator.getServiceType() + '.' + locator.getRoleType() + '-'
          + paramName;
    }
  }

  /**
   * A mapping from config locators to the database types they support for
   * the given service version.
   */
  public static Multimap<ConfigLocator, DbType>
      getConfigLocatorToSupportedDbTypes(Release serviceVersion) {
    return REGISTRY.getConfigLocatorToSupportedDbTypes(serviceVersion);
  }

  /**
   * A mapping from config locators that might have a DB config to the param
   * specs for their DB config properties.
   */
  public static Multimap<ConfigLocator, ParamSpec<?>>
      getConfigLocatorToDbParams() {
    return REGISTRY.getConfigLocatorToDbParams();
  }

  public static ORMProperties parseDbProperties(final ConfigLocator configLocator,
      final Map<String, String> configsMap, ServiceHandler serviceHandler,
      final Release serviceVersion) throws ParamParseException {
    String host = null;
    Long port = null;
    DbType type = null;
    String dbName = null;
    String user = null;
    String pw = null;

    Collection<ParamSpec<?>> registeredParamSpecs;
    // Dynamic handlers declare their own DB specs, so they are found by label rather than through
    // the registry.
    if (serviceHandler instanceof DynamicServiceHandler) {
      registeredParamSpecs = serviceHandler.getConfigSpec().getParams().stream()
          .filter((ParamSpec<?> ps) -> ps.getLabels().stream()
              .anyMatch(ParamSpecLabel.DB_CONFIGS::contains))
          .collect(Collectors.toSet());
    } else {
      registeredParamSpecs = getConfigLocatorToDbParams().get(configLocator);
    }

    // A locator without DB params yields null, which callers read as "no database to create".
    if (registeredParamSpecs.isEmpty()) {
      return null;
    }
    for (ParamSpec<?> ps : registeredParamSpecs) {
      if (!isDbTestConnParamSpec(ps)) {
        continue;
      }

      Set<ParamSpecLabel> labels = ps.getLabels();
      // Any unsupported DB spec other than the JDBC override aborts with null rather than parsing
      // a partial config.
      if (!ps.supportsVersion(serviceVersion) &&
          !labels.contains(ParamSpecLabel.DB_JDBC_URL_OVERRIDE)) {
        return null;
      }

      if (labels.contains(ParamSpecLabel.DB_HOST)) {
        host = (String) ps.extractFromStringMap(configsMap, serviceVersion);
      } else if (labels.contains(ParamSpecLabel.DB_PORT)) {
        port = (Long) ps.extractFromStringMap(configsMap, serviceVersion);
      } else if (labels.contains(ParamSpecLabel.DB_TYPE)) {
        DatabaseParamSpecs.DBType dbtype =
            (DatabaseParamSpecs.DBType) ps.extractFromStringMap(configsMap,
                serviceVersion);
        type = DbType.getDbTypeFromPropertyValue(EnumParamSpec.getEnumConfigFileString(dbtype));
      } else if (labels.contains(ParamSpecLabel.DB_NAME)) {
        dbName = (String) ps.extractFromStringMap(configsMap, serviceVersion);
      } else if (labels.contains(ParamSpecLabel.DB_USER)) {
        user = (String) ps.extractFromStringMap(configsMap, serviceVersion);
      } else if (labels.contains(ParamSpecLabel.DB_PASSWORD)) {
        pw = (String) ps.extractFromStringMap(configsMap, serviceVersion);
      } else if (labels.contains(ParamSpecLabel.DB_JDBC_URL_OVERRIDE)) {
        // The custom JDBC url is ignored here.
      }
    }

    // All five core values must have been extracted; a missing one throws here.
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(dbName);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(pw);

    // A separate port is folded into "host:port", so the host must not already carry one.
    if (null != port) {
      Preconditions.checkArgument(!host.contains(":"),
          "port should not be specified if host parameter includes port");
      host = host + ":" + port;
    }

    return new ORMProperties(type, host, dbName, user, pw, false, false);
  }
}
