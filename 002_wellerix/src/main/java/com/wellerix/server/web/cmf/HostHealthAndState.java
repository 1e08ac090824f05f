package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.host.HostStatus;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * This class wraps the health as well as the state for a given set of hosts.
 */
public class HostHealthAndState {

  /**
   * If true, maintenance mode and commission state are read from the DbHost itself; otherwise
   * from the stored statuses.
   */
  private final boolean currentMode;
  private final Map<DbHost, HealthTestResult.Summary> healthByHost;
  private final Map<DbHost, SubjectStatus> statusByHost;
  private final boolean timedOut;

  /**
   * Both maps must be non-null and the same size. The instance keeps the caller's maps without
   * copying them.
   */
  public HostHealthAndState(boolean currentMode,
                            Map<DbHost, HealthTestResult.Summary> healthByHost,
                            Map<DbHost, SubjectStatus> statusByHost,
                            boolean timedOut) {
    Preconditions.checkNotNull(healthByHost);
    Preconditions.checkNotNull(statusByHost);
    Preconditions.checkArgument(healthByHost.size() == statusByHost.size());
    this.currentMode = currentMode;
    this.healthByHost = healthByHost;
    this.statusByHost = statusByHost;
    this.timedOut = timedOut;
  }

  /**
   * Placeholder data for the given hosts: health not available and no status.
   */
  public static HostHealthAndState emptyHostHealthAndState(Set<DbHost> hosts) {
    Preconditions.checkNotNull(hosts);
    Map<DbHost, HealthTestResult.Summary> healthByHost = Maps.newLinkedHashMap();
    Map<DbHost, SubjectStatus> statusByHost = Maps.newLinkedHashMap();
    for (DbHost host : hosts) {
      healthByHost.put(host, HealthTestResult.Summary.NOT_AVAIL);
      statusByHost.put(host, HostStatus.NO_STATUS);
    }
    return new HostHealthAndState(false, healthByHost, statusByHost, false);
  }

  /**
   * Returns NOT_AVAIL if no health is known for the host.
   */
  public HealthTestResult.Summary getHealth(DbHost host) {
    Preconditions.checkNotNull(host);
    HealthTestResult.Summary health = healthByHost.get(host);
    return health == null ? HealthTestResult.Summary.NOT_AVAIL : health;
  }

  /** A host shows its health alone. */
  public DisplayStatus getDisplayStatus(DbHost host) {
    return DisplayStatus.create(getHealth(host));
  }

  public SubjectStatus getSubjectStatus(DbHost host) {
    Preconditions.checkNotNull(host);
    return statusByHost.get(host);
  }

  /**
   * The host set is defined by the health map's keys.
   */
  public Set<DbHost> getHosts() {
    return Collections.unmodifiableSet(healthByHost.keySet());
  }

  /**
   * In current mode the host itself is asked; otherwise a host without a stored status counts as
   * not in maintenance mode.
   */
  public boolean inMaintenanceMode(DbHost host) {
    Preconditions.checkNotNull(host);
    if (currentMode) {
      return host.checkMaintenanceMode().isEffectivelyOn();
    } else {
      SubjectStatus status = getSubjectStatus(host);
      return status == null ? false : status.inActualMaintenanceMode();
    }
  }

  public CommissionState getCommissionState(DbHost host) {
    Preconditions.checkNotNull(host);
    if (currentMode) {
      return host.getCommissionState();
    } else {
      SubjectStatus status = getSubjectStatus(host);
      return status == null ? CommissionState.UNKNOWN : status.getCommissionState();
    }
  }
}
