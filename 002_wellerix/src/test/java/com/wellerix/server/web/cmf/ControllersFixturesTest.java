/*
 * Checks the synthetic aggregate service report that ControllersFixtures builds for an HDFS
 * service in good health. The tests cover an empty report when the role-count argument is 0,
 * stable host and role entities when only the last argument changes, identical JSON for identical
 * arguments, and the make-up of the health test summaries. Entity comparison walks two collections
 * in step. Health test summaries are split into triggers and plain tests by whether an alarm name
 * can be extracted from the test name.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.aggregator.EntityId;
import com.wellerix.cmf.aggregator.HealthTestEntityTypeSummary;
import com.wellerix.cmf.aggregator.RoleTypeHealthReport;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import org.junit.Assert;
import org.junit.Test;

public class ControllersFixturesTest extends MockBaseTest {

  @Test
  public void testNoRoles() {
    // With 0 as the role-count argument, the report is expected to hold no hosts and no role-type
    // reports.
    AggregateStatusController.AggregateServiceReport report =
        ControllersFixtures.getServiceAggregateStatusReportFixture(shr, "HDFS",
            DisplayStatus.GOOD_HEALTH, 1000L, 0, 1000L);
    Assert.assertEquals(0L, report.serviceHostsHealthReport.count);
    Assert.assertEquals(0L, report.roleTypeHealthReports.size());
  }

  @Test
  public void testNoChangeInEntities() {
    int maxRoleCount = 1000;
    // The two reports differ only in the last argument, 1000 versus 1001. The checks below expect
    // the same host count, status keys, entities, and per-role-type counts and summary sizes, so
    // that argument must not change which entities are generated.
    AggregateStatusController.AggregateServiceReport report1 =
        ControllersFixtures.getServiceAggregateStatusReportFixture(shr, "HDFS",
            DisplayStatus.GOOD_HEALTH, 1000L, maxRoleCount, 1000L);
    AggregateStatusController.AggregateServiceReport report2 =
        ControllersFixtures.getServiceAggregateStatusReportFixture(shr, "HDFS",
            DisplayStatus.GOOD_HEALTH, 1000L, maxRoleCount, 1001L);

    Assert.assertEquals(report1.serviceHostsHealthReport.count,
        report2.serviceHostsHealthReport.count);

    // Sets.difference is one-way: this checks that every key of report1 is in report2, not the
    // reverse.
    Assert.assertTrue(Sets.difference(
        report1.serviceHostsHealthReport.displayStatusWithOneHostInstance
            .keySet(),
        report2.serviceHostsHealthReport.displayStatusWithOneHostInstance
            .keySet()).isEmpty());
    validateEntities(
        report1.serviceHostsHealthReport.displayStatusWithOneHostInstance
            .values(),
        report2.serviceHostsHealthReport.displayStatusWithOneHostInstance
            .values());

    Assert.assertTrue(Sets.difference(
        report1.serviceHostsHealthReport.hostsDisplayStatus.keySet(),
        report2.serviceHostsHealthReport.hostsDisplayStatus.keySet()).isEmpty());

    Assert.assertEquals(report1.roleTypeHealthReports.size(),
        report2.roleTypeHealthReports.size());
    // Role-type reports are compared by list position, so both reports must list role types in the
    // same order.
    for (int ii = 0; ii < report1.roleTypeHealthReports.size(); ii++) {
      RoleTypeHealthReport roleTypeReport1 = report1.roleTypeHealthReports
          .get(ii);
      RoleTypeHealthReport roleTypeReport2 = report2.roleTypeHealthReports
          .get(ii);
      Assert.assertEquals(roleTypeReport1.roleType, roleTypeReport2.roleType);
      Assert.assertEquals(roleTypeReport1.count, roleTypeReport2.count);
      Assert.assertEquals(roleTypeReport1.roleTypesHealthTestsSummary.size(),
          roleTypeReport2.roleTypesHealthTestsSummary.size());
      validateEntities(roleTypeReport1.displayStatusWithOneRoleInstance
          .values(), roleTypeReport2.displayStatusWithOneRoleInstance.values());
    }
  }

  /**
   * Compares entities pairwise in iteration order by id, entityId and display name; it stops when
   * the first collection runs out and fails if the second runs out sooner.
   */
  private void validateEntities(Collection<EntityId> values1,
      Collection<EntityId> values2) {
    Iterator<EntityId> iter1 = values1.iterator();
    Iterator<EntityId> iter2 = values2.iterator();
    while (iter1.hasNext()) {
      Assert.assertTrue(iter2.hasNext());
      EntityId entity1 = iter1.next();
      EntityId entity2 = iter2.next();
      Assert.assertEquals(entity1.id, entity2.id);
      Assert.assertEquals(entity1.entityId, entity2.entityId);
      Assert.assertEquals(entity1.entityDisplayName, entity2.entityDisplayName);
    }
  }

  @Test
  public void testNoChangeWithSameSeeds() {
    int maxRoleCount = 1000;
    AggregateStatusController.AggregateServiceReport report1 =
        ControllersFixtures.getServiceAggregateStatusReportFixture(shr, "HDFS",
            DisplayStatus.GOOD_HEALTH, 1000L, maxRoleCount, 1000L);
    AggregateStatusController.AggregateServiceReport report2 =
        ControllersFixtures.getServiceAggregateStatusReportFixture(shr, "HDFS",
            DisplayStatus.GOOD_HEALTH, 1000L, maxRoleCount, 1000L);
    // Serializing both reports to JSON compares each whole report at once, so any field that
    // differs between two builds with identical arguments shows up as a string mismatch.
    String report1Str = JsonUtil.valueAsString(report1);
    String report2Str = JsonUtil.valueAsString(report2);
    Assert.assertEquals(report1Str, report2Str);
  }

  @Test
  public void testHealthTests() {
    int maxRoleCount = 1000;
    AggregateStatusController.AggregateServiceReport report =
        ControllersFixtures.getServiceAggregateStatusReportFixture(shr, "HDFS",
            DisplayStatus.GOOD_HEALTH, 1000L, maxRoleCount, 1000L);

    // Host summaries are checked against the full host test descriptor list; triggers are then
    // required both for the hosts and for every role type.
    validateHealthTests(
        HostTestDescriptors.getAllDescriptors(),
        report.serviceHostsHealthReport.hostsHealthTestsSummary);
    validateTrigger(report.serviceHostsHealthReport.hostsHealthTestsSummary);

    for (RoleTypeHealthReport roleTypeHealthReport : report.roleTypeHealthReports) {
      validateTrigger(roleTypeHealthReport.roleTypesHealthTestsSummary);
    }
 }

  private void validateHealthTests(
      ImmutableList<HealthTestDescriptor> expectedDescriptors,
      SortedSet<HealthTestEntityTypeSummary> entityHealthTestSummaries) {
    Set<String> expectedTestNames = Sets.newHashSet();
    Set<String> presentTestNames = Sets.newHashSet();

    for (HealthTestDescriptor descriptor : expectedDescriptors) {
      expectedTestNames.add(descriptor.getUniqueName());
    }

    // Only names with no extractable alarm name count as plain health tests; alarm-derived entries
    // are left to validateTrigger.
    for (HealthTestEntityTypeSummary testSummary : entityHealthTestSummaries) {
      if (null == AlarmHelper
          .extractAlarmNameFromHealthTestName(testSummary.testName)) {
        presentTestNames.add(testSummary.testName);
      }
    }
    // The check passes when every plain test in the report is a known host test; expected tests
    // that are missing from the report do not make it fail.
    Assert.assertTrue(
        "Tests " + Arrays.toString(expectedTestNames.toArray()) + " could not be found.",
        expectedTestNames.containsAll(presentTestNames));
  }

  private void validateTrigger(
      SortedSet<HealthTestEntityTypeSummary> entityHealthTestSummaries) {
    // An empty summary set has nothing to check and passes; otherwise at least one entry must be a
    // trigger, meaning a test name from which an alarm name can be extracted.
    if (entityHealthTestSummaries.size() == 0) {
      return;
    }

    for (HealthTestEntityTypeSummary testSummary : entityHealthTestSummaries) {
      if (null != AlarmHelper
          .extractAlarmNameFromHealthTestName(testSummary.testName)) {
        return;
      }
    }
    Assert.fail("Could not find a trigger in list of returned health tests.");
  }
}
