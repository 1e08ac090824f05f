package com.wellerix.enterprise;

import com.wellerix.enterprise.dbutil.DbType;

/**
 * Where and as whom a program reaches its database: the settings of a
 * db.properties file, or of a service's database configuration.
 */
public class ORMProperties {
  private final DbType type;
  private final String host;
  private final String name;
  private final String user;
  private final String password;
  private final boolean useSsl;
  private final boolean verifyServerCertificate;

  /**
   * @param host "host" or "host:port".
   */
  public ORMProperties(DbType type, String host, String name, String user,
      String password, boolean useSsl, boolean verifyServerCertificate) {
    this.type = type;
    this.host = host;
    this.name = name;
    this.user = user;
    this.password = password;
    this.useSsl = useSsl;
    this.verifyServerCertificate = verifyServerCertificate;
  }

  public DbType getType() {
    return type;
  }

  /** "host" or "host:port". */
  public String getHost() {
    return host;
  }

  /** The name of the database. */
  public String getName() {
    return name;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  @Override
  public String toString() {
    // No password in logs.
    return String.format("%s database %s on %s as %s%s", type, name, host, user,
        useSsl ? (verifyServerCertificate ? " (TLS, verified)" : " (TLS)") : "");
  }
}
