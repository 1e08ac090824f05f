package com.wellerix.enterprise.dbutil;

/**
 * MySQL (and MariaDB), used with the InnoDB storage engine.
 */
public class MySqlHandler extends DatabaseHandler {

  public MySqlHandler() {
    super("jdbc:mysql://", 3306L, true);
  }
}
