package com.wellerix.cmf.aggregator;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.graph.util.HealthGraphAnalyzer;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>
 * Aggregates tables for each role type.
 * </p>
 */
public class RoleTypeHealthReport {

  /**
   * Role type. This is returned by Model API and is not expected to be
   * translated for UI display.
   */
  @JsonProperty
  public final String roleType;

  /** Number of roles. */
  @JsonProperty
  public final int count;

  /** Role type label. This is translated/humanized for UI display. */
  @JsonProperty
  public final String roleTypeLabel;

  /**
   * Role type label with count. This is translated/humanized for UI display.
   */
  @JsonProperty
  public final String roleTypeLabelWithCount;

  /** Summary of display statuses for all instances of this roleType. */
  @JsonProperty
  public final SortedMap<DisplayStatus, Integer> rolesDisplayStatus;

  /**
   * For each DisplayStatus for this roleType, the id of the single role that
   * has that status. No entry in the table if there are 2 or more roles with
   * that status.
   */
  @JsonProperty
  public final Map<DisplayStatus, EntityId> displayStatusWithOneRoleInstance;

  /**
   * List of HealthTestEntityTypeSummarys. This is half of a 'double aggregation'
   * table, it's the aggregated summary for all instance of this roleType.
   */
  @JsonProperty
  public final SortedSet<HealthTestEntityTypeSummary> roleTypesHealthTestsSummary;

  /** List of HealthTestEntityTypeSummarys. */
  @JsonProperty
  public final SortedSet<HealthTestEntityTypeSummary> roleTypesSuppressedHealthTestsSummary;

  public RoleTypeHealthReport(final String roleType, final int count,
      final String roleTypeLabelWithCount,
      final SortedMap<DisplayStatus, Integer> rolesDisplayStatus,
      final Map<DisplayStatus, EntityId> displayStatusWithOneRoleInstance,
      final SortedSet<HealthTestEntityTypeSummary> roleTypesHealthTestsSummary,
      final SortedSet<HealthTestEntityTypeSummary> roleTypesSuppressedHealthTestsSummary) {
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(roleTypeLabelWithCount);
    Preconditions.checkNotNull(rolesDisplayStatus);
    Preconditions.checkNotNull(displayStatusWithOneRoleInstance);
    Preconditions.checkNotNull(roleTypesHealthTestsSummary);
    Preconditions.checkNotNull(roleTypesSuppressedHealthTestsSummary);
    this.roleType = roleType;
    this.count = count;
    this.roleTypeLabel = Humanize.humanizeRoleType(roleType);
    this.roleTypeLabelWithCount = roleTypeLabelWithCount;

    this.rolesDisplayStatus = rolesDisplayStatus;
    this.displayStatusWithOneRoleInstance = displayStatusWithOneRoleInstance;
    this.roleTypesHealthTestsSummary = roleTypesHealthTestsSummary;
    this.roleTypesSuppressedHealthTestsSummary = roleTypesSuppressedHealthTestsSummary;
  }

