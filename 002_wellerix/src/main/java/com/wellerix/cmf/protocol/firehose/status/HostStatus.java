package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;

/**
 * The status of a host: its health, the results of its health tests, its maintenance mode and
 * commission state.
 */
public class HostStatus extends AbstractSubjectWithHealthStatus {

  public HostStatus(AvroHostStatus record) {
    super(record);
  }

  public static HostStatus createHostStatus(AvroHostStatus record) {
    return new HostStatus(record);
  }

  /** A status of unknown health and commission state, with no test results. */
  public static HostStatus createUnknownHostStatus() {
    return new HostStatus(AvroHostStatus.newBuilder()
        .setHostHealthSummary(Summary.NOT_AVAIL.value)
        .setHealthResults(noHealthResults())
        .setMaintenanceModeStatus(notInMaintenance())
        .setCommissionState(CommissionState.UNKNOWN.ordinal())
        .build());
  }

  public static byte[] encode(AvroHostStatus record) {
    return encodeRecord(record);
  }

  public Summary getHostHealthSummary() {
    return getSummary("hostHealthSummary");
  }

  public void setHostHealthSummary(Summary summary) {
    setSummary("hostHealthSummary", summary);
  }

  public CommissionState getCommissionState() {
    return getCommissionStateField();
  }

  public void setCommissionState(CommissionState state) {
    setCommissionStateField(state);
  }

  public boolean isInActualMaintenanceMode() {
    return isInActualMaintenanceModeField();
  }

  public void setInActualMaintenanceMode(boolean on) {
    setInActualMaintenanceModeField(on);
  }

  public boolean isInEffectiveMaintenanceMode() {
    return isInEffectiveMaintenanceModeField();
  }

  public void setInEffectiveMaintenanceMode(boolean on) {
    setInEffectiveMaintenanceModeField(on);
  }

  /** The status to show for the host, from its health. */
  public DisplayStatus getDisplayStatus() {
    return DisplayStatus.create(getHostHealthSummary());
  }
}
