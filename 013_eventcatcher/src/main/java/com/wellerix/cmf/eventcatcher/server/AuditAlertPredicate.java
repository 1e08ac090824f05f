package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventUtil;
import com.google.common.base.Preconditions;

/**
 * Audit events that the server marked as alerts (failed commands, configuration changes it
 * alerts on) are alerts. They are suppressed while the service, cluster or host they concern is
 * in maintenance mode.
 */
public class AuditAlertPredicate implements AlertPredicate {

  private final PollingScmProxy scmProxy;

  public AuditAlertPredicate(PollingScmProxy scmProxy) {
    this.scmProxy = Preconditions.checkNotNull(scmProxy);
  }

  @Override
  public AlertDetails isAlertable(Event event) {
    if (EventUtil.getCategory(event) != EventCategory.AUDIT_EVENT
        || !EventUtil.isAlert(event)) {
      return null;
    }
    return new AlertDetails(event.getContent(), isInMaintenanceMode(event)
        ? AlertDetails.SuppressionReason.MAINTENANCE_MODE : null);
  }

  private boolean isInMaintenanceMode(Event event) {
    ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();
    if (descriptor == null) {
      return false;
    }
    String service = EventUtil.getService(event);
    if (service != null && descriptor.isServiceInMaintenanceMode(service)) {
      return true;
    }
    String clusterId = EventUtil.getClusterId(event);
    if (clusterId != null) {
      try {
        if (descriptor.isClusterInMaintenanceMode(Long.valueOf(clusterId))) {
          return true;
        }
      } catch (NumberFormatException e) {
        // Not a cluster id that the descriptor knows
      }
    }
    String hostId = EventUtil.getFirstHostId(event);
    return hostId != null && descriptor.isHostInMaintenanceMode(hostId);
  }
}
