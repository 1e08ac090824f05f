/*
 * Wraps a CDH3 HBase client connection behind the common HConnection type. It finds the active
 * master's host by reflecting into the master RPC proxy, fetches cluster status from the master,
 * opens region server handles and relocates regions. Along the way it converts HBase values, and
 * master or ZooKeeper exceptions, into the common client's types. getAdmin and getTable each build
 * a new HBase client from the connection's configuration rather than reusing this connection
 * object.
 */
package com.wellerix.cmf.cdh3client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus;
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
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

import org.apache.hadoop.hbase.ipc.HMasterInterface;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HConnectionImpl extends HConnection {

  private static final Logger LOG = LoggerFactory.getLogger(HConnectionImpl.class);
  /**
   * Wraps LOG with a 15-minute duration and is used for the reflection failure messages in
   * getActiveMasterHostname.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));
  
  private final org.apache.hadoop.hbase.client.HConnection conn;
  
  public HConnectionImpl(org.apache.hadoop.hbase.client.HConnection conn) {
    Preconditions.checkNotNull(conn);
    this.conn = conn;
  }
  
  public String getActiveMasterHostname() throws MasterNotRunningException,
      ZooKeeperConnectionException {
    try {
      // The master proxy's invocation handler keeps the master address in a private field.
      HMasterInterface master = conn.getMaster();
      // The cast to Proxy and getInvocationHandler require the master handle to be a dynamic
      // proxy, and the handler's class must declare a field named address.
      InvocationHandler handler = Proxy.getInvocationHandler((Proxy) master);
      Field addressField = handler.getClass().getDeclaredField("address");
      addressField.setAccessible(true);
      InetSocketAddress address = (InetSocketAddress) addressField.get(handler);
      // A null address gives null. InetSocketAddress.getHostName may perform a reverse lookup when
      // the address was created from an IP.
      return null != address ? address.getHostName() : null;
    } catch (SecurityException e) {
      THROTTLED_LOG.error("Security exception while trying to determine active HBase Master.", e);
    } catch (NoSuchFieldException e) {
      THROTTLED_LOG.error("Field exception while trying to determine active HBase Master.", e);
    } catch (IllegalArgumentException e) {
      THROTTLED_LOG.error("Illegal argument exception while trying to determine active HBase Master.", e);
    } catch (IllegalAccessException e) {
      THROTTLED_LOG.error("Access exception while trying to determine active HBase Master.", e);
    } catch (org.apache.hadoop.hbase.MasterNotRunningException e) {
      throw new MasterNotRunningException(e.getMessage(), e);
    } catch (org.apache.hadoop.hbase.ZooKeeperConnectionException e) {
      throw new ZooKeeperConnectionException(e.getMessage(), e);
    }
    // Reached only after one of the four reflection failures has been logged, so callers get null
    // both when the address is missing and when reflection fails.
    return null;
  }

  public ClusterStatus getClusterStatus() throws MasterNotRunningException, ZooKeeperConnectionException {
    try{
      org.apache.hadoop.hbase.ClusterStatus hbaseStatus = conn.getMaster().getClusterStatus();
      return new ClusterStatusImpl(hbaseStatus);
    } catch (org.apache.hadoop.hbase.MasterNotRunningException e) {
      throw new MasterNotRunningException(e.getMessage(), e);
    } catch (org.apache.hadoop.hbase.ZooKeeperConnectionException e) {
      throw new ZooKeeperConnectionException(e.getMessage(), e);
    }
  }
  
  public HRegionInterface getHRegionConnection(ServerName addr) throws IOException {
    // Only the hostname and port are used; the start code of the ServerName is dropped.
    org.apache.hadoop.hbase.HServerAddress srvAddress = new org.apache.hadoop.hbase.HServerAddress(
        addr.getHostname(), addr.getPort());
    return new HRegionInterfaceImpl(conn.getHRegionConnection(srvAddress));
  }

  @Override
  public void close() throws IOException {
    conn.close();
  }

  @Override
  public HRegionLocation relocateRegion(byte[] tableName, byte[] rowKey) throws IOException {
    org.apache.hadoop.hbase.HRegionLocation location = conn.relocateRegion(tableName,  rowKey); 
      // Only the server's host and port survive; the region details of the HBase location are not
      // carried over.
      return new HRegionLocation(location.getServerAddress().getHostname(), location.getServerAddress().getPort());
  }

  /**
   * A new admin on this connection's configuration for each call; the caller closes it.
   */
  @Override
  public HBaseAdmin getAdmin() {
    try {
      return new HBaseAdminImpl(new org.apache.hadoop.hbase.client.HBaseAdmin(conn.getConfiguration()));
    } catch (IOException e) {
      // The interface method declares no checked exception, so the IOException is rethrown
      // unchecked through Throwables.propagate.
      throw Throwables.propagate(e);
    }
  }

  @Override
  public HTable getTable(byte[] tableName) throws IOException {
    // Each call opens a new HTable from the configuration, and the returned wrapper's close closes
    // it.
    return new HTableImpl(new org.apache.hadoop.hbase.client.HTable(conn.getConfiguration(), tableName));
  }
}
