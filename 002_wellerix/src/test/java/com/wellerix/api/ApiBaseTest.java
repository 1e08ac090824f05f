/*
 * Base for tests of the remote API: before any test in a subclass runs, it replaces the DAO
 * factory singleton with a Mockito spy, wires the shared test managers into it, registers an
 * authorizer bean, starts a test server and keeps a client proxy to its root resource. After the
 * class finishes, it closes the proxy, stops the server and puts the real factory back. Subclasses
 * can stub the spy's status provider to return canned host, role and service status and health
 * results, then check API output against those canned results. Helpers compare or fill
 * configuration lists, build a mocked HBase object factory, and check a returned command against
 * its stored arguments.
 */
package com.wellerix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHealthCheck;
import com.wellerix.api.test.ApiTestServer;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseAdmin;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.HConnection;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.SnapshotInfo;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMaintenanceModeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.firehose.nozzle.AvroServiceStatus;
import com.wellerix.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostNTPStatus;
import com.wellerix.cmon.kaiser.HostOvercommitMemoryMode;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.HealthReportHelperTest;
import com.wellerix.server.web.cmf.StatusProvider;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.util.ReflectionUtils;

/**
 * Base class for API tests. Sets up a test API server and provides a proxy
 * to its root resource for subclasses to use.
 */
public abstract class ApiBaseTest extends BaseTest {

  /**
   * Proxy created by the test server in setupAPI; stays null until setup reaches that point and is
   * cleared again in shutdownAPI.
   */
  private static ApiRootResourceInternal REMOTE_ROOT_RESOURCE;
  private static ApiTestServer SERVER;

  /**
   * Captured when the class loads, before setupAPI replaces the singleton, so shutdownAPI can
   * restore the unwrapped instance.
   */
  private static final ScmDAOFactory REAL_SCM_DAO_FACTORY =
    ScmDAOFactory.getSingleton();

  @BeforeClass
  public static void setupAPI() throws Exception {
    // The singleton must be a spy and not the real object: setupMockStatusProvider later stubs
    // newStatusProvider on whatever getSingleton returns, and Mockito can only stub methods on a
    // mock or spy.
    ScmDAOFactory scmDAOFactory = spy(REAL_SCM_DAO_FACTORY);
    // Installed before the server is built, so the server and every later getSingleton call see
    // the spy.
    ScmDAOFactory.setSingletonForTesting(scmDAOFactory);
    scmDAOFactory.initialize(sdp);

    // Set appropriate managers in ScmDaoFactory
    initializeAutoWiredBean(scmDAOFactory, "htm", hostTemplateManager);
    // Each field name must match a field declared directly on ScmDAOFactory; a mismatch fails the
    // whole setup with the RuntimeException thrown by initializeAutoWiredBean.
    initializeAutoWiredBean(scmDAOFactory, "trialMgr", tm);
    initializeAutoWiredBean(scmDAOFactory, "currentUserMgr", currentUserMgr);
    initializeAutoWiredBean(scmDAOFactory, "licenseMgr", licenseMgr);
    initializeAutoWiredBean(scmDAOFactory, "daoImplUtils", daoImplUtils);
    initializeAutoWiredBean(scmDAOFactory, "cmss", cmss);
    initializeAutoWiredBean(scmDAOFactory, "sessionRegistry", sr);

    // Register the authorizer as a bean
    appCtxUtil.addBean("authorizer", new Authorizer(shr,
        emf,
        scmParamTrackerStore,
        currentUserMgr));

    // The authorizer bean is added to the application context before the server is constructed, so
    // the server can find it when it starts.
    SERVER = new ApiTestServer(currentUserMgr, fm, ctx);

    REMOTE_ROOT_RESOURCE = SERVER.newProxy();
    sdp.getParcelUpdateService().initialize();
  }

  /**
   * Returns the oldest supported cluster version.
   */
  protected static ApiClusterVersion getOldestSupportedVersion() {
    return ApiClusterVersion.CDH5;
  }

