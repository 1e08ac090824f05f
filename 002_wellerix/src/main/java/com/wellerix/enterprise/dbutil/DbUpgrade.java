package com.wellerix.enterprise.dbutil;

import java.sql.Connection;

/**
 * A step of a schema upgrade that is code rather than an SQL script, with
 * one form per database product. {@link DbUtil#upgradeSchema} runs the form
 * for the database at hand, on the connection of the upgrade's transaction.
 * The steps throw only unchecked exceptions.
 */
public interface DbUpgrade {

  void upgradeMySQL(Connection conn);

  void upgradePostgreSQL(Connection conn);

  void upgradeOracle(Connection conn);
}
