/*
 * Adapts an HBase client connection to the common HConnection type. Master queries go through
 * conn.getMaster(), and HBase's MasterNotRunningException and ZooKeeperConnectionException are
 * rethrown as the common exceptions of the same names. Cluster status, region server handles and
 * tables come back wrapped in ClusterStatusImpl, HRegionInterfaceImpl and HTableImpl. Admins and
 * tables are built from the connection's configuration rather than from the connection object, and
 * close closes the wrapped connection.
 */
package com.wellerix.cmf.cdh3u4xclient.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInterface;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionLocation;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.MasterNotRunningException;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
import com.wellerix.cmf.cdhclient.common.hbase.ZooKeeperConnectionException;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;

import org.apache.hadoop.hbase.ClusterStatus;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HConnectionImpl extends HConnection {
  private static final Logger LOG = LoggerFactory.getLogger(HConnectionImpl.class);
  // once every 15 minutes....
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));
  private final org.apache.hadoop.hbase.client.HConnection conn;

  public HConnectionImpl(org.apache.hadoop.hbase.client.HConnection conn) {
    // A null connection fails here with a NullPointerException rather than on a later call.
    Preconditions.checkNotNull(conn);
    this.conn = conn;
  }

  public String getActiveMasterHostname() throws MasterNotRunningException, ZooKeeperConnectionException {
    try {
      // The full cluster status is fetched just to read the master's hostname.
      ClusterStatus hbaseStatus = conn.getMaster().getClusterStatus();
      return hbaseStatus.getMaster().getHostname();
    } catch (SecurityException se) {
      THROTTLED_LOG.error("Security exception while trying to determine active HBase Master.", se);
    } catch (IllegalArgumentException iae) {
      THROTTLED_LOG.error("Illegal argument exception while trying to determine active HBase Master.", iae);
    } catch (org.apache.hadoop.hbase.MasterNotRunningException e) {
      // The HBase exception keeps its message and becomes the cause of the common exception.
      throw new MasterNotRunningException(e.getMessage(), e);
    } catch (org.apache.hadoop.hbase.ZooKeeperConnectionException e) {
      throw new ZooKeeperConnectionException(e.getMessage(), e);
    }
    // This line is reached only after a SecurityException or IllegalArgumentException was caught.
    return null;
  }

  public com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus getClusterStatus() throws MasterNotRunningException, ZooKeeperConnectionException {
    try {
      // Unlike getActiveMasterHostname, this method does not catch SecurityException or
      // IllegalArgumentException, so they reach the caller unchanged.
      ClusterStatus hbaseStatus = conn.getMaster().getClusterStatus();
      return new ClusterStatusImpl(hbaseStatus);
    } catch (org.apache.hadoop.hbase.MasterNotRunningException e) {
      throw new MasterNotRunningException(e.getMessage(), e);
    } catch (org.apache.hadoop.hbase.ZooKeeperConnectionException e) {
      throw new ZooKeeperConnectionException(e.getMessage(), e);
    }
  }

  public HRegionInterface getHRegionConnection(ServerName addr) throws IOException {
    // Only the hostname and port of the server name are used; the start code and full name are
    // ignored.
    return new HRegionInterfaceImpl(conn.getHRegionConnection(addr.getHostname(), addr.getPort()));
  }

  @Override
  public void close() throws IOException {
    conn.close();
  }

  @Override
  public HRegionLocation relocateRegion(byte[] tableName, byte[] rowKey) throws IOException {
    org.apache.hadoop.hbase.HRegionLocation location = conn.relocateRegion(tableName, rowKey);
    // Only the host and port of the new location are copied; the region details are dropped.
    return new HRegionLocation(location.getHostname(), location.getPort());
  }

  /**
   * A new admin on this connection's configuration for each call; the caller closes it.
   */
  @Override
  public HBaseAdmin getAdmin() {
    try {
      return new HBaseAdminImpl(new org.apache.hadoop.hbase.client.HBaseAdmin(conn.getConfiguration()));
    } catch (IOException e) {
      // getAdmin declares no checked exception, so an IOException from building the admin is
      // rethrown wrapped in a RuntimeException.
      throw Throwables.propagate(e);
    }
  }

  @Override
  public HTable getTable(byte[] tableName) throws IOException {
    // Each call opens a new HBase HTable, which the caller releases by calling close on the
    // returned HTableImpl.
    return new HTableImpl(new org.apache.hadoop.hbase.client.HTable(conn.getConfiguration(), tableName));
  }
}
