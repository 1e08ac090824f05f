/*
 * Tests how the data context connector handler ties a compute cluster to base-cluster services
 * through a data context. The tests cover which connector types it supports for each set of base
 * services, connector creation, dependency resolution from compute services to base services,
 * generated client configs, the directory-creation step it runs before start, and its service
 * state and health. Every test first calls setupBefore, which fills the instance fields with a
 * fresh base cluster, data context and compute cluster. Each test then stubs
 * dataContext.getBaseServices() with Mockito to pick which base services the connector exposes.
 */
package com.wellerix.cmf.service.dataContextConnector;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.CreateDirCmdWork;
import com.wellerix.cmf.service.CrossClusterCapable;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.YarnAuxServiceConnector;
import com.wellerix.cmf.service.atlas.AtlasConnector;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HMSConnector;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.kms.KmsConnector;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.cmf.service.sentry.SentryConnector;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * Unit tests for {@link DataContextConnectorServiceHandler}.
 */
public class DataContextConnectorServiceHandlerTest extends AbstractMockBaseTest {
  /**
   * Seven connector types used for the negative checks: each test filters out the types it expects
   * to be supported and asserts the rest are rejected. Ranger and Atlas types are not in this
   * list, so their tests only check these seven as unsupported.
   */
  private static final List<ServiceConnectorType<? extends ServiceConnector>> allConnectorTypes = Arrays.asList(
      DfsConnector.TYPE, KmsConnector.CONNECTOR_TYPE, ObjectStoreConnector.CONNECTOR_TYPE,
      YarnAuxServiceConnector.CONNECTOR_TYPE, HMSConnector.TYPE, HdfsConnector.TYPE, SentryConnector.TYPE
  );
  /**
   * CDH version given to every compute cluster built with MockTestClusterUtil, so those clusters
   * match the release the handler was fetched for.
   */
  private final Release RELEASE = DataContextConnectorServiceHandler.SINCE;

  /**
   * Handler under test, fetched from the registry for the release passed to setupBefore.
   */
  private DataContextConnectorServiceHandler handler;
  /**
   * Base cluster built by createHdfsHaCluster; its hdfs1 service is the HDFS that compute services
   * should resolve to.
   */
  private MockTestCluster baseCluster;
  /**
   * Data context over the base cluster. getBaseServices() is stubbed with when(...) in the tests,
   * which requires this object to be a Mockito mock.
   */
  private DbDataContext dataContext;
  /**
   * Compute cluster tied to dataContext. Several tests reassign it to the cluster built by
   * MockTestClusterUtil.
   */
  private DbCluster computeCluster;
  /**
   * hdfs1 of the base cluster, set to Kerberos authentication in setupBefore.
   */
  private DbService baseHdfs;

  /**
   * Runs once for the class, before any test's setupBefore.
   */
  @BeforeClass
  public static void setup() throws Exception {
    // Parcel caching is turned off before the shared base setup runs, so that setup runs with
    // caching disabled.
    ParcelHelpers.setCaching(false);
    // Loads the service descriptors from target/classes/csd, which the registry needs before it
    // can return a handler for "DATA_CONTEXT_CONNECTOR".
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Builds all shared fixtures for one test. It takes a release because the handler and the base
   * cluster are version-specific: most tests pass SINCE, and the Ranger and Atlas tests pass
   * CDH7_0_0. Ids 1 and 100 are fixed, so every test gets the same data context and compute
   * cluster ids.
   */
  public void setupBefore(Release release) {
    // The registry is keyed by service type string and release. The cast only succeeds if the
    // registry returns this handler class for that release.
    handler = (DataContextConnectorServiceHandler)shr.get("DATA_CONTEXT_CONNECTOR", release);
    baseCluster = MockTestClusterUtil.createHdfsHaCluster(this, release, true);
    dataContext = createDataContext(1L, "dc1", baseCluster.getCluster());
    computeCluster = createComputeCluster(100L, "compute1", release, dataContext);
    baseHdfs = baseCluster.getService("hdfs1");
    // Kerberos on the base HDFS is what testCrossClusterConfigGeneration later expects to see as
    // the Sentry security mode on the compute side.
    createConfig(baseHdfs, SecurityParams.SECURE_AUTHENTICATION,
        Authentication.AUTHENTICATION_TYPES.kerberos.name());
  }

  @Test
  public void shouldBeCrossCluster() {
    setupBefore(DataContextConnectorServiceHandler.SINCE);
    // Cross-cluster capability is what lets this handler hand out connectors that point at another
    // cluster's services.
    assertTrue(handler instanceof CrossClusterCapable);
  }

  /**
   * Three ways support must be refused: a null connector context, a context on the base cluster
   * itself, and a compute cluster whose data context exposes no base services.
   */
  @Test
  public void testSupportsConnectorTypeNoConnectedServices() {
    setupBefore(DataContextConnectorServiceHandler.SINCE);

    // No connector context
    allConnectorTypes.stream()
        .map(t -> handler.supportsConnectorType(t, null))
        .forEach(Assert::assertFalse);

    // Base cluster
    allConnectorTypes.stream()
        .map(t -> handler.supportsConnectorType(t, ConnectorContext.of(baseCluster.getCluster())))
        .forEach(Assert::assertFalse);

    // A DCC in a compute cluster with no connected services
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.<DbService>of());
    // With the base-service set stubbed empty, every one of the seven types must come back false.
    allConnectorTypes.stream()
        .map(t -> handler.supportsConnectorType(t, ConnectorContext.of(computeCluster)))
        .forEach(Assert::assertFalse);
  }

