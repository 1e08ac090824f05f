package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventUtil;
import com.google.common.base.Preconditions;

/**
 * Activity events (from the Activity Monitor) that arrive marked as alerts are alerts. They are
 * suppressed while the Activity Monitor or the activity's service is in maintenance mode.
 */
public class ActivityAlertPredicate implements AlertPredicate {

  private final PollingScmProxy scmProxy;

  public ActivityAlertPredicate(PollingScmProxy scmProxy) {
    this.scmProxy = Preconditions.checkNotNull(scmProxy);
  }

  @Override
  public AlertDetails isAlertable(Event event) {
    if (EventUtil.getCategory(event) != EventCategory.ACTIVITY_EVENT
        || !EventUtil.isAlert(event)) {
      return null;
    }
    AlertDetails.SuppressionReason reason = null;
    ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();
    if (descriptor != null) {
      String service = EventUtil.getService(event);
      if (descriptor.isActivityMonitorInMaintenanceMode()
          || (service != null && descriptor.isServiceInMaintenanceMode(service))) {
        reason = AlertDetails.SuppressionReason.MAINTENANCE_MODE;
      }
    }
    return new AlertDetails(event.getContent(), reason);
  }
}
