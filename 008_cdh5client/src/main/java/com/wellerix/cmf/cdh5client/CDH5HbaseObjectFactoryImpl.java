/*
 * Builds CDH5 HBase client objects behind the cdhclient HBase interfaces. Each method that takes a
 * configuration map first turns it into a new Hadoop Configuration through
 * CDH5ObjectFactoryImpl.convertMapToHadoopConf, with classpath defaults loaded. It then wraps the
 * native HBase connection, table or replication admin in this package's adapter class. No state is
 * kept between calls, and getSnapshotInfo needs no configuration at all.
 */
package com.wellerix.cmf.cdh5client;

import com.wellerix.cmf.cdh5client.hbase.HBaseReplicationAdminImpl;
import com.wellerix.cmf.cdh5client.hbase.HConnectionImpl;
import com.wellerix.cmf.cdh5client.hbase.HTableImpl;
import com.wellerix.cmf.cdh5client.hbase.SnapshotInfoImpl;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.SnapshotInfo;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.replication.ReplicationAdmin;

public class CDH5HbaseObjectFactoryImpl implements CdhHbaseObjectFactory {

  /**
   * Passed as loadDefaults on every conversion, so classpath default resources are read first and
   * any key in the caller's map overrides them.
   */
  private static final boolean LOAD_DEFAULT_CONFIGS = true;

  @Override
  public HConnection getConnection(ImmutableMap<String, String> conf) throws IOException {
    Configuration hadoopConf = CDH5ObjectFactoryImpl.convertMapToHadoopConf(
        conf, LOAD_DEFAULT_CONFIGS);
    // The fully qualified name is needed because the adapter interface imported here is also
    // called HConnection.
    org.apache.hadoop.hbase.client.HConnection conn =
        HConnectionManager.getConnection(hadoopConf);
    return new HConnectionImpl(conn);
  }

  @Override
  public HTable createTable(ImmutableMap<String, String> conf,
      byte[] tableName) throws IOException {
    Configuration hadoopConf = CDH5ObjectFactoryImpl.convertMapToHadoopConf(
        conf, LOAD_DEFAULT_CONFIGS);
    // Fully qualified for the same reason: the imported HTable is the adapter interface, not the
    // HBase client class.
    return new HTableImpl(new org.apache.hadoop.hbase.client.HTable(
        hadoopConf, tableName));
  }

  @Override
  public SnapshotInfo getSnapshotInfo() {
    return new SnapshotInfoImpl();
  }

  @Override
  public HBaseReplicationAdmin createReplicationAdmin(ImmutableMap<String, String> conf) throws IOException {
    Configuration hadoopConf =
        CDH5ObjectFactoryImpl.convertMapToHadoopConf(conf, LOAD_DEFAULT_CONFIGS);
    return new HBaseReplicationAdminImpl(new ReplicationAdmin(hadoopConf));
  }
}
