package com.wellerix.server.cmf.components;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.enterprise.CommonMain;
import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.PostgresqlHandler;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class provides functionality to parse the properties of the embedded db
 * present in db.properties in the configuration directory.
 *
 * The class takes the help of enum DbPropertiesSetupType to determine whether
 * the embedded database is state is validly configured.
 * The following values of the property com.wellerix.cmf.db.setupType are recognized.
 * a) 'INIT'
 * b) 'EMBEDDED' means CM server uses the embedded db.
 * c) 'EXTERNAL' means CM server uses an external db.
 * In addition to the above values, the class also used absence
 * of the property to determine if the embedded db has been configured.
 */
@Component
public class EmbeddedDbManager {

  // Value of the db.setupType property.
  public enum DbPropertiesSetupType {
    /**
     * The numeric ids and strings are kept only on the enum; parsing uses valueOf on the constant
     * name, so renaming a constant changes which property values are accepted.
     */
    INIT        (0, "INIT"),
    EMBEDDED    (1, "EMBEDDED"),
    EXTERNAL    (2, "EXTERNAL"),
    /**
     * MISSING has no property string; it stands for an absent or empty db.setupType, never for a
     * value read from the file.
     */
    MISSING     (3, null);

    private final int setupTypeId;
    private final String setupTypeStr;

    DbPropertiesSetupType(final int id, final String str) {
      this.setupTypeId = id;
      this.setupTypeStr = str;
    }
  }

  public static final Logger LOG = LoggerFactory.getLogger(EmbeddedDbManager.class);
  // This is the filename where we store properties of the management roles
  // if they happen to use embedded db.
  public static final String DB_MGMT_PROPERTIES_FILENAME = "db.mgmt.properties";
  // Database properties of the management roles that use the embedded db, by role.
  private Map<ConfigLocator, ORMProperties> dbProperties = ImmutableMap.of();
  // db-admin properties specific to the management roles.
  private ORMProperties dbAdminProperties = null;

  private final DbPropertiesSetupType setupType;

  private static final String DB_PROPS_PREFIX = "com.wellerix.cmf";

  private static final String DB_SETUPTYPE_PROP = DB_PROPS_PREFIX + ".db.setupType";

  /**
   * Reads db.setupType from db.properties in the config directory. A missing or unreadable file is
   * logged and treated like an absent property, giving MISSING; an unknown value throws.
   */
  private DbPropertiesSetupType lookupSetupType() {
    String setupTypeStr = ""; // check if the file db.properties has this property
    String filename = "db.properties";
    String configPrefix = DB_SETUPTYPE_PROP;
    File dbFile = null;
    InputStream inStream = null;

    try {
      dbFile = new File(Environment.getConfDir(), filename);
      // The empty IOException sends a missing file down the same logged path as a read failure.
      if (!dbFile.exists()) throw new IOException();
      LOG.info("Reading database properties from " + dbFile);
      inStream = new FileInputStream(dbFile);
      Properties properties = new Properties();
      properties.load(inStream);
      setupTypeStr = properties.getProperty(configPrefix);
    } catch (IOException e) {
      // This will be the case if cm sever has not set up embedded db.
      String message = String.format(
          "Could not parse embedded database configuration for '%s' from file: '%s'. " +
          "Please ensure the embedded database has been upgraded and restarted", configPrefix, dbFile);
      LOG.info(message);
    } finally {
      IOUtils.closeQuietly(inStream);
    }

    // Covers a missing file, a missing key (getProperty gives null) and an empty value alike.
    if (Strings.isNullOrEmpty(setupTypeStr)) {
      return DbPropertiesSetupType.MISSING;
    }

    try {
      DbPropertiesSetupType localSetupType =  DbPropertiesSetupType.valueOf(setupTypeStr);
      return localSetupType;
    } catch (RuntimeException e) {
      // valueOf is case-sensitive, so "embedded" is rejected as invalid just like an unknown word.
      throw new RuntimeException("INVALID value is specified for db.setupType");
    }
  }

  /**
   * The setup type is read once at construction; later edits to db.properties are not seen by this
   * instance.
   */
  public EmbeddedDbManager() {
    this.setupType = lookupSetupType();
  }

