package com.wellerix.cmf.cdh7client;

import com.wellerix.cmf.cdh7client.hbase.HBaseReplicationAdminImpl;
import com.wellerix.cmf.cdh7client.hbase.HConnectionImpl;
import com.wellerix.cmf.cdh7client.hbase.HTableImpl;
import com.wellerix.cmf.cdh7client.hbase.SnapshotInfoImpl;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.SnapshotInfo;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.replication.ReplicationAdmin;

/**
 * Creates the HBase 2 client objects. Every client starts from the Hadoop defaults on the
 * classpath, with the caller's map entries applied over them.
 */
public class CDH7HbaseObjectFactoryImpl implements CdhHbaseObjectFactory {

  private static final boolean LOAD_DEFAULT_CONFIGS = true;

  /**
   * Each call opens a new connection; the returned wrapper owns it and closes it.
   */
  @Override
  public HConnection getConnection(ImmutableMap<String, String> conf) throws IOException {
    Configuration hadoopConf =
        CDH7ObjectFactoryImpl.convertMapToHadoopConf(conf, LOAD_DEFAULT_CONFIGS);
    return new HConnectionImpl(ConnectionFactory.createConnection(hadoopConf));
  }

  /**
   * HBase 2 opens tables from a connection only, so the table gets a connection of its own.
   */
  @Override
  public HTable createTable(ImmutableMap<String, String> conf, byte[] tableName)
      throws IOException {
    Configuration hadoopConf =
        CDH7ObjectFactoryImpl.convertMapToHadoopConf(conf, LOAD_DEFAULT_CONFIGS);
    Connection connection = ConnectionFactory.createConnection(hadoopConf);
    return new HTableImpl(connection.getTable(TableName.valueOf(tableName)), connection);
  }

  @Override
  public SnapshotInfo getSnapshotInfo() {
    return new SnapshotInfoImpl();
  }

  @Override
  @SuppressWarnings("deprecation")
  public HBaseReplicationAdmin createReplicationAdmin(ImmutableMap<String, String> conf)
      throws IOException {
    Configuration hadoopConf =
        CDH7ObjectFactoryImpl.convertMapToHadoopConf(conf, LOAD_DEFAULT_CONFIGS);
    return new HBaseReplicationAdminImpl(new ReplicationAdmin(hadoopConf));
  }
}
