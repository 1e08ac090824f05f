/*
 * Decides whether an HBase-category event should raise an alert, returning AlertDetails with a
 * translated summary, or null for no alert. isAlertable filters on category and on the first event
 * code, then hands off to one summary builder per canary code; a null summary means the event is
 * not alertable. Thresholds and flags are read per event from the configuration of the event's
 * service, found in the SCM descriptor obtained from scmProxy. A missing descriptor, service or
 * parameter makes that lookup yield null. For alertable events, suppression is set to maintenance
 * mode when the service or the service monitor is in maintenance.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseAlertPredicate implements AlertPredicate {
  /**
   * Class logger wrapped in a ThrottlingLogger with a 15-minute duration, for warnings that can
   * recur on every event, such as a missing descriptor or missing region counts.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(
    LoggerFactory.getLogger(HBaseAlertPredicate.class),
    Duration.standardMinutes(15));

  private final PollingScmProxy scmProxy;

  public HBaseAlertPredicate(PollingScmProxy scmProxy) {
    // A null proxy is rejected here, so queryParam and getSuppressionReason dereference it without
    // further checks.
    Preconditions.checkNotNull(scmProxy);
    this.scmProxy = scmProxy;
  }

  @Override
  public AlertDetails isAlertable(Event event) {
    // A null event throws NullPointerException instead of returning null.
    Preconditions.checkNotNull(event);
    EventCategory category = EventUtil.getCategory(event);
    if (category != EventCategory.HBASE) {
      return null;
    }
    // Only the first code decides the outcome, and an event without codes is not alertable.
    EventCode code  = EventUtil.getFirstCode(event);
    if (code == null) {
      return null;
    }

    String alertSummary;
    // Each builder returns null when its own condition is not met, and any other HBase code falls
    // to default and is not alertable.
    switch (code) {
      case EV_HBASE_REGION_HEALTH_CANARY_RESULTS:
        alertSummary = getRegionHealthCanaryAlertSummary(event);
        break;
      case EV_HBASE_REGION_HEALTH_CANARY_SLOW_RUN:
        alertSummary = getRegionHealthCanarySlowRunAlertSummary(event);
        break;
      case EV_HBASE_ERASURE_CODE_CANARY_RESULTS:
        alertSummary = getHbaseErasureCodeCanaryAlertSummary(event);
        break;
      default:
        alertSummary = null;
        break;
    }

    if (alertSummary == null) {
      // It's not alertable.
      return null;
    }

    // Suppression is worked out only for alertable events. It fetches the descriptor again rather
    // than reusing the one queryParam read.
    return new AlertDetails(alertSummary, getSuppressionReason(event));
  }

  /**
   * Erasure-code canary results always alert with a fixed message, whatever the event holds.
   */
  private String getHbaseErasureCodeCanaryAlertSummary(Event event) {
    return Translator.t("event.evHBaseErasureCodeCanaryEnabledForRoot");
  }

  private String getRegionHealthCanarySlowRunAlertSummary(Event event) {
    Boolean canarySlowRunAlertEnabled = queryBooleanParam(event,
      "hbase_region_health_canary_slow_run_alert_enabled");
    // A missing parameter, or any value other than a case-insensitive "true", leaves the slow-run
    // alert off.
    if (canarySlowRunAlertEnabled != null && canarySlowRunAlertEnabled) {
      return Translator.t("event.evHBaseRegionHealthCanarySlowRun");
    }

    return null;
  }

  private String getRegionHealthCanaryAlertSummary(Event event) {
    List<String> canaryErrors = EventUtil.getHBaseCanaryErrors(event);
    // Any reported canary error alerts at once, before region counts are looked at, so it still
    // alerts when the counts are absent.
    if (canaryErrors != null && canaryErrors.size() > 0) {
      return Translator.t("event.evHBaseRegionHealthCanaryError");
    }

    Long totalNumRegions = EventUtil.safeGetHBaseCanaryTotalRegions(event);
    Long unhealthyRegions = EventUtil.safeGetHBaseCanaryUnhealthyRegionCount(event);

    if ((unhealthyRegions == null) || (totalNumRegions == null)) {
      THROTTLED_LOG.warn("Expected hbase canary report event to have total number of regions" +
        "and number of unhealthy regions.");
      return null;
    }

    // When the count threshold is configured it decides alone and the percentage threshold is
    // never read. Example: with threshold 5, 5 unhealthy regions alert, and 4 return null without
    // a percentage check.
    Long unhealthyRegionsCountThreshold = queryLongParam(event,
      "hbase_canary_alert_unhealthy_region_count_threshold");
    if (unhealthyRegionsCountThreshold != null) {
      if (unhealthyRegions >= unhealthyRegionsCountThreshold) {
          return Translator.t("event.evHBaseRegionHealthCanaryUnhealthyRegionsCount",
            new Object[]{unhealthyRegions, unhealthyRegionsCountThreshold});
      }
      return null;
    }
    Double unhealthyRegionsPercentageThreshold = queryDoubleParam(event,
        "hbase_canary_alert_unhealthy_region_percent_threshold");

    // Without any regions there is no percentage to compare.
    if (unhealthyRegionsPercentageThreshold != null && totalNumRegions != 0) {
      // The ratio is a fraction and is compared with the configured value as is. Example: 3
      // unhealthy of 40 gives 0.075, which meets a threshold of 0.05 but not one of 0.1.
      double unhealthyRegionsPercentage = (double)unhealthyRegions / (double)totalNumRegions;
      if (unhealthyRegionsPercentage >= unhealthyRegionsPercentageThreshold) {
          return Translator.t("event.evHBaseRegionHealthCanaryUnhealthyRegionsPercent",
            new Object[]{MgmtHumanize.humanizePercentage(unhealthyRegionsPercentage),
                MgmtHumanize.humanizePercentage(unhealthyRegionsPercentageThreshold)});
      }
    }

    return null;
  }

  private Long queryLongParam(Event event, String paramName) {
    String param = queryParam(event, paramName);
    // A non-numeric configured value makes Long.valueOf throw NumberFormatException, which
    // propagates out of isAlertable.
    return param == null ? null : Long.valueOf(queryParam(event, paramName));
  }

  private Double queryDoubleParam(Event event, String paramName) {
    String param = queryParam(event, paramName);
    return param == null ? null : Double.valueOf(queryParam(event, paramName));
  }

  private Boolean queryBooleanParam(Event event, String paramName) {
    String param = queryParam(event, paramName);
    return param == null ? null : Boolean.valueOf(queryParam(event, paramName));
  }

  /**
   * Finds the event's service in the current descriptor and reads the named parameter for that
   * service's type and version. Returns null when no descriptor is available yet or the service is
   * not in it.
   */
  private String queryParam(Event event, String paramName) {
    ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();
    if (descriptor == null) {
      THROTTLED_LOG.warn("No scm descriptor. This can happen soon after startup.");
      return null;
    }
    String serviceName = EventUtil.getService(event);
    ReadOnlyServiceDescriptor service =
        descriptor.getServices().get(serviceName);
    if (service == null) {
      return null;
    }
    return descriptor.getConfigForService(
      serviceName, service.getServiceType(), service.getServiceVersion(),
      paramName);
  }

  /**
   * Returns MAINTENANCE_MODE if the event's service itself or the service monitor is in
   * maintenance mode. Returns null when the event names no service or no descriptor is available.
   */
  private AlertDetails.SuppressionReason getSuppressionReason(Event event) {
    final String serviceName = EventUtil.getService(event);
    if (serviceName == null) {
      return null;
    }
    ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();
    if (descriptor == null) {
      THROTTLED_LOG.warn("No scm descriptor. This can happen soon after startup.");
      return null;
    }
    return (descriptor.isServiceInMaintenanceMode(serviceName)
            || descriptor.isServiceMonitorInMaintenanceMode())
          ? AlertDetails.SuppressionReason.MAINTENANCE_MODE
          : null;
  }
}
