/*
 * Defines one migration step for stored events and ten ready-made steps that bring older events up
 * to the current attribute schema. Each doUpgrade takes an event and a read-only descriptor of the
 * managed services, hosts and clusters, and it returns either the same instance or a new
 * SimpleEvent with attributes added, rewritten or removed. Steps that edit attributes first copy
 * the event's map with Maps.newHashMap, so the input event's map is left unchanged. Several steps
 * return early when the newer attribute is already present, so running them again is harmless.
 */
package com.wellerix.cmf.eventcatcher.upgrade;

import com.wellerix.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventSchema;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.HealthEvent;
import com.wellerix.cmf.event.HealthEventSerializer;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.enterprise.MgmtHumanize;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Interface for defining an upgrade step for events.
 */
public interface EventUpgradeStep {
  /**
   * Name of the step.
   */
  String getName();

  /**
   * Performs an upgrade on the event. Returns either the same event if there is no
   * upgrade to perform or the upgraded event.
   */
  Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor);

  /**
   * Adds the ROLE_DISPLAY_NAME attribute based on the role type and the first host.
   */
  public static final EventUpgradeStep ROLE_DISPLAY_NAME_STEP = new EventUpgradeStep() {
    @Override
    public String getName() {
      // The returned name matches the constant's field name, so each step can be told apart by
      // getName.
      return "ROLE_DISPLAY_NAME_STEP";
    }

    @Override
    public Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor) {
      // The humanized name needs both the role type and a host, so an event lacking either passes
      // through unchanged.
      String role = EventUtil.getRoleType(event);
      String hostname = EventUtil.getFirstHost(event);
      if (role == null || hostname == null) {
        return event;
      }
      // There is no check for an existing ROLE_DISPLAY_NAME here, so the name is computed again
      // each time this step runs.
      return new SimpleEvent(event, EventAttribute.ROLE_DISPLAY_NAME,
          MgmtHumanize.humanizeRoleName(role, hostname));
    }
  };

  /**
   * Sets the MONITOR_STARTUP attribute of health check events to false unless it is
   * already true.
   */
  public static final EventUpgradeStep MONITOR_STARTUP_STEP = new EventUpgradeStep() {
    @Override
    public String getName() {
      return "MONITOR_STARTUP_STEP";
    }

    @Override
    public Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor) {
      // Only health check events carry MONITOR_STARTUP, so every other category passes through
      // untouched.
      if (!EventUtil.isHealthCheckEvent(event)) {
        return event;
      }
      String attrVal = EventUtil.getFirstAttributeIfExists(event,
          EventAttribute.MONITOR_STARTUP.name());
      // parseBoolean is true only for "true" in any case; a missing attribute (null) or any other
      // text such as "yes" falls through and is replaced with "false", while "TRUE" leaves the
      // event unchanged.
      if (Boolean.parseBoolean(attrVal)) {
        return event;
      }

      // Add the attribute for old events
      Map<String, List<String>> attrs = Maps.newHashMap(event.getAttributes());
      attrs.put(EventAttribute.MONITOR_STARTUP.name(),
          Arrays.asList(Boolean.toString(false)));
      return new SimpleEvent(event.getContent(), event.getTimestamp(), attrs);
    }
  };

  /**
   * Sets the ALERT and ALERT_SUPPRESSED attributes to whether they were present, and
   * moves a present ALERT_SUPPRESSED value into ALERT_SUPPRESSION_REASON.
   */
  public static final EventUpgradeStep ALERT_STEP = new EventUpgradeStep() {
    @Override
    public String getName() {
      return "ALERT_STEP";
    }

    @Override
    public Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor) {
      // Presence alone decides the flag, not the stored text: an existing ALERT of "false" still
      // yields isAlert true, so ALERT becomes ["true"].
      String alert = EventUtil.getFirstAttributeIfExists(event, EventAttribute.ALERT.name());
      boolean isAlert = alert != null;

      // The old ALERT_SUPPRESSED text is read into a local before the put below overwrites the
      // attribute with a boolean; the order matters because the reason would otherwise be lost.
      String alertSuppressed = EventUtil.getFirstAttributeIfExists(event,
          EventAttribute.ALERT_SUPPRESSED.name());
      boolean isAlertSuppressed = alertSuppressed != null;

      // Add the attributes
      Map<String, List<String>> attrs = Maps.newHashMap(event.getAttributes());
      attrs.put(EventAttribute.ALERT.name(), Arrays.asList(Boolean.toString(isAlert)));
      attrs.put(EventAttribute.ALERT_SUPPRESSED.name(),
          Arrays.asList(Boolean.toString(isAlertSuppressed)));
      // For example, ALERT_SUPPRESSED ["maintenance"] becomes ALERT_SUPPRESSED ["true"] plus
      // ALERT_SUPPRESSION_REASON ["maintenance"].
      if (isAlertSuppressed) {
        attrs.put(EventAttribute.ALERT_SUPPRESSION_REASON.name(),
            Arrays.asList(alertSuppressed));
      }

      // Unlike most steps this one has no early exit, so it returns a new event even when the
      // values are already booleans.
      return new SimpleEvent(event.getContent(), event.getTimestamp(), attrs);
    }
  };

  /**
   * Deletes old attributes.
   */
  public static final EventUpgradeStep DELETE_OLD_ATTRS_STEP = new EventUpgradeStep() {
    @Override
    public String getName() {
      return "DELETE_OLD_ATTRS_STEP";
    }

    @Override
    public Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor) {
      Map<String, List<String>> attrs = Maps.newHashMap(event.getAttributes());
      // Removing a key that is absent does nothing, and a new event is returned whether or not
      // anything was removed.
      for (OldEventAttribute attr : OldEventAttribute.values()) {
        attrs.remove(attr.name());
      }
      return new SimpleEvent(event.getContent(), event.getTimestamp(), attrs);
    }
  };

  /**
   * Adds the HOST_IDS attribute, copying it from the HOSTS attribute.
   */
  public static final EventUpgradeStep HOST_IDS_STEP = new EventUpgradeStep() {
    @Override
    public String getName() {
      return "HOST_IDS_STEP";
    }

    @Override
    public Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor) {
      Map<String, List<String>> attrs = Maps.newHashMap(event.getAttributes());

      // There must be a hosts attribute to do this upgrade
      if (!attrs.containsKey(EventAttribute.HOSTS.name())) {
        // Without HOSTS there is nothing to copy from.
        return event;
      }

      // Don't replace a more recent attribute
      if (attrs.containsKey(EventAttribute.HOST_IDS.name())) {
        // An existing HOST_IDS is kept as is, which also makes the step safe to repeat.
        return event;
      }

      // A fresh list is used so the HOSTS and HOST_IDS attributes don't share one list instance.
      List<String> hostIds = Lists.newArrayList(attrs.get(EventAttribute.HOSTS.name()));
      attrs.put(EventAttribute.HOST_IDS.name(), hostIds);

      return new SimpleEvent(event.getContent(), event.getTimestamp(), attrs);
    }
  };

  /**
   * Adds the SERVICE_DISPLAY_NAME attribute, deducing it from the SERVICE attribute.
   */
  public static final EventUpgradeStep SERVICE_DISPLAY_NAME_STEP = new EventUpgradeStep() {
    @Override
    public String getName() {
      return "SERVICE_DISPLAY_NAME_STEP";
    }

    @Override
    public Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor) {
      Map<String, List<String>> attrs = Maps.newHashMap(event.getAttributes());

      // There must be a service attribute to do this upgrade
      if (!attrs.containsKey(EventAttribute.SERVICE.name())) {
        return event;
      }

      // Don't replace a more recent attribute
      if (attrs.containsKey(EventAttribute.SERVICE_DISPLAY_NAME.name())) {
        return event;
      }

      // Each service name is mapped to one display name, so the result keeps the order of SERVICE
      // but may be shorter than it.
      List<String> serviceNames = attrs.get(EventAttribute.SERVICE.name());
      List<String> serviceDisplayNames = Lists.newArrayListWithCapacity(serviceNames.size());
      for (String service : serviceNames) {
        // This fixed literal gets a fixed display name instead of a descriptor lookup.
        if ("ClouderaManager".equals(service)) {
          serviceDisplayNames.add("Cloudera Manager");
        } else {
          // A service that is not in the descriptor is skipped; for example, SERVICE ["a", "gone"]
          // with only "a" known yields a single display name.
          ReadOnlyServiceDescriptor sd = descriptor.getServices().get(service);
          if (sd == null) {
            continue;
          }
          serviceDisplayNames.add(sd.getDisplayName());
        }
      }

      // We shouldn't modify the event unless we have to
      if (serviceDisplayNames.isEmpty()) {
        return event;
      }

      attrs.put(EventAttribute.SERVICE_DISPLAY_NAME.name(), serviceDisplayNames);

      return new SimpleEvent(event.getContent(), event.getTimestamp(), attrs);
    }
  };

  /**
   * Adds the CLUSTER, CLUSTER_ID, and CLUSTER_DISPLAY_NAME attributes if possible,
   * looking the cluster up through the event's service and first host.
   */
  public static final EventUpgradeStep CLUSTER_STEP = new EventUpgradeStep() {
    @Override
    public String getName() {
      return "CLUSTER_STEP";
    }

    @Override
    public Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor) {
      // The event is left alone only if all three cluster attributes exist; if any one is missing,
      // the lookups below may supply all three.
      if (EventUtil.getCluster(event) != null &&
          EventUtil.getClusterDisplayName(event) != null &&
          EventUtil.getClusterId(event) != null) {
        return event;
      }

      EventAttributeMapBuilder builder = new EventAttributeMapBuilder();
      // Both lookups always run, the service path first and then the host path, and both write the
      // same three attributes into the one builder.
      addClusterInfoViaService(event, descriptor, builder);
      addClusterInfoViaHost(event, descriptor, builder);

      Map<String, List<String>> attrsToAdd = builder.build();
      // An empty map means neither the service nor the first host led to a known cluster.
      if (attrsToAdd.isEmpty()) {
        return event;
      }
      return new SimpleEvent(event, attrsToAdd);
    }

    private void addClusterInfoViaHost(Event event,
        ReadOnlyScmDescriptorPlus descriptor, EventAttributeMapBuilder builder) {
      // Only the first host id is consulted, even when the event lists several hosts.
      String hostId = EventUtil.getFirstHostId(event);
      if (hostId == null) {
        return;
      }

      ReadOnlyHostDescriptor host = descriptor.getHosts().get(hostId);
      if (host == null) {
        return;
      }
      // A null cluster id from the host is handled by addClusterIdAndName, which then adds
      // nothing.
      addClusterIdAndName(host.getClusterId(), builder, descriptor);
    }

    private void addClusterInfoViaService(Event event,
        ReadOnlyScmDescriptorPlus descriptor, EventAttributeMapBuilder builder) {
      String serviceName = EventUtil.getService(event);
      if (serviceName == null) {
        return;
      }

      ReadOnlyServiceDescriptor service = descriptor.getServices().get(serviceName);
      if (service == null) {
        return;
      }

      // As on the host path, a null cluster id or an unknown cluster adds nothing.
      addClusterIdAndName(service.getClusterId(), builder, descriptor);
    }

    /**
     * Adds the cluster id and name attributes.
     */
    private void addClusterIdAndName(Long clusterId, EventAttributeMapBuilder builder,
                                     ReadOnlyScmDescriptorPlus descriptor) {
      // A missing cluster id, or one not in the descriptor's cluster map, leaves the builder
      // unchanged.
      if (clusterId == null) {
        return;
      }
      ReadOnlyClusterDescriptor cluster = descriptor.getClusters().get(clusterId);
      if (cluster == null) {
        return;
      }

      // The three attributes are written together from one cluster descriptor, so id, name and
      // display name always describe the same cluster.
      builder.put(EventAttribute.CLUSTER_ID, Long.toString(cluster.getId()));
      builder.put(EventAttribute.CLUSTER, cluster.getName());
      builder.put(EventAttribute.CLUSTER_DISPLAY_NAME, cluster.getDisplayName());
    }
  };

  /**
   * Adds the HEALTH_TEST_RESULTS attribute for health checks.
   */
  public static final EventUpgradeStep HEALTH_TEST_STEP = new EventUpgradeStep() {
    @Override
    public String getName() {
      return "HEALTH_TEST_STEP";
    }

    @Override
    public Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor) {
      // Only health check events that lack HEALTH_TEST_RESULTS are converted.
      if (!EventUtil.isHealthCheckEvent(event)) {
        return event;
      }
      if (event.getAttributes().containsKey(EventAttribute.HEALTH_TEST_RESULTS.name())) {
        return event;
      }

      // Create a new "HEALTH_TEST_RESULTS" attribute.
      HealthEvent.HealthEventTestResult oldStyle = new HealthEvent.HealthEventTestResult(
          EventUtil.getHealthTestName(event),
          event.getContent(), EventUtil.getFirstCode(event), EventUtil.getSeverity(event),
          false);
      // The serializer turns the one-element list into the string values that are stored as the
      // attribute.
      List<String> resultsJson =
          HealthEventSerializer.generateHealthTestResultsJson(Arrays.asList(oldStyle));

      return new SimpleEvent(event, EventAttribute.HEALTH_TEST_RESULTS, resultsJson);
    }
  };

  /**
   * Adds the COMMAND_STATUS attribute for audit events.
   */
  public static final EventUpgradeStep COMMAND_STATUS_STEP = new EventUpgradeStep() {
    @Override
    public String getName() {
      return "COMMAND_STATUS_STEP";
    }

    @Override
    public Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor) {
      // The step applies only to audit events that record a COMMAND and do not yet have a
      // COMMAND_STATUS.
      if (EventUtil.getCategory(event) != EventCategory.AUDIT_EVENT) {
        return event;
      }
      if (!EventUtil.hasAttribute(event, EventAttribute.COMMAND)) {
        return event;
      }
      if (EventUtil.hasAttribute(event, EventAttribute.COMMAND_STATUS)) {
        return event;
      }

      // Add command status by inferring it from the event code.
      CommandStatus status;
      // Calling equals on the literal keeps a null code from throwing; only "EV_COMMAND_ABORTED"
      // maps to ABORTED, and every other code, null included, becomes STARTED.
      if ("EV_COMMAND_ABORTED".equals(EventUtil.getFirstCodeString(event))) {
        status = CommandStatus.ABORTED;
      } else {
        status = CommandStatus.STARTED;
      }
      // The status is stored by its enum name.
      return new SimpleEvent(event, EventAttribute.COMMAND_STATUS, status.name());
    }
  };

  /**
   * Adds the USER_ROLE attribute for audit events.
   */
  public static final EventUpgradeStep USER_ROLE_STEP = new EventUpgradeStep() {
    @Override
    public String getName() {
      return "USER_ROLE_STEP";
    }

    @Override
    public Event doUpgrade(Event event, ReadOnlyScmDescriptorPlus descriptor) {
      if (EventUtil.getCategory(event) != EventCategory.AUDIT_EVENT) {
        return event;
      }
      // Only audit events whose first code is in the user event set are considered.
      if (!EventSchema.AUDIT_USER_EVENT_CODES.contains(EventUtil.getFirstCode(event))) {
        return event;
      }
      if (EventUtil.hasAttribute(event, EventAttribute.USER_ROLE)) {
        return event;
      }

      // Find the right role from the event.
      UserRole role;
      // The switch works on the enum code, so the case labels are unqualified constants.
      switch (EventUtil.getFirstCode(event)) {
      case EV_ADMIN_USER_CREATED:
      case EV_USER_ROLE_ADDED:
      case EV_USER_ROLE_REMOVED:
        role = UserRole.ROLE_ADMIN;
        break;
      case EV_USER_CREATED:
      case EV_USER_DELETED:
      case EV_USER_ROLE_REGULAR_ADDED:
      case EV_USER_ROLE_REGULAR_REMOVED:
        role = UserRole.ROLE_USER;
        break;
      case EV_USER_ROLE_LIMITED_ADMIN_ADDED:
      case EV_USER_ROLE_LIMITED_ADMIN_REMOVED:
        role = UserRole.ROLE_LIMITED;
        break;
      // Codes in AUDIT_USER_EVENT_CODES that are not listed here leave the event unchanged.
      default:
        return event;
      }
      // The role's label is stored rather than its enum name, unlike COMMAND_STATUS, which stores
      // name().
      return new SimpleEvent(event, EventAttribute.USER_ROLE, role.getLabel());
    }
  };
}
