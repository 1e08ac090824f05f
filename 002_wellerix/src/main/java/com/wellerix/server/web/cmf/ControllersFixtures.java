package com.wellerix.server.web.cmf;

import com.wellerix.cmf.aggregator.EntityId;
import com.wellerix.cmf.aggregator.HealthTestEntityTypeSummary;
import com.wellerix.cmf.aggregator.RoleTypeHealthReport;
import com.wellerix.cmf.aggregator.ServiceHostsHealthReport;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Made-up status reports for trying the status pages without a cluster. The same seeds always
 * give the same report: the entities seed fixes how many hosts and roles there are and which
 * display status each has, the data seed fixes the health test results.
 */
public final class ControllersFixtures {

  /** Each report holds one alarm, so that pages show how a trigger looks. */
  private static final String FIXTURE_TRIGGER = "fixture_trigger";

  private static final HealthTestResult.Summary[] RESULTS = {
    HealthTestResult.Summary.GREEN, HealthTestResult.Summary.YELLOW, HealthTestResult.Summary.RED
  };

  private ControllersFixtures() {
  }

  /**
   * @param shr the registry whose latest handler of serviceType gives the role types
   * @param serviceType the type of the made-up service
   * @param displayStatus the display status of the first host and of the first role of each type;
   *        all others are in good health
   * @param entitiesSeed seed of the number of hosts and roles
   * @param maxRoleCount the most roles of one type; 0 gives a service with no hosts and roles
   * @param dataSeed seed of the health test results
   */
  public static AggregateStatusController.AggregateServiceReport
      getServiceAggregateStatusReportFixture(ServiceHandlerRegistry shr, String serviceType,
          DisplayStatus displayStatus, long entitiesSeed, int maxRoleCount, long dataSeed) {
    Preconditions.checkNotNull(shr);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(displayStatus);
    Preconditions.checkArgument(maxRoleCount >= 0);

    ServiceHandler sh = null;
    for (ServiceHandler candidate : shr.getLatestMajor()) {
      if (candidate.getServiceType().equals(serviceType)) {
        sh = candidate;
      }
    }
    Preconditions.checkArgument(sh != null, "Unknown service type %s", serviceType);

    List<String> roleTypes = Lists.newArrayList();
    for (RoleHandler rh : sh.getRoleHandlers()) {
      roleTypes.add(rh.getRoleName());
    }
    Collections.sort(roleTypes);

    Random entities = new Random(entitiesSeed);
    Random data = new Random(dataSeed);

    // Every host runs at most one role of each type.
    Map<String, Integer> roleCounts = Maps.newLinkedHashMap();
    int hostCount = 0;
    for (String roleType : roleTypes) {
      int count = maxRoleCount == 0 ? 0 : 1 + entities.nextInt(maxRoleCount);
      roleCounts.put(roleType, count);
      hostCount = Math.max(hostCount, count);
    }

    List<EntityId> hosts = Lists.newArrayList();
    for (int i = 0; i < hostCount; i++) {
      String name = "host" + i + ".fixture." + entitiesSeed;
      hosts.add(new EntityId(i + 1, name, name));
    }
    ServiceHostsHealthReport hostsReport = new ServiceHostsHealthReport(
        hostCount,
        Humanize.humanizeHostTypeWithCount(hostCount),
        statusCounts(displayStatus, hostCount),
        oneInstances(displayStatus, hosts),
        testSummaries(data, hostsTests(), MonitoringTypes.HOST_SUBJECT_TYPE, hosts),
        Sets.newTreeSet(HealthTestEntityTypeSummary.HEALTH_TEST_SUMMARY_COMPARATOR));

    List<RoleTypeHealthReport> roleReports = Lists.newArrayList();
    long roleId = hostCount + 1;
    for (Map.Entry<String, Integer> entry : roleCounts.entrySet()) {
      String roleType = entry.getKey();
      int count = entry.getValue();
      if (count == 0) {
        continue;
      }
      List<EntityId> roles = Lists.newArrayList();
      for (int i = 0; i < count; i++) {
        String name = serviceType.toLowerCase() + "-" + roleType + "-" + i;
        roles.add(new EntityId(roleId++, name, name));
      }
      boolean monitored = SubjectType.safeIsMonitoredRoleType(serviceType, roleType);
      DisplayStatus first = monitored ? displayStatus : DisplayStatus.NONE;
      SortedSet<HealthTestEntityTypeSummary> tests =
          Sets.newTreeSet(HealthTestEntityTypeSummary.HEALTH_TEST_SUMMARY_COMPARATOR);
      if (monitored) {
        SubjectType subjectType = SubjectType.fromRoleType(serviceType, roleType);
        tests = testSummaries(data, roleTests(subjectType), subjectType, roles);
      }
      roleReports.add(new RoleTypeHealthReport(
          roleType,
          count,
          Humanize.humanizeRoleTypeWithCount(roleType, count),
          statusCounts(monitored ? first : DisplayStatus.NONE, count),
          monitored ? oneInstances(first, roles) : Maps.<DisplayStatus, EntityId>newHashMap(),
          tests,
          Sets.newTreeSet(HealthTestEntityTypeSummary.HEALTH_TEST_SUMMARY_COMPARATOR)));
    }
    return new AggregateStatusController.AggregateServiceReport(hostsReport, roleReports);
  }