  /**
   * Looks the field up by name on ScmDAOFactory itself, so inherited fields are not found; the spy
   * is an instance of ScmDAOFactory, so the field exists on it and can be set there.
   */
  private static void initializeAutoWiredBean(ScmDAOFactory scmDAOFactory,
      String field, Object bean) {
    Field htmField;
    try {
      htmField = ScmDAOFactory.class.getDeclaredField(field);
      // Needed because the target fields are normally private and filled in by the container, not
      // by a setter.
      htmField.setAccessible(true);
      ReflectionUtils.setField(htmField, scmDAOFactory, bean);
    } catch (NoSuchFieldException ex) {
      throw new RuntimeException("Unable to initialize field " + field, ex);
    }
  }

  @AfterClass
  public static void shutdownAPI() {
    // Each resource is checked for null so cleanup still runs when setupAPI failed partway
    // through, and each is cleared so a second call does nothing.
    if (REMOTE_ROOT_RESOURCE != null) {
      ClouderaManagerClientBuilder.closeClient(REMOTE_ROOT_RESOURCE);
      REMOTE_ROOT_RESOURCE = null;
    }
    if (SERVER != null) {
      SERVER.stop();
      SERVER = null;
    }
    // Restores the real factory so later test classes do not inherit the spy or its stubbed status
    // provider.
    ScmDAOFactory.setSingletonForTesting(REAL_SCM_DAO_FACTORY);
  }

  /**
   * Gets the root resource proxy. May be used by subclasses.
   */
  protected static ApiRootResourceInternal getRootProxy() {
    return REMOTE_ROOT_RESOURCE;
  }

  /**
   * Requires setupAPI to have run, because doReturn().when() fails on a factory that is not a spy.
   */
  protected static void setupMockStatusProvider() {
    ScmDAOFactory spyDaoFactory = ScmDAOFactory.getSingleton();
    // A real provider is created before the stub is in place and is then wrapped in a spy; after
    // this, every newStatusProvider call returns that same spy.
    StatusProvider statusProvider = spyDaoFactory.newStatusProvider();
    final StatusProvider spyStatusProvider = spy(statusProvider);
    // doReturn is used instead of when(...) so the real newStatusProvider is not invoked again
    // while stubbing.
    doReturn(spyStatusProvider).when(spyDaoFactory).newStatusProvider();
    doAnswer(new Answer<StatusProvider.Response>() {
      @Override
      public StatusProvider.Response answer(InvocationOnMock invocation) {
        // Argument index 1 is the Request, matching the second matcher in the getStatus stub
        // below.
        StatusProvider.Request request =
            (StatusProvider.Request) invocation.getArguments()[1];
        return getMockStatusProviderResponse(request);
      }
    }).when(spyStatusProvider).getStatus(
        any(ServiceHandlerRegistry.class),
        any(StatusProvider.Request.class),
        any(Instant.class),
        anyBoolean());
  }

  /**
   * Same wiring as setupMockStatusProvider, but each getStatus call returns a new bare mock, so
   * its unstubbed getters give Mockito default values instead of canned status.
   */
  protected static void setupMockStatusProviderNoChecks() {
    ScmDAOFactory spyDaoFactory = ScmDAOFactory.getSingleton();
    StatusProvider statusProvider = spyDaoFactory.newStatusProvider();
    final StatusProvider spyStatusProvider = spy(statusProvider);
    doReturn(spyStatusProvider).when(spyDaoFactory).newStatusProvider();
    doAnswer(new Answer<StatusProvider.Response>() {
      @Override
      public StatusProvider.Response answer(InvocationOnMock invocation) {
        return mock(StatusProvider.Response.class);
      }
    }).when(spyStatusProvider).getStatus(
        any(ServiceHandlerRegistry.class),
        any(StatusProvider.Request.class),
        any(Instant.class),
        anyBoolean());
  }

