package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroClusterStatus;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;

/**
 * The status of a cluster: its health, the results of its health tests and its maintenance mode.
 */
public class ClusterStatus extends AbstractSubjectWithHealthStatus {

  public ClusterStatus(AvroClusterStatus record) {
    super(record);
  }

  /** A status of unknown health, with no test results. */
  public static ClusterStatus createUnknownClusterStatus() {
    return new ClusterStatus(AvroClusterStatus.newBuilder()
        .setClusterHealthSummary(Summary.NOT_AVAIL.value)
        .setHealthResults(noHealthResults())
        .setMaintenanceModeStatus(notInMaintenance())
        .build());
  }

  public static byte[] encode(AvroClusterStatus record) {
    return encodeRecord(record);
  }

  public void setInActualMaintenanceMode(boolean on) {
    setInActualMaintenanceModeField(on);
  }

  public void setInEffectiveMaintenanceMode(boolean on) {
    setInEffectiveMaintenanceModeField(on);
  }
}
