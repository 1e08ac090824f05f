/*
 * Lets USERNAME hold nulls in every table whose name begins with IMPALA_AUDIT_EVENTS. Each
 * override passes its dialect's template to the inherited helper.
 */
package com.wellerix.navigator.schema;

import com.wellerix.enterprise.dbutil.DbUpgrade;

import java.sql.Connection;

public class ImpalaUsernameNullable extends AbstractPartitionUpgrade
    implements DbUpgrade {

  private static final String[] parts = { "IMPALA_AUDIT_EVENTS" };

  @Override
  public void upgradeMySQL(Connection conn) {
    // MySQL's MODIFY redefines the whole column, so leaving out NOT NULL is what makes USERNAME
    // nullable here.
    String alterTable =
      "ALTER TABLE " +
      "  %s MODIFY " +
      "  USERNAME varchar(255)";
    upgradeMySQL(conn, alterTable, parts);
  }

  @Override
  public void upgradePostgreSQL(Connection conn) {
    String alterTable =
        "ALTER TABLE " +
        "  %s ALTER COLUMN " +
        "  USERNAME DROP NOT NULL";
    upgradePostgreSQL(conn, alterTable, parts);
  }

  @Override
  public void upgradeOracle(Connection conn) {
    // Oracle's MODIFY with null removes an existing NOT NULL constraint on the column.
    String alterTable =
        "ALTER TABLE " +
        "  %s MODIFY " +
        "(USERNAME null)";

    upgradeOracle(conn, alterTable, parts);
  }

}
