package com.wellerix.server.web.cmf.instances;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.I18nHelper;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.SortedMap;

/**
 * A class representing the response from a ajax/role instances lookup.  Used for fast
 * filtering by the API.
 */
@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.ANY)
public class InstancesOverviewResponse {

  // List of instance details for each role
  @JsonProperty
  private List<InstanceDetails> instances;

  // The available racks
  @JsonProperty
  private NavigableSet<String> availableRacks;

  // The available role types
  @JsonProperty
  private NavigableSet<String> availableRoleTypes;

  // The available role groups
  @JsonProperty
  private NavigableSet<String> availableRoleGroups;

  // The filters that roles can be, indexed by DisplayStatus
  // Nested map looks like:
  // DisplayStatus -> Map<healthTestName, NavigableSet<RoleId>>
  @JsonProperty
  private SortedMap<DisplayStatus, Map<String, NavigableSet<Long>>> healthTestFilters;

  // The filters that roles can be, indexed by DisplayStatus, for suppressed
  // health tests. Kept apart from the others.
  @JsonProperty
  private SortedMap<DisplayStatus, Map<String, NavigableSet<Long>>> suppressedHealthTestFilters;

  // Translation map from health test names to more human-friendly versions
  @JsonProperty
  private Map<String, String> healthTestDisplayNames;

  // Mapping of the health test name to the role type it was reported for
  @JsonProperty
  private Map<String, String> healthTestRoleTypes;

  // Some raw strings to their humanized form. For example a role type
  // maps to its humanized role type. These can be used on the client side
  // in places like displaying summary headers
  @JsonProperty
  private Map<String, String> humanizedValues;

  /**
   * Every role key must map to a non-null status; roles are handled in Util.getSortedRoles order,
   * so instances keep that order.
   */
  public InstancesOverviewResponse(Map<DbRole, RoleStatus> roles) {
    availableRoleGroups = Sets.newTreeSet();
    availableRacks = Sets.newTreeSet();
    availableRoleTypes = Sets.newTreeSet();
    instances = Lists.newArrayList();

    // The comparator orders status keys worst to best, so clients list the worst results first.
    healthTestFilters = Maps.newTreeMap(DisplayStatus.WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR);
    suppressedHealthTestFilters = Maps.newTreeMap(DisplayStatus.WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR);
    healthTestDisplayNames = Maps.newLinkedHashMap();
    healthTestRoleTypes = Maps.newLinkedHashMap();
    humanizedValues = Maps.newHashMap();

    // Sorted sets give the filter lists a stable alphabetical order and drop duplicates across
    // roles.
    for (DbRole role : Util.getSortedRoles(roles.keySet())) {
      // Construct information about the role for the top-level page
      InstanceDetails instanceDetails = new InstanceDetails(role, roles.get(role));
      instances.add(instanceDetails);

      // Roles with no group or rack add nothing to those filter lists.
      if (instanceDetails.getRoleGroup() != null) {
        availableRoleGroups.add(instanceDetails.getRoleGroup());
      }
      if (instanceDetails.getRackId() != null) {
        availableRacks.add(instanceDetails.getRackId());
      }
      availableRoleTypes.add(instanceDetails.getRoleType());
      // The same role type may be put many times; the value is the same each time.
      humanizedValues.put(instanceDetails.getRoleType(),
          instanceDetails.getHumanizedRoleType());

      RoleStatus roleStatus = roles.get(role);

      SubjectType subjectType = SubjectType.fromRoleType(role.getService().getServiceType(), role.getRoleType());
      for (HealthTestSummary healthTestSummary : roleStatus.getHealthCheckSummaries(subjectType)) {

        HealthTestDescriptor healthTest = healthTestSummary.getTestDescriptor();
        String testName = healthTest.getUniqueName();
        DisplayStatus displayStatus = DisplayStatus.create(healthTestSummary.getTestSummary());
        // Keys such as display status, a dot, then the test name let the client look up a
        // per-status label.
        String testIdentifier = displayStatus + "." + testName;
        String testDisplayName = I18n.t(healthTest.getShortDescriptionKey());

        /* If this is an alarm, get the human-friendly name of the alarm. */
        if (AlarmHelper.isAlarm(healthTest)) {
          // Alarms use a name taken from the test name instead of the translated short
          // description.
          testDisplayName = AlarmHelper.extractAlarmNameFromHealthTestName(testName);
        }

        // Suppressed results go to a separate map, so one test can appear in both maps under
        // different statuses.
        SortedMap<DisplayStatus, Map<String, NavigableSet<Long>>> healthTestFiltersToUse =
            healthTestSummary.isSuppressed() ? suppressedHealthTestFilters : healthTestFilters;

        Map<String, NavigableSet<Long>> testsForStatus = healthTestFiltersToUse.get(displayStatus);
        if (testsForStatus == null) {
          testsForStatus = Maps.newLinkedHashMap();
          healthTestFiltersToUse.put(displayStatus, testsForStatus);
        }
        addInstanceForIdentifier(testName, role.getId(), testsForStatus);

        // A test reported by several roles keeps the values from the last role processed.
        healthTestDisplayNames.put(testName, testDisplayName);
        healthTestDisplayNames.put(testIdentifier, testDisplayName + ": " +
            I18n.t(displayStatus.resourceId));
        healthTestDisplayNames.put(testName + ".description", I18n.t(healthTest.getDescriptionKey()));
        healthTestRoleTypes.put(testName, role.getRoleType());
      }
    }

    addHumanizedValues();
  }

