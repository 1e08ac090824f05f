/*
 * Applies one ALTER TABLE template to every table in the current schema whose upper-cased name
 * begins with one of the given prefixes. Each public method supplies a catalog query for MySQL,
 * PostgreSQL or Oracle. upgradePartitions fills that query once per prefix, joins the copies with
 * UNION and collects the TABLE_NAME column. It then fills the alter template with each name and
 * runs the results as one batch. The lookup's statement is closed before any alter runs, and an
 * SQL failure in either phase is logged and rethrown unchecked.
 */
package com.wellerix.navigator.schema;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstracts some utility code for partition upgrades.
 */
public abstract class AbstractPartitionUpgrade {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractPartitionUpgrade.class);

  /**
   * In String.format, %s takes the prefix and %% becomes a literal %, so "HDFS_AUDIT_EVENTS"
   * yields LIKE 'HDFS_AUDIT_EVENTS%'; DATABASE() limits the match to the connection's current
   * database.
   */
  public void upgradeMySQL(Connection conn, String alterTable, String[] parts) {
    String findParts =
        "SELECT " +
        "  TABLE_NAME " +
        "FROM " +
        "  INFORMATION_SCHEMA.TABLES " +
        "WHERE " +
        "  TABLE_SCHEMA = DATABASE() " +
        "  AND upper(TABLE_NAME) LIKE '%s%%'";
    upgradePartitions(conn, findParts, alterTable, parts);
  }

  public void upgradePostgreSQL(Connection conn, String alterTable, String[] parts) {
    // The column is aliased to TABLE_NAME so the shared loop can read every dialect's rows by the
    // same label.
    String findParts =
        "SELECT " +
        "  tablename as TABLE_NAME " +
        "FROM " +
        "  pg_tables " +
        "WHERE " +
        "  schemaname = current_schema() " +
        "  AND upper(tablename) LIKE '%s%%'";
    upgradePartitions(conn, findParts, alterTable, parts);
  }

  public void upgradeOracle(Connection conn, String alterTable, String[] parts) {
    // USER_TABLES already holds only the connected user's tables, so no schema filter is needed.
    String findParts =
        "SELECT " +
        "  TABLE_NAME " +
        "FROM " +
        "  USER_TABLES " +
        "WHERE " +
        "  upper(TABLE_NAME) LIKE '%s%%'";
    upgradePartitions(conn, findParts, alterTable, parts);
  }

  private void upgradePartitions(Connection conn, String findParts, String alterTable,
      String[] parts) {
    // Builds one query per prefix, with UNION between them; prefixes A and B give "<query A> UNION
    // <query B>".
    StringBuilder allPartsSql = new StringBuilder();
    boolean first = true;
    for (String part : parts) {
      if (!first) {
        allPartsSql.append(" UNION ");
      }
      allPartsSql.append(String.format(findParts, part));
      first = false;
    }

    Statement stmt = null;
    ResultSet rs = null;
    // UNION removes duplicate rows, so a table matched by two prefixes appears, and is altered,
    // once.
    List<String> tableNames = Lists.newArrayList();
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(allPartsSql.toString());
      while (rs.next()) {
        tableNames.add(rs.getString("TABLE_NAME"));
      }
    } catch (SQLException se) {
      LOG.error("SQL error when getting table names.", se);
      throw new RuntimeException("SQL error when getting table names.", se);
    } finally {
      // The result set is closed before its statement, and both are nulled so the alter phase
      // starts from a fresh statement variable.
      close(rs);
      rs = null;
      close(stmt);
      stmt = null;
    }

    try {
      stmt = conn.createStatement();
      for (String name : tableNames) {
        // Each matched name fills the template's %s, producing one ALTER statement per table.
        stmt.addBatch(String.format(alterTable, name));
      }
      stmt.executeBatch();
    } catch (SQLException se) {
      LOG.error("SQL error when altering tables.", se);
      throw new RuntimeException("SQL error when altering tables.", se);
    } finally {
      close(stmt);
      stmt = null;
    }
  }

  /**
   * Close failures are logged and swallowed so they cannot replace an exception already thrown
   * from the try block.
   */
  private void close(Statement s) {
    if (s != null) {
      try {
        s.close();
      } catch (SQLException sqle) {
        LOG.warn("Error closing statement.", sqle);
      }
    }
  }

  private void close(ResultSet rs) {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException sqle) {
        LOG.warn("Error closing result set.", sqle);
      }
    }
  }

}
