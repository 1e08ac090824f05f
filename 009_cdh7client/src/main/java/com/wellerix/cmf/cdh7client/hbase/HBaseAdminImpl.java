/*
 * Adapts an HBase Admin to the common HBaseAdmin interface. It turns string and byte table names
 * into TableName and copies HBase descriptors and status into common types. It also rethrows
 * master and ZooKeeper connection failures as the common exception types. close closes the Admin
 * passed in. Region listing, cluster status and snapshot conversion go to HRegionInterfaceImpl,
 * ClusterStatusImpl and HBaseUtils, each built from this same Admin or from its results.
 */
package com.wellerix.cmf.cdh7client.hbase;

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
import org.apache.hadoop.hbase.client.Admin;

/**
 * Implementation of HBaseAdmin (corresponding to org.apache.hadoop.hbase.client.HBaseAdmin)
 * for Client Version 7
 */
public class HBaseAdminImpl implements HBaseAdmin {

  private Admin admin;

  public HBaseAdminImpl(Admin admin) {
    this.admin = admin;
  }

  @Override
  public void close() throws IOException {
    admin.close();
  }

  @Override
  @SuppressWarnings("deprecation")
  public HTableDescriptor[] listTables(boolean includeInternalTables) throws IOException {
    // The code appends meta and namespace descriptors itself when internal tables are asked for,
    // so each entry returned here is marked as a non-system table.
    org.apache.hadoop.hbase.HTableDescriptor[] tables = admin.listTables();
    HTableDescriptor[] result;

    if (includeInternalTables) {
      // Two extra slots hold the internal tables. For example, 5 user tables give an array of 7,
      // with meta at index 5 and namespace at index 6.
      result = new HTableDescriptor[tables.length + 2];
    } else {
      result = new HTableDescriptor[tables.length];
    }

    for (int i = 0; i < tables.length; i++) {
      result[i] = new HTableDescriptor(tables[i].getTableName().getName(),
        tables[i].getNameAsString(), tables[i].getTableName().getNamespaceAsString(),
        !HTableDescriptor.IS_SYSTEM_TABLE);
    }

    if (includeInternalTables) {
      result[tables.length] =
        new HTableDescriptor(TableName.META_TABLE_NAME.getName(),
          TableName.META_TABLE_NAME.getNameAsString(),
          TableName.META_TABLE_NAME.getNamespaceAsString(), HTableDescriptor.IS_SYSTEM_TABLE);

      // The namespace table's name bytes come from its string form through the platform default
      // charset, while meta uses TableName.getName() directly.
      result[tables.length + 1] =
        new HTableDescriptor(org.apache.hadoop.hbase.HTableDescriptor.NAMESPACE_TABLEDESC
          .getNameAsString().getBytes(),
          org.apache.hadoop.hbase.HTableDescriptor.NAMESPACE_TABLEDESC.getNameAsString(),
          org.apache.hadoop.hbase.HTableDescriptor.NAMESPACE_TABLEDESC.getTableName()
            .getNamespaceAsString(), HTableDescriptor.IS_SYSTEM_TABLE);
    }

    return result;
  }

  @Override
  @SuppressWarnings("deprecation")
  public void createTable(String name, String columnFamily, byte[][] splitKeys) throws IOException {
    // The new table gets exactly one column family; splitKeys is passed through to HBase as given.
    org.apache.hadoop.hbase.HTableDescriptor td = new org.apache.hadoop.hbase.HTableDescriptor(
      TableName.valueOf(name));
    td.addFamily(new HColumnDescriptor(columnFamily));
    admin.createTable(td, splitKeys);
  }

  @Override
  public void deleteTable(String tableName) throws IOException {
    admin.deleteTable(TableName.valueOf(tableName));
  }

  @Override
  public void disableTable(String tableName) throws IOException {
    admin.disableTable(TableName.valueOf(tableName));
  }

  @Override
  public boolean tableExists(String tableName) throws IOException {
    return admin.tableExists(TableName.valueOf(tableName));
  }

  @Override
  @SuppressWarnings("deprecation")
  public HBaseSnapshotDescriptor[] listSnapshots() throws IOException {
    // Snapshot order from the Admin is kept in the returned array.
    return HBaseUtils.toHBaseSnapshotDescriptors(admin.listSnapshots());
  }

  @Override
  public String getActiveMasterHostname() throws IOException {
    try {
      // The whole cluster status is fetched only to read the active master's host name.
      ClusterStatus hbaseStatus = admin.getClusterStatus();
      return hbaseStatus.getMaster().getHostname();
    } catch (MasterNotRunningException e) {
      throw new com.wellerix.cmf.cdhclient.common.hbase.MasterNotRunningException(e.getMessage(), e);
    } catch (ZooKeeperConnectionException e) {
      throw new com.wellerix.cmf.cdhclient.common.hbase.ZooKeeperConnectionException(e.getMessage(), e);
    }
  }

  @Override
  public com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus getClusterStatus() throws IOException {
    try {
      ClusterStatus hbaseStatus = admin.getClusterStatus();
      return new ClusterStatusImpl(hbaseStatus);
    } catch (MasterNotRunningException e) {
      throw new com.wellerix.cmf.cdhclient.common.hbase.MasterNotRunningException(e.getMessage(), e);
    } catch (ZooKeeperConnectionException e) {
      throw new com.wellerix.cmf.cdhclient.common.hbase.ZooKeeperConnectionException(e.getMessage(), e);
    }
  }

  @Override
  public HRegionInterface getHRegionConnection(ServerName addr) throws IOException {
    // The returned object uses this same Admin and opens nothing of its own, so it depends on this
    // admin still being open.
    return new HRegionInterfaceImpl(admin, addr);
  }

  @Override
  public boolean isTableDisabled(byte[] tableName) throws IOException {
    TableName tblName = TableName.valueOf(tableName);
    return admin.isTableDisabled(tblName);
  }

}
