/*
 * Wraps a CDH3 HBase admin client behind the common HBaseAdmin interface. Table calls pass
 * straight through by name, while listTables and createTable translate between the common and
 * HBase descriptor types. The master, cluster status and region server queries build an
 * HConnectionImpl over the admin's own connection on each call. Snapshot listing is rejected with
 * UnsupportedOperationException.
 */
package com.wellerix.cmf.cdh3client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInterface;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;

import java.io.IOException;

import org.apache.hadoop.hbase.HColumnDescriptor;

public class HBaseAdminImpl implements HBaseAdmin {

  /**
   * Owned by this wrapper: close closes it, and every other call goes through it.
   */
  private final org.apache.hadoop.hbase.client.HBaseAdmin admin;

  public HBaseAdminImpl(org.apache.hadoop.hbase.client.HBaseAdmin admin) {
    this.admin = admin;
  }

  @Override
  public void close() throws IOException {
    admin.close();
  }
  
  /**
   * With internal tables, the catalog tables (-ROOT- and .META.) follow the user tables.
   */
  @Override
  public HTableDescriptor[] listTables(boolean includeInternalTables) throws IOException {
    final org.apache.hadoop.hbase.HTableDescriptor[] tables = admin.listTables();
    // The array is sized up front. For example, 3 user tables with internal tables requested give
    // length 5: user tables at 0 to 2, ROOT at 3 and META at 4. Without internal tables the length
    // stays 3.
    final HTableDescriptor[] result =
        new HTableDescriptor[includeInternalTables ? tables.length + 2 : tables.length];
    for (int i = 0; i < tables.length; i++) {
      // User tables are built without the system-table flag that the two catalog entries below
      // pass.
      result[i] = new HTableDescriptor(tables[i].getName(), tables[i].getNameAsString());
    }
    if (includeInternalTables) {
      result[tables.length] = new HTableDescriptor(
          org.apache.hadoop.hbase.HTableDescriptor.ROOT_TABLEDESC.getName(),
          org.apache.hadoop.hbase.HTableDescriptor.ROOT_TABLEDESC.getNameAsString(),
          HTableDescriptor.IS_SYSTEM_TABLE);
      result[tables.length + 1] = new HTableDescriptor(
          org.apache.hadoop.hbase.HTableDescriptor.META_TABLEDESC.getName(),
          org.apache.hadoop.hbase.HTableDescriptor.META_TABLEDESC.getNameAsString(),
          HTableDescriptor.IS_SYSTEM_TABLE);
    }
    return result;
  }
  
  @Override
  public void createTable(String name, String columnFamily, byte[][] splitKeys) throws IOException {
    // The descriptor gets exactly one column family. splitKeys go to the HBase admin unchanged, so
    // that admin decides how null or unsorted keys are treated.
    org.apache.hadoop.hbase.HTableDescriptor td = new org.apache.hadoop.hbase.HTableDescriptor(name);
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
  public boolean isTableDisabled(byte[] tableName) throws IOException {
    return admin.isTableDisabled(tableName);
  }

  @Override
  public HBaseSnapshotDescriptor[] listSnapshots() throws IOException {
    throw new UnsupportedOperationException("HBase snapshots are not available in CDH3");
  }

  // The master and region server lookups go through the admin's own connection.
  @Override
  public String getActiveMasterHostname() throws IOException {
    // Each call wraps the admin's connection afresh, and the wrapper is never closed here, so the
    // connection's lifetime stays with the admin.
    return new HConnectionImpl(admin.getConnection()).getActiveMasterHostname();
  }

  @Override
  public ClusterStatus getClusterStatus() throws IOException {
    return new HConnectionImpl(admin.getConnection()).getClusterStatus();
  }

  @Override
  public HRegionInterface getHRegionConnection(ServerName sn) throws IOException {
    return new HConnectionImpl(admin.getConnection()).getHRegionConnection(sn);
  }


}