  /**
   * Adds labels for every enum constant, whether or not any role uses it, so the client can
   * translate any tag.
   */
  private void addHumanizedValues() {
    for (DisplayStatus displayStatus : EnumSet.allOf(DisplayStatus.class)) {
      humanizedValues.put(displayStatus.toString(), I18n.t(displayStatus.resourceId));
    }

    for (CommissionState commissionState : EnumSet.allOf(CommissionState.class)) {
      humanizedValues.put(commissionState.toString(), I18nHelper.t(commissionState));
    }

    for (HealthTestResult.Summary summary : EnumSet.allOf(HealthTestResult.Summary.class)) {
      humanizedValues.put(summary.tag(), I18n.t(summary.getResourceId()));
    }

    for (RoleState roleState : EnumSet.allOf(RoleState.class)) {
      humanizedValues.put(roleState.toString(), I18n.t(roleState.resourceIdLong));
    }

    for (ConfigStalenessStatus configStalenessStatus : EnumSet.allOf(ConfigStalenessStatus.class)) {
      humanizedValues.put(configStalenessStatus.toString(),
          InstanceDetails.getStalenessStatusLabel(configStalenessStatus));
    }

    // We also need to translate a couple of labels that the client side uses to filter on.
    humanizedValues.put("all", I18n.t("label.all"));
    // These keys match the values InstanceDetails writes for maintenance mode and state tags.
    humanizedValues.put("yes", I18n.t("label.yes"));
    humanizedValues.put("no", I18n.t("label.no"));
    humanizedValues.put("clearAll", I18n.t("label.clearAll"));
    humanizedValues.put("OUTDATED", I18n.t("label.outdatedConfig"));
  }

  /**
   * Associates the instance with the given id with the specified test or status, ensuring the necessary data
   * structures are in place.
   */
  private static void addInstanceForIdentifier(
      String identifier, long roleId, Map<String, NavigableSet<Long>> instancesPerIdentifier) {
    // Creates the id set on first use; adding the same role twice keeps one entry.
    NavigableSet<Long> identifiedHosts = instancesPerIdentifier.get(identifier);
    if (identifiedHosts == null) {
      identifiedHosts = Sets.newTreeSet();
      instancesPerIdentifier.put(identifier, identifiedHosts);
    }
    identifiedHosts.add(roleId);
  }
}
