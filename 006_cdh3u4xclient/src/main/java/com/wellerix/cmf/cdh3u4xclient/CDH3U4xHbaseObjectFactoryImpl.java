/*
 * Builds HBase client objects from a string-to-string configuration map and wraps them in the
 * project's own HConnection, HBaseAdmin and HTable types. Each method first turns the map into a
 * Hadoop Configuration without default resources, so only the map's entries reach HBase. Fetching
 * and deleting a connection both go through HConnectionManager.getConnection on a configuration
 * built this way. ZooKeeper failures are rethrown as the project's exception type when fetching
 * and only logged when deleting.
 */
package com.wellerix.cmf.cdh3u4xclient;

import com.wellerix.cmf.cdh3u4xclient.hbase.HBaseAdminImpl;
import com.wellerix.cmf.cdh3u4xclient.hbase.HConnectionImpl;
import com.wellerix.cmf.cdh3u4xclient.hbase.HTableImpl;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseFsck;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.MasterNotRunningException;
import com.wellerix.cmf.cdhclient.common.hbase.ZooKeeperConnectionException;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for CDH3U4x HBase objects.
 */
public class CDH3U4xHbaseObjectFactoryImpl implements CdhHbaseObjectFactory {

  private static final Logger LOG = LoggerFactory.getLogger(CDH3U4xHbaseObjectFactoryImpl.class);
  /**
   * Only deleteConnection uses this logger, which is built with a 30-minute window.
   */
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  @Override
  public HConnection getConnection(ImmutableMap<String, String> conf) throws ZooKeeperConnectionException {
    // Passing false means Hadoop's default resources are not loaded, so only the map's entries are
    // set.
    Configuration hadoopConf = CDH3U4xObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    org.apache.hadoop.hbase.client.HConnection conn;
    try {
      conn = HConnectionManager.getConnection(hadoopConf);
    } catch (org.apache.hadoop.hbase.ZooKeeperConnectionException ex) {
      // The cause and message are kept, so callers depend only on the project's exception type and
      // not on the HBase one.
      throw new ZooKeeperConnectionException(ex.getMessage(), ex);
    }
    return new HConnectionImpl(conn);
  }

  @Override
  public void deleteConnection(ImmutableMap<String, String> conf, boolean stopProxy) {
    Configuration hadoopConf = CDH3U4xObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    try {
      // Looking up a connection may have to open one first, which is why the warning below
      // mentions establishing a new connection.
      org.apache.hadoop.hbase.client.HConnection conn = HConnectionManager.getConnection(hadoopConf);
      HConnectionManager.deleteStaleConnection(conn);
    } catch (org.apache.hadoop.hbase.ZooKeeperConnectionException e) {
      // The failure is logged rather than thrown, so deleteConnection never passes a ZooKeeper
      // failure to its caller.
      THROTTLING_LOGGER.warn("Connection for " + hadoopConf.toString() +
          " could not be found. Establishing a new connection failed with: {} ", e);
    }
  }

  @Override
  public HBaseAdmin createAdmin(ImmutableMap<String, String> conf) throws IOException {
    Configuration hadoopConf = CDH3U4xObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    return new HBaseAdminImpl(new org.apache.hadoop.hbase.client.HBaseAdmin(hadoopConf));
  }

  @Override
  public HTable createTable(ImmutableMap<String, String> conf, byte[] tableName) throws IOException {
    Configuration hadoopConf = CDH3U4xObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    return new HTableImpl(new org.apache.hadoop.hbase.client.HTable(hadoopConf, tableName));
  }

  @Override
  public HBaseFsck getHBaseFsck(ImmutableMap<String, String> conf, ScheduledThreadPoolExecutor executor)
      throws MasterNotRunningException, ZooKeeperConnectionException, IOException, SecurityException,
      NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
    // Every call throws, whatever the arguments.
    throw new UnsupportedOperationException();
  }
}
