/*
 * Holds the connection settings for one database test, keyed by the config locator that asked for
 * it. The role host and locator are fixed. The database host, name, user, password and type are
 * set afterwards.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;

public class DbTestConnInfo {
  private final ConfigLocator configLocator;

  private final String roleHostName;
  private String dbHostName;
  private String dbUsername;
  private String dbPassword;
  private String dbName;
  private DbType dbType;

  /** Stores information about db connection info */
  public DbTestConnInfo(ConfigLocator configLocator, String roleHostName) {
    this.configLocator = configLocator;
    this.roleHostName = roleHostName;
    // Until setDbHostName is called, the database is assumed to be on the role's host. For
    // example, role host "h1" gives a database host of "h1".
    this.dbHostName = roleHostName; // Default value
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

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("QualifiedType: ").append(getConfigLocator().getQualifiedType()).append("\n");
    sb.append("RoleHostName: ").append(getRoleHostName()).append("\n");
    sb.append("DbName: ").append(getDbName()).append("\n");
    sb.append("DbHostName: ").append(getDbHostName()).append("\n");
    sb.append("DbUsername: ").append(getDbUsername()).append("\n");
    // The password is never written out, so this text can be logged.
    sb.append("DbPassword: ").append(" not shown ").append("\n");
    // dbType must be set before calling toString, because it is dereferenced here.
    sb.append("DbType: ").append(getDbType().toString()).append("\n");
    return sb.toString();
  }
}
