/*
 * Wraps an AvroServiceStatus record and exposes its fields as typed values. Health, state and
 * staleness are stored as integers under field names, and each getter turns them back into enums.
 * Maintenance flags go through the shared field helpers of the superclass. A status built by
 * createUnknownServiceStatus starts from newUnknownRecord. Its display status is derived from its
 * state and health together.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmon.firehose.nozzle.AvroServiceStatus;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;

/**
 * The status of a service: its health, the results of its health tests, its state, whether its
 * configuration is stale and its maintenance mode.
 */
public class ServiceStatus extends AbstractSubjectWithHealthStatus {

  public ServiceStatus(AvroServiceStatus record) {
    super(record);
  }

  public static ServiceStatus createServiceStatus(AvroServiceStatus record) {
    return new ServiceStatus(record);
  }

  /** A status of unknown health and state, with no test results. */
  public static ServiceStatus createUnknownServiceStatus() {
    return new ServiceStatus(newUnknownRecord());
  }

  /**
   * The record stores the health summary as Summary's value but the state and staleness as enum
   * ordinals, so each getter has to decode its own field the matching way.
   */
  static AvroServiceStatus newUnknownRecord() {
    return AvroServiceStatus.newBuilder()
        .setServiceHealthSummary(Summary.NOT_AVAIL.value)
        .setHealthResults(noHealthResults())
        .setScmServiceState(ServiceState.UNKNOWN.ordinal())
        .setConfigStalenessStatus(ConfigStalenessStatus.FRESH.ordinal())
        .setMaintenanceModeStatus(notInMaintenance())
        .build();
  }

  public Summary getServiceHealthSummary() {
    return getSummary("serviceHealthSummary");
  }

  public void setServiceHealthSummary(Summary summary) {
    setSummary("serviceHealthSummary", summary);
  }

  public ServiceState getScmServiceState() {
    return ServiceState.safeFromInt((Integer) get("scmServiceState"));
  }

  public void setScmServiceState(ServiceState state) {
    // The ordinal is decoded again by ServiceState.safeFromInt, so reordering the ServiceState
    // constants would change what stored records mean.
    put("scmServiceState", state.ordinal());
  }

  public ConfigStalenessStatus getConfigStalenessStatus() {
    int value = (Integer) get("configStalenessStatus");
    ConfigStalenessStatus[] values = ConfigStalenessStatus.values();
    // An out-of-range value falls back to FRESH instead of throwing, for example -1 or
    // values.length. A missing (null) field still throws NullPointerException when it is unboxed
    // to int.
    return value >= 0 && value < values.length ? values[value] : ConfigStalenessStatus.FRESH;
  }

  public void setConfigStalenessStatus(ConfigStalenessStatus status) {
    put("configStalenessStatus", status.ordinal());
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

  /** The status to show for the service, from its state and health. */
  public DisplayStatus getDisplayStatus() {
    return DisplayStatus.create(getScmServiceState(), getServiceHealthSummary());
  }
}
