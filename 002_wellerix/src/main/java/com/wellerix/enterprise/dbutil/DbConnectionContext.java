package com.wellerix.enterprise.dbutil;

import java.util.Properties;

/**
 * How a service's process reaches its database, written as a properties
 * file into the process's configuration: com.wellerix.db.type, .host
 * ("host:port"), .name (or .jdbc_url), .user and .password. When the password is kept
 * in a credential store, the file holds the store's password under the
 * given property name instead of the database password.
 */
public class DbConnectionContext {
  private final DbType type;
  private final String url;
  private final String host;
  private final Long port;
  private final String name;
  private final String user;
  private final String password;
  private final String credentialProperty;
  private final String credentialPassword;

  /** A database given by its JDBC URL. */
  public DbConnectionContext(DbType type, String jdbcUrl, String user, String password,
      String credentialProperty, String credentialPassword) {
    this(type, jdbcUrl, null, null, null, user, password, credentialProperty,
        credentialPassword);
  }

  /** A database given by host, port and name. */
  public DbConnectionContext(DbType type, String host, Long port, String name, String user,
      String password, String credentialProperty, String credentialPassword) {
    this(type, null, host, port, name, user, password, credentialProperty,
        credentialPassword);
  }

  private DbConnectionContext(DbType type, String url, String host, Long port, String name,
      String user, String password, String credentialProperty, String credentialPassword) {
    this.type = type;
    this.url = url;
    this.host = host;
    this.port = port;
    this.name = name;
    this.user = user;
    this.password = password;
    this.credentialProperty = credentialProperty;
    this.credentialPassword = credentialPassword;
  }

  public DbType getType() {
    return type;
  }

  /** The settings of a database given by host, port and name. */
  public Properties toProperties() {
    Properties p = common();
    putIfSet(p, TestDbCommandExecutor.HOST, port == null ? host : host + ":" + port);
    putIfSet(p, TestDbCommandExecutor.NAME, name);
    return p;
  }

  /** The settings of a database given by its JDBC URL. */
  public Properties toPropertiesJdbc() {
    Properties p = common();
    putIfSet(p, TestDbCommandExecutor.JDBC_URL, url);
    return p;
  }

  private Properties common() {
    Properties p = new Properties();
    p.setProperty(TestDbCommandExecutor.TYPE, type.getDbPropertiesValue());
    putIfSet(p, TestDbCommandExecutor.USER, user);
    if (credentialProperty != null) {
      putIfSet(p, credentialProperty, credentialPassword);
    } else {
      putIfSet(p, TestDbCommandExecutor.PASSWORD, password);
    }
    return p;
  }

  private static void putIfSet(Properties p, String key, String value) {
    if (value != null) {
      p.setProperty(key, value);
    }
  }
}
