package com.wellerix.enterprise.dbutil;

import com.google.common.base.Strings;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Tests a database connection on a host: reads the settings file that the
 * connection test command ships (com.wellerix.db.type, .host, .name, .user,
 * .password, or .jdbc_url instead of host and name), connects, and exits
 * with 0 on success and 1 on failure, saying why.
 */
public class TestDbCommandExecutor {
  public static final String TYPE = "com.wellerix.db.type";
  public static final String HOST = "com.wellerix.db.host";
  public static final String NAME = "com.wellerix.db.name";
  public static final String USER = "com.wellerix.db.user";
  public static final String PASSWORD = "com.wellerix.db.password";
  public static final String JDBC_URL = "com.wellerix.db.jdbc_url";

  /** The settings file, from type, host, name, user and password. */
  public static final String DB_PROPERTIES_TXT = TYPE + "=%s\n" + HOST + "=%s\n" + NAME
      + "=%s\n" + USER + "=%s\n" + PASSWORD + "=%s\n";

  /** The settings file, from type, user, password and JDBC URL. */
  public static final String DB_PROPERTIES_TXT_JDBC_URL = TYPE + "=%s\n" + USER + "=%s\n"
      + PASSWORD + "=%s\n" + JDBC_URL + "=%s\n";

  private TestDbCommandExecutor() {
  }

  /** Connects to the database of the settings; throws if that fails. */
  static void testConnection(Properties props) throws SQLException {
    DbType type = DbType.getDbTypeFromPropertyValue(props.getProperty(TYPE));
    String url = props.getProperty(JDBC_URL);
    if (Strings.isNullOrEmpty(url)) {
      url = type.getDbHandler().getJdbcUrl(props.getProperty(HOST), props.getProperty(NAME));
    }
    try {
      Class.forName(type.getJdbcDriver());
    } catch (ClassNotFoundException e) {
      throw new SQLException("No JDBC driver for " + type.getDisplayName() + " ("
          + type.getJdbcDriver() + ")", e);
    }
    try (Connection c = DriverManager.getConnection(url, props.getProperty(USER),
        props.getProperty(PASSWORD))) {
      if (!c.isValid(30)) {
        throw new SQLException("The connection to " + url + " is not usable");
      }
    }
  }

  public static void main(String[] args) {
    if (args.length != 1) {
      System.err.println("Usage: TestDbCommandExecutor <db.properties>");
      System.exit(2);
    }
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(args[0])) {
      props.load(in);
      testConnection(props);
      System.out.println("Connection succeeded.");
      System.exit(0);
    } catch (IOException | SQLException | RuntimeException e) {
      System.err.println("Connection failed: " + e.getMessage());
      System.exit(1);
    }
  }
}
