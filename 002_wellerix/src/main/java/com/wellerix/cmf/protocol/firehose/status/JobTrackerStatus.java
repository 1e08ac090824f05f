package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroJobTrackerStatus;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;

/**
 * The status of a JobTracker, with its HA state.
 */
public class JobTrackerStatus extends RoleStatus {

  public JobTrackerStatus(AvroJobTrackerStatus record) {
    super(record);
  }

  /** A status of unknown health, state and HA state. */
  public static JobTrackerStatus createUnknownJobTrackerStatus() {
    return new JobTrackerStatus(unknown(new AvroJobTrackerStatus()));
  }

  public JTHAServiceState getJTHAServiceState() {
    return JTHAServiceState.safeFromInt((Integer) get("jtHAServiceState"));
  }
}
