/*
 * Names a Hive UDF by database and signature for JAXB under the hiveUDF root element;
 * ApiHiveReplicationResult holds a list of these.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hiveUDF")
public class ApiHiveUDF {
  private String database;
  private String signature;

  public ApiHiveUDF() {
  }

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getSignature() {
    return signature;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHiveUDF that = (ApiHiveUDF) o;
    // Both fields must match, with null matching null; a UDF with the same signature in another
    // database is a different value.
    return Objects.equal(database, that.database) &&
        Objects.equal(signature, that.signature);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal UDFs hash alike.
    return Objects.hashCode(database, signature);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("database", database)
        .add("signature", signature)
        .toString();
  }
}
