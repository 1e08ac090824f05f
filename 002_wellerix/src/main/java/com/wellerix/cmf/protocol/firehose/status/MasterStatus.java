package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroMasterStatus;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;

/**
 * The status of an HBase master, with whether it is the active or a backup master.
 */
public class MasterStatus extends RoleStatus {

  public MasterStatus(AvroMasterStatus record) {
    super(record);
  }

  /** A status of unknown health, state and master status. */
  public static MasterStatus createUnknownMasterStatus() {
    return new MasterStatus(unknown(new AvroMasterStatus()));
  }

  public MasterRoleStatus getMasterRoleStatus() {
    return MasterRoleStatus.safeFromInt((Integer) get("masterRoleStatus"));
  }
}
