/*
 * Holds one HBase table entry as a JAXB-mapped value object: a table name and a flag for a table
 * that lives on only in its snapshots. Equality and hash code use both fields, so the same name
 * with different flags gives two unequal objects.
 */
package com.wellerix.api.internal;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An HBase table of a service. A deleted table is one that only lives on in its snapshots.
 */
@XmlRootElement(name = "hBaseTable")
public class ApiHBaseTable {
  private String tableName;
  private boolean deleted;

  /**
   * Needed by XML binding, which creates the object empty and fills it through the setters.
   */
  public ApiHBaseTable() {
  }

  public ApiHBaseTable(String tableName, boolean deleted) {
    this.tableName = tableName;
    this.deleted = deleted;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Uses getClass rather than instanceof, so an instance of a subclass never compares equal to
    // this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHBaseTable that = (ApiHBaseTable) o;
    return Objects.equal(tableName, that.tableName) && deleted == that.deleted;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(tableName, deleted);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("tableName", tableName)
        .add("deleted", deleted)
        .toString();
  }
}
