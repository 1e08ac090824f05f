package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a database and the account that owns it on the embedded
 * PostgreSQL server, with the server's administrator account.
 */
public class DbProvisioner {
  private static final Logger LOG = LoggerFactory.getLogger(DbProvisioner.class);

  /** The database that an administrator connects to for server-wide work. */
  static final String ADMIN_DATABASE = "postgres";

  private DbProvisioner() {
  }

  /**
   * Creates the account (with its password) and its database.
   *
   * @param clientHost the host the account connects from (for the log).
   * @param adminHostPort "host:port" of the database server.
   */
  public static void createDb(String adminUser, String adminPassword, String dbName,
      String user, String password, String clientHost, String adminHostPort, DbType type)
      throws SQLException {
    Preconditions.checkArgument(type == DbType.POSTGRESQL,
        "Databases are only created on the embedded PostgreSQL server, not on %s", type);
    DbUtil.checkSafeName(dbName);
    DbUtil.checkSafeName(user);
    String url = type.getDbHandler().getJdbcUrl(adminHostPort, ADMIN_DATABASE);
    try (Connection c = DriverManager.getConnection(url, adminUser, adminPassword)) {
      // The account's name and password are handed over as parameters; the block quotes them.
      try (PreparedStatement set = c.prepareStatement(
          "SELECT set_config('provision.user', ?, false), set_config('provision.password', ?, false)")) {
        set.setString(1, user);
        set.setString(2, password);
        set.execute();
      }
      try (Statement s = c.createStatement()) {
        s.execute("DO $$ BEGIN EXECUTE format('CREATE ROLE %I LOGIN PASSWORD %L', "
            + "current_setting('provision.user'), current_setting('provision.password')); END $$");
        s.execute("SELECT set_config('provision.password', '', false)");
        // Names are checked identifiers; a database cannot be created in a block.
        s.execute("CREATE DATABASE \"" + dbName + "\" OWNER \"" + user + "\" ENCODING 'UTF8'");
      }
    }
    LOG.info("Created database {} for user {} (connecting from {})",
        new Object[] {dbName, user, clientHost});
  }
}
