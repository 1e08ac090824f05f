/*
 * Decides whether a health-check event should raise an alert, returning AlertDetails or null for
 * no alert. isAlertable requires the HEALTH_CHECK category and an SCM descriptor from scmProxy.
 * hasAlertableHealthResult then compares the event's severity with the event server's configured
 * threshold, and when the option is on it also admits events where a test left alerting health.
 * The event is then routed to role, service or host handling, tried in that order. Each handler
 * looks up its subject in the descriptor, requires that subject's enable_alerts config to be
 * "true", builds a translated summary and marks maintenance-mode suppression.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.HealthEvent;
import com.wellerix.cmf.event.HealthEventSerializer;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthAlertPredicate implements AlertPredicate {
  /**
   * Not null-checked in the constructor, and isAlertable dereferences it for every health-check
   * event.
   */
  private final PollingScmProxy scmProxy;
  private static final Logger LOG =
      LoggerFactory.getLogger(HealthAlertPredicate.class);
  /**
   * Throttled wrapper with a 5-minute duration, for warnings that can repeat on each event.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  public HealthAlertPredicate(PollingScmProxy scmProxy) {
    this.scmProxy = scmProxy;
  }

  @Override
  public AlertDetails isAlertable(Event event) {
    // Check the event type.
    final EventCategory category = EventUtil.getCategory(event);
    if (category != EventCategory.HEALTH_CHECK) {
      return null;
    }
    // With no descriptor yet, nothing is logged and no alert is raised.
    final ReadOnlyScmDescriptorPlus descriptor = scmProxy.getScmDescriptor();
    if (descriptor == null) {
      return null;
    }
    if (!hasAlertableHealthResult(event, descriptor)) {
      return null;
    }

    // An event that passes more than one of these checks is handled as a role event first, then a
    // service event, then a host event.
    if (EventUtil.isRoleEvent(event)) {
      return generateRoleAlert(descriptor, event);
    } else if (EventUtil.isServiceEvent(event)) {
      return generateServiceAlert(descriptor, event);
    } else if (EventUtil.isHostEvent(event)) {
      return generateHostAlert(descriptor, event);
    }

    // A health event that is none of role, service or host is not alertable.
    return null;
  }

  /**
   * Maps both the _HEALTH_CHECK_ and the _HEALTH_ form of each code to the same key for its
   * subject kind and health level. Codes absent from this map fall back to the raw event content
   * in generateHealthEventSummary.
   */
  @VisibleForTesting
  final static ImmutableMap<EventCode, String> HEALTH_CODES_TO_KEYS =
      new ImmutableMap.Builder<EventCode, String>()
      .put(EventCode.EV_ROLE_HEALTH_CHECK_BAD,
          "health.event.role.bad")
      .put(EventCode.EV_ROLE_HEALTH_CHECK_GOOD,
          "health.event.role.good")
      .put(EventCode.EV_ROLE_HEALTH_CHECK_UNKNOWN,
          "health.event.role.unknown")
      .put(EventCode.EV_ROLE_HEALTH_CHECK_CONCERNING,
          "health.event.role.concerning")
      .put(EventCode.EV_ROLE_HEALTH_CHECK_DISABLED,
          "health.event.role.disabled")
      .put(EventCode.EV_SERVICE_HEALTH_CHECK_BAD,
          "health.event.service.bad")
      .put(EventCode.EV_SERVICE_HEALTH_CHECK_GOOD,
          "health.event.service.good")
      .put(EventCode.EV_SERVICE_HEALTH_CHECK_UNKNOWN,
          "health.event.service.unknown")
      .put(EventCode.EV_SERVICE_HEALTH_CHECK_CONCERNING,
          "health.event.service.concerning")
      .put(EventCode.EV_SERVICE_HEALTH_CHECK_DISABLED,
          "health.event.service.disabled")
      .put(EventCode.EV_HOST_HEALTH_CHECK_BAD,
          "health.event.host.bad")
      .put(EventCode.EV_HOST_HEALTH_CHECK_GOOD,
          "health.event.host.good")
      .put(EventCode.EV_HOST_HEALTH_CHECK_UNKNOWN,
          "health.event.host.unknown")
      .put(EventCode.EV_HOST_HEALTH_CHECK_CONCERNING,
          "health.event.host.concerning")
      .put(EventCode.EV_HOST_HEALTH_CHECK_DISABLED,
          "health.event.host.disabled")
      .put(EventCode.EV_ROLE_HEALTH_BAD,
          "health.event.role.bad")
      .put(EventCode.EV_ROLE_HEALTH_GOOD,
          "health.event.role.good")
      .put(EventCode.EV_ROLE_HEALTH_UNKNOWN,
          "health.event.role.unknown")
      .put(EventCode.EV_ROLE_HEALTH_CONCERNING,
          "health.event.role.concerning")
      .put(EventCode.EV_ROLE_HEALTH_DISABLED,
          "health.event.role.disabled")
      .put(EventCode.EV_SERVICE_HEALTH_BAD,
          "health.event.service.bad")
      .put(EventCode.EV_SERVICE_HEALTH_GOOD,
          "health.event.service.good")
      .put(EventCode.EV_SERVICE_HEALTH_UNKNOWN,
          "health.event.service.unknown")
      .put(EventCode.EV_SERVICE_HEALTH_CONCERNING,
          "health.event.service.concerning")
      .put(EventCode.EV_SERVICE_HEALTH_DISABLED,
          "health.event.service.disabled")
      .put(EventCode.EV_HOST_HEALTH_BAD,
          "health.event.host.bad")
      .put(EventCode.EV_HOST_HEALTH_GOOD,
          "health.event.host.good")
      .put(EventCode.EV_HOST_HEALTH_UNKNOWN,
          "health.event.host.unknown")
      .put(EventCode.EV_HOST_HEALTH_CONCERNING,
          "health.event.host.concerning")
      .put(EventCode.EV_HOST_HEALTH_DISABLED,
          "health.event.host.disabled")
      .build();

  @VisibleForTesting
  static String generateHealthEventSummary(Event event, String subjectName) {
    // With more than one bad test, the summary gives the count and not the subject. Example: 3 bad
    // tests yield the "health.changes" text followed by "health.changes.red" translated with 3.
    final int numBadTestResults = EventUtil.getNumBadTestResults(event);
    if (numBadTestResults > 1) {
      return Translator.t("health.changes") +
          Translator.t("health.changes.red", numBadTestResults);
    }
    final List<String> healthTestResults = EventUtil.getHealthTestResults(event);
    if (healthTestResults == null) {
      THROTTLED_LOG.warn("HEALTH_TEST_RESULTS is null for event " +
          EventUtil.getId(event));
    }
    final EventCode code = EventUtil.getFirstCode(event);
    if (code == null) {
      // A missing code here is an error, not a null result, and it propagates out of isAlertable
      // as IllegalArgumentException.
      throw new IllegalArgumentException("Null event code for event " +
          EventUtil.getId(event));
    }
    final String key = HEALTH_CODES_TO_KEYS.get(code);
    if (key == null) {
      THROTTLED_LOG.warn("Unrecognized event code: " + code +
          ", using event content for summary");
      // An unmapped code uses the event's content verbatim as the summary.
      return event.getContent();
    }
    return Translator.t(key, subjectName);
  }

  private AlertDetails generateRoleAlert(
      ReadOnlyScmDescriptorPlus descriptor, Event event) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(event);
    final String roleName = EventUtil.getRole(event);
    // Role events must carry a role name, or a NullPointerException is thrown.
    Preconditions.checkNotNull(roleName);
    ReadOnlyRoleDescriptor role = descriptor.getRoles().get(roleName);
    if (role == null) {
      THROTTLED_LOG.warn("Unknown role on role health event: " + roleName);
      return null;
    }
    // Boolean.valueOf gives false for null or for anything other than a case-insensitive "true",
    // so alerts stay off unless enable_alerts is set to true.
    if (!Boolean.valueOf(
        descriptor.getConfigForRole(role.getName(),
            descriptor.getServiceType(role), role.getRoleType(),
            descriptor.getVersion(role), "enable_alerts"))) {
      return null;
    }
    final String summary =
        generateHealthEventSummary(event, descriptor.getHumanizedRoleName(role));
    AlertDetails.SuppressionReason suppressionReason = null;
    // Uses the role's effective maintenance mode, together with the service monitor's maintenance
    // mode.
    if (role.isInEffectiveMaintenanceMode() ||
        descriptor.isServiceMonitorInMaintenanceMode()) {
      suppressionReason = AlertDetails.SuppressionReason.MAINTENANCE_MODE;
    }
    return new AlertDetails(summary, suppressionReason);
  }

  private AlertDetails generateServiceAlert(
      ReadOnlyScmDescriptorPlus descriptor, Event event) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(event);
    final String serviceName = EventUtil.getService(event);
    Preconditions.checkNotNull(serviceName);
    ReadOnlyServiceDescriptor service =
        descriptor.getServices().get(serviceName);
    if (service == null) {
      THROTTLED_LOG.warn("Unknown service on service health event: " +
          serviceName);
      return null;
    }
    if (!Boolean.valueOf(
        descriptor.getConfigForService(service.getName(),
            service.getServiceType(), service.getServiceVersion(),
            "enable_alerts"))) {
      return null;
    }
    final String summary =
        generateHealthEventSummary(event, service.getName());
    AlertDetails.SuppressionReason suppressionReason = null;
    // Suppression for a service follows its effective maintenance mode or the service monitor's
    // maintenance mode.
    if (service.isInEffectiveMaintenanceMode() ||
        descriptor.isServiceMonitorInMaintenanceMode()) {
      suppressionReason = AlertDetails.SuppressionReason.MAINTENANCE_MODE;
    }
    return new AlertDetails(summary, suppressionReason);
  }

  private AlertDetails generateHostAlert(
      ReadOnlyScmDescriptorPlus descriptor, Event event) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(event);
    final String hostName = EventUtil.getFirstHost(event);
    Preconditions.checkNotNull(hostName);
    // The host can be matched by name or by IP, and the summary uses the string from the event,
    // not the descriptor's host name.
    ReadOnlyHostDescriptor host = descriptor.getHostByNameOrIp(hostName);
    if (host == null) {
      THROTTLED_LOG.warn("Unknown host on host health event: " + hostName);
      return null;
    }
    if (!Boolean.valueOf(
        descriptor.getConfigForHost(host.getHostId(), "enable_alerts"))) {
      return null;
    }
    final String summary = generateHealthEventSummary(event, hostName);
    AlertDetails.SuppressionReason suppressionReason = null;
    // Host alerts check the host monitor's maintenance mode, not the service monitor's.
    if (host.isInMaintenanceMode() ||
        descriptor.isHostMonitorInMaintenanceMode()) {
      suppressionReason = AlertDetails.SuppressionReason.MAINTENANCE_MODE;
    }
    return new AlertDetails(summary, suppressionReason);
  }

  /**
   * Returns false when the threshold config or the event severity is missing. Example: threshold
   * "Bad" maps to CRITICAL, so an IMPORTANT event does not pass directly and can only be admitted
   * by the transition check.
   */
  private boolean hasAlertableHealthResult(
      Event event, ReadOnlyScmDescriptorPlus descriptor) {
    final String thresholdString =
        getEventServerConfig(descriptor,
            "eventserver_health_events_alert_threshold");
    if (thresholdString == null) {
      THROTTLED_LOG.warn("Could not determine global alert threshold");
      return false;
    }
    final EventSeverity alertThresholdSeverity =
        alertThresholdStringToSeverity(thresholdString);
    final EventSeverity healthEventSeverity = EventUtil.getSeverity(event);
    if (healthEventSeverity == null) {
      THROTTLED_LOG.warn("Could not determine health event severity ");
      return false;
    }
    // Ordinal comparison follows enum declaration order, so it holds only if EventSeverity lists
    // less severe values earlier.
    if (healthEventSeverity.ordinal() >= alertThresholdSeverity.ordinal()) {
      return true;
    }
    if (isAlertableTransitionOutOfAlertingHealth(event, descriptor,
        alertThresholdSeverity)) {
      return true;
    }

    return false;
  }

  /**
   * Only runs when the transition flag is configured as "true". It records each test's previous
   * severity by name, then returns true for the first changed, unsuppressed test that is now below
   * the threshold but was at or above it before. Example: with threshold CRITICAL, a test going
   * from CRITICAL to IMPORTANT alerts.
   */
  private boolean isAlertableTransitionOutOfAlertingHealth(Event event,
      ReadOnlyScmDescriptorPlus descriptor, EventSeverity alertThresholdSeverity) {
    if (!Boolean.valueOf(getEventServerConfig(descriptor,
        "eventserver_alert_on_transition_out_of_alerting_health_enabled"))) {
      return false;
    }
    // Check if any test transitioned out of alerting health.
    final List<HealthEvent.HealthEventTestResult> previousTestResults =
        HealthEventSerializer.extractPreviousTestResults(event);
    if (previousTestResults.isEmpty()) {
      return false;
    }
    // If two previous results share a test name, the later one overwrites the earlier.
    final Map<String, String> previousResultsToSeverityMap = Maps.newHashMap();
    for (HealthEvent.HealthEventTestResult result : previousTestResults) {
      previousResultsToSeverityMap.put(result.getTestName(), result.getSeverity());
    }
    final List<HealthEvent.HealthEventTestResult> changedTestResults =
        HealthEventSerializer.extractHealthEventTestResults(event);
    for (HealthEvent.HealthEventTestResult result : changedTestResults) {
      if (result.isSuppressed()) {
        // Do not consider if test is suppressed.
        continue;
      }
      final EventSeverity changedTestResultSeverity =
          EventSeverity.safeSeverity(result.getSeverity());
      // A current severity that safeSeverity cannot parse counts as no longer alerting.
      if (changedTestResultSeverity != null
          && changedTestResultSeverity.ordinal() >= alertThresholdSeverity.ordinal()) {
        // Current test result health is still alerting.
        continue;
      }
      // A test with no previous entry gets null here and is never treated as a transition.
      final EventSeverity previousTestResultSeverity =
          EventSeverity.safeSeverity(previousResultsToSeverityMap.get(result.getTestName()));
      if (previousTestResultSeverity != null
          && previousTestResultSeverity.ordinal() >= alertThresholdSeverity.ordinal()) {
        // Transitioned out of alerting health. Alert.
        return true;
      }
    }
    return false;
  }

  /**
   * Reads a setting from the management service's EVENTSERVER singleton role, passing the role
   * type as the literal "EVENTSERVER". Returns null when that role is absent, and the callers
   * treat that as not alertable.
   */
  private String getEventServerConfig(ReadOnlyScmDescriptorPlus descriptor,
      String config) {
    final ReadOnlyRoleDescriptor roleDescriptor =
        descriptor.findMgmtServiceSingletonRole("EVENTSERVER");
    if (roleDescriptor == null) {
      THROTTLED_LOG.warn("Could not find event server role descriptor");
      return null;
    }
    return descriptor.getConfigForRole(roleDescriptor.getName(),
        descriptor.getServiceType(roleDescriptor), "EVENTSERVER",
        descriptor.getVersion(roleDescriptor), config);
  }

  /**
   * Maps "Concerning" to IMPORTANT and "Bad" to CRITICAL, ignoring case. Any other string is
   * logged and handled the same as "Bad".
   */
  private EventSeverity alertThresholdStringToSeverity(String thresholdString) {
    if ("Concerning".equalsIgnoreCase(thresholdString)) {
      return EventSeverity.IMPORTANT;
    }
    if (!"Bad".equalsIgnoreCase(thresholdString)) {
      THROTTLED_LOG.warn("Invalid alert threshold " + thresholdString);
    }
    return EventSeverity.CRITICAL;
  }
}