  /**
   * Builds the map of management roles that have embedded-db properties in db.mgmt.properties.
   * Both fields stay at their defaults (empty map, null admin) unless the check below passes.
   */
  public void init() {
    ImmutableMap.Builder<ConfigLocator, ORMProperties> ret = ImmutableMap.builder();
    ORMProperties prop = null;
    // check which of the services specified in
    // 'DbTestConnUtil.getConfigLocatorToDbParams' use embedded db.
    for (MgmtServiceHandler.RoleNames mgmtRoleName : MgmtServiceHandler.RoleNames.values()) {
      if (DbTestConnUtil.getConfigLocatorToDbParams()
        .containsKey(mgmtRoleName.getConfigLocator())) {

        // Now check to see which of the roles use embedded db.
        prop = getEmbeddedDbProperties(DB_PROPS_PREFIX + "." + mgmtRoleName.name());
        if (prop != null) {
          ConfigLocator locator =
              ConfigLocator.getConfigLocator("MGMT", mgmtRoleName.name());
          ret.put(locator, prop);
        }
      }
    }

    // Check if the db.properties of the last role looked up matches that of CM.
    // prop will be null if no value for that mgmt role is specified
    if (prop == null || !isCMUsingEmbeddedDbForMgmtRole(prop)) {
      return;
    }

    this.dbProperties = ret.build();

    if (this.dbProperties.size() > 0) {
      // Fetch dbProperties for the cloudera-scm user.
      this.dbAdminProperties = getEmbeddedDbSuperuserProperties(DB_PROPS_PREFIX);
    }
  }

  /**
   * Returns DB admin to manage mgmt.roles. For embedded db, it is assumed to be cloudera-scm
   * username.
   */
  private ORMProperties getEmbeddedDbSuperuserProperties(String dbConfigPrefix) {
    // Returns null when the password file does not exist, which leaves dbAdminProperties null; a
    // file that exists but cannot be read throws.
    File passwordFile = null;
    InputStream inStream = null;
    BufferedReader reader = null;
    String password = null;
    try {
      // path to embedded db pgsql password file
      passwordFile = new File("/var/lib/cloudera-scm-server-db/data/generated_password.txt");
      if (!passwordFile.exists())  return null;
      LOG.info("Reading embedded database password from "+ passwordFile);
      inStream = new FileInputStream(passwordFile);
      reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
      // Only the first line is used; an empty file gives a null password.
      password = reader.readLine(); // single line with password
    } catch (IOException e) {
      throw new RuntimeException(String.format(
          "Could not find or parse database password file: '%s'.", passwordFile), e);
    } finally {
      IOUtils.closeQuietly(reader);
      IOUtils.closeQuietly(inStream);
    }
    // Fetch internal properties for CM server to share from there
    ORMProperties scmProperties = CommonMain.getScmDbProperties(dbConfigPrefix);

    // Host, name and type come from CM's own properties; user is fixed and the password comes from
    // the file.
    return new ORMProperties(
        scmProperties.getType(),
        scmProperties.getHost(),
        scmProperties.getName(),
        "cloudera-scm",
        password,
        false,
        false);
  }

  /**
   * Returns a mapping of ConfigLocator objects to ORMProperties objects
   * for all the MGMT roles that use EMBEDDED postgresql database
   *
   * @return Map<ConfigLocator, ORMProperties> A mapping of ConfigLocator objects to ORMProperties objects
   */
  public Map<ConfigLocator, ORMProperties> getDbProperties() {
    return dbProperties;
  }

  /**
   * Returns DB admin to manage mgmt roles.
   *
   * @return ORMProperties db-admin properties specific to the passed in management roles
   */
  public ORMProperties getDbAdminProperties() {
    return dbAdminProperties;
  }

  private ORMProperties getEmbeddedDbProperties(final String dbConfPrefix) {
    return CommonMain.getDbProperties(dbConfPrefix, DB_MGMT_PROPERTIES_FILENAME, false);
  }

