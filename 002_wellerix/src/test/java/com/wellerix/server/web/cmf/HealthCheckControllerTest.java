/*
 * Tests HealthCheckController against one model built once per class: setUp wires the shared
 * controller to the inherited emf, sdp, cp, viewFactory and healthAdviceManager, then scripts
 * hosts, a cluster, the mgmt1 and auth1 services and cluster services with roles through
 * TestUtils.interpretCli. The alarm tests store a generated JSON alarm list on a host, role or
 * service in one step, then read it back through getAlarmConfigForHealthTest inside a
 * rollback-only read transaction. testHealthDetailsPage adds two more clusters plus services and
 * roles so that descriptors have a subject, then renders each descriptor's details page and
 * collects failures by name. The role and service page helpers are public static and take the
 * factory, controller and session as arguments, so they use none of this class's instance state.
 */
package com.wellerix.server.web.cmf;

import static com.wellerix.cmon.MonitoringTypes.MASTER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.MGMT_SERVICEMONITOR_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.MGMT_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.AlarmConfigParamSpecTest;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseUtils;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.AlarmConfigException;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.DbRoleNameGenerator;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.wellerix.server.web.cmf.triggers.components.TriggersDaoTest;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpSession;

import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

public class HealthCheckControllerTest extends BaseTest {
  /**
   * Services made by testHealthDetailsPage are named prefix + service type + major version; for
   * example, HDFS with version 4 gives "test-srv-HDFS4". The role code relies on this to find the
   * service to put a role in.
   */
  private static final String SERVICE_PREFIX = "test-srv-";
  private final static Logger LOG = LoggerFactory.getLogger(HealthCheckControllerTest.class);

  /**
   * One controller is shared by every test: setUp creates it, cleanup destroys it, and no test
   * replaces it.
   */
  private static HealthCheckController controller;

