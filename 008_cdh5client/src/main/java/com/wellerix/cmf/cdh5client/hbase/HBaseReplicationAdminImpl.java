/*
 * Thin adapter from an HBase ReplicationAdmin to the common HBaseReplicationAdmin interface,
 * passing the peer count and peer list through.
 */
package com.wellerix.cmf.cdh5client.hbase;

import com.wellerix.cmf.cdhclient.common.hbase.HBaseReplicationAdmin;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.hbase.client.replication.ReplicationAdmin;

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
		return admin.getPeersCount();
	}

	@Override
	public Map<String, String> listPeers() {
		Map<String, String> ret = admin.listPeers();
		// A null peer map from HBase becomes a new empty map, so callers never get null.
		return ret == null ? Maps.<String, String>newHashMap() : ret;
	}

}
