/*
 * Adds a RESOURCE_PATH text column of up to 1024 characters to every table whose name begins with
 * HIVE_AUDIT_EVENTS. Each override passes its dialect's template to the inherited helper, which
 * fills %s with each matched table name.
 */
package com.wellerix.navigator.schema;

import com.wellerix.enterprise.dbutil.DbUpgrade;

import java.sql.Connection;

public class AddHiveResourcePath extends AbstractPartitionUpgrade
    implements DbUpgrade {

  private static final String[] parts = { "HIVE_AUDIT_EVENTS" };

  @Override
  public void upgradeMySQL(Connection conn) {
    // AFTER TABLE_NAME places the new column after the existing TABLE_NAME column; it is a
    // MySQL-only clause, so the other dialects append the column at the end.
    String alterTable =
      "ALTER TABLE " +
      "  %s ADD COLUMN " +
      "  RESOURCE_PATH varchar(1024) " +
      "AFTER TABLE_NAME";
    upgradeMySQL(conn, alterTable, parts);
  }

  @Override
  public void upgradePostgreSQL(Connection conn) {
    String alterTable =
        "ALTER TABLE " +
      "  %s ADD COLUMN " +
      "  RESOURCE_PATH varchar(1024)";
    upgradePostgreSQL(conn, alterTable, parts);
  }

  @Override
  public void upgradeOracle(Connection conn) {
    String alterTable =
        "ALTER TABLE " +
        "  %s ADD " +
        "(RESOURCE_PATH varchar2(1024))";
    upgradeOracle(conn, alterTable, parts);
  }

}
