package com.wellerix.cmf.cdh3u4xclient.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;

import java.io.IOException;

import org.apache.hadoop.hbase.HColumnDescriptor;

/**
 * Thin adapter that forwards admin calls to an HBase client HBaseAdmin; the constructor accepts
 * null without a check.
 */
public class HBaseAdminImpl implements HBaseAdmin {
  private final org.apache.hadoop.hbase.client.HBaseAdmin admin;

  public HBaseAdminImpl(org.apache.hadoop.hbase.client.HBaseAdmin admin) {
    this.admin = admin;
  }

  @Override
  public void close() throws IOException {
    // Closing this adapter closes the wrapped HBaseAdmin.
    admin.close();
  }

  @Override
  public HTableDescriptor[] listTables() throws IOException {
    final org.apache.hadoop.hbase.HTableDescriptor[] tables = admin.listTables();
    final HTableDescriptor[] result = new HTableDescriptor[tables.length];
    for (int i = 0; i < tables.length; i++) {
      // Each descriptor carries both the raw byte name and its string form.
      result[i] = new HTableDescriptor(tables[i].getName(), tables[i].getNameAsString());
    }
    return result;
  }

  @Override
  public void createTable(String name, String columnFamily, byte[][] splitKeys) throws IOException {
    final org.apache.hadoop.hbase.HTableDescriptor td = new org.apache.hadoop.hbase.HTableDescriptor(name);
    td.addFamily(new HColumnDescriptor(columnFamily));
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