  @BeforeClass
  public static void setUp() {
    // Runs once before any test. The entities scripted below stay for the whole class and are
    // looked up by name: m1 and mgmt1 in the redirect tests, foo, smon and mgmt1 in the alarm
    // tests.
    controller = new HealthCheckController();
    controller.initialize(emf, sdp, cp);
    controller.setViewFactory(viewFactory);
    controller.setHealthAdviceManager(healthAdviceManager);

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 1.1.1.2 /default",
        "createhost baz baz 1.1.1.3 /default",
        "createcluster cdh4 5",
        "createservice mgmt1 MGMT",
        "createservice auth1 AUTH",
        "createrole smon mgmt1 baz SERVICEMONITOR",
        "createservice hdfs1 HDFS cdh4",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice zookeeper1 ZOOKEEPER cdh4",
        "createrole zs1 zookeeper1 foo SERVER",
        "createservice hbase1 HBASE cdh4",
        "createrole m1 hbase1 foo MASTER",
        "createrole rs1 hbase1 foo REGIONSERVER",
        "createrole rs2 hbase1 foo REGIONSERVER",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zookeeper1 hbase1"
    ));
  }

  @AfterClass
  public static void cleanup() {
    // Destroys the shared controller once, after the last test in the class.
    controller.destroy();
  }

  /**
   * A bare mock with no stubbing, so any session call returns Mockito's default values.
   */
  private final HttpSession session = mock(HttpSession.class);

  @Test
  public void testGetHealthTestDescriptorByName() {
    // Looking up a known host test by its unique name must give back the very descriptor it came
    // from.
    HealthTestDescriptor healthTest = AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
        MonitoringTypes.HOST_SUBJECT_TYPE,
        HostTestDescriptors.HOST_CLOCK_OFFSET.getUniqueName());
    assertEquals(healthTest, HostTestDescriptors.HOST_CLOCK_OFFSET);
    // Check that alarms work, too.
    healthTest = AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
        MonitoringTypes.HOST_SUBJECT_TYPE, "alarm:catpants");
    // An alarm name nobody registered still gives a non-null descriptor, and that descriptor's
    // alarm name is the text after the "alarm:" prefix.
    assertNotNull(healthTest);
    assertEquals("catpants", healthTest.getAlarmName());
  }

  @Test
  public void testRoleRedirects() throws Exception {
    // A host health check name for the MASTER subject, asked for on the m1 role page, must produce
    // a redirect rather than a rendered page.
    View view = controller.roleInstanceHealthDetailsPage(
        session,
        getServiceId("hbase1"),
        getRoleId("m1"),
        0L,
        true,
        CommonTestDescriptors.getHostHealthCheck(MASTER_SUBJECT_TYPE).getUniqueName())
        .getView();
    assertTrue(view instanceof RedirectView);
  }

  @Test
  public void testServiceRedirects() throws Exception {
    // Likewise, the service monitor singleton-role check on the mgmt1 service page must redirect.
    View view = controller.serviceHealthDetailsPage(
        session,
        getServiceId("mgmt1"),
        0L,
        true,
        CommonTestDescriptors.getSingletonRoleCheck(
            MGMT_SUBJECT_TYPE,
            MGMT_SERVICEMONITOR_MONITOR_PARAMS).getUniqueName(),
        "")
        .getView();
    assertTrue(view instanceof RedirectView);
  }

  @Test
  public void testGetAlarmConfigForHost() throws AlarmConfigException {
    // Builds the alarm descriptor from the alarm name "alarm5"; it is checked against the stored
    // list below.
    HealthTestDescriptor healthTest =
        AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
            MonitoringTypes.HOST_SUBJECT_TYPE,
          AlarmHelper.getAlarmUniqueHealthTestName("alarm5"));
    // Set alarms on the host.
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    // Stores 20 generated alarm configs on host foo. The assertions below expect that list to hold
    // a trigger named alarm5 whose expression contains "m5".
    TriggersDaoTest.setAlarmsForHost("foo", alarmsConfigs);
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // Rollback-only and read-only, so nothing the lookup does is committed. The finally block
      // closes the manager even when an assertion fails.
      cmfEM.beginForRollbackAndReadonly();
      DbHost host = cmfEM.findHostByHostName("foo");
      // The controller finds the stored config that matches the descriptor. For the clock-offset
      // host test just below, which is not an alarm, it must return null.
      AlarmConfig alarmConfig = controller.getAlarmConfigForHealthTest(host, healthTest);
      assertNotNull(alarmConfig);
      assertEquals("alarm5", alarmConfig.getTriggerName());
      assertTrue(alarmConfig.getTriggerExpression().contains("m5"));
      // Try getting alarm configs for a different host test; should get null.
      assertEquals(
          null,
          controller.getAlarmConfigForHealthTest(
              host, AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(MonitoringTypes.HOST_SUBJECT_TYPE,
                HostTestDescriptors.HOST_CLOCK_OFFSET.getUniqueName())));
    } finally {
      cmfEM.close();
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  public void testGetAlarmConfigForRole() throws AlarmConfigException {
    // Built from MGMT/SERVICEMONITOR, the type of the smon role that holds the alarms.
    SubjectType subjectType = SubjectType.fromRoleType("MGMT", "SERVICEMONITOR");
    HealthTestDescriptor healthTest =
        AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
            subjectType,
          AlarmHelper.getAlarmUniqueHealthTestName("alarm5"));
    // Set alarms on the role.
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    // Same 20 generated configs, this time on the smon role instead of a host.
    TriggersDaoTest.setAlarmsForRole("smon", alarmsConfigs);
    // Try retrieving the alarm.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = cmfEM.findRoleByName("smon");
      AlarmConfig alarmConfig = controller.getAlarmConfigForHealthTest(role, healthTest);
      assertNotNull(alarmConfig);
      assertEquals("alarm5", alarmConfig.getTriggerName());
      assertTrue(alarmConfig.getTriggerExpression().contains("m5"));
      // Try getting alarm configs for a different health test; should get null.
      assertEquals(
          null,
          controller.getAlarmConfigForHealthTest(
              role, AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(MonitoringTypes.HOST_SUBJECT_TYPE,
                HostTestDescriptors.HOST_CLOCK_OFFSET.getUniqueName())));
      // Try getting alarm configs a role type that doesn't have alarm conf parameters
      // defined; should get null.
      DbRole mockRole = spy(role);
      // The spy overrides only getRoleType, so the same role reports a type with no alarm config
      // parameters, and the lookup is expected to return null for it.
      doReturn("unknown_role_type").when(mockRole).getRoleType();
      assertEquals(null, controller.getAlarmConfigForHealthTest(mockRole, healthTest));
    } finally {
      cmfEM.close();
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  public void testGetAlarmConfigForService() throws AlarmConfigException {
    SubjectType subjectType = SubjectType.fromServiceType("MGMT");
    HealthTestDescriptor healthTest =
        AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
            subjectType,
          AlarmHelper.getAlarmUniqueHealthTestName("alarm5"));
    // Set alarms on the service.
    String alarmsConfigs = AlarmConfigParamSpecTest.generateGoodAlarmConfigJson(20);
    // Same 20 generated configs, stored on the mgmt1 service.
    TriggersDaoTest.setAlarmsForService("mgmt1", alarmsConfigs);
    // Try retrieving the alarm.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = cmfEM.findServiceByName("mgmt1");
      AlarmConfig alarmConfig = controller.getAlarmConfigForHealthTest(service, healthTest);
      assertNotNull(alarmConfig);
      assertEquals("alarm5", alarmConfig.getTriggerName());
      assertTrue(alarmConfig.getTriggerExpression().contains("m5"));
      // Try getting alarm configs for a different health test; should get null.
      assertEquals(
          null,
          controller.getAlarmConfigForHealthTest(
              service,
              AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
                  MonitoringTypes.HOST_SUBJECT_TYPE,
                  HostTestDescriptors.HOST_CLOCK_OFFSET.getUniqueName())));
      // Try getting alarm configs a service type that doesn't have alarm conf parameters
      // defined; should get null.
      DbService mockService = spy(service);
      // As with the role, only the service type is overridden; the expected null means this lookup
      // also goes by service type.
      doReturn("unknown_role_type").when(mockService).getServiceType();
      assertEquals(null, controller.getAlarmConfigForHealthTest(mockService, healthTest));
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testDeprecatedHealthTest() throws AlarmConfigException {
    String healthTestName = "unknown_health_test";
    // A name no descriptor knows yields a placeholder descriptor carrying the deprecated-test
    // description key instead of a null.
    HealthTestDescriptor healthTest =
        AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
            MonitoringTypes.HOST_SUBJECT_TYPE, healthTestName);
    // Makes sure we're serving the deprecated health test description
    assertEquals("health.test.deprecated.description", healthTest.getDescriptionKey().key);
    // Advice for that unknown name must still be built, with a fixed "Unknown health test named"
    // title and the name in its body.
    HealthAdvice advice = controller.getAdviceForAlarm(
        "entity", healthTestName, healthTest.getSubjectScope());
    assertEquals("Unknown health test named " + healthTestName, advice.getTitle());
    assertTrue(advice.getAdvice().contains(healthTestName));
  }

  @Test
  public void testHealthDetailsPage() throws IOException {
    Set<SubjectType> subjectsSeen = Sets.newHashSet();
    // Some service types have separate role types added with them.
    subjectsSeen.add(MGMT_SUBJECT_TYPE);
    // These two subject types are already covered by setUp's mgmt1 service and smon role, so both
    // loops below skip them.
    subjectsSeen.add(SERVICEMONITOR_SUBJECT_TYPE);

    // Create a cluster for each of CDH4 and CDH5.

    // First create hosts that will be used for roles;
    // need some for CDH4 and some for CDH5.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    String servicePrefix = SERVICE_PREFIX;
    int hostIndex = 0;
    List<DbHost> allHosts;
    List<DbHost> hostsCdh5;
    List<DbHost> hostsCdh4;
    try {
      cmfEM.begin();
      // Commits 20 hosts. The first 10 take CDH5 roles and the last 10 take CDH4 roles; both
      // subList views have 10 entries.
      allHosts = TestClusterSetupUtils.setupHosts(20, cmfEM.getHostsConfigProvider(), cmfEM);
      cmfEM.commit();
      hostsCdh5 = allHosts.subList(0, 10);
      hostsCdh4 = allHosts.subList(10, allHosts.size());
    } finally {
      cmfEM.close();
    }
    String cdh5Name = "test-cdh5";
    String cdh4Name = "test-cdh4";
    // Two new clusters at the latest CDH4 and CDH5 releases, which isSubjectTestable later
    // compares with each subject's applicable releases.
    TestUtils.interpretCli(sdp, ImmutableList.of(TestUtils.createClusterStringFullyVersioned(
        cdh4Name, CdhReleases.LATEST_CDH4_RELEASE.getVersion().toString())));
    TestUtils.interpretCli(sdp, ImmutableList.of(TestUtils.createClusterStringFullyVersioned(
        cdh5Name, CdhReleases.LATEST_CDH5_RELEASE.getVersion().toString())));

    // Create a service for each test subject.
    for (HealthTestDescriptor descriptor : AllTestDescriptors.getAll()) {
      SubjectType subjectType = descriptor.getSubjectScope();

      // First pass: service subject types only, each handled once, with one service per cluster
      // version the subject applies to.
      if (!subjectType.isServiceSubjectType()) {
        continue;
      }

      // Only make one service for any health test with a certain subject type
      if (subjectsSeen.contains(subjectType)) {
        continue;
      }

      // Create a service for each version of the cluster that the test applies to.
      // If the test applies to multiple versions, create multiple services.
      createServiceForClusterIfPossible(subjectType, 4, cdh4Name);
      // Creates none, one or both services, depending on which major versions the subject's range
      // contains.
      createServiceForClusterIfPossible(subjectType, 5, cdh5Name);

      subjectsSeen.add(subjectType);
    }

    // For each health test, create a role compatible with that test.
    for (HealthTestDescriptor descriptor : AllTestDescriptors.getAll()) {
      SubjectType subjectType = descriptor.getSubjectScope();

      // Second pass: role subject types not yet covered. A role type is marked seen even when no
      // branch below matches, so it gets no role.
      if (!subjectType.isRoleSubjectType() || subjectsSeen.contains(subjectType)) {
        continue;
      }

      String serviceType = subjectType.getAssociatedServiceType();
      String roleType = subjectType.getAssociatedRoleType();

      // The branches are tried in order CDH4, CDH5, then MGMT, so a subject that applies to both
      // CDH4 and CDH5 gets only a CDH4 role.
      Set<Release> applicableVersions = ReleaseUtils.getMajorReleasesInRange(
          subjectType.getApplicableReleaseRange());

      // Make a role of the subject for the first matching major version of the
      // cluster it applies to.
      if (applicableVersions.contains(CdhReleases.CDH4_0_0)) {
        // Hosts are picked round-robin modulo 10, so hostIndex 13 gives hostsCdh4 entry 3. The
        // service name matches the one the first pass built for version 4, which places the role
        // in that service.
        String hostId = hostsCdh4.get(hostIndex % hostsCdh5.size()).getHostId();
        String serviceName = servicePrefix + serviceType + 4;
        TestUtils.createRole(
            emf,
            sdp,
            DbRoleNameGenerator.generate(serviceName, roleType, hostId),
            serviceName,
            hostId,
            roleType);
      } else if (applicableVersions.contains(CdhReleases.CDH5_0_0)) {
        // Same as above for CDH5, using the first 10 hosts and the version-5 service name.
        String hostId = hostsCdh5.get(hostIndex % hostsCdh5.size()).getHostId();
        String serviceName = servicePrefix + serviceType + 5;
        TestUtils.createRole(
            emf,
            sdp,
            DbRoleNameGenerator.generate(serviceName, roleType, hostId),
            serviceName,
            hostId,
            roleType);
      } else if (applicableVersions.contains(CmReleases.MGMT)) {
        // Non-cluster roles go into the existing auth1 or mgmt1 service.
        String hostId = hostsCdh5.get(hostIndex % hostsCdh5.size()).getHostId();
        // Non-cluster role subjects take a CDH5-list host and go into auth1 or mgmt1 from setUp.
        if (serviceType.equals("AUTH")) {
          String serviceName = "auth1";
          TestUtils.createRole(
              emf,
              sdp,
              DbRoleNameGenerator.generate(serviceName, roleType, hostId),
              serviceName,
              hostId,
              roleType);
        } else if (serviceType.equals("MGMT")) {
          String serviceName = "mgmt1";
          TestUtils.createRole(
              emf,
              sdp,
              DbRoleNameGenerator.generate(serviceName, roleType, hostId),
              serviceName,
              hostId,
              roleType);
        } else {
          // Stops the test for any other non-cluster service type, since no service exists to hold
          // the role.
          fail("Unknown non-cluster service type " + serviceType);
        }
      }
      subjectsSeen.add(subjectType);
      // Advances once for each role subject type processed, which spreads roles across hosts.
      hostIndex += 1;
    }

    // Try to access each health details page based on type.
    StringBuilder failedTests = new StringBuilder();
    // Third pass: every descriptor, including those whose subject types were skipped above, is
    // rendered once.
    for (HealthTestDescriptor descriptor : AllTestDescriptors.getAll()) {
      SubjectType subjectType = descriptor.getSubjectScope();

      // First, check that there is a cluster of a CDH version the test applies to.
      if (!isSubjectTestable(subjectType, emf)) {
        LOG.warn("This test has no cluster with CDH version to match: " +
                 "Subject type: " + subjectType.toString());
        continue;
      }

      // Only Exceptions are caught and recorded. AssertionErrors from fail or from the helpers'
      // assertTrue are Errors, so they escape and end the test at once.
      try {
        // Different descriptor types have to be tested differently.
        if (subjectType.isRoleSubjectType()) {
          testRoleHealthDetailsPage(descriptor);
        } else if (subjectType.isServiceSubjectType()) {
          testServiceHealthDetailsPage(descriptor);
        } else if (subjectType.isHostSubjectType()) {
          // Host pages keep the round-robin over the CDH5 hosts, with hostIndex carrying on from
          // the role pass.
          testHostHealthDetailsPage(descriptor, hostsCdh5.get(hostIndex % hostsCdh5.size()));
        } else {
          fail("We should add a test to support this type of descriptor");
        }
      } catch (Exception ex) {
        LOG.error("Failed to generate health details page for health check: " +
                  descriptor.getUniqueName(), ex);
        // Names are appended with no separator. The final assertion passes only when nothing was
        // appended, and on failure its message shows the failed names run together.
        failedTests.append(descriptor.getUniqueName());
      }
      hostIndex += 1;
    }
    assertEquals("", failedTests.toString());
  }

  private void createServiceForClusterIfPossible(
      SubjectType subjectType, long serviceVersion, String clusterName) {
    String serviceType = subjectType.getAssociatedServiceType();
    // Maps the major version, 4 or 5, to its release and creates the service only when that
    // release is in the subject's applicable range.
    Release release = ReleaseUtils.getReleaseForMajorVersion(serviceVersion);
    Set<Release> applicableVersions = ReleaseUtils.getMajorReleasesInRange(
        subjectType.getApplicableReleaseRange());
    if (applicableVersions.contains(release)) {
      TestUtils.createService(
          emf,
          sdp,
          SERVICE_PREFIX + serviceType + serviceVersion,
          serviceType,
          clusterName);
    }
  }

  private void testHostHealthDetailsPage(HealthTestDescriptor descriptor, DbHost dbHost)
    throws IOException {
    // Renders a host page at the current time and ignores the result. The test only requires that
    // no exception is thrown.
    controller.hostHealthDetailsPage(
      session, dbHost.getId().toString(), Instant.now().getMillis(), true,
      descriptor.getUniqueName());
  }

  /**
   * Renders the health details page of the descriptor on the first service of its
   * subject's service type.
   */
  private void testServiceHealthDetailsPage(HealthTestDescriptor descriptor) throws IOException {
    testServiceHealthDetailsPage(emf, descriptor, controller, session);
  }

  public static void testServiceHealthDetailsPage(
      EntityManagerFactory emf, HealthTestDescriptor descriptor,
      HealthCheckController controller, HttpSession session)
    throws IOException {
    SubjectType subjectType = descriptor.getSubjectScope();
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    List<DbService> serviceCandidates;
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Takes the first service of the subject's service type. Only its id is used after the read
      // transaction closes, so rendering happens outside that transaction.
      serviceCandidates = cmfEM.findServicesByType(subjectType.getAssociatedServiceType());
      assertTrue(serviceCandidates.size() > 0);
    } finally {
      cmfEM.close();
    }
    DbService service = serviceCandidates.get(0);
    controller.serviceHealthDetailsPage(
        session, service.getId().toString(), Instant.now().getMillis(), true,
        descriptor.getUniqueName(),
        null);
  }

  private void testRoleHealthDetailsPage(HealthTestDescriptor descriptor) throws IOException {
    testRoleHealthDetailsPage(emf, descriptor, controller, session);
  }

  private static boolean isSubjectTestable(SubjectType subjectType, EntityManagerFactory emf) {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
      // Every cluster counts here, including setUp's cluster as well as the two created in
      // testHealthDetailsPage.
      List<DbCluster> clusters = em.findAllClusters();

      // Find out if any of the applicable releases are release families of the clusters'
      // releases.
      return subjectType.getApplicableReleases().stream()
          .anyMatch(release -> clusters.stream()
              .map(DbCluster::getCdhVersion)
              .anyMatch(cdh -> cdh.majorMinor().equals(release.majorMinor())));
    } finally {
      em.close();
    }
  }

  public static void testRoleHealthDetailsPage(
      EntityManagerFactory emf,
      HealthTestDescriptor descriptor,
      HealthCheckController controller,
      HttpSession session)
    throws IOException {
    SubjectType subjectType = descriptor.getSubjectScope();
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    List<DbRole> roleCandidates;
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Roles are matched by both service type and role type. The assertion message names the pair
      // when no role exists.
      roleCandidates = cmfEM.findRolesByType(
          subjectType.getAssociatedServiceType(),
          subjectType.getAssociatedRoleType());
      assertTrue(
          "Role type: " + subjectType.getAssociatedRoleType() +
          " for service type:" + subjectType.getAssociatedServiceType() + " is missing.",
        roleCandidates.size() > 0);
    } finally {
      cmfEM.close();
    }
    DbRole role = roleCandidates.get(0);
    // The page needs both the role's own id and its service's id, and both are read from the first
    // candidate.
    controller.roleInstanceHealthDetailsPage(
        session,
        role.getService().getId().toString(),
        role.getId().toString(),
        Instant.now().getMillis(),
        true,
        descriptor.getUniqueName());
  }

  /**
   * Looks the service up by name in a read-only transaction and returns its id as a string for the
   * controller's page methods.
   */
  private String getServiceId(String serviceName) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = cmfEM.findServiceByName(serviceName);
      return service.getId().toString();
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Same as getServiceId, for roles looked up by role name.
   */
  private String getRoleId(String roleName) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = cmfEM.findRoleByName(roleName);
      return role.getId().toString();
    } finally {
      cmfEM.close();
    }
  }

}
