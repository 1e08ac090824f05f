package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroServerStatus;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;

/**
 * The status of a ZooKeeper server, with its mode.
 */
public class ServerStatus extends RoleStatus {

  public ServerStatus(AvroServerStatus record) {
    super(record);
  }

  /** A status of unknown health, state and server mode. */
  public static ServerStatus createUnknownServerStatus() {
    return new ServerStatus(unknown(new AvroServerStatus()));
  }

  public ZooKeeperServerMode getZooKeeperServerMode() {
    return ZooKeeperServerMode.safeFromInt((Integer) get("zooKeeperServerMode"));
  }
}
