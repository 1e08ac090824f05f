/*
 * Declares admin operations over tables, snapshots, the active master and cluster status. Every
 * operation may throw IOException, and the admin is Closeable, so callers close it when they are
 * done.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.Closeable;
import java.io.IOException;

public interface HBaseAdmin extends Closeable {

  void createTable(String serviceType, String tableName, byte[][] splits)
      throws IOException;

  void disableTable(String tableName) throws IOException;

  void deleteTable(String tableName) throws IOException;

  boolean tableExists(String tableName) throws IOException;

  HTableDescriptor[] listTables(boolean onlyForCurrentUser) throws IOException;

  HBaseSnapshotDescriptor[] listSnapshots() throws IOException;

  String getActiveMasterHostname() throws IOException;

  ClusterStatus getClusterStatus() throws IOException;

  HRegionInterface getHRegionConnection(ServerName sn) throws IOException;

  /**
   * Takes the table name as bytes, while the other table methods here take a String.
   */
  boolean isTableDisabled(byte[] tableName) throws IOException;
}
