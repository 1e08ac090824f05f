package com.wellerix.cmf.cdh3client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;

import java.io.IOException;

import org.apache.hadoop.hbase.HColumnDescriptor;

/**
 * Thin wrapper delegating table administration to an HBase client admin.
 */
public class HBaseAdminImpl implements HBaseAdmin {

  private final org.apache.hadoop.hbase.client.HBaseAdmin admin;

  public HBaseAdminImpl(org.apache.hadoop.hbase.client.HBaseAdmin admin) {
    this.admin = admin;
  }

  @Override
  public void close() throws IOException {
    admin.close();
  }
  
  @Override
  public HTableDescriptor[] listTables() throws IOException {
    // Each descriptor is reduced to its raw name bytes and name string; families are not copied.
    org.apache.hadoop.hbase.HTableDescriptor[] tables = admin.listTables();
    HTableDescriptor[] result = new HTableDescriptor[tables.length];
    for (int i = 0; i < tables.length; i++) {
      result[i] = new HTableDescriptor(tables[i].getName(), tables[i].getNameAsString());
    }
    return result;
  }
  
  @Override
  public void createTable(String name, String columnFamily, byte[][] splitKeys) throws IOException {
    // Tables are created with exactly one column family.
    org.apache.hadoop.hbase.HTableDescriptor td = new org.apache.hadoop.hbase.HTableDescriptor(name);
    td.addFamily(new HColumnDescriptor(columnFamily));
    // splitKeys is passed through unchanged to set the initial region boundaries.
    admin.createTable(td, splitKeys);

  }

  @Override
  public void deleteTable(String tableName) throws IOException {
    admin.deleteTable(tableName);
  }

  @Override
  public void disableTable(String tableName) throws IOException {
    admin.disableTable(tableName);
  }

  @Override
  public boolean tableExists(String tableName) throws IOException {
    return admin.tableExists(tableName);
  }

  @Override
  public boolean isTableDisabled(String tableName) throws IOException {
    return admin.isTableDisabled(tableName);
  }


}