  /**
   * For the objects in 'request', generate the corresponding status and, if
   * requested, health reports. Each object gets two health tests: one green
   * and one red but suppressed. The hosts are all commissioned, green and in
   * maintenance; the roles are all commissioned, green, running and have
   * stale configuration; the services are green, running and in maintenance.
   */
  protected static StatusProvider.Response getMockStatusProviderResponse(
      StatusProvider.Request request) {
    // The six maps are stubbed into the mock while still empty and filled afterwards; this works
    // because the getters return these same map instances.
    StatusProvider.Response response = mock(StatusProvider.Response.class);

    Map<DbHost, HostStatus> hosts = Maps.newHashMap();
    Map<DbRole, RoleStatus> roles = Maps.newHashMap();
    Map<DbService, ServiceStatus> services = Maps.newHashMap();
    Map<DbHost, AvroHealthReport> hostReports = Maps.newHashMap();
    Map<DbRole, AvroHealthReport> roleReports = Maps.newHashMap();
    Map<DbService, AvroHealthReport> serviceReports = Maps.newHashMap();
    doReturn(hosts).when(response).getHosts();
    doReturn(roles).when(response).getRoles();
    doReturn(services).when(response).getServices();
    doReturn(hostReports).when(response).getHostReports();
    doReturn(roleReports).when(response).getRoleReports();
    doReturn(serviceReports).when(response).getServiceReports();

    // A false value becomes a green, unsuppressed result and a true value becomes a red,
    // suppressed result (see newTestAvroHealthResults). Here the agent log free-space test is
    // green and the clock-offset test is red and suppressed.
    final Map<String, Boolean> hostTests =
            (new ImmutableMap.Builder<String, Boolean>())
                    .put(HostTestDescriptors.HOST_AGENT_LOG_DIRECTORY_FREE_SPACE
                            .getUniqueName(), false)
                    .put(HostTestDescriptors.HOST_CLOCK_OFFSET.getUniqueName(), true)
                    .build();

    for (DbHost host : request.hosts) {
      HostStatus hostStatus =
          HostStatus.createHostStatus(AvroHostStatus.newBuilder()
              .setCommissionState(CommissionState.COMMISSIONED.ordinal())
              .setHostHealthSummary(Summary.GREEN.value)
              .setMaintenanceModeStatus(AvroMaintenanceModeStatus.newBuilder()
                      .setInActualMaintenanceMode(true)
                      .setInEffectiveMaintenanceMode(true)
                      .build()
              )
              .setHostHealthSummary(Summary.GREEN.value)
              .setNtpStatus(HostNTPStatus.RUNNING.value)
              .setOvercommitMemory(HostOvercommitMemoryMode.NO_CHECK.value)
              .setHealthResults(newTestAvroHealthResults(hostTests))
              .build());
      hosts.put(host, hostStatus);
    }

    for (DbRole role : request.roles) {
      // Built per role because the check names depend on the role's service type and role type. If
      // both helpers returned the same name, ImmutableMap.Builder.build would throw on the
      // duplicate key.
      Map<String, Boolean> roleTests =
              (new ImmutableMap.Builder<String, Boolean>())
                      .put(getRoleProcessHealthCheckName(role), false)
                      .put(getRoleHeapDumpDirHealthCheckName(role), true)
                      .build();
      RoleStatus roleStatus =
              RoleStatus.createRoleStatus(AvroRoleStatus.newBuilder()
                      .setRoleHealthSummary(Summary.GREEN.value)
                      .setHealthResults(newTestAvroHealthResults(roleTests))
                      .setScmRoleState(RoleState.RUNNING.value)
                      .setProcessState(ProcessState.RUNNING.value)
                      .setConfigStalenessStatus(ConfigStalenessStatus.STALE.ordinal())
                      .setMaintenanceModeStatus(AvroMaintenanceModeStatus.newBuilder()
                              .setInActualMaintenanceMode(false)
                              .setInEffectiveMaintenanceMode(false)
                              .build()
                      )
                      .setCommissionState(CommissionState.COMMISSIONED.ordinal())
              .build());
      roles.put(role, roleStatus);
    }

    for (DbService service : request.services) {
      // Uses only the first two applicable descriptors. A service type with fewer than two throws
      // IndexOutOfBoundsException, and two equal names make build throw on the duplicate key.
      List<String> serviceTestNames = getServiceTestNames(service);
      final Map<String, Boolean> serviceTests =
              (new ImmutableMap.Builder<String, Boolean>())
                      .put(serviceTestNames.get(0), false)
                      .put(serviceTestNames.get(1), true)
                      .build();
      AvroMaintenanceModeStatus maintainanceModeStatus = new AvroMaintenanceModeStatus();
      maintainanceModeStatus.setInActualMaintenanceMode(true);
      maintainanceModeStatus.setInEffectiveMaintenanceMode(true);
      ServiceStatus serviceStatus =
              ServiceStatus.createServiceStatus(AvroServiceStatus.newBuilder()
                      .setConfigStalenessStatus(ConfigStalenessStatus.STALE_REFRESHABLE.ordinal())
                      .setMaintenanceModeStatus(maintainanceModeStatus)
                      .setHealthResults(newTestAvroHealthResults(serviceTests))
                      .setScmServiceState(ServiceState.RUNNING.value)
                      .setServiceHealthSummary(HealthTestResult.Summary.GREEN.value)
              .build());
      services.put(service, serviceStatus);
    }

    // Without this flag the three report maps stay empty, not null, so callers see no reports
    // rather than a failure.
    if (request.includeHealthReports) {
      for (DbHost host : request.hosts) {
        AvroHealthReport report = HealthReportHelperTest.getTestHealthReport(hostTests);
        hostReports.put(host, report);
      }
      for (DbRole role : request.roles) {
        // Rebuilt with the same names as in the status loop, so each report covers the same two
        // tests as that object's status.
        Map<String, Boolean> roleTests =
                (new ImmutableMap.Builder<String, Boolean>())
                        .put(getRoleProcessHealthCheckName(role), false)
                        .put(getRoleHeapDumpDirHealthCheckName(role), true)
                        .build();
        AvroHealthReport report = HealthReportHelperTest.getTestHealthReport(roleTests);
        roleReports.put(role, report);
      }
      for (DbService service : request.services) {
        List<String> serviceTestNames = getServiceTestNames(service);
        final Map<String, Boolean> serviceTests =
                (new ImmutableMap.Builder<String, Boolean>())
                        .put(serviceTestNames.get(0), false)
                        .put(serviceTestNames.get(1), true)
                        .build();
        AvroHealthReport report = HealthReportHelperTest.getTestHealthReport(serviceTests);
        serviceReports.put(service, report);
      }
    }
    return response;
  }

