/*
 * Tests AggregateStatusController through one shared helper subclass. That instance is built once
 * in setupTest against a small topology created by CLI commands and against a mocked actionables
 * provider, and cleanup destroys it after the last test. Entity-dependent tests look up hosts,
 * roles and services inside a rolled-back transaction and pass them to controller methods, so
 * nothing they touch persists. Summary tests call the controller directly and check counts derived
 * from the setup data. Tests that mutate the shared instance, such as the Avro report map, leave
 * that state in place for later tests, since the instance is static.
 */
package com.wellerix.server.web.cmf;

import static com.wellerix.cmon.MonitoringTypes.HDFS_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HOST_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.MASTER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.hbase.HbaseTestDescriptors.HBASE_MASTER_HEALTH;
import static com.wellerix.cmon.kaiser.hbase.HbaseTestDescriptors.MASTER_CANARY_HEALTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.aggregator.EntityId;
import com.wellerix.cmf.aggregator.HealthTestEntityTypeSummary;
import com.wellerix.cmf.aggregator.RoleTypeHealthReport;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.util.AvroHealthUtil;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.graph.HealthGraph;
import com.wellerix.cmon.kaiser.graph.HealthGraphTest;
import com.wellerix.cmon.kaiser.graph.util.HealthCheckDetails;
import com.wellerix.cmon.kaiser.graph.util.HealthEntityDetails.EntityType;
import com.wellerix.cmon.kaiser.graph.util.HealthGraphAnalyzer;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.Translator;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.actionables.Actionable;
import com.wellerix.server.cmf.actionables.ActionablesProvider;
import com.wellerix.server.cmf.actionables.FacetableAttributes;
import com.wellerix.server.cmf.actionables.MessageType;
import com.wellerix.server.cmf.actionables.components.ActionablesProviderImpl;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.web.cmf.AggregateStatusController.AggregateServiceReport;
import com.wellerix.server.web.cmf.AggregateStatusController.ExtendedHealthCheckDetails;
import com.wellerix.server.web.cmf.home.SystemHealth;
import com.wellerix.server.web.cmf.home.TopLevelSummary;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AggregateStatusControllerTest extends BaseTest {

  private static AggregateStatusControllerTestHelper asc;

  // Controller subclass used by the tests; also holds per-service Avro health reports.
  private static class AggregateStatusControllerTestHelper extends AggregateStatusController {

    /**
     * Keyed by service name. It is public and final so tests can put reports in directly;
     * testCurrentModeServiceAggregateStatus adds an entry for "hdfs1" that stays for the rest of
     * the run.
     */
    public final Map<String, AvroHealthReport> servicesAvroHealthReport = Maps.newHashMap();

    /**
     * Passes every collaborator through to the controller unchanged; setupTest supplies null for
     * the server state and view factory.
     */
    public AggregateStatusControllerTestHelper(TrialManager trialMgr, CmServerState serverState,
                    ViewFactory viewFactory, ActionablesProvider actionablesProvider) {
      super(trialMgr, serverState, viewFactory, actionablesProvider);
    }

  }

  @BeforeClass
  public static void setupTest() {
    // Only getActionables is stubbed below; any other call on this mock returns Mockito's default
    // values.
    ActionablesProvider actionablesProvider = mock(ActionablesProviderImpl.class);

    // Unsuppressed, suppressible WARNING validation; it is listed twice in the provider's result,
    // so it contributes two warnings.
    Validation v1 = mock(Validation.class);
    when(v1.getNotificationProducerId()).thenReturn("notification_producer_id_1");
    when(v1.getState()).thenReturn(Validation.ValidationState.WARNING);
    when(v1.isSuppressed()).thenReturn(false);
    when(v1.isSuppressible()).thenReturn(true);
    // Wraps the validation with no details message and no link, faceted as a VALIDATION message.
    final Actionable warningActionable = new Actionable(v1, MessageWithArgs.of("warning msg"),
            Actionable.NO_DETAILS_MESSAGE,
            Actionable.NO_LINK, FacetableAttributes.of(MessageType.VALIDATION));

    // WARNING validation already marked suppressed, used to show that suppressed items are left
    // out of the warning count.
    Validation v2 = mock(Validation.class);
    when(v2.getNotificationProducerId()).thenReturn("notification_producer_id_2");
    when(v2.getState()).thenReturn(Validation.ValidationState.WARNING);
    when(v2.isSuppressed()).thenReturn(true);
    when(v2.isSuppressible()).thenReturn(true);
    final Actionable suppressedWarningActionable = new Actionable(v2, MessageWithArgs.of("suppressed warning msg"),
            Actionable.NO_DETAILS_MESSAGE,
            Actionable.NO_LINK, FacetableAttributes.of(MessageType.VALIDATION));

    // ERROR validation that cannot be suppressed; it is the single critical item
    // testTopLevelSummary expects.
    Validation v3 = mock(Validation.class);
    when(v3.getNotificationProducerId()).thenReturn("notification_producer_id_3");
    when(v3.getState()).thenReturn(Validation.ValidationState.ERROR);
    when(v3.isSuppressed()).thenReturn(false);
    when(v3.isSuppressible()).thenReturn(false);
    final Actionable errorActionable = new Actionable(v3, MessageWithArgs.of("error msg"),
            Actionable.NO_DETAILS_MESSAGE,
            Actionable.NO_LINK, FacetableAttributes.of(MessageType.VALIDATION));

    // Four entries: warning, error, the same warning again and the suppressed warning.
    // testTopLevelSummary expects warning 2 and critical 1, so the duplicate is counted twice, the
    // error once, and the suppressed warning not at all.
    when(actionablesProvider.getActionables())
      .thenReturn(ImmutableList.of(warningActionable, errorActionable, warningActionable,
                  suppressedWarningActionable));

    // tm, emf, sdp and cp come from BaseTest. initialize must run before any controller method the
    // tests call.
    asc = new AggregateStatusControllerTestHelper(tm, null, null, actionablesProvider);
    asc.initialize(emf, sdp, cp);

    // Builds hosts foo, bar and baz; cluster2 holds hdfs1, zookeeper1 and hbase1 on foo and bar.
    // mgmt1 is created without a cluster and has its only role, smon, on baz. hdfs1 gets two
    // NAMENODEs, one DATANODE, one BALANCER and two JOURNALNODEs, which are the counts the
    // aggregate report test checks. The last two commands set hbase1's hdfs_service and
    // zookeeper_service configs to hdfs1 and zookeeper1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost foo foo 1.1.1.1 /default",
      "createhost bar bar 1.1.1.2 /default",
      "createhost baz baz 1.1.1.3 /default",
      "createcluster cluster1 5",
      "createcluster cluster2 6",
      "createservice mgmt1 MGMT",
      "createrole smon mgmt1 baz SERVICEMONITOR",
      "createservice hdfs1 HDFS cluster2",
      "createrole nn1 hdfs1 foo NAMENODE",
      "createrole sbn1 hdfs1 bar NAMENODE",
      "createrole dn1 hdfs1 bar DATANODE",
      "createrole bal1 hdfs1 bar BALANCER",
      "createrole journal1 hdfs1 foo JOURNALNODE",
      "createrole journal2 hdfs1 foo JOURNALNODE",
      "createservice zookeeper1 ZOOKEEPER cluster2",
      "createrole zs1 zookeeper1 foo SERVER",
      "createservice hbase1 HBASE cluster2",
      "createrole m1 hbase1 foo MASTER",
      "createrole rs1 hbase1 foo REGIONSERVER",
      "createrole rs2 hbase1 foo REGIONSERVER",
      "createconfig hdfs_service hdfs1 hbase1",
      "createconfig zookeeper_service zookeeper1 hbase1"
    ));
  }

  @AfterClass
  public static void cleanup() {
    // Tears down the shared controller once, after every test in the class has run.
    asc.destroy();
  }

  @Test
  public void testGetServicesInCluster() throws Exception {
    // The lookups run inside a transaction that is rolled back, so no test can change the shared
    // topology through the entity manager.
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbService mgmt = Iterables.getOnlyElement(cmfEM.findServicesByType("MGMT"));
          List<DbService> services = cmfEM.findAllServices();
          DbCluster cluster = cmfEM.findClusterByName("cluster2");
          // Expects the three services created with cluster2 (hdfs1, zookeeper1, hbase1); mgmt1
          // has no cluster and is excluded.
          List<DbService> servicesInCluster =
            asc.getServicesInCluster(cluster, services);
          assertEquals(3, servicesInCluster.size());
          assertFalse(servicesInCluster.contains(mgmt));

          // MGMT_CLUSTER acts as a pseudo-cluster that selects only the management service out of
          // the full list.
          servicesInCluster = asc.getServicesInCluster(AggregateStatusController.MGMT_CLUSTER, services);
          assertEquals(1, servicesInCluster.size());
          assertTrue(servicesInCluster.contains(mgmt));
        }
      });
  }

  @Test
  public void testGetHostsInCluster() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbHost baz = cmfEM.findHostByHostId("baz");
          List<DbHost> hosts = cmfEM.findAllHosts();
          DbCluster cluster = cmfEM.findClusterByName("cluster2");
          // Expects foo and bar, the two hosts carrying cluster2 roles; baz carries only the smon
          // role and is left out.
          List<DbHost> hostsInCluster = asc.getHostsInCluster(cmfEM,
            cluster, hosts);
          assertEquals(2, hostsInCluster.size());
          assertFalse(hostsInCluster.contains(baz));

          // For the management pseudo-cluster only baz, the host of smon, is returned.
          hostsInCluster = asc.getHostsInCluster(cmfEM,
            AggregateStatusController.MGMT_CLUSTER, hosts);
          assertEquals(1, hostsInCluster.size());
          assertTrue(hostsInCluster.contains(baz));
        }
      });
  }

  @Test
  public void testGetDisplayStatusForHosts() {

    // The combined status follows the worse host: GREEN with RED gives BAD_HEALTH, two GREENs give
    // GOOD_HEALTH, and GREEN with YELLOW gives CONCERNING_HEALTH.
    testGetDisplayStatusForHosts(HealthTestResult.Summary.GREEN, HealthTestResult.Summary.RED,
      DisplayStatus.BAD_HEALTH);

    testGetDisplayStatusForHosts(HealthTestResult.Summary.GREEN, HealthTestResult.Summary.GREEN,
      DisplayStatus.GOOD_HEALTH);

    testGetDisplayStatusForHosts(HealthTestResult.Summary.GREEN,
      HealthTestResult.Summary.YELLOW, DisplayStatus.CONCERNING_HEALTH);
  }

  /**
   * Builds two mocked hosts whose status mocks stub only getHostHealthSummary, then checks the
   * combined display status for the pair.
   */
  private void  testGetDisplayStatusForHosts(HealthTestResult.Summary host1Health,
    HealthTestResult.Summary host2Health, DisplayStatus expectedStatus) {

    DbHost host1 = mock(DbHost.class);
    DbHost host2 = mock(DbHost.class);

    // Mocks use identity equality and hashing, so each host mock finds exactly its own status in
    // this map.
    Map<DbHost, HostStatus> hostStatus = Maps.<DbHost, HostStatus>newHashMap();

    HostStatus status1 = mock(HostStatus.class);
    when(status1.getHostHealthSummary()).thenReturn(host1Health);

    HostStatus status2 = mock(HostStatus.class);
    when(status2.getHostHealthSummary()).thenReturn(host2Health);

    hostStatus.put(host1, status1);
    hostStatus.put(host2, status2);

    assertEquals(expectedStatus,
      asc.getDisplayStatusForHosts(ImmutableList.<DbHost>of(host1, host2), hostStatus));
  }

  @Test
  public void testServicesTable() throws Exception {
    // Reads the controller's systemHealth field directly; only non-null results are checked, not
    // their contents.
    SystemHealth.HealthInfo healthInfo = asc.systemHealth.getHealthInfo();
    assertNotNull(healthInfo);
    assertNotNull(healthInfo.getHealthIssues());
  }

  @Test
  public void testTopLevelSummary() throws Exception {
    // The warning and critical counts come entirely from the four mocked actionables described in
    // setupTest.
    TopLevelSummary topLevelSummary = asc.topLevelSummary();
    assertNotNull(topLevelSummary);
    assertEquals(2, topLevelSummary.actionables.warning);
    assertEquals(1, topLevelSummary.actionables.critical);
  }

  @Test
  public void testTopLevelServiceSummary() throws Exception {
    // One-element array so the anonymous RunnableWithCmfEM can hand the id back, because captured
    // locals must be effectively final.
    final Long[] serviceId = new Long[1];
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");
        serviceId[0] = service.getId();
      }
    });
    // Called after the transaction has ended, using only the captured id.
    TopLevelSummary topLevelSummary = asc.serviceTopLevelSummary(serviceId[0]);
    assertNotNull(topLevelSummary);
    // Expects no health value and zero warnings and criticals for hdfs1, even though the mocked
    // provider returns four validation actionables.
    assertNull(topLevelSummary.health);
    assertEquals(0, topLevelSummary.actionables.warning);
    assertEquals(0, topLevelSummary.actionables.critical);
    assertEquals(0, topLevelSummary.commands.running);
  }

  @Test
  public void testTopLevelHostSummary() throws Exception {
    TopLevelSummary topLevelSummary = asc.hostsTopLevelSummary();
    assertNotNull(topLevelSummary);
    assertNull(topLevelSummary.health);
    assertEquals(0, topLevelSummary.actionables.warning);
    assertEquals(0, topLevelSummary.actionables.critical);
    // Unlike the service summary, where commands.running is 0, the hosts summary leaves commands
    // null.
    assertNull(topLevelSummary.commands);
  }

  @Test
  public void testHealthAnalyzer() throws Exception {
    // The expected counts below depend entirely on the graph that HealthGraphTest builds.
    HealthGraph healthGraph = HealthGraphTest.createHealthGraph();

    HealthGraphAnalyzer analyzer = new HealthGraphAnalyzer(true, 1);
    healthGraph.compute(analyzer);

    // The boolean argument changes the totals: with false the graph counts 8 YELLOW and 5 RED,
    // with true it counts 4 YELLOW and 7 RED.
    assertEquals(8, analyzer.getTotalCount(HealthTestResult.Summary.YELLOW, false));
    assertEquals(5, analyzer.getTotalCount(HealthTestResult.Summary.RED, false));
    assertEquals(4, analyzer.getTotalCount(HealthTestResult.Summary.YELLOW, true));
    assertEquals(7, analyzer.getTotalCount(HealthTestResult.Summary.RED, true));
  }

  @Test
  public void testCurrentModeServiceAggregateStatus() throws Exception {
    final Long[] serviceId = new Long[1];
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");
        serviceId[0] = service.getId();
      }
    });

    // An empty GREEN report is stored for hdfs1 before the report is built. It remains in the
    // shared map afterwards.
    asc.servicesAvroHealthReport.put("hdfs1",
      AvroHealthUtil.toAvroHealthReport(ImmutableList.of(), HealthTestResult.Summary.GREEN));

    // Builds the current-mode report for hdfs1, passing null as the second argument and the
    // current time in milliseconds.
    AggregateServiceReport asr =
      asc.getCurrentAggregateServiceReport(serviceId[0], null, Instant.now().getMillis());

    // hdfs1 runs on foo and bar. Both are UNKNOWN_HEALTH, giving one map entry with count 2. No
    // single-host entry appears because no status has exactly one host.
    assertEquals(2, asr.serviceHostsHealthReport.count);
    assertEquals(1, asr.serviceHostsHealthReport.hostsDisplayStatus.size());
    assertEquals(2, (int)asr.serviceHostsHealthReport.hostsDisplayStatus.get(DisplayStatus.UNKNOWN_HEALTH));
    assertEquals(0, asr.serviceHostsHealthReport.displayStatusWithOneHostInstance.size());

    // One report per hdfs1 role type: NAMENODE, DATANODE, JOURNALNODE and BALANCER.
    assertEquals(4, asr.roleTypeHealthReports.size());

    for (RoleTypeHealthReport report : asr.roleTypeHealthReports) {
      if (report.roleType.equals("NAMENODE")) {
        // Both NAMENODEs (nn1, sbn1) are STOPPED; with two roles sharing that status, the
        // single-instance map stays empty.
        assertEquals(2, report.count);
        assertEquals(1, report.rolesDisplayStatus.size());
        assertEquals(2, (int)report.rolesDisplayStatus.get(DisplayStatus.STOPPED));
        assertEquals(0, report.displayStatusWithOneRoleInstance.size());
      } else if (report.roleType.equals("DATANODE")) {
        // dn1 is the only DATANODE and is STOPPED, so the single-instance map points that status
        // at dn1.
        assertEquals(1, report.count);
        assertEquals(1, report.rolesDisplayStatus.size());
        assertEquals(1, (int)report.rolesDisplayStatus.get(DisplayStatus.STOPPED));
        assertEquals(1, report.displayStatusWithOneRoleInstance.size());
        EntityId entityId = report.displayStatusWithOneRoleInstance.get(DisplayStatus.STOPPED);
        assertEquals("dn1", entityId.entityId);
      } else if (report.roleType.equals("JOURNALNODE")) {
        assertEquals(2, report.count);
        assertEquals(1, report.rolesDisplayStatus.size());
        assertEquals(2, (int)report.rolesDisplayStatus.get(DisplayStatus.STOPPED));
        assertEquals(0, report.displayStatusWithOneRoleInstance.size());
      } else if (report.roleType.equals("BALANCER")) {
        // The lone BALANCER has status NONE, yet unlike the DATANODE case the single-instance map
        // gets no entry for it.
        assertEquals(1, report.count);
        assertEquals(1, report.rolesDisplayStatus.size());
        assertEquals(1, (int)report.rolesDisplayStatus.get(DisplayStatus.NONE));
        assertEquals(0, report.displayStatusWithOneRoleInstance.size());
      } else {
        // Fails on any role type beyond the four created for hdfs1 in setupTest.
        fail("Unexpected roleType " + report.roleType);
      }
    }

    // Verifies that role reports are sorted in alphabetical order by role type
    assertTrue(asr.roleTypeHealthReports.get(0).roleType.equals("BALANCER"));
    assertTrue(asr.roleTypeHealthReports.get(1).roleType.equals("DATANODE"));
    assertTrue(asr.roleTypeHealthReports.get(2).roleType.equals("JOURNALNODE"));
    assertTrue(asr.roleTypeHealthReports.get(3).roleType.equals("NAMENODE"));
  }

  @Test
  public void testSortedSummary() {
    // A TreeSet under the reverse comparator must hold every Summary value in descending fromInt
    // order.
    SortedSet<HealthTestResult.Summary> sortedSet =
      Sets.newTreeSet(HealthTestResult.Summary.REVERSE_SUMMARY_COMPARATOR);

    for (HealthTestResult.Summary summary : HealthTestResult.Summary.values()) {
      sortedSet.add(summary);
    }

    // With n values, the first element must be fromInt(n - 1) and the last fromInt(0).
    int index = HealthTestResult.Summary.values().length - 1;
    for (Iterator<HealthTestResult.Summary> iter = sortedSet.iterator(); iter.hasNext();) {
      assertEquals(HealthTestResult.Summary.fromInt(index), iter.next());
      --index;
    }
  }

  @Test
  public void testSortedDisplayStatus() {
    // Every DisplayStatus is added, so the consecutive check below needs displayOrder values of
    // exactly 1 through n, sorted worst to best.
    SortedSet<DisplayStatus> sortedSet =
      Sets.newTreeSet(DisplayStatus.WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR);

    for (DisplayStatus displayStatus : DisplayStatus.values()) {
      sortedSet.add(displayStatus);
    }

    int expectedDisplayOrder = 1;
    for (Iterator<DisplayStatus> iter = sortedSet.iterator(); iter.hasNext();) {
      assertEquals(expectedDisplayOrder, iter.next().displayOrder);
      ++expectedDisplayOrder;
    }
  }

  @Test
  public void testSortedHealthTestEntityTypeSummary() {
    SortedSet<HealthTestEntityTypeSummary> sortedSet =
      Sets.newTreeSet(HealthTestEntityTypeSummary.HEALTH_TEST_SUMMARY_COMPARATOR);

    Multiset<HealthTestResult.Summary> summaries =
      EnumMultiset.create(HealthTestResult.Summary.class);
    summaries.add(HealthTestResult.Summary.GREEN);
    summaries.add(HealthTestResult.Summary.YELLOW);
    summaries.add(HealthTestResult.Summary.YELLOW);
    // The same single sample list is reused by all six summaries, so samples cannot influence
    // their order.
    ImmutableList<EntityId> samples = ImmutableList.of(new EntityId(42l, "something_id",
        "somthing displayName"));

    // Six summaries, two health tests times three healths, all with count 1, so neither the count
    // nor the samples can separate them.
    sortedSet.add(new HealthTestEntityTypeSummary(MASTER_CANARY_HEALTH.getUniqueName(),
      HealthTestResult.Summary.GREEN, 1, samples, MASTER_SUBJECT_TYPE));
    sortedSet.add(new HealthTestEntityTypeSummary(MASTER_CANARY_HEALTH.getUniqueName(),
      HealthTestResult.Summary.RED, 1, samples, MASTER_SUBJECT_TYPE));
    sortedSet.add(new HealthTestEntityTypeSummary(MASTER_CANARY_HEALTH.getUniqueName(),
      HealthTestResult.Summary.YELLOW, 1, samples, MASTER_SUBJECT_TYPE));

    sortedSet.add(new HealthTestEntityTypeSummary(HBASE_MASTER_HEALTH.getUniqueName(),
      HealthTestResult.Summary.GREEN, 1, samples, MASTER_SUBJECT_TYPE));
    sortedSet.add(new HealthTestEntityTypeSummary(HBASE_MASTER_HEALTH.getUniqueName(),
      HealthTestResult.Summary.RED, 1, samples, MASTER_SUBJECT_TYPE));
    sortedSet.add(new HealthTestEntityTypeSummary(HBASE_MASTER_HEALTH.getUniqueName(),
      HealthTestResult.Summary.YELLOW, 1, samples, MASTER_SUBJECT_TYPE));

    // Ordered by health, worst first: both RED entries map to BAD_HEALTH, then YELLOW to
    // CONCERNING_HEALTH, then GREEN to GOOD_HEALTH. Within each health, the canary test precedes
    // the master health test.
    DisplayStatus[] expectedSummaries = new DisplayStatus[] {
      DisplayStatus.BAD_HEALTH, DisplayStatus.BAD_HEALTH, DisplayStatus.CONCERNING_HEALTH,
      DisplayStatus.CONCERNING_HEALTH, DisplayStatus.GOOD_HEALTH, DisplayStatus.GOOD_HEALTH
    };

    // The title is expected to be the translated short description of each entry's test
    // descriptor.
    String[] expectedName = new String[] {
      Translator.t(MASTER_CANARY_HEALTH.getShortDescriptionKey()),
      Translator.t(HBASE_MASTER_HEALTH.getShortDescriptionKey()),
      Translator.t(MASTER_CANARY_HEALTH.getShortDescriptionKey()),
      Translator.t(HBASE_MASTER_HEALTH.getShortDescriptionKey()),
      Translator.t(MASTER_CANARY_HEALTH.getShortDescriptionKey()),
      Translator.t(HBASE_MASTER_HEALTH.getShortDescriptionKey())
    };

    String[] expectedTestname = new String[] {
      MASTER_CANARY_HEALTH.getUniqueName(), HBASE_MASTER_HEALTH.getUniqueName(),
      MASTER_CANARY_HEALTH.getUniqueName(), HBASE_MASTER_HEALTH.getUniqueName(),
      MASTER_CANARY_HEALTH.getUniqueName(), HBASE_MASTER_HEALTH.getUniqueName(),
    };

    int index = 0;
    for (HealthTestEntityTypeSummary summary : sortedSet) {
      assertEquals(expectedSummaries[index], summary.getHealth());
      assertEquals(expectedName[index], summary.title);
      assertEquals(expectedTestname[index], summary.testName);
      ++index;
    }
  }

  @Test
  public void testHealthCheckExtensionFunction() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The smon role is the management role created on baz; hdfs1 stands in for a service-level
        // entity.
        DbHost host = cmfEM.findHostByHostId("foo");
        DbRole role = cmfEM.findRoleByName("smon");
        DbService service = cmfEM.findServiceByName("hdfs1");
        // Keys match the entity ids the details carry: host id for hosts, name for roles and
        // services.
        Map<String, DbHost> hostById = ImmutableMap.of(host.getHostId(), host);
        Map<String, DbRole> roleById = ImmutableMap.of(role.getName(), role);
        Map<String, DbService> serviceById = ImmutableMap.of(service.getName(), service);

        HealthTestDescriptor test = HostTestDescriptors.HOST_CLOCK_OFFSET;
        // A host clock-offset check marked suppressed. The extension is expected to report
        // suppressed with a non-null suppression config.
        HealthCheckDetails details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()),
            HealthTestResult.Summary.RED, true, host.getHostId(), EntityType.HOST);
        ExtendedHealthCheckDetails extended = asc.extendHealthCheckDetail(details,
            hostById, roleById, serviceById);

        assertNotNull(extended);
        assertTrue(extended.suppressed);
        assertNotNull(extended.suppressionConfig);

        // Builds an alarm descriptor for the host subject type from the unique name "alarm:alarm".
        test = AlarmHelper.generateDescriptorFromAlarmUniqueName(HOST_SUBJECT_TYPE,
            "alarm:alarm");
        // An unsuppressed alarm detail is expected to come back unsuppressed with a null
        // suppression config. Each pair in this test changes both the flag and the descriptor kind
        // together.
        details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()),
            HealthTestResult.Summary.RED, false, host.getHostId(), EntityType.HOST);

        extended = asc.extendHealthCheckDetail(details, hostById, roleById, serviceById);

        assertNotNull(extended);
        assertFalse(extended.suppressed);
        assertNull(extended.suppressionConfig);

        test = MgmtTestDescriptors.SERVICE_MONITOR_METRIC_SCHEMA_FETCH;
        // The same suppressed and unsuppressed pair for a role entity, looked up in roleById by
        // the role name.
        details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()), HealthTestResult.Summary.GREEN,
            true, role.getName(), EntityType.ROLE);
        extended = asc.extendHealthCheckDetail(details, hostById, roleById, serviceById);

        assertNotNull(extended);
        assertTrue(extended.suppressed);
        assertNotNull(extended.suppressionConfig);

        test = AlarmHelper.generateDescriptorFromAlarmUniqueName(SERVICEMONITOR_SUBJECT_TYPE,
            "alarm:alarm");
        details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()), HealthTestResult.Summary.GREEN,
            false, role.getName(), EntityType.ROLE);
        extended = asc.extendHealthCheckDetail(details, hostById, roleById, serviceById);

        assertNotNull(extended);
        assertFalse(extended.suppressed);
        assertNull(extended.suppressionConfig);

        test = HdfsTestDescriptors.HDFS_CANARY_HEALTH;
        // The same pair for a service entity, looked up in serviceById by the service name.
        details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()), HealthTestResult.Summary.GREEN,
            true, service.getName(), EntityType.SERVICE);
        extended = asc.extendHealthCheckDetail(details, hostById, roleById, serviceById);

        assertNotNull(extended);
        assertTrue(extended.suppressed);
        assertNotNull(extended.suppressionConfig);

        test = AlarmHelper.generateDescriptorFromAlarmUniqueName(HDFS_SUBJECT_TYPE,
            "alarm:alarm");
        details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()), HealthTestResult.Summary.GREEN,
            false, service.getName(), EntityType.SERVICE);
        extended = asc.extendHealthCheckDetail(details, hostById, roleById, serviceById);

        assertNotNull(extended);
        assertFalse(extended.suppressed);
        assertNull(extended.suppressionConfig);
      }
    });
  }

  /**
   * Repeats the six details of the previous test with every lookup map empty. Each call is
   * expected to return null, so an extension requires the entity to be present in the map matching
   * its type.
   */
  @Test
  public void testHealthCheckExtensionFunctionNoCurrentEntities() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHost host = cmfEM.findHostByHostId("foo");
        DbRole role = cmfEM.findRoleByName("smon");
        DbService service = cmfEM.findServiceByName("hdfs1");
        // Empty maps model entities that are absent from the current set, even though the entities
        // themselves still exist in the database.
        Map<String, DbHost> hostById = ImmutableMap.of();
        Map<String, DbRole> roleById = ImmutableMap.of();
        Map<String, DbService> serviceById = ImmutableMap.of();
        ExtendedHealthCheckDetails extended;

        HealthTestDescriptor test = HostTestDescriptors.HOST_CLOCK_OFFSET;
        HealthCheckDetails details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()),
            HealthTestResult.Summary.RED, true, host.getHostId(), EntityType.HOST);
        extended = asc.extendHealthCheckDetail(details,
            hostById, roleById, serviceById);
        // Even a suppressed built-in check returns null when its host is not in hostById.
        assertNull(extended);

        test = AlarmHelper.generateDescriptorFromAlarmUniqueName(HOST_SUBJECT_TYPE,
            "alarm:alarm");
        details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()),
            HealthTestResult.Summary.RED, false, host.getHostId(), EntityType.HOST);
        extended = asc.extendHealthCheckDetail(details, hostById, roleById, serviceById);
        assertNull(extended);

        test = MgmtTestDescriptors.SERVICE_MONITOR_METRIC_SCHEMA_FETCH;
        details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()), HealthTestResult.Summary.GREEN,
            true, role.getName(), EntityType.ROLE);
        extended = asc.extendHealthCheckDetail(details, hostById, roleById, serviceById);
        assertNull(extended);

        test = AlarmHelper.generateDescriptorFromAlarmUniqueName(SERVICEMONITOR_SUBJECT_TYPE,
            "alarm:alarm");
        details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()), HealthTestResult.Summary.GREEN,
            false, role.getName(), EntityType.ROLE);
        extended = asc.extendHealthCheckDetail(details, hostById, roleById, serviceById);
        assertNull(extended);

        test = HdfsTestDescriptors.HDFS_CANARY_HEALTH;
        details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()), HealthTestResult.Summary.GREEN,
            true, service.getName(), EntityType.SERVICE);
        extended = asc.extendHealthCheckDetail(details, hostById, roleById, serviceById);
        assertNull(extended);

        test = AlarmHelper.generateDescriptorFromAlarmUniqueName(HDFS_SUBJECT_TYPE,
            "alarm:alarm");
        details = new HealthCheckDetails(test.getUniqueName(),
            I18n.t(test.getShortDescriptionKey()), HealthTestResult.Summary.GREEN,
            false, service.getName(), EntityType.SERVICE);
        extended = asc.extendHealthCheckDetail(details, hostById, roleById, serviceById);
        assertNull(extended);
      }
    });
  }
}
