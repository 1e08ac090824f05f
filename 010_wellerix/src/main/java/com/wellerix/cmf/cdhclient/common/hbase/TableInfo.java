/*
 * Immutable holder of a single table name, stored as given.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

public class TableInfo {

  private final String tableName;

  public TableInfo(String name) {
    this.tableName = name;
  }

  /**
   * Returns table name
   *
   * @return tableName
   */
  public String getName() {
    return tableName;
  }

}
