package com.wellerix.cmf.cdhclient;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseFsck;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.SnapshotInfo;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Creates the HBase client objects of one CDH version, from configurations passed as plain maps.
 *
 * Not every HBase generation has every object: the administration, connection deletion and fsck
 * objects exist only in the oldest clients, snapshots and replication administration only in the
 * newer ones. A client that lacks one keeps the default, which refuses the call.
 */
public interface CdhHbaseObjectFactory {

  HConnection getConnection(ImmutableMap<String, String> conf) throws IOException;

  HTable createTable(ImmutableMap<String, String> conf, byte[] tableName) throws IOException;

  default HBaseAdmin createAdmin(ImmutableMap<String, String> conf) throws IOException {
    throw new UnsupportedOperationException("HBaseAdmin is not available in this HBase client.");
  }

  /**
   * Drops the shared connection for the configuration, stopping its RPC proxy if asked.
   */
  default void deleteConnection(ImmutableMap<String, String> conf, boolean stopProxy) {
    throw new UnsupportedOperationException(
        "Deleting connections is not available in this HBase client.");
  }

  default HBaseFsck getHBaseFsck(ImmutableMap<String, String> conf,
      ScheduledThreadPoolExecutor executor) throws IOException, SecurityException,
      NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
    throw new UnsupportedOperationException("HBase fsck is not available in this HBase client.");
  }

  default SnapshotInfo getSnapshotInfo() {
    throw new UnsupportedOperationException("Snapshots are not available in this HBase client.");
  }

  default HBaseReplicationAdmin createReplicationAdmin(ImmutableMap<String, String> conf)
      throws IOException {
    throw new UnsupportedOperationException(
        "Replication administration is not available in this HBase client.");
  }
}