  /** The first entity has the given status, the others good health. */
  private static SortedMap<DisplayStatus, Integer> statusCounts(DisplayStatus first, int count) {
    SortedMap<DisplayStatus, Integer> counts =
        Maps.newTreeMap(DisplayStatus.WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR);
    if (count == 0) {
      return counts;
    }
    if (first == DisplayStatus.GOOD_HEALTH || first == DisplayStatus.NONE) {
      counts.put(first, count);
    } else {
      counts.put(first, 1);
      if (count > 1) {
        counts.put(DisplayStatus.GOOD_HEALTH, count - 1);
      }
    }
    return counts;
  }

  /** The entity of each status that only one entity has. */
  private static Map<DisplayStatus, EntityId> oneInstances(DisplayStatus first,
      List<EntityId> entities) {
    Map<DisplayStatus, EntityId> ret = Maps.newHashMap();
    for (Map.Entry<DisplayStatus, Integer> entry :
        statusCounts(first, entities.size()).entrySet()) {
      if (entry.getValue() == 1) {
        ret.put(entry.getKey(), entry.getKey() == first
            ? entities.get(0) : entities.get(entities.size() - 1));
      }
    }
    return ret;
  }

  private static List<String> hostsTests() {
    List<String> names = Lists.newArrayList();
    for (HealthTestDescriptor descriptor : HostTestDescriptors.getAllDescriptors()) {
      names.add(descriptor.getUniqueName());
    }
    return names;
  }

  private static List<String> roleTests(SubjectType subjectType) {
    List<String> names = Lists.newArrayList();
    for (HealthTestDescriptor descriptor : AllTestDescriptors.getAll()) {
      if (subjectType.equals(descriptor.getSubjectScope())) {
        names.add(descriptor.getUniqueName());
      }
    }
    return names;
  }

  /**
   * A result for each test and for one alarm, each shared by a random number of the entities
   * and sampled by the first of them. No entities, no results.
   */
  private static SortedSet<HealthTestEntityTypeSummary> testSummaries(Random data,
      List<String> testNames, SubjectType subjectType, List<EntityId> entities) {
    SortedSet<HealthTestEntityTypeSummary> summaries =
        Sets.newTreeSet(HealthTestEntityTypeSummary.HEALTH_TEST_SUMMARY_COMPARATOR);
    if (entities.isEmpty()) {
      return summaries;
    }
    List<String> names = Lists.newArrayList(testNames);
    names.add(AlarmHelper.getAlarmUniqueHealthTestName(FIXTURE_TRIGGER));
    for (String name : names) {
      HealthTestResult.Summary result = RESULTS[data.nextInt(RESULTS.length)];
      int count = 1 + data.nextInt(entities.size());
      summaries.add(new HealthTestEntityTypeSummary(name, result, count,
          ImmutableList.of(entities.get(0)), subjectType));
    }
    return summaries;
  }
}
