/*
 * Identifies a Hive table by database and table name, bound by JAXB to the hiveTable root element
 * and used as the element type of the table lists in the replication arguments and results.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hiveTable")
public class ApiHiveTable {
  private String database;
  private String tableName;

  /**
   * Needed because the two-argument constructor removes the implicit default one, and JAXB creates
   * objects through a no-argument constructor.
   */
  public ApiHiveTable() {
  }

  public ApiHiveTable(String database, String tableName) {
    this.database = database;
    this.tableName = tableName;
  }

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHiveTable that = (ApiHiveTable) o;
    // Compares both names exactly as strings, so names differing only in letter case make two
    // tables unequal.
    return Objects.equal(database, that.database) &&
        Objects.equal(tableName, that.tableName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(database, tableName);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("database", database)
        .add("tableName", tableName)
        .toString();
  }
}
