/*
 * Checks that the host-statistics collection command builds the expected work for several cluster
 * layouts, comparing each result against a named fixture. Each test uses the fluent
 * TestCaseBuilder to choose a release, optional MGMT and CDSW_ECHO services, the command arguments
 * and a fixture name. build() creates an inner TestCase whose constructor immediately builds the
 * mock cluster and stubs sdp. collectSupportBundle then runs constructWork on a spy of the command
 * and passes the work to testCmdWorkConstruction. The clock is pinned before each test and
 * restored afterwards, so the built work does not depend on when the test runs.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class GlobalCollectHostStatisticsCommandMockTest extends CmdWorkConstructionBaseTest {

  // Fixed time range that the support bundle fixtures are generated against.
  private static final Instant DEFAULT_END_INSTANT = new Instant().withMillis(1503212400000L);
  /**
   * DEFAULT_START_INSTANT is earlier than DEFAULT_END_INSTANT; testVanilla passes null for the
   * start and sets only this end instant.
   */
  private static final Instant DEFAULT_START_INSTANT = new Instant().withMillis(1484899200000L);

  /**
   * Runs once before any test, loading the CSD bundles from the build output into the mock base so
   * that the TestCase setup can use sdp and the services it knows.
   */
  @BeforeClass
  public static void setup() throws Exception {
    // get the internal CSDs in target/classes/csd
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  @Before
  public void before() {
    // this will make the test time independent from the actual system time so the tests are
    // repeatable
    DateTimeUtils.setCurrentMillisFixed(1503298800000L);
  }

  @After
  public void after() {
    // Returns the clock to system time so the pinned value does not carry over into later tests in
    // the same JVM.
    DateTimeUtils.setCurrentMillisSystem();
  }

  @Test
  public void testVanilla() throws IOException {
    // This is the baseline case: no start time, no cluster name, no roles, a 100-byte bundle size,
    // monitor metrics and estimation both off, and no extra services. The expected-error set is
    // empty, so any CmdWorkCreationException is rethrown and fails the test.
    TestCase testCase = testCaseBuilder()
      .version(CdhReleases.CDH5_13_0)
      .args(createGlobalCollectHostStatCmdArgs(null, DEFAULT_END_INSTANT, null,
        Lists.<String>newArrayList(), 100L, false, false))
      .fixtureName("supportBundle-vanilla")
      .setExpectedErrors(ImmutableSet.<I18nKey>of())
      .build();
    testCase.collectSupportBundle();
  }

  @Test
  public void testWithEstimation() throws IOException {
    // Same as the baseline, but it supplies a start time and turns estimation on.
    TestCase testCase = testCaseBuilder()
      .version(CdhReleases.CDH5_13_0)
      .args(createGlobalCollectHostStatCmdArgs(DEFAULT_START_INSTANT, DEFAULT_END_INSTANT, null,
        Lists.<String>newArrayList(), 100L, false, true))
      .fixtureName("supportBundle-with-estimation")
      .setExpectedErrors(ImmutableSet.<I18nKey>of())
      .build();
    testCase.collectSupportBundle();
  }

  @Test
  public void testWithMonitorMetrics() throws IOException {
    // Adds the MGMT service and turns monitor-metrics collection on, with estimation off.
    TestCase testCase = testCaseBuilder()
        .version(CdhReleases.CDH5_13_0)
        .addMgmtService(true)
        .args(createGlobalCollectHostStatCmdArgs(DEFAULT_START_INSTANT, DEFAULT_END_INSTANT, null,
                Lists.<String> newArrayList(), 100L, true, false))
        .fixtureName("supportBundle-with-monitor-metrics")
        .setExpectedErrors(ImmutableSet.<I18nKey> of())
        .build();
    testCase.collectSupportBundle();
  }

  @Test
  public void testWithServiceDiagnosticsWithFeatureOff() throws IOException {
    // Same layout as the single-service case, but the SERVICE_DIAGNOSTICS stub returns false, so
    // the fixture records how the work looks when the feature is disabled.
    TestCase testCase = testCaseBuilder()
      .version(CdhReleases.CDH5_13_0)
      .addCdswService(true)
      .numOfCdswServices(1)
      .includeCdswMasterNode(true)
      .numOfCdswWorkerNodes(1)
      .args(createGlobalCollectHostStatCmdArgs(DEFAULT_START_INSTANT, DEFAULT_END_INSTANT, null,
        Lists.<String>newArrayList(), 100L, false, true))
      .fixtureName("supportBundle-with-serviceDiagnostics-feature-disabled")
      .setExpectedErrors(ImmutableSet.<I18nKey>of())
      .disableDynamicDiagnosticsFeature(true)
      .build();
    testCase.collectSupportBundle();
  }

  @Test
  public void testWithServiceDiagnosticsSingle() throws IOException {
    // One CDSW_ECHO service with a master and one worker adds 1 * (1 + 1) = 2 hosts to the base
    // cluster.
    TestCase testCase = testCaseBuilder()
      .version(CdhReleases.CDH5_13_0)
      .addCdswService(true)
      .numOfCdswServices(1)
      .includeCdswMasterNode(true)
      .numOfCdswWorkerNodes(1)
      .args(createGlobalCollectHostStatCmdArgs(DEFAULT_START_INSTANT, DEFAULT_END_INSTANT, null,
        Lists.<String>newArrayList(), 100L, false, true))
      .fixtureName("supportBundle-with-serviceDiagnostics-single")
      .setExpectedErrors(ImmutableSet.<I18nKey>of())
      .build();
    testCase.collectSupportBundle();
  }

  @Test
  public void testWithServiceDiagnosticsMultiple() throws IOException {
    // Two CDSW_ECHO services, each with a master and one worker, add 2 * (1 + 1) = 4 hosts. Each
    // service takes two consecutive new host keys.
    TestCase testCase = testCaseBuilder()
      .version(CdhReleases.CDH5_13_0)
      .addCdswService(true)
      .numOfCdswServices(2)
      .includeCdswMasterNode(true)
      .numOfCdswWorkerNodes(1)
      .args(createGlobalCollectHostStatCmdArgs(DEFAULT_START_INSTANT, DEFAULT_END_INSTANT, null,
        Lists.<String>newArrayList(), 100L, false, true))
      .fixtureName("supportBundle-with-serviceDiagnostics-multiple")
      .setExpectedErrors(ImmutableSet.<I18nKey>of())
      .build();
    testCase.collectSupportBundle();
  }

  @Test
  public void testFull() throws IOException {
    // Combines the two-service CDSW layout with the MGMT service, and turns on both monitor
    // metrics and estimation.
    TestCase testCase = testCaseBuilder()
        .version(CdhReleases.CDH5_13_0)
        .addCdswService(true)
        .numOfCdswServices(2)
        .includeCdswMasterNode(true)
        .numOfCdswWorkerNodes(1)
        .addMgmtService(true)
        .args(createGlobalCollectHostStatCmdArgs(DEFAULT_START_INSTANT, DEFAULT_END_INSTANT, null,
                Lists.<String>newArrayList(), 100L, true, true))
        .fixtureName("supportBundle-full")
        .setExpectedErrors(ImmutableSet.<I18nKey>of())
        .build();
    testCase.collectSupportBundle();
  }

  /**
   * startTime and clusterName may be null. endTime and roles are checked with Preconditions, which
   * throws NullPointerException when either is null. Each argument maps to exactly one setter.
   */
  private GlobalCollectHostStatCmdArgs createGlobalCollectHostStatCmdArgs(Instant startTime,
      Instant endTime, String clusterName, List<String> roles, long bundleSizeBytes,
      boolean enableMonitorMetricsCollection, boolean enableEstimation ) {
    Preconditions.checkNotNull(endTime);
    Preconditions.checkNotNull(roles);
    Preconditions.checkNotNull(bundleSizeBytes);

    GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
    args.setStartTime(startTime);
    args.setEndTime(endTime);
    args.setClusterName(clusterName);
    args.setRoles(roles);
    args.setBundleSizeBytes(bundleSizeBytes);
    args.setEnableMonitorMetricsCollection(enableMonitorMetricsCollection);
    args.setEnableEstimation(enableEstimation);
    return args;
  }

  /**
   * TestCase holds one configured scenario and is created only by TestCaseBuilder.build(). The
   * cluster and the sdp stubs are in place once the constructor returns, so collectSupportBundle
   * needs no further setup.
   */
  private class TestCase {
    private MockTestCluster mockTestCluster;
    /**
     * Passed to MockTestClusterUtil.createAllServicesCluster. The builder defaults it to true.
     */
    private final boolean startRolesOnSetup;
    private final boolean disableDynamicDiagnosticsFeature;
    private final String fixtureName;
    private final Release version;
    private final GlobalCollectHostStatCmdArgs args;
    /**
     * The outer test instance, handed to MockTestClusterUtil so the cluster is created against
     * this test's fixtures.
     */
    private final GlobalCollectHostStatisticsCommandMockTest test;
    private final ImmutableSet<I18nKey> expectedErrors;
    /**
     * This is a field initialiser, so it runs before the constructor body and takes sdp from the
     * enclosing test instance. Mockito.spy wraps a real command, so constructWork runs its real
     * code.
     */
    private GlobalCollectHostStatisticsCommand diagnosticsCommnad = Mockito.spy(new GlobalCollectHostStatisticsCommand(sdp));

    /**
     * The builder reference to the test must be set because setupCluster passes it on.
     * setupCluster runs last and still reads the builder's service flags and counts directly.
     */
    private TestCase(TestCaseBuilder builder) {
      Assert.assertNotNull(builder.test);
      this.test = builder.test;
      this.version = builder.version;
      this.startRolesOnSetup = builder.startRolesOnSetup;
      this.fixtureName = builder.fixtureName;
      this.args = builder.args;
      this.expectedErrors = builder.expectedErrors;
      this.disableDynamicDiagnosticsFeature = builder.disableDynamicDiagnosticsFeature;
      setupCluster(builder);
    }

    /**
     * The sdp stubs are registered after the base cluster is created. The feature stub returns the
     * inverse of disableDynamicDiagnosticsFeature, so diagnostics are on unless a test turns them
     * off. MGMT is added before CDSW_ECHO, and the CDSW host numbering starts from the host count
     * at the time it runs.
     */
    private void setupCluster(TestCaseBuilder builder) {
      DiagnosticsDataUploadHelper dduh = Mockito.spy(DiagnosticsDataUploadHelper.class);
      mockTestCluster = MockTestClusterUtil.createAllServicesCluster(test, version, startRolesOnSetup);
      Mockito.when(sdp.getDiagnosticsDataUploadHelper()).thenReturn(dduh);
      Mockito.when(sdp.getFeatureManager().hasFeature(ProductState.Feature.SERVICE_DIAGNOSTICS)).thenReturn(!disableDynamicDiagnosticsFeature);
      if (builder.addMgmtService) {
        addMgmtService();
      }
      if (builder.addCdswService) {
        // Asking for CDSW without any service count fails here with IllegalStateException instead
        // of silently adding nothing.
        Preconditions.checkState(builder.numOfCdswServices > 0);
        addCdswService(builder.numOfCdswServices, builder.includeCdswMasterNode,
          builder.numOfCdswWorkerNodes);
      }
    }

    /**
     * It places the event, alert and navigator roles on host4, the host monitor on host1 and the
     * service monitor on host2, all under the key mgmt1. No hosts are added.
     */
    private void addMgmtService() {
      mockTestCluster.addService("MGMT");
      mockTestCluster.addRole("mgmt1", "host4", MockTestCluster.EVENT_RT);
      mockTestCluster.addRole("mgmt1", "host4", MockTestCluster.ALERT_RT);
      mockTestCluster.addRole("mgmt1", "host4", MockTestCluster.NAV_RT);
      mockTestCluster.addRole("mgmt1", "host1", MockTestCluster.HMON_RT);
      mockTestCluster.addRole("mgmt1", "host2", MockTestCluster.SMON_RT);
    }

    /**
     * The new host keys are host<N>, where N starts at the host count before addHosts and rises by
     * one for each master or worker. That is one master if requested plus numOfWorkerHosts for
     * every service.
     */
    private void addCdswService(int numOfCdswServices, boolean includeMaster,
      int numOfWorkerHosts) {
      // The echo service handler is registered with sdp before any CDSW_ECHO service is added.
      CsdTestUtils.createCdswEchoServiceHandler(sdp, 5L);
      int numOfHosts = mockTestCluster.getAllHosts().size();
      int hostIdx = numOfHosts;
      String hostFormat = "host%s";
      // One extra host for the master when requested plus one per worker, added for each
      // service.
      mockTestCluster.addHosts(numOfCdswServices * ((includeMaster?1:0) + numOfWorkerHosts));
      for (int serviceIdx = 1; serviceIdx <= numOfCdswServices; ++serviceIdx) {
        mockTestCluster.addService("CDSW_ECHO");
        // The service key is the lowercased type plus a 1-based index, for example cdsw_echo1 and
        // cdsw_echo2.
        String serviceKey = ("CDSW_ECHO".toLowerCase()) + serviceIdx;
        if (includeMaster) {
          // The master host carries the master, application and docker echo roles.
          String hostKey = String.format(hostFormat, hostIdx++);
          mockTestCluster.addRole(serviceKey, hostKey, "CDSW_MASTER_ECHO");
          mockTestCluster.addRole(serviceKey, hostKey, "CDSW_APPLICATION_ECHO");
          mockTestCluster.addRole(serviceKey, hostKey, "CDSW_DOCKER_ECHO");
        }
        // Each service gets its own worker hosts, numbered after its master host; with 2
        // services, 1 master and 1 worker, service 1 uses hosts N and N+1 and service 2 uses
        // hosts N+2 and N+3.
        for (int workerIdx = 0; workerIdx < numOfWorkerHosts; ++workerIdx) {
          String hostKey = String.format(hostFormat, hostIdx++);
          mockTestCluster.addRole(serviceKey, hostKey, "CDSW_WORKER_ECHO");
          mockTestCluster.addRole(serviceKey, hostKey, "CDSW_DOCKER_ECHO");
        }
      }
    }

    /**
     * Public entry point used by each test; it only delegates to the construction check.
     */
    public void collectSupportBundle() throws IOException {
      checkConstructedWork();
    }

    private void checkConstructedWork() throws IOException {
      try {
        // Builds the work with DbNull.INSTANCE as the command target. On success the work is
        // compared with the fixture named for this case.
        CmdWork work = diagnosticsCommnad.constructWork(DbNull.INSTANCE, args);
        testCmdWorkConstruction(work, fixtureName);
      } catch (CmdWorkCreationException e) {
        // If no errors are expected, a construction failure propagates and fails the test.
        // Otherwise the message ids of the thrown messages must equal the ids of the expected
        // keys.
        if (expectedErrors.isEmpty()) {
          throw e;
        } else {
          Assert.assertEquals(TestUtils.keysToMsgIds(expectedErrors),
            TestUtils.msgsToMsgIds(e.getMsgs()));
        }
      }
    }
  }

  /**
   * Passes this test instance so build() can create the inner TestCase, which needs an enclosing
   * instance.
   */
  private TestCaseBuilder testCaseBuilder() {
    return new TestCaseBuilder(this);
  }

  /**
   * The defaults are: services off, counts 0, startRolesOnSetup true, and the diagnostics feature
   * enabled. expectedErrors stays null unless set, and every test here sets it.
   */
  private static class TestCaseBuilder {
    private final GlobalCollectHostStatisticsCommandMockTest test;
    private boolean addCdswService;
    private boolean addMgmtService;
    private boolean includeCdswMasterNode;
    private boolean startRolesOnSetup = true; // setting the default
    private boolean disableDynamicDiagnosticsFeature = false;
    private int numOfCdswServices;
    private int numOfCdswWorkerNodes;
    private String fixtureName;
    private Release version;
    private GlobalCollectHostStatCmdArgs args;
    private ImmutableSet<I18nKey> expectedErrors;

    private TestCaseBuilder(GlobalCollectHostStatisticsCommandMockTest test) {
      this.test = test;
    }

    public TestCaseBuilder args(GlobalCollectHostStatCmdArgs args) {
      this.args = args;
      return this;
    }

    public TestCaseBuilder fixtureName(String fixtureName) {
      this.fixtureName = fixtureName;
      return this;
    }

    public TestCaseBuilder startRolesOnSetup(boolean startRolesOnSetup) {
      this.startRolesOnSetup = startRolesOnSetup;
      return this;
    }

    public TestCaseBuilder version(Release version) {
      this.version = version;
      return this;
    }

    public TestCaseBuilder setExpectedErrors(ImmutableSet<I18nKey> expectedErrors) {
      this.expectedErrors = expectedErrors;
      return this;
    }

    public TestCaseBuilder addCdswService(boolean addCdswService) {
      this.addCdswService = addCdswService;
      return this;
    }

    public TestCaseBuilder numOfCdswServices(int numOfCdswServices) {
      this.numOfCdswServices = numOfCdswServices;
      return this;
    }

    public TestCaseBuilder includeCdswMasterNode(boolean includeCdswMasterNode) {
      this.includeCdswMasterNode = includeCdswMasterNode;
      return this;
    }

    public TestCaseBuilder numOfCdswWorkerNodes(int numOfCdswWorkerNodes) {
      this.numOfCdswWorkerNodes = numOfCdswWorkerNodes;
      return this;
    }

    public TestCaseBuilder addMgmtService(boolean addMgmtService) {
      this.addMgmtService = addMgmtService;
      return this;
    }

    public TestCaseBuilder disableDynamicDiagnosticsFeature(boolean disableDynamicDiagnosticsFeature) {
      this.disableDynamicDiagnosticsFeature = disableDynamicDiagnosticsFeature;
      return this;
    }

    private TestCase build() {
      // TestCase is a non-static inner class, so this static builder uses the stored outer
      // instance to create it.
      return test.new TestCase(this);
    }
  }
}
