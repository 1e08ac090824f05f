/*
 * Wraps an HBase Connection for the common client. One HBaseAdminImpl is opened in the constructor
 * and returned by every getAdmin call. Each getTable call builds a new HTableImpl. close shuts
 * that admin before the connection it came from. relocateRegion asks HBase for a fresh location of
 * the region holding a row and returns only its host and port.
 */
package com.wellerix.cmf.cdh7client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionLocation;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;

/**
 * Implementation of HConnection (corresponding to org.apache.hadoop.hbase.client.Connection)
 * for Client Version 7
 */
public class HConnectionImpl extends HConnection {

  private final Connection conn;
  private final HBaseAdminImpl admin;

  public HConnectionImpl(Connection conn) throws IOException {
    Preconditions.checkNotNull(conn);
    this.conn = conn;
    // Opened eagerly, so a failure to get an Admin makes construction throw.
    admin = new HBaseAdminImpl(conn.getAdmin());
  }

  @Override
  public void close() throws IOException {
    // The admin is closed before the connection that produced it.
    admin.close();
    conn.close();
  }

  @Override
  @SuppressWarnings("deprecation")
  public HRegionLocation relocateRegion(byte[] tableName, byte[] rowKey) throws IOException {
    TableName tblName = TableName.valueOf(tableName);
    org.apache.hadoop.hbase.HRegionLocation location =
      conn.getRegionLocator(tblName).getRegionLocation(rowKey, true);
    return new HRegionLocation(location.getHostname(), location.getPort());
  }

  @Override
  public HBaseAdmin getAdmin() {
    // Returns the same instance each time; closing it closes the admin this connection closes in
    // close().
    return admin;
  }

  @Override
  public HTable getTable(byte[] tableName) throws IOException {
    // The Connection goes along so the table can open its own Admin when listing regions.
    return new HTableImpl(conn.getTable(TableName.valueOf(tableName)), conn);
  }

}
