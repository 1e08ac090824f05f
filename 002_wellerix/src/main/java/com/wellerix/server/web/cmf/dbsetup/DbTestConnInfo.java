/*
 * Carries one database's connection settings for the connection test, keyed by a config locator
 * and the host whose role runs the test. The controller reads its getters to build the command
 * arguments and to decide whether to skip the test. Each InputName getter asks DbTestConnUtil for
 * the form field name of one parameter under this locator. toString prints every field except the
 * password, which is masked.
 */
package com.wellerix.server.web.cmf.dbsetup;

import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;

/**
 * Class to hold the database connection information for the database test
 * command.
 *
 */
public class DbTestConnInfo {
  /**
   * The locator and role host are fixed at construction; the remaining settings start null or
   * false until their setters are called.
   */
  private final ConfigLocator configLocator;
  private final String roleHostName; // Host that runs the local database command
  /**
   * Starts equal to roleHostName, so a database on the role's own host needs no setDbHostName
   * call.
   */
  private String dbHostName; // Hostname of the database being tested
  private String dbUsername;
  private String dbPassword;
  private String dbName;
  private DbType dbType;

  /**
   * Both override values go to the test command as they are; the flag is sent as text and defaults
   * to false.
   */
  private String dbJdbcUrlOverride;
  private boolean dbUseOverride;

  public DbTestConnInfo(ConfigLocator configLocator, String roleHostName) {
    this.configLocator = configLocator;
    this.roleHostName = roleHostName;
    this.dbHostName = roleHostName;
  }

  public ConfigLocator getConfigLocator() {
    return configLocator;
  }

  public String getRoleHostName() {
    return roleHostName;
  }

  public String getDbHostName() {
    return dbHostName;
  }

  public void setDbHostName(String hostName) {
    this.dbHostName = hostName;
  }

  public String getDbUsername() {
    return dbUsername;
  }

  public void setDbUsername(String username) {
    this.dbUsername = username;
  }

  public String getDbPassword() {
    return dbPassword;
  }

  public void setDbPassword(String password) {
    this.dbPassword = password;
  }

  public String getDbName() {
    return dbName;
  }

  public void setDbName(String dbname) {
    this.dbName = dbname;
  }

  public DbType getDbType() {
    return dbType;
  }

  public void setDbType(DbType dbType) {
    this.dbType = dbType;
  }

  public String getDbJdbcUrlOverride() {
    return dbJdbcUrlOverride;
  }

  public void setDbJdbcUrlOverride(String jdbcUrl) {
    this.dbJdbcUrlOverride = jdbcUrl;
  }

  public boolean getDbUseOverride() {
    return dbUseOverride;
  }

  public void setDbUseOverride(boolean useOverride) {
    this.dbUseOverride = useOverride;
  }

  /**
   * Field names depend on the locator, so two databases in one form get distinct names for the
   * same parameter.
   */
  public String getDbHostNameInputName() {
    return DbTestConnUtil.getInputName(configLocator,
        DbTestConnUtil.DbParamNames.HOST);
  }

  public String getDbUsernameInputName() {
    return DbTestConnUtil.getInputName(configLocator,
        DbTestConnUtil.DbParamNames.USER);
  }

  public String getDbPasswordInputName() {
    return DbTestConnUtil.getInputName(configLocator,
        DbTestConnUtil.DbParamNames.PASSWORD);
  }

  public String getDbNameInputName() {
    return DbTestConnUtil.getInputName(configLocator,
        DbTestConnUtil.DbParamNames.NAME);
  }

  public String getDbTypeInputName() {
    return DbTestConnUtil.getInputName(configLocator,
        DbTestConnUtil.DbParamNames.TYPE);
  }

  public String getDbJdbcUrlOverrideInputName() {
    return DbTestConnUtil.getInputName(configLocator,
        DbTestConnUtil.DbParamNames.JDBC_URL_OVERRIDE);
  }

  public String getDbUseOverrideInputName() {
    return DbTestConnUtil.getInputName(configLocator,
        DbTestConnUtil.DbParamNames.USE_OVERRIDE);
  }

  /**
   * Builds one line per field; null strings print as "null", and the DbType line is left out when
   * the type is unset.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("QualifiedType: ").append(getConfigLocator().getQualifiedType())
        .append("\n");
    sb.append("RoleHostName: ").append(getRoleHostName()).append("\n");
    sb.append("DbName: ").append(getDbName()).append("\n");
    sb.append("DbHostName: ").append(getDbHostName()).append("\n");
    sb.append("DbUsername: ").append(getDbUsername()).append("\n");
    sb.append("DbPassword: ").append(" not shown ").append("\n");
    sb.append("DbJdbcUrlOverride: ").append(getDbJdbcUrlOverride())
        .append("\n");
    sb.append("DbUseOverride: ").append(getDbUseOverride()).append("\n");
    if (getDbType() != null) {
      sb.append("DbType: ").append(getDbType().toString()).append("\n");
    }
    return sb.toString();
  }
}