  protected static void verifyHealthChecksFromMockStatusProvider(
      List<ApiHealthCheck> healthChecks, boolean expectHealthExplanation) {
    // Expects exactly the two checks produced by the canned response. XOR passes only when exactly
    // one is suppressed: the red one gives true ^ the green one gives false, which is true. It
    // does not depend on the order of the two checks.
    assertEquals(2, healthChecks.size());
    ApiHealthCheck healthCheck1 = healthChecks.get(0);
    ApiHealthCheck healthCheck2 = healthChecks.get(1);
    if (expectHealthExplanation) {
      assertNotNull(healthCheck1.getExplanation());
      assertNotNull(healthCheck2.getExplanation());
    } else {
      assertNull(healthCheck1.getExplanation());
      assertNull(healthCheck2.getExplanation());
    }
    assertTrue(healthCheck1.getSuppressed() ^ healthCheck2.getSuppressed());
  }

  /**
   * Sorts each test into one of the two maps by its flag: true becomes RED in the suppressed map,
   * false becomes GREEN in the results map. For the host tests this gives results {free-space:
   * GREEN} and suppressed {clock offset: RED}. An empty input leaves both maps empty but still
   * set.
   */
  private static AvroHealthResults newTestAvroHealthResults(
          Map<String, Boolean> tests) {
    AvroHealthResults avroHealthResults = new AvroHealthResults();
    Map<String, AvroStatusHealthTestResult> healthResultsMap = Maps.newHashMap();
    Map<String, AvroStatusHealthTestResult> suppressedHealthResultsMap = Maps.newHashMap();
    // The maps are attached before they are filled; entries added later still show up because the
    // same map instances are held.
    avroHealthResults.setResults(healthResultsMap);
    avroHealthResults.setSuppressedResults(suppressedHealthResultsMap);
    for (Map.Entry<String, Boolean> entry : tests.entrySet()) {
      AvroStatusHealthTestResult avroHealthTestResult = new AvroStatusHealthTestResult();
      if (entry.getValue()) {
        avroHealthTestResult.setSummary(Summary.RED.value);
        suppressedHealthResultsMap.put(entry.getKey(), avroHealthTestResult);
      } else {
        avroHealthTestResult.setSummary(Summary.GREEN.value);
        healthResultsMap.put(entry.getKey(), avroHealthTestResult);
      }
    }
    return avroHealthResults;
  }