  /**
   * Only logs; it changes no state. The warning fires when SERVICEMONITOR has properties that do
   * not point at CM's embedded database.
   */
  public void checkEmbeddedDbSetup() {
    String msg;
    // check if the cm server uses embedded db.
    if (isCmUsingEmbeddedDb()) {
      msg = String.format("CM server is using embedded postgresql database for itself.");
      LOG.info(msg);
    } else {
      msg = String.format("CM server is NOT using embedded postgresql database for itself.");
      LOG.info(msg);
    }
    // Check if service monitor uses embedded db.
    // If it has properties but CM server doesn't use the embedded db,
    // the management properties file is ignored.
    String serviceMonitor = MgmtServiceHandler.RoleNames.SERVICEMONITOR.name();
    ORMProperties prop = getEmbeddedDbProperties(DB_PROPS_PREFIX + "." + serviceMonitor);
    if (prop == null || isCMUsingEmbeddedDbForMgmtRole(prop)) {
      return;
    }
    File dbFile = new File(Environment.getConfDir(), DB_MGMT_PROPERTIES_FILENAME);
    msg = String.format(
        "CM server is not using embedded postgresql database, Ignoring '%s'.",
                        dbFile.getAbsolutePath());
    LOG.warn(msg);
  }

  /*
   * Returns whether if CM server is set up with an embedded database
   */
  public boolean isCmUsingEmbeddedDb() {
    // An explicit EMBEDDED or EXTERNAL setting wins over any inference from the connection
    // properties.
    if (setupType == DbPropertiesSetupType.EMBEDDED) return true;
    if (setupType == DbPropertiesSetupType.EXTERNAL) return false;

    // INIT is rejected here with IllegalArgumentException; only MISSING goes on to the inference
    // below.
    Preconditions.checkArgument(setupType == DbPropertiesSetupType.MISSING,
        "Invalid value set for db.setupType, the valid values are EMBEDDED or EXTERNAL");

    File dbFile = null;

    dbFile = new File(Environment.getConfDir(),
            EmbeddedDbManager.DB_MGMT_PROPERTIES_FILENAME);
    // Without db.mgmt.properties the embedded setup is never inferred.
    if (!dbFile.exists()) return false;

    // Look up the CM server's own DB properties.
    ORMProperties scmDbProperties = CommonMain.getScmDbProperties(DB_PROPS_PREFIX);
    DbType scmDbType = scmDbProperties.getType();
    String scmDbHost = DbUtil.getHostFromHostPort(scmDbProperties.getHost());
    Long scmDbPort = DbUtil.getPortFromHostPort(scmDbProperties.getHost(), scmDbType);
    String dbName = scmDbProperties.getName();
    String dbUser = scmDbProperties.getUser();
    // Missing name or user counts as not embedded, which also guards the equals calls below.
    if (Strings.isNullOrEmpty(dbName) || Strings.isNullOrEmpty(dbUser)) return false;

    // Check whether everything agrees with the embedded database configuration.
    return scmDbType.isPostgreSQL() && PostgresqlHandler.EMBEDDED_DB_PORT.equals(scmDbPort)
            && "localhost".equals(scmDbHost)
            && dbName.equals("scm")
            && dbUser.equals("scm");
  }

  /**
   * Confirms if the Management roles use the embedded db that cm server is running on.
   * @param mgmtRoleDbProperties the ORMProperties for the management role.
   *
   * @return true if all management roles use the embedded db.
   */
  private boolean isCMUsingEmbeddedDbForMgmtRole(ORMProperties mgmtRoleDbProperties) {
    ORMProperties scmDbProperties = CommonMain.getScmDbProperties(DB_PROPS_PREFIX);

    DbType scmDbType = scmDbProperties.getType();
    Long scmDbPort = DbUtil.getPortFromHostPort(scmDbProperties.getHost(), scmDbType);
    String scmDbHost = DbUtil.getHostFromHostPort(scmDbProperties.getHost());

    DbType mgmtDbType = mgmtRoleDbProperties.getType();
    Long mgmtDbPort = DbUtil.getPortFromHostPort(mgmtRoleDbProperties.getHost(), mgmtDbType);

    return scmDbType.isPostgreSQL() && PostgresqlHandler.EMBEDDED_DB_PORT.equals(scmDbPort)
            && "localhost".equals(scmDbHost)
            && scmDbType.equals(mgmtDbType)
            && scmDbPort.equals(mgmtDbPort);
  }
}
