/*
 * Describes one failure during Hive replication, bound by JAXB to the hiveReplicationError root
 * element. It names a database, a table, an Impala UDF and a Hive UDF alongside the error text.
 * Three constructors fill progressively more of these fields, and whatever a constructor leaves
 * out stays null. All five fields take part in equals, hashCode and toString.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hiveReplicationError")
public class ApiHiveReplicationError {
  private String database;
  private String tableName;
  private String impalaUDF;
  private String hiveUDF;
  private String error;

  /**
   * Must stay because declaring the other constructors removes Java's implicit default one, and
   * JAXB needs a no-argument constructor to build the object from XML.
   */
  public ApiHiveReplicationError() {
  }

  public ApiHiveReplicationError(String database, String tableName, String error) {
    this.database = database;
    this.tableName = tableName;
    this.error = error;
  }

  /**
   * Leaves hiveUDF null; no constructor takes hiveUDF without impalaUDF, so pass null for
   * impalaUDF in the five-argument form.
   */
  public ApiHiveReplicationError(String database, String tableName, String impalaUDF, String error) {
    this.database = database;
    this.tableName = tableName;
    this.impalaUDF = impalaUDF;
    this.error = error;
  }

  /**
   * For example, passing database db, table t, null, null and error msg gives an object equal to
   * the three-argument constructor called with db, t and msg, since the omitted fields are null
   * there too.
   */
  public ApiHiveReplicationError(String database, String tableName, String impalaUDF, String hiveUDF, String error) {
    this.database = database;
    this.tableName = tableName;
    this.impalaUDF = impalaUDF;
    this.hiveUDF = hiveUDF;
    this.error = error;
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

  public String getImpalaUDF() {
    return impalaUDF;
  }

  public void setImpalaUDF(String impalaUDF) {
    this.impalaUDF = impalaUDF;
  }

  public String getHiveUDF() {
    return hiveUDF;
  }

  public void setHiveUDF(String hiveUDF) {
    this.hiveUDF = hiveUDF;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHiveReplicationError that = (ApiHiveReplicationError) o;
    return Objects.equal(database, that.database) &&
        Objects.equal(tableName, that.tableName) &&
        Objects.equal(impalaUDF, that.impalaUDF) &&
        Objects.equal(hiveUDF, that.hiveUDF) &&
        Objects.equal(error, that.error);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(database, tableName, impalaUDF, hiveUDF, error);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("database", database)
        .add("tableName", tableName)
        .add("impalaUDF", impalaUDF)
        .add("hiveUDF", hiveUDF)
        .add("error", error)
        .toString();
  }
}
