package com.wellerix.enterprise.dbutil;

import com.google.common.base.Joiner;

import java.util.Collections;
import java.util.List;

/**
 * What differs between the database products: JDBC URLs, default ports,
 * SQL dialect details, and whether the schema carries a version.
 */
public class DatabaseHandler {
  private final String jdbcUrlPrefix;
  private final Long defaultPort;
  private final boolean supportsSchemaVersions;

  /**
   * @param jdbcUrlPrefix the start of the JDBC URL, e.g. "jdbc:postgresql://".
   * @param defaultPort the port the server listens on by default, null if none.
   * @param supportsSchemaVersions whether the schema is versioned and upgraded
   *        by scripts (true for the external databases a server runs on).
   */
  public DatabaseHandler(String jdbcUrlPrefix, Long defaultPort,
      boolean supportsSchemaVersions) {
    this.jdbcUrlPrefix = jdbcUrlPrefix;
    this.defaultPort = defaultPort;
    this.supportsSchemaVersions = supportsSchemaVersions;
  }

  /** The JDBC URL of the database on the server "host" or "host:port". */
  public String getJdbcUrl(String hostPort, String dbName) {
    return jdbcUrlPrefix + hostPort + "/" + dbName;
  }

  public Long getDefaultPort() {
    return defaultPort;
  }

  public boolean supportsSchemaVersions() {
    return supportsSchemaVersions;
  }

  /** Whether the schema version is checked (and upgraded) at start-up. */
  public boolean checkSchemaVersion() {
    return supportsSchemaVersions;
  }

  /**
   * A statement inserting one row, with a parameter per column, into a
   * partition (a table of its own) of the base table.
   */
  public String getInsertSql(String baseTable, String partition, List<String> columns) {
    DbUtil.checkSafeName(partition);
    return "INSERT INTO " + partition
        + " (" + Joiner.on(", ").join(columns) + ") VALUES ("
        + Joiner.on(", ").join(Collections.nCopies(columns.size(), "?")) + ")";
  }

  /** The query, restricted to {@code limit} rows from row {@code offset} on. */
  public String addOffsetLimitClause(String sql, int offset, int limit) {
    return sql + " LIMIT " + limit + " OFFSET " + offset;
  }
}
