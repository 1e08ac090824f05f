/*
 * An immutable holder for a management database's type, host, user, password and name, set once in
 * the constructor and read through getters.
 */
package com.wellerix.cmf.service.mgmt;

/**
 * Connection settings for a management service database.
 */
public class MgmtDatabaseConfig {
  private final String dbType;
  private final String host;
  private final String user;
  private final String password;
  private final String dbName;

  /**
   * Values are stored exactly as given, with no null or format checks.
   */
  public MgmtDatabaseConfig(String dbType, String host, String user,
      String password, String dbName) {
    this.dbType = dbType;
    this.host = host;
    this.user = user;
    this.password = password;
    this.dbName = dbName;
  }

  public String getDatabaseType() {
    return dbType;
  }

  public String getHost() {
    return host;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  public String getDatabaseName() {
    return dbName;
  }
}
