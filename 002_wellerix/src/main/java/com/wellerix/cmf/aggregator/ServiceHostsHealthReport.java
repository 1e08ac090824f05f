package com.wellerix.cmf.aggregator;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.graph.util.HealthGraphAnalyzer;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * <p>
 * Aggregates host health for a service.
 * </p>
 */
public class ServiceHostsHealthReport {

  /** Number of hosts. */
  @JsonProperty
  public final int count;

  /** Label of this entry. */
  @JsonProperty
  public final String hostsLabelWithCount;

  /** List of display statuses for the hosts. */
  @JsonProperty
  public final SortedMap<DisplayStatus, Integer> hostsDisplayStatus;

  /**
   * For each DisplayStatus for the service hosts, the id of the single host
   * instance giving the host status. No entry in the map if there are 2 or more
   * hosts with that particular display status.
   */
  @JsonProperty
  public final Map<DisplayStatus, EntityId> displayStatusWithOneHostInstance;

  /**
   * List of HealthTestEntityTypeSummary. This is half of a 'double aggregation'
   * table, since all will be of entityType = host. It is the aggregated summary
   * of health tests status for all hosts of this service
   */
  @JsonProperty
  public final SortedSet<HealthTestEntityTypeSummary> hostsHealthTestsSummary;

  /**
   * List of suppressed HealthTestEntityTypeSummary.
   */
  @JsonProperty
  public final SortedSet<HealthTestEntityTypeSummary> hostsSuppressedHealthTestsSummary;


  /**
   * Constructor.
   *
   * @param count Number of hosts.
   * @param hostsLabelWithCount Host label with count
   * @param hostsDisplayStatus Host status summary
   * @param displayStatusWithOneHostInstance If there is only 1 host with a
   *          particular display status, the id of that host
   * @param hostsHealthTestsSummary Health test summary for all hosts
   * @param hostsSuppressedHealthTestsSummary Suppressed health test summary for
   *          all hosts
   */
  public ServiceHostsHealthReport(final int count,
      final String hostsLabelWithCount,
      final SortedMap<DisplayStatus, Integer> hostsDisplayStatus,
      final Map<DisplayStatus, EntityId> displayStatusWithOneHostInstance,
      final SortedSet<HealthTestEntityTypeSummary> hostsHealthTestsSummary,
      final SortedSet<HealthTestEntityTypeSummary> hostsSuppressedHealthTestsSummary) {
    Preconditions.checkNotNull(hostsLabelWithCount);
    Preconditions.checkNotNull(hostsDisplayStatus);
    Preconditions.checkNotNull(displayStatusWithOneHostInstance);
    Preconditions.checkNotNull(hostsHealthTestsSummary);
    Preconditions.checkNotNull(hostsSuppressedHealthTestsSummary);
    this.count = count;
    this.hostsLabelWithCount = hostsLabelWithCount;
    this.hostsDisplayStatus = hostsDisplayStatus;
    this.displayStatusWithOneHostInstance = displayStatusWithOneHostInstance;
    this.hostsHealthTestsSummary = hostsHealthTestsSummary;
    this.hostsSuppressedHealthTestsSummary = hostsSuppressedHealthTestsSummary;
  }

  /**
   * Returns the service hosts health report for a service.
   *
   * @param entityIdGenerator The EntityIdGenerator
   * @param analyzer The HealthGraphAnalyzer instance
   * @param serviceName The service name
   *
   * @return A ServiceHostsHealthReport instance
   */
  public static ServiceHostsHealthReport newServiceHostsHealthReport(
    final EntityId.EntityIdGenerator entityIdGenerator, final HealthGraphAnalyzer analyzer,
      final String serviceName) {
    Preconditions.checkNotNull(entityIdGenerator);
    Preconditions.checkNotNull(analyzer);
    Preconditions.checkNotNull(serviceName);

    final Multiset<DisplayStatus> displayStatusTotalCounts = analyzer
        .getHostsInServiceDisplayStatusTotal(serviceName);
    final Map<DisplayStatus, String> displayStatusSamples = analyzer
        .getHostsInServiceDisplayStatusSamples(serviceName);
    Preconditions.checkNotNull(displayStatusTotalCounts);
    Preconditions.checkNotNull(displayStatusSamples);

    // Get list of Display statuses in
    // WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR order
    SortedMap<DisplayStatus, Integer> hostsDisplayStatus = Maps
        .newTreeMap(DisplayStatus.WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR);
    Map<DisplayStatus, EntityId> displayStatusWithOneHostInstance = Maps
        .newHashMap();
    int totalHosts = 0;

    for (DisplayStatus status : DisplayStatus.values()) {
      int displayStatusCount = displayStatusTotalCounts.count(status);
      if (displayStatusCount > 0) {
        if (1 == displayStatusCount) {
          final String hostId = displayStatusSamples.get(status);
          final EntityId entityId = entityIdGenerator.getEntityIdForHost(hostId);
          if (entityId != null) {
            // Map this display status to a host instance
            displayStatusWithOneHostInstance.put(status, entityId);
          }
        }
        totalHosts += displayStatusCount;
        hostsDisplayStatus.put(status, displayStatusCount);

      }
    }

    final SortedSet<HealthTestEntityTypeSummary> healthTestsSummary = makeHostHealthTestSummaries(
        entityIdGenerator, analyzer.getHealthCheckDetailsforHosts(serviceName,
            false), analyzer.getHostsHealthTestAndResultSamples(serviceName,
            false));

    final SortedSet<HealthTestEntityTypeSummary> suppressedHealthTestsSummary = makeHostHealthTestSummaries(
        entityIdGenerator, analyzer
            .getHealthCheckDetailsforHosts(serviceName, true), analyzer
            .getHostsHealthTestAndResultSamples(serviceName, true));

    return new ServiceHostsHealthReport(
        // Count
        totalHosts,
        // Hosts label with count
        Humanize.humanizeHostTypeWithCount(totalHosts),
        // Host statuses
        hostsDisplayStatus,
        // DisplayStatus with one host instance.
        displayStatusWithOneHostInstance,
        // Host Health Test summary
        healthTestsSummary,
        // Suppressed host health test summary
        suppressedHealthTestsSummary);
  }

  private static SortedSet<HealthTestEntityTypeSummary> makeHostHealthTestSummaries(
      final EntityId.EntityIdGenerator entityIdGenerator,
      final Map<String, Multiset<HealthTestResult.Summary>> healthTestSummaries,
      final Map<String, Map<HealthTestResult.Summary, SortedSet<String>>> healthTestSamples) {
    Preconditions.checkNotNull(entityIdGenerator);
    Preconditions.checkNotNull(healthTestSummaries);
    Preconditions.checkNotNull(healthTestSamples);

    SortedSet<HealthTestEntityTypeSummary> hostHealthTestSummaries = Sets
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
          // Resolve the sample host ids to entity ids
          if (null != samplesIds) {
            for (String hostId : samplesIds) {
              EntityId entityId = entityIdGenerator.getEntityIdForHost(hostId);
              if (entityId != null) {
                samples.add(entityId);
              }
            }
          }
          hostHealthTestSummaries.add(new HealthTestEntityTypeSummary(
              entry.getKey(), summary, summaries.count(summary), samples,
              MonitoringTypes.HOST_SUBJECT_TYPE));
        }
      }
    }
    return hostHealthTestSummaries;
  }
}
