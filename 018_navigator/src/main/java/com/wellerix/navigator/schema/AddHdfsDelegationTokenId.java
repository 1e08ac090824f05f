/*
 * Adds a DELEGATION_TOKEN_ID text column of up to 255 characters to every table whose name begins
 * with HDFS_AUDIT_EVENTS. Each override builds its dialect's ALTER template and hands it, with the
 * prefix list, to the inherited helper.
 */
package com.wellerix.navigator.schema;

import com.wellerix.enterprise.dbutil.DbUpgrade;

import java.sql.Connection;

public class AddHdfsDelegationTokenId extends AbstractPartitionUpgrade
    implements DbUpgrade {

  private static final String[] parts = { "HDFS_AUDIT_EVENTS" };

  @Override
  public void upgradeMySQL(Connection conn) {
    String alterTable =
      "ALTER TABLE " +
      "  %s ADD COLUMN " +
      "  DELEGATION_TOKEN_ID varchar(255)";
    upgradeMySQL(conn, alterTable, parts);
  }

  @Override
  public void upgradePostgreSQL(Connection conn) {
    String alterTable =
        "ALTER TABLE " +
      "  %s ADD COLUMN " +
      "  DELEGATION_TOKEN_ID varchar(255)";
    upgradePostgreSQL(conn, alterTable, parts);
  }

  @Override
  public void upgradeOracle(Connection conn) {
    // Oracle's ADD takes a parenthesized column definition with no COLUMN keyword and uses
    // varchar2.
    String alterTable =
        "ALTER TABLE " +
        "  %s ADD " +
        "(DELEGATION_TOKEN_ID varchar2(255))";
    upgradeOracle(conn, alterTable, parts);
  }

}
