/*
 * Carries what is needed to create a table: database, table and catalog names, a storage
 * descriptor and partition keys. newTable wraps the given columns in a default storage descriptor
 * that is uncompressed, has one bucket and has empty parameter, bucket-column and sort-column
 * collections. Its serde is named after the table and has the single parameter
 * serialization.format set to "1". Like the full constructor, the setters reject null for
 * everything except the catalog name.
 */
package com.wellerix.cmf.cdhclient.common.hive;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;

/**
 * Hive table metadata sufficiently for creating a table.
 */
public class Table {
  private String dbName;
  private String catalogName;
  private String tableName;
  private StorageDescriptor sd;
  private List<FieldSchema> partitionKeys;

  /**
   * Create a new table.
   */
  public static Table newTable(List<FieldSchema> cols, String catalogName, String dbName, String tableName,
      List<FieldSchema> partitionKeys) {
    Preconditions.checkNotNull(cols);
    Preconditions.checkNotNull(dbName);
    Preconditions.checkNotNull(tableName);

    Table ret = new Table();
    ret.setDbName(dbName);
    ret.setTableName(tableName);
    // partitionKeys is not checked above, but setPartitionKeys rejects null, so newTable throws on
    // a null list; use an empty list when there are no partition keys.
    ret.setPartitionKeys(partitionKeys);
    // The catalog name may be null; no check applies to it.
    ret.setCatalogName(catalogName);

    StorageDescriptor sd = new StorageDescriptor();
    sd.setCols(cols);
    sd.setCompressed(false);
    sd.setNumBuckets(1);
    sd.setParameters(Maps.<String, String>newHashMap());
    sd.setBucketCols(Lists.<String>newArrayList());
    sd.setSerDeInfo(new SerDeInfo());
    // The table name must already be set on ret, because the serde name is read back from it here.
    sd.getSerDeInfo().setName(ret.getTableName());
    sd.getSerDeInfo().setParameters(Maps.<String, String>newHashMap());
    sd.getSerDeInfo().getParameters().put("serialization.format", "1");
    sd.setSortCols(Lists.<Order>newArrayList());

    ret.setSd(sd);

    return ret;
  }

  public Table() {}

  public Table(String catalogName, String dbName, String tableName, StorageDescriptor sd,
      List<FieldSchema> partitionKeys) {
    Preconditions.checkNotNull(dbName);
    Preconditions.checkNotNull(tableName);
    Preconditions.checkNotNull(sd);
    Preconditions.checkNotNull(partitionKeys);

    this.catalogName = catalogName;
    this.dbName = dbName;
    this.tableName = tableName;
    this.sd = sd;
    this.partitionKeys = partitionKeys;
  }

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

  public StorageDescriptor getSd() {
    return sd;
  }

  public void setSd(StorageDescriptor sd) {
    Preconditions.checkNotNull(sd);
    this.sd = sd;
  }

  public List<FieldSchema> getPartitionKeys() {
    return partitionKeys;
  }

  public void setPartitionKeys(List<FieldSchema> partitionKeys) {
    Preconditions.checkNotNull(partitionKeys);
    this.partitionKeys = partitionKeys;
  }

  public String getCatalogName() {
    return catalogName;
  }

  public void setCatalogName(String catalogName) {
    this.catalogName = catalogName;
  }
}
