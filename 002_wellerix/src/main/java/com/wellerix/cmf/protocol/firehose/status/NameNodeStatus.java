package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;

/**
 * The status of a NameNode, with its HA state.
 */
public class NameNodeStatus extends RoleStatus implements SingleMasterHighlyAvailableRole {

  public NameNodeStatus(AvroNameNodeStatus record) {
    super(record);
  }

  /** A status of unknown health, state and HA state. */
  public static NameNodeStatus createUnknownNameNodeStatus() {
    return new NameNodeStatus(unknown(new AvroNameNodeStatus()));
  }

  public NameNodeHAState getHAState() {
    return NameNodeHAState.safeFromInt((Integer) get("haState"));
  }

  /** Whether the NameNode is the active or the standby one, from its HA state. */
  @Override
  public ActiveStatus getActiveStatus() {
    switch (getHAState()) {
    case ACTIVE:
      return ActiveStatus.ACTIVE;
    case STANDBY:
      return ActiveStatus.STANDBY;
    case NOT_RUNNING:
      return ActiveStatus.STOPPED;
    default:
      return ActiveStatus.UNKNOWN;
    }
  }
}