  /**
   * Returns a list of RoleTypeHealthReports for the given service.
   *
   * @param serviceName The service name
   * @param roleCountsByType A map from role types to count.
   * @param entityIdGenerator EntityId generator
   * @param analyzer HealthGraphAnalyzer
   * @return The list of RoleTypeHealthReports
   */
  public static List<RoleTypeHealthReport> newRoleTypeHealthReports(
    final String serviceName,
    final String serviceType,
    final Map<String, Integer> roleCountsByType,
    final EntityId.EntityIdGenerator entityIdGenerator,
    final HealthGraphAnalyzer analyzer) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleCountsByType);
    Preconditions.checkNotNull(entityIdGenerator);
    Preconditions.checkNotNull(analyzer);

    List<RoleTypeHealthReport> ret = Lists.newArrayList();

    for (String roleType : roleCountsByType.keySet()) {
      RoleTypeHealthReport report = null;

      if (SubjectType.isMonitoredRoleType(serviceType, roleType)) {
        report = newRoleTypeHealthReport(serviceName, serviceType, roleType,
            entityIdGenerator, analyzer);
      } else {
        report = newUnmonitoredRoleTypeHealthReport(serviceName, serviceType,
            roleType, roleCountsByType.get(roleType), entityIdGenerator);
      }

      if (report.count > 0) {
        ret.add(report);
      }

    }

    // Sort by role type.
    Collections.sort(ret, new Comparator<RoleTypeHealthReport>() {
      @Override
      public int compare(final RoleTypeHealthReport o1,
          final RoleTypeHealthReport o2) {
        Preconditions.checkNotNull(o1);
        Preconditions.checkNotNull(o2);
        Preconditions.checkNotNull(o1.roleType);
        Preconditions.checkNotNull(o2.roleType);
        return o1.roleType.compareTo(o2.roleType);
      }
    });

    return ret;
  }

  /**
   * Return health report for the given role type which doesn't have any
   * monitoring.
   *
   * @param roleType The role type
   * @param roleCount Number of roles
   * @param entityIdGenerator The EntityIdGenerator
   * @return An new unmonitored RoleTypeHealthReport instance
   */
  private static RoleTypeHealthReport newUnmonitoredRoleTypeHealthReport(
      final String serviceName, final String serviceType,
      final String roleType, final Integer roleCount,
      final EntityId.EntityIdGenerator entityIdGenerator) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(roleCount);
    Preconditions.checkNotNull(entityIdGenerator);

    // All roles for unmonitored roleTyoes are DisplayStatus.NONE
    SortedMap<DisplayStatus, Integer> rolesDisplayStatus = Maps
        .newTreeMap(DisplayStatus.WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR);
    rolesDisplayStatus.put(DisplayStatus.NONE, roleCount);

    // No health test results to report
    SortedSet<HealthTestEntityTypeSummary> healthTestsSummary = Sets
        .newTreeSet(HealthTestEntityTypeSummary.HEALTH_TEST_SUMMARY_COMPARATOR);
    SortedSet<HealthTestEntityTypeSummary> suppresedHealthTestsSummary = Sets
        .newTreeSet(HealthTestEntityTypeSummary.HEALTH_TEST_SUMMARY_COMPARATOR);

    return new RoleTypeHealthReport(
        // Role type
        roleType,
        // Count
        roleCount,
        // Count with label
        Humanize.humanizeRoleTypeWithCount(roleType, roleCount),
        // Role status
        rolesDisplayStatus,
        // DisplayStatus with one role instance.
        Maps.<DisplayStatus, EntityId> newHashMap(),
        // Health Test summary
        healthTestsSummary,
        // Suppressed health test summary
        suppresedHealthTestsSummary);
  }

  /**
   * Returns a new RoleTypeHealthReport instance for the given role type.
   *
   * @param serviceName The service name
   * @param serviceType The service type
   * @param roleType The roleType
   * @param entityIdGenerator The EntityIdGenerator
   * @param analyzer HealthGraphAnalyzer
   * @return The new RoleTypeHealthReport instance
   */
  private static RoleTypeHealthReport newRoleTypeHealthReport(
      final String serviceName, final String serviceType,
      final String roleType, final EntityId.EntityIdGenerator entityIdGenerator,
      final HealthGraphAnalyzer analyzer) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(entityIdGenerator);
    Preconditions.checkNotNull(analyzer);

    final Multiset<DisplayStatus> totalRolesDisplayStatusCounts = analyzer
        .getRoleTypeDisplayStatusTotalCounts(serviceName, roleType);
    final Map<DisplayStatus, String> rolesDisplayStatusToSampleId = analyzer
        .getDisplayStatusSamples(serviceName, roleType);
    Preconditions.checkNotNull(totalRolesDisplayStatusCounts);
    Preconditions.checkNotNull(rolesDisplayStatusToSampleId);

    // Get list of Display statuses in
    // WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR order
    SortedMap<DisplayStatus, Integer> rolesDisplayStatus = Maps
        .newTreeMap(DisplayStatus.WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR);

    int totalRoles = 0;
    Map<DisplayStatus, EntityId> displayStatusWithOneRoleInstance = Maps
        .newHashMap();

    for (DisplayStatus status : DisplayStatus.values()) {
      int displayStatusCount = totalRolesDisplayStatusCounts.count(status);
      if (displayStatusCount > 0) {
        if (1 == displayStatusCount) {
          final String roleName = rolesDisplayStatusToSampleId.get(status);
          final EntityId entityId = entityIdGenerator
              .getEntityIdForRole(roleName);
          if (entityId != null) {
            // Map this display status to a role instance
            displayStatusWithOneRoleInstance.put(status, entityId);
          }
        }
        totalRoles += displayStatusCount;
        rolesDisplayStatus.put(status, displayStatusCount);
      }
    }

    final SubjectType subjectType = SubjectType.fromRoleType(serviceType,
        roleType);
    SortedSet<HealthTestEntityTypeSummary> healthTestsSummary = makeRoleTypeTestSummaries(
        entityIdGenerator, subjectType,
        analyzer.getHealthCheckDetailsForRoleType(serviceName, roleType, false),
        analyzer.getRoleTypeHealthTestAndResultSamples(serviceName, roleType,
            false));
    SortedSet<HealthTestEntityTypeSummary> suppresedHealthTestsSummary = makeRoleTypeTestSummaries(
        entityIdGenerator, subjectType,
        analyzer.getHealthCheckDetailsForRoleType(serviceName, roleType, true),
        analyzer.getRoleTypeHealthTestAndResultSamples(serviceName, roleType,
            true));

    return new RoleTypeHealthReport(
        // Role type
        roleType,
        // Count
        totalRoles,
        // Count label
        Humanize.humanizeRoleTypeWithCount(roleType, totalRoles),
        // Display Status
        rolesDisplayStatus,
        // DisplayStatus with one role instance.
        displayStatusWithOneRoleInstance,
        // Health Test summary
        healthTestsSummary,
        // Suppressed health test summary
        suppresedHealthTestsSummary);
  }

  private static SortedSet<HealthTestEntityTypeSummary> makeRoleTypeTestSummaries(
      final EntityId.EntityIdGenerator entityIdGenerator,
      @Nullable final SubjectType subjectType,
      final Map<String, Multiset<HealthTestResult.Summary>> healthTestSummaries,
      final Map<String, Map<HealthTestResult.Summary, SortedSet<String>>> healthTestSamples) {
    Preconditions.checkNotNull(entityIdGenerator);
    Preconditions.checkNotNull(healthTestSummaries);
    Preconditions.checkNotNull(healthTestSamples);

    SortedSet<HealthTestEntityTypeSummary> roleTypeHealthTestSummaries = Sets
        .newTreeSet(HealthTestEntityTypeSummary.HEALTH_TEST_SUMMARY_COMPARATOR);

    for (Map.Entry<String, Multiset<HealthTestResult.Summary>> entry : healthTestSummaries
        .entrySet()) {
      Multiset<HealthTestResult.Summary> summaries = entry.getValue();
      for (HealthTestResult.Summary summary : HealthTestResult.Summary.values()) {
        if (0 != summaries.count(summary)) {
          SortedSet<String> samplesIds = null;
          if (null != healthTestSamples.get(entry.getKey())) {
            samplesIds = healthTestSamples.get(entry.getKey()).get(summary);
          }
          List<EntityId> samples = Lists.newArrayList();
          // Resolve the sample role names to entity ids
          if (null != samplesIds) {
            for (String roleName : samplesIds) {
              EntityId entityId = entityIdGenerator.getEntityIdForRole(roleName);
              if (entityId != null) {
                samples.add(entityId);
              }
            }
          }
          roleTypeHealthTestSummaries.add(new HealthTestEntityTypeSummary(entry
              .getKey(), summary, summaries.count(summary), samples, subjectType));
        }
      }
    }
    return roleTypeHealthTestSummaries;
  }
}