  @Test
  public void testSupportsConnectorTypeDFS() {
    // With only hdfs1 attached, DfsConnector is supported. HdfsConnector is excluded from the
    // negative check, so its result is not asserted either way.
    setupBefore(DataContextConnectorServiceHandler.SINCE);

    // A DCC in a compute cluster with hdfs1 associated
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs));
    // The context is the compute cluster, not the DCC service: support is decided from the
    // cluster's data context.
    assertTrue(handler.supportsConnectorType(DfsConnector.TYPE, ConnectorContext.of(computeCluster)));

    // A method reference to Set.contains serves as the predicate, and negate() then keeps only the
    // types expected to be unsupported.
    Predicate<ServiceConnectorType> connected = ImmutableSet.of(DfsConnector.TYPE, HdfsConnector.TYPE)::contains;
    // Each remaining type, for example KmsConnector or SentryConnector, must be rejected while
    // only hdfs1 is attached.
    allConnectorTypes.stream()
        .filter(connected.negate())
        .map(t -> handler.supportsConnectorType(t, ConnectorContext.of(computeCluster)))
        .forEach(Assert::assertFalse);
  }

  @Test
  public void testSupportsConnectorTypeHMS() {
    // HMS support depends on a HIVE service in the data context's base services, not merely on
    // HIVE existing in the base cluster.
    setupBefore(DataContextConnectorServiceHandler.SINCE);
    // hive1 now exists in the base cluster but is not yet attached to the data context.
    DbService baseHive = baseCluster.addService("HIVE");

    // A DCC in a compute cluster with hdfs1 associated
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs));
    // hive1 is in the base cluster but not in the stubbed set, so HMS must be refused.
    assertFalse(handler.supportsConnectorType(HMSConnector.TYPE, ConnectorContext.of(computeCluster)));

    // Same DCC, now it's connected to HIVE too
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs, baseHive));
    // Re-stubbing adds hive1 to the set, and the same query now returns true. The handler
    // therefore reads base services on each call rather than caching them.
    assertTrue(handler.supportsConnectorType(HMSConnector.TYPE, ConnectorContext.of(computeCluster)));

    // Connector types other than those for HDFS and HIVE are not supported
    Predicate<ServiceConnectorType> connected = ImmutableSet
        .of(DfsConnector.TYPE, HdfsConnector.TYPE, HMSConnector.TYPE)::contains;
    allConnectorTypes.stream()
        .filter(connected.negate())
        .map(t -> handler.supportsConnectorType(t, ConnectorContext.of(computeCluster)))
        .forEach(Assert::assertFalse);
  }

  @Test
  public void testSupportsConnectorTypeSentry() {
    // Same pattern as HMS: Sentry support depends on a SENTRY service being attached to the data
    // context.
    setupBefore(DataContextConnectorServiceHandler.SINCE);
    DbService baseSentry = baseCluster.addService("SENTRY");

    // A DCC in a compute cluster with hdfs1 associated
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs));
    // Only hdfs1 is attached, so Sentry must be refused even though sentry1 exists in the base
    // cluster.
    assertFalse(handler.supportsConnectorType(SentryConnector.TYPE, ConnectorContext.of(computeCluster)));

    // Same DCC, now it's connected to SENTRY too
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs, baseSentry));
    assertTrue(handler.supportsConnectorType(SentryConnector.TYPE, ConnectorContext.of(computeCluster)));

    // Connector types other than those for HDFS and SENTRY are not supported
    Predicate<ServiceConnectorType> connected = ImmutableSet
        .of(DfsConnector.TYPE, HdfsConnector.TYPE, SentryConnector.TYPE)::contains;
    allConnectorTypes.stream()
        .filter(connected.negate())
        .map(t -> handler.supportsConnectorType(t, ConnectorContext.of(computeCluster)))
        .forEach(Assert::assertFalse);
  }

  @Test
  public void testSupportsConnectorTypeRanger() {
    // CDH7_0_0 is used here instead of SINCE, so the handler and base cluster are built for that
    // release.
    setupBefore(CdhReleases.CDH7_0_0);
    DbService baseRanger = baseCluster.addService("RANGER");

    // A DCC in a compute cluster with hdfs1 associated
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs));
    // Ranger is refused while only hdfs1 is attached, and accepted once ranger1 joins the set.
    assertFalse(handler.supportsConnectorType(RangerConnector.TYPE, ConnectorContext.of(computeCluster)));

    // Same DCC, now it's connected to RANGER too
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs, baseRanger));
    assertTrue(handler.supportsConnectorType(RangerConnector.TYPE, ConnectorContext.of(computeCluster)));

    // Connector types other than those for HDFS and RANGER are not supported
    Predicate<ServiceConnectorType> connected = ImmutableSet
        .of(DfsConnector.TYPE, HdfsConnector.TYPE, RangerConnector.TYPE)::contains;
    allConnectorTypes.stream()
        .filter(connected.negate())
        .map(t -> handler.supportsConnectorType(t, ConnectorContext.of(computeCluster)))
        .forEach(Assert::assertFalse);
  }

  @Test
  public void testSupportsConnectorTypeAtlas() {
    // Also built on CDH7_0_0. Atlas follows the same attach-then-support rule as Ranger.
    setupBefore(CdhReleases.CDH7_0_0);
    DbService baseAtlas = baseCluster.addService("ATLAS");

    // A DCC in a compute cluster with hdfs1 associated
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs));
    // Only hdfs1 is attached, so Atlas must be refused.
    assertFalse(handler.supportsConnectorType(AtlasConnector.TYPE, ConnectorContext.of(computeCluster)));

    // Same DCC, now it's connected to ATLAS too
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs, baseAtlas));
    assertTrue(handler.supportsConnectorType(AtlasConnector.TYPE, ConnectorContext.of(computeCluster)));

    // Connector types other than those for HDFS and ATLAS are not supported
    Predicate<ServiceConnectorType> connected = ImmutableSet
        .of(DfsConnector.TYPE, HdfsConnector.TYPE, AtlasConnector.TYPE)::contains;
    allConnectorTypes.stream()
        .filter(connected.negate())
        .map(t -> handler.supportsConnectorType(t, ConnectorContext.of(computeCluster)))
        .forEach(Assert::assertFalse);
  }

  @Test
  public void testCreateConnectorErrorCases() {
    setupBefore(DataContextConnectorServiceHandler.SINCE);
    // A DCC service with id 200 is placed in the compute cluster, so its data context is the
    // stubbed dataContext.
    DbService dccService = createService(200L, "dcc1", "DATA_CONTEXT_CONNECTOR", computeCluster);

    // like above a dcc in a compute cluster but no connected services
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.<DbService>of());
    // No base HDFS is attached, so there is nothing to connect to and the result is null rather
    // than an exception.
    assertNull(handler.createConnector(DfsConnector.TYPE, dccService));

    // from a base service, should throw
    try {
      // baseHdfs is an ordinary HDFS service, not a DCC, which must raise
      // IllegalArgumentException. If the call returns, fail() ends the test.
      handler.createConnector(DfsConnector.TYPE, baseHdfs);
      fail("IllegalArgumentException expected");
    } catch (IllegalArgumentException e) {
      // Success
    }
  }

  @Test
  public void testCreateConnectorDFS() {
    setupBefore(DataContextConnectorServiceHandler.SINCE);
    DbService dccService = createService(200L, "dcc1", "DATA_CONTEXT_CONNECTOR", computeCluster);

    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs));
    // createConnector is generic in the connector type, so the result is assigned as DfsConnector
    // without a cast.
    DfsConnector conn = handler.createConnector(DfsConnector.TYPE, dccService);
    assertThat(conn, instanceOf(DfsConnector.class));
  }

  @Test
  public void testCreateConnectorHMS() {
    setupBefore(DataContextConnectorServiceHandler.SINCE);
    DbService dccService = createService(200L, "dcc1", "DATA_CONTEXT_CONNECTOR", computeCluster);
    // hive1 must be both added to the base cluster and included in the stubbed set before an HMS
    // connector can be built.
    DbService baseHive = baseCluster.addService("HIVE");

    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs, baseHive));
    HMSConnector conn = handler.createConnector(HMSConnector.TYPE, dccService);
    assertThat(conn, instanceOf(HMSConnector.class));
  }

  @Test
  public void testCreateConnectorSentry() {
    setupBefore(DataContextConnectorServiceHandler.SINCE);
    DbService dccService = createService(200L, "dcc1", "DATA_CONTEXT_CONNECTOR", computeCluster);
    DbService baseSentry = baseCluster.addService("SENTRY");

    // Sentry connector creation needs sentry1 in the stubbed base-service set, as in the support
    // test.
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs, baseSentry));
    SentryConnector conn = handler.createConnector(SentryConnector.TYPE, dccService);
    assertThat(conn, instanceOf(SentryConnector.class));
  }

  @Test
  public void testGetServicesConnectedByDataContext() {
    setupBefore(DataContextConnectorServiceHandler.SINCE);
    DbService dccService = createService(200L, "dcc1", "DATA_CONTEXT_CONNECTOR", computeCluster);
    DbService baseHive = baseCluster.addService("HIVE");

    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.<DbService>of());
    // An empty base-service set gives an empty list. List.equals compares contents, so any empty
    // List implementation passes.
    assertEquals(Collections.<DbService>emptyList(), handler.getServicesConnectedBy(dccService));

    // The two base services hdfs1 and hive1 are connected.
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs, baseHive));
    // hasItems only checks that both services are present; it allows extra items and any order.
    assertThat(handler.getServicesConnectedBy(dccService), hasItems(baseHdfs, baseHive));
  }

  @Test
  public void testDependencyChainResolution() throws ParamParseException {
    // Checks that compute services resolve HDFS, HMS and Sentry through the DCC to the exact base
    // service objects.
    setupBefore(DataContextConnectorServiceHandler.SINCE);
    // Add some services
    DbService baseHive = baseCluster.addService("HIVE");
    DbService baseSentry = baseCluster.addService("SENTRY");

    // Connect them to the DCC.
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs, baseHive, baseSentry));

    // Create a compute cluster containing a DCC which maps to the dataContext above.
    MockTestCluster computeMTC = MockTestClusterUtil
        .addComputeServicesTo(MockTestCluster.builder(this).cdhVersion(RELEASE).dataContext(dataContext))
        .build();
    computeCluster = computeMTC.getCluster();
    DbService dccService = computeMTC.getService("data_context_connector1");
    DbService yarnCC = computeMTC.getService("yarn1");
    DbService impalaCC = computeMTC.getService("impala1");

    // Control case: a base service resolves straight to the base HDFS without going through any
    // DCC.
    DfsConnector dfsConn = DependencyUtils.getDfsConnectorForService(baseHive, shr, em);
    assertSame(baseHdfs, dfsConn.getService());
    // Check that compute YarnCC and ImpalaCC point to the DCC for dfs.
    assertSame(dccService, YarnParams.DFS_CONNECTOR.extract(yarnCC));
    // The compute services' DFS dependency parameters name the DCC service, not an HDFS.
    assertSame(dccService, ImpalaParams.DFS_CONNECTOR.extract(impalaCC));

    // Through the DCC, the compute services resolve to the base HDFS.
    dfsConn = DependencyUtils.getDfsConnectorForService(yarnCC, shr, em);
    // Resolution follows yarn1 → DCC → dataContext base services → hdfs1. assertSame requires the
    // identical DbService object.
    assertSame(baseHdfs, dfsConn.getService());
    dfsConn = DependencyUtils.getDfsConnectorForService(impalaCC, shr, em);
    assertSame(baseHdfs, dfsConn.getService());

    // Impala resolves HMS and Sentry through the DCC to the base services
    assertSame(dccService, ImpalaParams.HIVE.extract(impalaCC));
    // Walks Impala's HIVE dependency chain through the DCC and builds an HMS connector for the
    // service found at the end.
    HMSConnector hmsConn =
        DependencyUtils.createDependencyConnectorFromChain(impalaCC, shr, em, HMSConnector.TYPE);
    assertSame(baseHive, hmsConn.getService());

    assertSame(dccService, ImpalaParams.SENTRY.extract(impalaCC));
    SentryConnector sentryConn =
        DependencyUtils.createDependencyConnectorFromChain(impalaCC, shr, em, SentryConnector.TYPE);
    // Sentry is resolved the same way and must land on the base sentry1.
    assertSame(baseSentry, sentryConn.getService());
  }

  @Test
  public void testCrossClusterConfigGeneration() {
    // Generates compute-side client configs and checks that base-cluster values show up in them.
    setupBefore(DataContextConnectorServiceHandler.SINCE);
    // Add some services
    DbService baseHive = baseCluster.addService("HIVE");
    DbService baseSentry = baseCluster.addService("SENTRY");

    // Connect them to the DCC
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(baseHdfs, baseHive, baseSentry));

    // Make sure that base services have the right role types for config gen
    baseCluster.addRole("hive1", "host1", MockTestCluster.HS2_RT);
    baseCluster.addRole("hive1", "host1", MockTestCluster.HMS_RT);
    baseCluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);

    // Create a compute cluster containing a DCC which maps to
    // the dataContext above.
    MockTestCluster computeMTC = MockTestClusterUtil
        .addComputeServicesTo(MockTestCluster.builder(this).services("DATA_CONTEXT_CONNECTOR").cdhVersion(RELEASE)
            .dataContext(dataContext))
        .build();
    computeCluster = computeMTC.getCluster();
    assertTrue(computeCluster.isCompute());
    DbService yarnCC = computeMTC.getService("yarn1");
    DbService impalaCC = computeMTC.getService("impala1");

    createConfig(baseHdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    // This warehouse path is checked later in Impala's hive-site.xml, which shows the value comes
    // from the base hive1 config.
    createConfig(baseHive, HiveParams.HIVE_WAREHOUSE_DIRECTORY, "/user/hive/storage-for-dcc");
    createConfig(yarnCC, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/tmp/nm"));
    // Impala's YARN_FOR_RM is set to null.
    createConfig(impalaCC, ImpalaParams.YARN_FOR_RM, null);

    // Compute role of YARN
    DbRole jhsRole = computeMTC.getRole("yarn1", "host1", MockTestCluster.JHS_RT);
    assertTrue(jhsRole.getService().getCluster().isCompute());
    // A compute YARN role must still get fs.defaultFS, which it can only get through the DCC
    // because the compute cluster has no HDFS of its own.
    Assert.assertTrue(generateConfigs(jhsRole, "core-site.xml").containsKey("fs.defaultFS"));

    // Compute role depending on HDFS, HIVE and SENTRY
    DbRole impalad = computeMTC.getRole("impala1", "host2", MockTestCluster.IMPALAD_RT);
    // fs.defaultFS points at the base HA nameservice ns1, not at a host of the compute cluster.
    assertEquals("hdfs://ns1",
        generateConfigs(impalad, "hadoop-conf/core-site.xml").get("fs.defaultFS").getValue());
    assertEquals("/user/hive/storage-for-dcc",
        generateConfigs(impalad, "hive-conf/hive-site.xml").get("hive.metastore.warehouse.dir").getValue());
    // kerberos of the base HDFS is propagated as a dependency
    assertEquals("kerberos", generateConfigs(impalad, "impala-conf/sentry-site.xml").get("sentry.service.security.mode").getValue());
  }

  @Test
  public void testStartup() {
    // Checks the single pre-start step of a DCC: creating a per-cluster directory on the base
    // HDFS.
    setupBefore(DataContextConnectorServiceHandler.SINCE);

    // A cluster with a data context gets a DCC next to HDFS
    MockTestCluster testCluster = MockTestCluster.builder(this).dataContext(dataContext)
        .services("HDFS").hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT).build();
    DbService dcService = testCluster.getAllServices().stream()
        .filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")).findFirst().get();

    // The handler is looked up from the service itself. Exactly one step must come back, and its
    // work must be a CreateDirCmdWork, otherwise the cast fails.
    Map<CmdStepOrderInfo, CmdStep> steps = shr.get(dcService).getStepsBeforeStart(dcService);
    Assert.assertNotNull(steps);
    Assert.assertEquals(1, steps.size());
    CreateDirCmdWork work = (CreateDirCmdWork)steps.values().stream().findFirst().get().getWork();

    // Context handing out the mocked data provider and entity manager
    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    // The work takes its data provider and entity manager from the context, so these two stubs
    // give it the shared test doubles.
    when(ctx.getServiceDataProvider()).thenReturn(sdp);
    when(ctx.getCmfEM()).thenReturn(em);

    // Initially, it's not invoked yet.
    verify(sdp.getProcessHelper(), never()).runAsRole(any(DbProcess.class), any(DbRole.class));

    // The NameNode of the base HDFS, not of the new cluster's hdfs1, is the role the mkdir must
    // run as.
    DbRole role = baseHdfs.getRoles().stream().filter(r -> r.getRoleType().equals(MockTestCluster.NN_RT))
        .findFirst().get();
    // Running the work must launch exactly one process as that NameNode role.
    work.doWork(ctx);
    verify(sdp.getProcessHelper()).runAsRole(any(DbProcess.class), eq(role));

    // Find the actual hdfs process
    ArgumentCaptor<DbProcess> argCap = ArgumentCaptor.forClass(DbProcess.class);
    // verify on addProcess requires the role to be a Mockito mock or spy. The captor grabs the
    // process handed to it.
    verify(role).addProcess(argCap.capture());
    assertEquals("hdfs/hdfs.sh", argCap.getValue().getProgram());
    // The path is built from the DCC's cluster id. For example, a cluster id of 7 gives
    // "/mc/7/fs".
    String clusterPath = String.format("/mc/%d/fs", dcService.getCluster().getId());
    // Arguments are mkdir, the path, owner hdfs, group hdfs and mode 0777.
    assertEquals(ImmutableList.of("mkdir", clusterPath, "hdfs", "hdfs", "0777"),
        argCap.getValue().getArgumentsAsList());
  }

  @Test
  public void testServiceState() {
    // DCC state follows the roles of the compute services: RUNNING while any runs, STOPPED when
    // all are stopped, and NA once no roles remain.
    setupBefore(DataContextConnectorServiceHandler.SINCE);

    MockTestCluster computeMTC = MockTestClusterUtil
        .addComputeServicesTo(MockTestCluster.builder(this).services("HDFS")
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
            .cdhVersion(RELEASE).dataContext(dataContext))
        .build();
    computeCluster = computeMTC.getCluster();
    DbService dccService = computeMTC.getService("data_context_connector1");

    ServiceHandler sh = shr.get(dccService);
    // Freshly built roles count as running, so the DCC starts out RUNNING.
    assertEquals(ServiceState.RUNNING, sh.computeServiceState(dccService));

    // Stop the HDFS roles we added
    computeMTC.getAllServices().stream()
        .filter(s -> s.getServiceType().equals("HDFS"))
        .flatMap(r -> r.getRoles().stream())
        .forEach(this::stopRole);
    // Still running
    assertEquals(ServiceState.RUNNING, sh.computeServiceState(dccService));

    // Stop all remaining roles too
    computeMTC.getAllServices().stream()
        .flatMap(r -> r.getRoles().stream())
        .forEach(this::stopRole);
    // All roles are stopped
    assertEquals(ServiceState.STOPPED, sh.computeServiceState(dccService));

    // Make sure deleting some roles doesn't change anything
    computeMTC.getAllServices().iterator().next().getRoles()
        .stream()
        .forEach(this::deleteRole);
    // Deleting the roles of one service (the first the iterator returns) leaves the others
    // stopped, so the state stays STOPPED.
    assertEquals(ServiceState.STOPPED, sh.computeServiceState(dccService));

    // Then delete all roles.
    computeMTC.getAllServices().stream()
        .flatMap(r -> r.getRoles().stream())
        .forEach(this::deleteRole);
    // With no roles left anywhere, there is nothing to derive a state from, which gives NA rather
    // than STOPPED.
    assertEquals(ServiceState.NA, sh.computeServiceState(dccService));
  }

  @Test
  public void testServiceHealth() {
    // DCC health follows the base services it connects, not only compute roles.
    setupBefore(DataContextConnectorServiceHandler.SINCE);

    MockTestCluster computeMTC = MockTestClusterUtil
        .addComputeServicesTo(MockTestCluster.builder(this).services("HDFS")
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
            .cdhVersion(RELEASE).dataContext(dataContext))
        .build();
    computeCluster = computeMTC.getCluster();
    DbService dccService = computeMTC.getService("data_context_connector1");

    // Default is good
    ServiceHandler sh = shr.get(dccService);
    // With no faults simulated, health is GOOD.
    assertEquals(Enums.ScmHealth.GOOD, sh.getHealth(dccService));

    // Simulate a faulty role
    DbRole nn = baseHdfs.getRolesWithType(
        MockTestCluster.NN_RT).stream().findFirst().get();
    // The faulty process is on the base NameNode, outside the compute cluster, yet it turns the
    // DCC health BAD.
    simulateFaultyProcess(nn);

    // Health is bad now due to the faulty role
    assertEquals(Enums.ScmHealth.BAD, sh.getHealth(dccService));
  }

  @Test
  public void testDccsServiceState() {
    // Checks that services listed in IGNORE_SERVICES_FOR_HEALTH_CALC do not count toward the DCC
    // state.
    setupBefore(DataContextConnectorServiceHandler.SINCE);

    MockTestCluster computeMTC = MockTestClusterUtil
        .addComputeServicesTo(MockTestCluster.builder(this).services("CORE_SETTINGS")
            .cdhVersion(RELEASE).dataContext(dataContext))
        .build();
    computeCluster = computeMTC.getCluster();
    DbService dccService = computeMTC.getService("data_context_connector1");
    DbService coreService = computeMTC.getService("core_settings1");

    ServiceHandler sh = shr.get(dccService);
    assertEquals(ServiceState.RUNNING, sh.computeServiceState(dccService));
    ServiceHandler coreSh = shr.get(coreService);
    // core_settings1 reports NA on its own, while the DCC is RUNNING.
    assertEquals(ServiceState.NA, coreSh.computeServiceState(coreService));

    // Stop the roles of all services not in IGNORE_SERVICES_FOR_HEALTH_CALC.
    computeMTC.getAllServices().stream()
        .filter(s -> !DataContextConnectorServiceHandler.IGNORE_SERVICES_FOR_HEALTH_CALC.contains(
            s.getServiceType()))
        .flatMap(r -> r.getRoles().stream())
        .forEach(this::stopRole);

    // All non-ignored service roles are stopped
    assertEquals(ServiceState.STOPPED, sh.computeServiceState(dccService));

    // Then delete all remaining roles. Now DCC service state is NA.
    computeMTC.getAllServices().stream()
        .flatMap(r -> r.getRoles().stream())
        .forEach(this::deleteRole);
    // Once every role is deleted, including those of ignored services, the DCC state becomes NA.
    assertEquals(ServiceState.NA, sh.computeServiceState(dccService));
  }
}
