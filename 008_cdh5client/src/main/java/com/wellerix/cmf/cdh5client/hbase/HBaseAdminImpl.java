/*
 * Adapts an HBase client admin to the common HBaseAdmin interface, converting arguments and
 * results between HBase types and the common ones. Most methods pass straight through to the
 * admin. listTables builds common table descriptors and can append the two system tables. The two
 * cluster-status methods turn HBase's master-not-running and ZooKeeper-connection exceptions into
 * the common exceptions of the same names, keeping the cause. getClusterStatus and
 * getHRegionConnection hand out wrappers built from this same admin.
 */
package com.wellerix.cmf.cdh5client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInterface;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;

import java.io.IOException;

import org.apache.hadoop.hbase.ClusterStatus;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;

public class HBaseAdminImpl implements HBaseAdmin {

  /**
   * Released by close; every other method delegates to it.
   */
  private org.apache.hadoop.hbase.client.HBaseAdmin admin;

  public HBaseAdminImpl(org.apache.hadoop.hbase.client.HBaseAdmin admin) {
    this.admin = admin;
  }

  @Override
  public void close() throws IOException {
    admin.close();
  }

  @Override
  public HTableDescriptor[] listTables(boolean includeInternalTables) throws IOException {
    HTableDescriptor[] result;
    // Only the tables HBase lists here get the non-system flag; the system tables are added
    // separately below.
    org.apache.hadoop.hbase.HTableDescriptor[] tables = admin.listTables();

    // Reserve room for the META and namespace table descriptors if the caller requested
    // internal tables.
    if (includeInternalTables) {
      // For example, 3 listed tables give an array of 5: indices 0 to 2 hold them, 3 holds META
      // and 4 holds the namespace table.
      result = new HTableDescriptor[tables.length + 2];
    } else {
      result = new HTableDescriptor[tables.length];
    }

    for (int i = 0; i < tables.length; i++) {
      result[i] = new HTableDescriptor(tables[i].getName(), tables[i].getNameAsString(), tables[i].getTableName().getNamespaceAsString(), !HTableDescriptor.IS_SYSTEM_TABLE);
    }

    if (includeInternalTables) {
      // Appended after all listed tables, so callers see the system tables last.
      result[tables.length] = new HTableDescriptor(org.apache.hadoop.hbase.HTableDescriptor.META_TABLEDESC.getName(), org.apache.hadoop.hbase.HTableDescriptor.META_TABLEDESC.getNameAsString(), org.apache.hadoop.hbase.HTableDescriptor.META_TABLEDESC.getTableName().getNamespaceAsString(), HTableDescriptor.IS_SYSTEM_TABLE);
      result[tables.length + 1] = new HTableDescriptor(org.apache.hadoop.hbase.HTableDescriptor.NAMESPACE_TABLEDESC.getName(), org.apache.hadoop.hbase.HTableDescriptor.NAMESPACE_TABLEDESC.getNameAsString(), org.apache.hadoop.hbase.HTableDescriptor.NAMESPACE_TABLEDESC.getTableName().getNamespaceAsString(), HTableDescriptor.IS_SYSTEM_TABLE);
    }

    return result;
  }

  @Override
  public void createTable(String name, String columnFamily, byte[][] splitKeys) throws IOException {
    // The new table gets exactly one column family; splitKeys go to HBase unchanged to set its
    // initial region boundaries.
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
  public HBaseSnapshotDescriptor[] listSnapshots() throws IOException {
    return HBaseUtils.toHBaseSnapshotDescriptors(admin.listSnapshots());
  }

  @Override
  public String getActiveMasterHostname() throws IOException {
    try {
      // First get the active master.
      ClusterStatus hbaseStatus = admin.getClusterStatus();
      // Only the master's host is returned; its port and start code are dropped.
      return hbaseStatus.getMaster().getHostname();
    } catch (MasterNotRunningException e) {
      throw new com.wellerix.cmf.cdhclient.common.hbase.MasterNotRunningException(e.getMessage(), e);
    } catch (ZooKeeperConnectionException e) {
      throw new com.wellerix.cmf.cdhclient.common.hbase.ZooKeeperConnectionException(e.getMessage(), e);
    }
  }

  @Override
  public com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus getClusterStatus() throws IOException{
    try {
      ClusterStatus hbaseStatus = admin.getClusterStatus();
      // The wrapper copies server names when it is built, so the result reflects the cluster at
      // the time of this call.
      return new com.wellerix.cmf.cdh5client.hbase.ClusterStatusImpl(hbaseStatus);
    } catch (MasterNotRunningException e) {
      throw new com.wellerix.cmf.cdhclient.common.hbase.MasterNotRunningException(e.getMessage(), e);
    } catch (ZooKeeperConnectionException e) {
      throw new com.wellerix.cmf.cdhclient.common.hbase.ZooKeeperConnectionException(e.getMessage(), e);
    }
  }

  @Override
  public HRegionInterface getHRegionConnection(ServerName addr) throws IOException {
    // No new connection is opened here: the region interface reuses this admin and queries the
    // given server on each call.
    return new HRegionInterfaceImpl(admin, addr);
  }

  @Override
  public boolean isTableDisabled(byte[] tableName) throws IOException {
    // The raw bytes become an HBase TableName before the check.
    TableName tblName = TableName.valueOf(tableName);
    return admin.isTableDisabled(tblName);
  }
}
