/*
 * Wraps an HBase connection together with one admin built on it. The admin is created with the
 * connection and handed out as a single shared instance, and close shuts both down.
 */
package com.wellerix.cmf.cdh5client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionLocation;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;

public class HConnectionImpl extends HConnection {

  private final org.apache.hadoop.hbase.client.HConnection conn;
  private final HBaseAdminImpl admin;

  public HConnectionImpl(org.apache.hadoop.hbase.client.HConnection conn) throws IOException {
    Preconditions.checkNotNull(conn);
    this.conn = conn;
    this.admin = new HBaseAdminImpl(new HBaseAdmin(conn));
  }

  @Override
  public void close() throws IOException {
    // The admin is closed before the connection it was built on.
    admin.close();
    conn.close();
  }

  @Override
  public HRegionLocation relocateRegion(byte[] tableName, byte[] rowKey) throws IOException {
    TableName tblName = TableName.valueOf(tableName);
    org.apache.hadoop.hbase.HRegionLocation location = conn.relocateRegion(tblName, rowKey);
    // Only the host and port of the new location are kept.
    return new HRegionLocation(location.getHostname(), location.getPort());
  }

  @Override
  public com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin getAdmin() {
    // Callers share this instance, so closing it affects this connection's admin.
    return admin;
  }

  @Override
  public HTable getTable(byte[] tableName) throws IOException {
    throw new UnsupportedOperationException("Not supported in CDH 5. Use CdhHbaseObjectFactory.createTable instead");
  }
}
