/*
 * Adds an IMPERSONATOR text column of up to 255 characters to the HBase, HDFS and Hive audit event
 * tables. Each override passes its dialect's template to the inherited helper.
 */
package com.wellerix.navigator.schema;

import com.wellerix.enterprise.dbutil.DbUpgrade;

import java.sql.Connection;

public class AddImpersonator extends AbstractPartitionUpgrade
    implements DbUpgrade {

  /**
   * The three prefixes are joined into one UNION lookup, so every matching table across the three
   * families is altered in a single batch.
   */
  private static final String[] parts = {
    "HBASE_AUDIT_EVENTS", "HDFS_AUDIT_EVENTS", "HIVE_AUDIT_EVENTS" };

  @Override
  public void upgradeMySQL(Connection conn) {
    // AFTER USERNAME positions the column next to USERNAME; only the MySQL form does this.
    String alterTable =
      "ALTER TABLE " +
      "  %s ADD COLUMN " +
      "  IMPERSONATOR varchar(255) " +
      "AFTER USERNAME";
    upgradeMySQL(conn, alterTable, parts);
  }

  @Override
  public void upgradePostgreSQL(Connection conn) {
    String alterTable =
      "ALTER TABLE " +
      "  %s ADD COLUMN " +
      "  IMPERSONATOR varchar(255)";
    upgradePostgreSQL(conn, alterTable, parts);
  }

  @Override
  public void upgradeOracle(Connection conn) {
    String alterTable =
        "ALTER TABLE " +
        "  %s ADD " +
        "(IMPERSONATOR varchar2(255))";
    upgradeOracle(conn, alterTable, parts);
  }

}
