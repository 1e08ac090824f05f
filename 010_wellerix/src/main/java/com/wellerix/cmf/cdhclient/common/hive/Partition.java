/*
 * Holds one partition's catalog, database and table names, its key values, its own storage
 * descriptor and a parameter map. newPartition builds one from a parent Table. It copies the
 * table's names and catalog and stores the values list by reference, not as a copy. It starts an
 * empty parameter map and gives the partition a deep copy of the table's storage descriptor, with
 * the table location plus the given suffix as its location. The setters reject null for every
 * field except the catalog name.
 */
package com.wellerix.cmf.cdhclient.common.hive;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class Partition {
  private String catalogName;
  private String dbName;
  private String tableName;
  private List<String> values;
  private StorageDescriptor sd;
  private Map<String, String> parameters;

  /**
   * Create a new partition from the given information.
   */
  public static Partition newPartition(Table tbl, List<String> values, String location) {
    Preconditions.checkNotNull(tbl);
    Preconditions.checkNotNull(values);
    Preconditions.checkNotNull(location);

    Partition ret = new Partition();
    ret.setDbName(tbl.getDbName());
    ret.setTableName(tbl.getTableName());
    ret.setValues(values);
    ret.setParameters(Maps.<String, String>newHashMap());

    // Deep copy the SD from the parent table.
    ret.setSd(tbl.getSd().deepCopy());
    // This is plain string concatenation, so the caller supplies any separator: a table location
    // "/warehouse/t" with location "/p=1" gives "/warehouse/t/p=1", while "p=1" would give
    // "/warehouse/tp=1".
    ret.getSd().setLocation(tbl.getSd().getLocation() + location);

    ret.setCatalogName(tbl.getCatalogName());
    return ret;
  }

  public Partition() {}

  public String getDbName() {
    return dbName;
  }

  public void setDbName(String dbName) {
    Preconditions.checkNotNull(dbName);
    this.dbName = dbName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    Preconditions.checkNotNull(tableName);
    this.tableName = tableName;
  }

  public List<String> getValues() {
    return values;
  }

  public void setValues(List<String> values) {
    Preconditions.checkNotNull(values);
    this.values = values;
  }

  public StorageDescriptor getSd() {
    return sd;
  }

  public void setSd(StorageDescriptor sd) {
    Preconditions.checkNotNull(sd);
    this.sd = sd;
  }

  public Map<String, String> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, String> parameters) {
    Preconditions.checkNotNull(parameters);
    this.parameters = parameters;
  }

  public String getCatalogName() {
    return catalogName;
  }

  public void setCatalogName(String catalogName) {
    this.catalogName = catalogName;
  }
}