  private static String getRoleProcessHealthCheckName(DbRole role) {
    // Maps the role to its health subject type; the heap-dump helper below uses the same mapping,
    // so both names refer to one subject.
    SubjectType subjectType = SubjectType.fromRoleType(
            role.getService().getServiceType(),
            role.getRoleType());
    return CommonTestDescriptors.getProcessHealthCheck(subjectType).getUniqueName();
  }

  private static String getRoleHeapDumpDirHealthCheckName(DbRole role) {
    SubjectType subjectType = SubjectType.fromRoleType(
            role.getService().getServiceType(),
            role.getRoleType());
    return CommonTestDescriptors
            .getHeapDumpDirectoryFreeSpaceHealthCheck(subjectType)
            .getUniqueName();
  }

  /**
   * Returns unique names in the order getApplicableDescriptors gives them, which decides which two
   * tests the canned service response uses.
   */
  private static List<String> getServiceTestNames(DbService service) {
    SubjectType subjectType = SubjectType.fromServiceType(
            service.getServiceType());
    List<HealthTestDescriptor> testDescriptors =
            AllTestDescriptors.getApplicableDescriptors(
                    new HealthTestSubject(subjectType,
                            service.getName(),
                            service.getServiceVersion()));
    List<String> testNames = Lists.newArrayList();
    for (HealthTestDescriptor testDescriptor : testDescriptors) {
      testNames.add(testDescriptor.getUniqueName());
    }

    return testNames;
  }

  protected void checkConfig(ApiConfigList expected, ApiConfigList actual) {
    checkConfig(expected, actual, Collections.<String, String>emptyMap());
  }

  /**
   * Each actual entry whose name appears in expected must carry the special default for that name
   * if one is given, otherwise the expected entry's default value. The final count check also
   * requires every actual name to appear in expected: for expected {a,b,c}, actual {a,b} gives
   * found 2 of 2 and passes, while actual {a,d} gives 1 of 2 and fails.
   */
  protected void checkConfig(ApiConfigList expected, ApiConfigList actual,
      Map<String, String> specialDefaults) {
    Map<String, ApiConfig> expectedConfigByName = Maps.newHashMap();
    // If expected holds a name more than once, the last entry wins.
    for (ApiConfig old : expected) {
      expectedConfigByName.put(old.getName(), old);
    }

    int found = 0;
    for (ApiConfig entry : actual) {
      ApiConfig old = expectedConfigByName.get(entry.getName());
      if (old != null) {
        if (specialDefaults.containsKey(entry.getName())) {
          assertEquals(specialDefaults.get(entry.getName()), entry.getValue());
        } else {
          assertEquals(old.getDefaultValue(), entry.getValue());
        }
        found++;
      }
    }
    assertEquals(actual.getConfigs().size(), found);
  }

  protected void populateConfig(ApiConfigList template,
      ApiConfigList target) {
    populateConfig(template, target, Collections.<String, String>emptyMap());
  }

