/*
 * Pairs a table name with an optional initialSnapshot flag as the hBaseTableArgs root element. A
 * static helper pulls the names out of a collection of these args.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hBaseTableArgs")
public class HBaseTableArgs {
  private String tableName;
  /**
   * Boxed Boolean, so the flag can be null as well as true or false.
   */
  private Boolean initialSnapshot;

  public HBaseTableArgs() {
  }

  public HBaseTableArgs(String tableName, Boolean initialSnapshot) {
    this.tableName = tableName;
    this.initialSnapshot = initialSnapshot;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  /**
   * Returns the boxed flag unchanged, so the result is null when nothing set it.
   */
  public Boolean isInitialSnapshot() {
    return initialSnapshot;
  }

  public void setInitialSnapshot(Boolean initialSnapshot) {
    this.initialSnapshot = initialSnapshot;
  }

  /**
   * Builds a new mutable ArrayList of names in the collection's iteration order, keeping
   * duplicates and null names. A null collection yields an empty list, while a null element throws
   * NullPointerException at getTableName.
   */
  public static List<String> collectTableNames(Collection<HBaseTableArgs> tables) {
    List<String> names = Lists.newArrayList();
    if (tables != null) {
      for (HBaseTableArgs table : tables) {
        names.add(table.getTableName());
      }
    }
    return names;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HBaseTableArgs that = (HBaseTableArgs) o;
    // Both fields must match, so the same table name with a different or null initialSnapshot is
    // unequal.
    return Objects.equal(tableName, that.tableName) &&
        Objects.equal(initialSnapshot, that.initialSnapshot);
  }

  @Override
  public int hashCode() {
    // With both fields null the hash is 961: Arrays.hashCode starts at 1, then 31*1+0 = 31, then
    // 31*31+0 = 961.
    return Objects.hashCode(tableName, initialSnapshot);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("tableName", tableName)
        .add("initialSnapshot", initialSnapshot)
        .toString();
  }
}
