/*
 * Supplies host health and status for the web layer from the host handler's own health checks.
 * getHostHealthAndState builds two maps over the same host set. The first holds a health summary
 * per host, taken from the host handler only for the current day and otherwise HISTORY_NOT_AVAIL.
 * The second holds a subject status carrying maintenance-mode and commission state, which are
 * likewise read only for the current day.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.TrivialSubjectStatus;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;

/**
 * Generates host health status from CMF health information.
 */
public class ScmHostHealthProvider implements HostHealthProvider {

  @Override
  public HostStatusModel getHostStatus(HostHandler hostHandler,
      DbHost host,
      Instant timeline,
      boolean currentDay) {
    // All three arguments must be non-null even though the returned model wraps only the host.
    Preconditions.checkNotNull(hostHandler);
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(timeline);
    return new ScmHostStatusModel(host);
  }

  private Summary getHostHealth(HostHandler hostHandler,
      DbHost host,
      Instant timeline,
      boolean isCurrentDay) {
    // Past days get HISTORY_NOT_AVAIL without calling the handler; current-day health is converted
    // by Summary.safeFromScmHealth.
    if (!isCurrentDay) {
      return Summary.HISTORY_NOT_AVAIL;
    } else {
      return Summary.safeFromScmHealth(hostHandler.health(host));
    }
  }

  private Map<DbHost, Summary> getHostHealth(ServiceHandlerRegistry registry,
      Set<DbHost> hosts,
      Instant timeline,
      boolean isCurrentDay) {
    Map<DbHost, Summary> hostHealthSummary = Maps.newHashMap();
    // The handler is fetched once and reused for every host.
    HostHandler hh = registry.getHostHandler();
    for (DbHost host : hosts) {
      hostHealthSummary.put(host, getHostHealth(hh, host, timeline, isCurrentDay));
    }
    return hostHealthSummary;
  }

  @Override
  public HostHealthAndState getHostHealthAndState(ServiceHandlerRegistry registry,
      Set<DbHost> hosts,
      Instant timeline,
      boolean isCurrentDay) {
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(hosts);
    Preconditions.checkNotNull(timeline);

    Map<DbHost, SubjectStatus> hostStatus = Maps.newHashMap();
    for (DbHost host : hosts) {
      // Outside the current day each host keeps these defaults: both maintenance flags false and
      // commission state UNKNOWN.
      boolean activeEffectMaintenanceModeState = false;
      boolean effectiveEffectMaintenanceModeState = false;
      CommissionState commissionState = CommissionState.UNKNOWN;
      if (isCurrentDay) {
        activeEffectMaintenanceModeState = host.checkMaintenanceMode().isOn();
        effectiveEffectMaintenanceModeState = host.checkMaintenanceMode().isEffectivelyOn();
        commissionState = host.getCommissionState();
      }
      TrivialSubjectStatus trivialSubjectStatus =
          new TrivialSubjectStatus(false, activeEffectMaintenanceModeState,
              effectiveEffectMaintenanceModeState, commissionState);
      hostStatus.put(host, trivialSubjectStatus);
    }

    // Health is computed in a second pass over the same hosts, so both maps hold identical keys.
    return new HostHealthAndState(isCurrentDay, getHostHealth(registry, hosts, timeline,
        isCurrentDay), hostStatus, false);
  }
}
