/*
 * Builds HBase client objects (shared connections, admins, tables and an fsck checker) from a flat
 * string map, and wraps each raw HBase object in the program's own interface type. Each method
 * first turns the map into a Hadoop Configuration with no default resources loaded. Every method
 * except getHBaseFsck also turns off one-connection-per-configuration. HBase's own
 * ZooKeeperConnectionException is rethrown as the program's type of the same name, keeping the
 * message and cause.
 */
package com.wellerix.cmf.cdh3client;

import com.wellerix.cmf.cdh3client.hbase.HBaseAdminImpl;
import com.wellerix.cmf.cdh3client.hbase.HBaseFsckImpl;
import com.wellerix.cmf.cdh3client.hbase.HConnectionImpl;
import com.wellerix.cmf.cdh3client.hbase.HTableImpl;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseFsck;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.ZooKeeperConnectionException;
import com.wellerix.cmf.cdhclient.util.CDHUrlClassLoader;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.hadoop.hbase.client.HConnectionManager;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDH3HbaseObjectFactoryImpl implements CdhHbaseObjectFactory {
  private static final Logger LOG = LoggerFactory.getLogger(CDH3HbaseObjectFactoryImpl.class);
  /**
   * Only deleteConnection logs through this wrapper, using a fifteen-minute duration.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15L));
  /**
   * The CDH3 HBase client's switch for one connection per configuration object (its HConstants
   * named it); false makes equal configurations share one connection.
   */
  private static final String HBASE_CONNECTION_PER_CONFIG = "hbase.connection.per.config";
  
  /**
   * Fails with IllegalStateException unless this class was loaded by a CDHUrlClassLoader.
   */
  public CDH3HbaseObjectFactoryImpl() {
    // Sanity check that we're ready to be loaded into a CDHUrlClassLoader
    Preconditions.checkState(getClass().getClassLoader() instanceof CDHUrlClassLoader);
  }
  

  @Override
  public HConnection getConnection(ImmutableMap<String, String> conf) throws ZooKeeperConnectionException {
    org.apache.hadoop.hbase.client.HConnection conn = null;
    // Passing false means the configuration holds only the map's entries and no default resources.
    org.apache.hadoop.conf.Configuration hadoopConf = CDH3ObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    // With sharing on, HConnectionManager returns one cached connection for equal configurations.
    // deleteConnection must set the same flag so that it looks up that same cached connection.
    hadoopConf.setBoolean(HBASE_CONNECTION_PER_CONFIG, false);
    try {
      // Creates the connection if none is cached for this configuration yet.
      conn = HConnectionManager.getConnection(hadoopConf);
    } catch (org.apache.hadoop.hbase.ZooKeeperConnectionException ex) {
      throw new ZooKeeperConnectionException(ex.getMessage(), ex);
    }
    return new HConnectionImpl(conn);
  }

  @Override
  public void deleteConnection(ImmutableMap<String, String> conf, boolean stopProxy) {
    org.apache.hadoop.conf.Configuration hadoopConf = CDH3ObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    hadoopConf.setBoolean(HBASE_CONNECTION_PER_CONFIG, false);
    org.apache.hadoop.hbase.client.HConnection conn;
    try {
      // Looking up the connection may open a new one when none was cached. That new connection is
      // then deleted at once.
      conn = HConnectionManager.getConnection(hadoopConf);
      HConnectionManager.deleteStaleConnection(conn);
    } catch (org.apache.hadoop.hbase.ZooKeeperConnectionException e) {
      // The failure is only logged and not rethrown, so callers cannot tell whether a connection
      // was removed.
      THROTTLED_LOG.warn("Connection for " + hadoopConf.toString() + " could not be found. " + "Establishing a new connection failed with: {} ", e);
    }
  }

  @Override
  public HBaseFsck getHBaseFsck(ImmutableMap<String, String> conf, ScheduledThreadPoolExecutor exec)
      throws IOException, SecurityException, NoSuchFieldException,
             IllegalArgumentException, IllegalAccessException {
    
    // Unlike the other factory methods, this one leaves connection sharing at the HBase client's
    // setting.
    org.apache.hadoop.conf.Configuration hadoopConf = CDH3ObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    org.apache.hadoop.hbase.util.HBaseFsck fsck;
    try {
      fsck = new org.apache.hadoop.hbase.util.HBaseFsck(hadoopConf);

      // Replace fsck's own executor with the supplied one
      Field executorField = fsck.getClass().getDeclaredField("executor");
      executorField.setAccessible(true);
      ((ScheduledThreadPoolExecutor)executorField.get(fsck)).shutdown();
      executorField.set(fsck, exec);
      
    } catch (org.apache.hadoop.hbase.ZooKeeperConnectionException ex) {
      throw new ZooKeeperConnectionException(ex.getMessage(), ex);
    }

    return new HBaseFsckImpl(fsck);
  }

  @Override
  public HBaseAdmin createAdmin(ImmutableMap<String, String> conf)
      throws IOException {
    org.apache.hadoop.conf.Configuration hadoopConf = CDH3ObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    hadoopConf.setBoolean(HBASE_CONNECTION_PER_CONFIG, false);
    // A new HBaseAdmin is built on each call, sharing the cached connection.
    return new HBaseAdminImpl(new org.apache.hadoop.hbase.client.HBaseAdmin(hadoopConf));
  }
  
  @Override
  public HTable createTable(ImmutableMap<String, String> conf, byte[] tableName)
      throws IOException {
    org.apache.hadoop.conf.Configuration hadoopConf = CDH3ObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    hadoopConf.setBoolean(HBASE_CONNECTION_PER_CONFIG, false);
    // A new HTable is built on each call for the given table name.
    return new HTableImpl(new org.apache.hadoop.hbase.client.HTable(hadoopConf, tableName));
  }



}
