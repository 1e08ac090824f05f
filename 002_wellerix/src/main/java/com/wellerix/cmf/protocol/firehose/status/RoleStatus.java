package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;

import org.apache.avro.specific.SpecificRecord;

/**
 * The status of a role: its health, the results of its health tests, its state, the state of its
 * process, whether its configuration is stale, its maintenance mode and commission state. The
 * subclasses are the roles whose records also carry a role-specific state (e.g. an HA state);
 * their records have the fields of {@link AvroRoleStatus} too.
 */
public class RoleStatus extends AbstractSubjectWithHealthStatus {

  public RoleStatus(AvroRoleStatus record) {
    super(record);
  }

  protected RoleStatus(SpecificRecord record) {
    super(record);
  }

  public static RoleStatus createRoleStatus(AvroRoleStatus record) {
    return new RoleStatus(record);
  }

  /** A status of unknown health and state, with no test results. */
  public static RoleStatus createUnknownRoleStatus() {
    return new RoleStatus(AvroRoleStatus.newBuilder()
        .setRoleHealthSummary(Summary.NOT_AVAIL.value)
        .setHealthResults(noHealthResults())
        .setScmRoleState(RoleState.UNKNOWN.ordinal())
        .setProcessState(ProcessState.UNKNOWN.ordinal())
        .setConfigStalenessStatus(ConfigStalenessStatus.FRESH.ordinal())
        .setMaintenanceModeStatus(notInMaintenance())
        .setCommissionState(CommissionState.UNKNOWN.ordinal())
        .build());
  }

  /** Sets the fields of an unknown role status on a role-specific record. */
  static <T extends SpecificRecord> T unknown(T record) {
    RoleStatus status = new RoleStatus(record);
    status.setRoleHealthSummary(Summary.NOT_AVAIL);
    status.setScmRoleState(RoleState.UNKNOWN);
    status.setProcessState(ProcessState.UNKNOWN);
    status.setConfigStalenessStatus(ConfigStalenessStatus.FRESH);
    status.setCommissionState(CommissionState.UNKNOWN);
    status.setInActualMaintenanceMode(false);
    status.setInEffectiveMaintenanceMode(false);
    return record;
  }

  public Summary getRoleHealthSummary() {
    return getSummary("roleHealthSummary");
  }

  public void setRoleHealthSummary(Summary summary) {
    setSummary("roleHealthSummary", summary);
  }

  public RoleState getScmRoleState() {
    return RoleState.safeFromInt((Integer) get("scmRoleState"));
  }

  public void setScmRoleState(RoleState state) {
    put("scmRoleState", state.ordinal());
  }

  public ProcessState getProcessState() {
    return ProcessState.safeFromInt((Integer) get("processState"));
  }

  public void setProcessState(ProcessState state) {
    put("processState", state.ordinal());
  }

  public ConfigStalenessStatus getConfigStalenessStatus() {
    int value = (Integer) get("configStalenessStatus");
    ConfigStalenessStatus[] values = ConfigStalenessStatus.values();
    return value >= 0 && value < values.length ? values[value] : ConfigStalenessStatus.FRESH;
  }

  public void setConfigStalenessStatus(ConfigStalenessStatus status) {
    put("configStalenessStatus", status.ordinal());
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

  /** The status to show for the role, from its state, process, commission state and health. */
  public DisplayStatus getDisplayStatus() {
    return DisplayStatus.create(getScmRoleState(), getProcessState(), getCommissionState(),
        getRoleHealthSummary());
  }
}
