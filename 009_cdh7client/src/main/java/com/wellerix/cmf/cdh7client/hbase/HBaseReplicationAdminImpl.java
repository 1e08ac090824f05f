/*
 * Adapts an HBase ReplicationAdmin to the common interface, reporting the number of peers and a
 * map from peer id to cluster key. The two query methods declare no checked exceptions, so any
 * IOException from HBase is rethrown wrapped in a RuntimeException. close still throws IOException
 * directly.
 */
package com.wellerix.cmf.cdh7client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.hbase.client.replication.ReplicationAdmin;
import org.apache.hadoop.hbase.replication.ReplicationPeerConfig;

/**
 * Implementation of HBaseReplicationAdmin (corresponding to ReplicationAdmin)
 * for Client Version 7
 */
public class HBaseReplicationAdminImpl implements HBaseReplicationAdmin {

  private ReplicationAdmin admin;

  public HBaseReplicationAdminImpl(ReplicationAdmin admin) {
    this.admin = admin;
  }

  @Override
  public void close() throws IOException {
    admin.close();
  }

  @Override
  public int getPeersCount() {
    try {
      return admin.getPeersCount();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Map<String, String> listPeers() {

    Map<String, ReplicationPeerConfig> peerMap;
    try {
      peerMap = admin.listPeerConfigs();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    // A null peer map becomes an empty mutable map, so callers can iterate without a null check.
    if (peerMap == null) {
      return Maps.newHashMap();
    }

    Map<String, String> ret = Maps.newHashMap();
    for (Map.Entry<String, ReplicationPeerConfig> kv : peerMap.entrySet()) {
      // Only each peer's cluster key is kept; the rest of its replication config is dropped.
      ret.put(kv.getKey(), kv.getValue().getClusterKey());
    }
    return ret;
  }
}
