/*
 * Widens OPERATION_TEXT to 4000 characters in every table whose name begins with
 * HIVE_AUDIT_EVENTS. Each database gets its own column-change syntax, and the template goes to the
 * inherited helper.
 */
package com.wellerix.navigator.schema;

import com.wellerix.enterprise.dbutil.DbUpgrade;

import java.sql.Connection;

public class AlterHiveOperationTextColumnSize extends AbstractPartitionUpgrade
    implements DbUpgrade {

  private static final String[] parts = { "HIVE_AUDIT_EVENTS" };

  @Override
  public void upgradeMySQL(Connection conn) {
    // MySQL's MODIFY restates the whole column definition, so any constraint or default not
    // written here is not kept.
    String alterTable =
      "ALTER TABLE " +
      "  %s MODIFY " +
      "  OPERATION_TEXT varchar(4000)";
    upgradeMySQL(conn, alterTable, parts);
  }

  @Override
  public void upgradePostgreSQL(Connection conn) {
    // PostgreSQL changes only the type through ALTER COLUMN ... TYPE, leaving other column
    // properties as they were.
    String alterTable =
        "ALTER TABLE " +
      "  %s ALTER COLUMN " +
      "  OPERATION_TEXT TYPE varchar(4000)";
    upgradePostgreSQL(conn, alterTable, parts);
  }

  @Override
  public void upgradeOracle(Connection conn) {
    String alterTable =
        "ALTER TABLE " +
        "  %s MODIFY " +
        "(OPERATION_TEXT varchar2(4000))";
    upgradeOracle(conn, alterTable, parts);
  }

}