  /**
   * Checks that template values are unset unless a special default is listed for that name, then
   * copies each entry that has a default into target, using the default as the value. The final
   * assertion counts entries target already held, so it fails only if target ends up empty.
   */
  protected void populateConfig(ApiConfigList template,
      ApiConfigList target, Map<String, String> specialDefaults) {
    for (ApiConfig entry : template) {
      if (specialDefaults.containsKey(entry.getName())) {
        assertEquals(specialDefaults.get(entry.getName()), entry.getValue());
      } else {
        assertNull(entry.getValue());
      }
      // Entries without a default are skipped, so target never receives a null value from this
      // method.
      if (entry.getDefaultValue() != null) {
        ApiConfig newEntry = new ApiConfig(entry.getName(), entry.getDefaultValue());
        target.add(newEntry);
      }
    }
    assertFalse(target.getConfigs().isEmpty());

  }

  /**
   * Wraps the fixed array in an Answer that returns the same array on every call, then delegates
   * to the Answer-based overload.
   */
  protected CdhHbaseObjectFactory createMockHBaseFactory(
      HTableDescriptor[] tables, HBaseSnapshotDescriptor[] snapshots,
      final HBaseSnapshotDescriptor[] remoteSnapshots) throws IOException {
    Answer<HBaseSnapshotDescriptor[]> remoteSnapshotsAnswer =
        new Answer<HBaseSnapshotDescriptor[]>() {

      @Override
      public HBaseSnapshotDescriptor[] answer(InvocationOnMock invocation)
          throws Throwable {
        return remoteSnapshots;
      }
    };
    return createMockHBaseFactory(tables, snapshots, remoteSnapshotsAnswer);
  }

  protected CdhHbaseObjectFactory createMockHBaseFactory(
      HTableDescriptor[] tables, HBaseSnapshotDescriptor[] snapshots,
      Answer<HBaseSnapshotDescriptor[]> remoteSnapshotsAnswer)
          throws IOException {
    // Only listTables(false) is stubbed; a call with true falls through to the mock's default,
    // which is null for an array.
    HBaseAdmin admin = mock(HBaseAdmin.class);
    when(admin.listTables(false)).thenReturn(tables);
    when(admin.listSnapshots()).thenReturn(snapshots);

    SnapshotInfo snapshotInfo = mock(SnapshotInfo.class);
    // An Answer is used instead of a fixed return value so callers can vary the remote snapshots
    // from call to call.
    when(snapshotInfo.getSnapshotList(any(String.class),
        (ImmutableMap<String, String>) anyObject())).thenAnswer(
            remoteSnapshotsAnswer);

    HConnection conn = mock(HConnection.class);

    CdhHbaseObjectFactory factory = mock(CdhHbaseObjectFactory.class);
    // Chains the mocks: any getConnection call returns conn, whose getAdmin returns the stubbed
    // admin, so code under test reaches the listed tables and snapshots through the factory.
    when(factory.getConnection((ImmutableMap<String, String>) anyObject()))
        .thenReturn(conn);
    when(conn.getAdmin()).thenReturn(admin);
    when(factory.getSnapshotInfo()).thenReturn(snapshotInfo);

    return factory;
  }

  /**
   * Verifies that the given ApiCommand has the expected name and that the
   * stored command with its ID has the given command arguments.
   */
  protected void validateCmd(ApiCommand apiCmd, String expCmdName,
      final CmdArgs expCmdArgs) {
    // The name is checked against the API object directly; the arguments can only be checked
    // against the stored command.
    assertEquals(expCmdName, apiCmd.getName());
    // Run in a transaction that is rolled back, so the lookup leaves no changes behind for later
    // tests.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = cmfEM.findCommand(apiCmd.getId());
        CmdArgs args = CommandUtils.getCmdArguments(cmd);
        // Compares with equals, so the expected CmdArgs must compare equal to what CommandUtils
        // reads back from the stored command.
        assertEquals(expCmdArgs, args);
      }
    });
  }
}
