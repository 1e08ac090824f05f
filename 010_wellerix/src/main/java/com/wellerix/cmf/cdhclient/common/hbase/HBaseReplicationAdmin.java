/*
 * Reports replication peers as a count and as a string-to-string map. It is Closeable.
 */
package com.wellerix.cmf.cdhclient.common.hbase;

import java.io.Closeable;
import java.util.Map;

public interface HBaseReplicationAdmin extends Closeable {
  int getPeersCount();
  Map<String, String> listPeers();
}
