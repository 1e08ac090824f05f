package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.YarnAuxServiceConnector;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test {@link ConfigEvaluatorHelpers}.
 */
public class ConfigEvaluatorHelpersTest extends MockBaseTest {

  @Test
  public void testGetHostPortForRoles() throws ParamParseException {
    // The spec is generic, so its mock is a raw type and needs the unchecked suppression.
    @SuppressWarnings("unchecked")
    PortNumberParamSpec portPS = Mockito.mock(PortNumberParamSpec.class);
    Mockito.when(portPS.getTemplateName()).thenReturn("fooPortPS");

    DbRole r1 = Mockito.mock(DbRole.class);
    DbHost h1 = Mockito.mock(DbHost.class);
    Mockito.when(r1.getHost()).thenReturn(h1);
    // doReturn is used because extract is generic; when(...).thenReturn would not type-check with
    // a Long.
    Mockito.doReturn(666L).when(portPS).extract(r1);
    Mockito.when(h1.getName()).thenReturn("h1");

    DbRole r2 = Mockito.mock(DbRole.class);
    DbHost h2 = Mockito.mock(DbHost.class);
    Mockito.when(r2.getHost()).thenReturn(h2);
    Mockito.doReturn(666L).when(portPS).extract(r2);
    Mockito.when(h2.getName()).thenReturn("h2");

    DbRole r3 = Mockito.mock(DbRole.class);
    DbHost h3 = Mockito.mock(DbHost.class);
    Mockito.when(r3.getHost()).thenReturn(h3);
    Mockito.doReturn(666L).when(portPS).extract(r3);
    Mockito.when(h3.getName()).thenReturn("h3");

    Assert.assertEquals("h1:666,h2:666,h3:666",
        ConfigEvaluatorHelpers.getHostPortForRoles(ImmutableSet.of(r2, r3, r1), portPS, sdp, ",",
            false));
    Assert.assertEquals("h1:666,h2:666,h3:666",
        ConfigEvaluatorHelpers.getHostPortForRoles(ImmutableSet.of(r3, r2, r1), portPS, sdp, ",",
            false));
  }

  @Test
  public void testGetParamSpecValue() throws ConfigGenException {
    long id = 1l;
    Release release = CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;
    // Twice the release default, so the value read back can only be the stored override, e.g. a
    // 128 MiB default stored as 256 MiB.
    Long blockSize = HdfsParams.HDFS_BLOCK_SIZE.getDefaultValue(release) * 2l;
    // Any value unlike the default heap will do; it shows the role-level override is read back.
    Long nnHeap = 441450496L;

    // Create a cluster.
    DbCluster cluster = createCluster(id++, "cluster1", release);

    // Create a host.
    DbHost host = createHost(id++, "host1", "host1", cluster);

    // Create an HDFS service with some configuration: use the non-default dfs block size.
    DbService hdfs = createService(id++, "hdfs1", "HDFS", cluster);
    createConfig(hdfs, HdfsParams.HDFS_BLOCK_SIZE, blockSize);

    // Create an HDFS role with some configuration: use the non-default NN heap.
    DbRole nn = createRole(id++, HdfsServiceHandler.RoleNames.NAMENODE.name(), host, hdfs);
    RoleHandler nnRh = sdp.getServiceHandlerRegistry().getRoleHandler(nn);
    createConfig(nn, HdfsParams.NAMENODE_HEAPSIZE, nnHeap);

    // Create a YARN service with an HDFS dependency.
    DbService yarn = createService(id++, "yarn1", "YARN", cluster);
    createConfig(yarn, YarnParams.DFS_CONNECTOR, hdfs);

    // Create a YARN RM role.
    DbRole rm = createRole(id++,
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(),
        host,
        yarn);

    // With that in place, let's try a few permutations:

    // Use the HDFS NN context:
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp,
        hdfs,
        nn,
        nnRh,
        null);
    checkGetParams(ctx, blockSize, nnHeap);

    // Use the HDFS context:
    ctx = ConfigEvaluationContext.of(sdp, hdfs, null);
    checkGetParams(ctx, blockSize, nnHeap);

    // Use the YARN RM context:
    ctx = ConfigEvaluationContext.of(sdp,
        yarn,
        rm,
        sdp.getServiceHandlerRegistry().getRoleHandler(rm),
        null);
    checkGetParams(ctx, blockSize, nnHeap);

    // Use the YARN context:
    ctx = ConfigEvaluationContext.of(sdp, yarn, null);
    checkGetParams(ctx, blockSize, nnHeap);

    // Test a case where the param value is set at the SCM level.
    Long hbInterval = 99L;
    // SCM-level values are visible with no service at all and also from inside a service or role
    // context.
    createScmConfig(ScmParams.HEARTBEAT_INTERVAL, hbInterval);
    ctx = ConfigEvaluationContext.of(sdp);
    Assert.assertEquals(hbInterval,
        ConfigEvaluatorHelpers.getParamSpecValue(ctx, ScmParams.HEARTBEAT_INTERVAL));
    ctx = ConfigEvaluationContext.of(sdp, hdfs, nn, nnRh, null);
    Assert.assertEquals(hbInterval,
        ConfigEvaluatorHelpers.getParamSpecValue(ctx, ScmParams.HEARTBEAT_INTERVAL));
  }

  @Test
  public void testDependentConnectorNoneExists() throws Exception {
    long id = 1l;
    Release release = CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;

    // Create a cluster with just a zookeeper service. This should have no dependencies on
    // services that produce dfs connectors.
    DbCluster cluster = createCluster(id++, "cluster1", release);
    DbService zk = createService(id++, "zoo1", "ZOOKEEPER", cluster);
    // ZooKeeper has no DfsConnector dependency, so the lookup returns null rather than throwing.
    Assert.assertNull(ConfigEvaluatorHelpers.getDependencyConnector(shr, zk, DfsConnector.TYPE));
  }

  @Test
  public void testCurrentOrDependencyConnector() throws Exception {
    long id = 1l;
    Release release = CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;

    DbCluster cluster = createCluster(id++, "cluster1", release);
    DbService hdfs = createService(id++, "hdfs1", "HDFS", cluster);
    // HDFS always is its own connector
    DfsConnector connector =
        ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(shr, hdfs, DfsConnector.TYPE);
    Assert.assertNotNull(connector);
  }

  @Test
  public void testDependencyConnectors() throws Exception {
    long id = 1l;
    Release release = CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;

    // Create a yarn service that depends on hdfs.
    DbCluster cluster = createCluster(id++, "cluster1", release);
    DbService hdfs = createService(id++, "hdfs1", "HDFS", cluster);
    DbService yarn = createService(id++, "yarn1", "YARN", cluster);
    createConfig(yarn, YarnParams.DFS_CONNECTOR, hdfs);

    // The dependent connector of the YARN service should be HDFS.
    DfsConnector connector =
        ConfigEvaluatorHelpers.getDependencyConnector(shr, yarn, DfsConnector.TYPE);
    Assert.assertNotNull(connector);
  }

  /**
   * Only builds a compute cluster whose YARN and Impala point at a data context connector; nothing
   * is asserted.
   */
  @Test
  public void testDataContextConnectors() throws Exception {
    long id = 1l;
    Release release = CdhReleases.CDH6_1_0;

    DbCluster baseCluster = createCluster(id++, "baseCluster", release);
    createHost(id++, "h1", "h1", baseCluster);
    createHost(id++, "h2", "h2", baseCluster);
    createDataContext(id++, "dataContext1", baseCluster);

    // Create a second stand-alone cluster.
    DbCluster computeCluster = createCluster(id++, "computeCluster", release);
    // Create a yarn:
    DbService yarn = createService(id++, "yarn1", "YARN", computeCluster);
    // Create an impala:
    DbService impala = createService(id++, "impala1", "IMPALA", computeCluster);
    // Create a data context connector:
    DbService dcc = createService(id++, "dcc1", "DATA_CONTEXT_CONNECTOR", computeCluster);
    // Link both YARN and Impala to the data context connector:
    createConfig(yarn,
        YarnParams.DFS_CONNECTOR,
        dcc);
    createConfig(impala,
        ImpalaParams.HIVE,
        dcc);

  }

  @Test
  public void testAllDependentConnectors() throws Exception {
    long id = 1l;
    Release release = CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;

    // Create a yarn service that depends on hdfs.
    DbCluster cluster = createCluster(id++, "cluster1", release);
    DbService hdfs = createService(id++, "hdfs1", "HDFS", cluster);
    DbService yarn = createService(id++, "yarn1", "YARN", cluster);
    createConfig(yarn, YarnParams.DFS_CONNECTOR, hdfs);

    // Mock the cluster helper to return the services that depend on HDFS.
    Mockito.when(ch.getDependentServices(em, hdfs, false, false, true))
        .thenReturn(ImmutableList.of(hdfs, yarn));
    // The list starts with HDFS itself, which offers no aux service connector, so only YARN's
    // connector counts, giving exactly one.
    List<YarnAuxServiceConnector> connectors = ConfigEvaluatorHelpers
        .getAllCurrentOrDependentConnectors(shr, ch, hdfs, YarnAuxServiceConnector.CONNECTOR_TYPE);
    Assert.assertEquals(1, connectors.size());

    // Starting from YARN itself should find exactly one connector as well.
    Mockito.when(ch.getDependentServices(em, yarn, false, false, true))
        .thenReturn(ImmutableList.of(yarn));
    List<YarnAuxServiceConnector> current = ConfigEvaluatorHelpers
        .getAllCurrentOrDependentConnectors(shr, ch, yarn, YarnAuxServiceConnector.CONNECTOR_TYPE);
    Assert.assertEquals(1, current.size());
  }

  private void checkGetParams(ConfigEvaluationContext ctx,
      Long expectedHdfsBlockSize, Long expectedNnHeapSize) throws ConfigGenException {
    // The block size was given a custom value on the HDFS service.
    Assert.assertEquals(expectedHdfsBlockSize,
        ConfigEvaluatorHelpers.getParamSpecValue(ctx, HdfsParams.HDFS_BLOCK_SIZE));
    // The NN heap was given a custom value on the NameNode role.
    Assert.assertEquals(expectedNnHeapSize,
        ConfigEvaluatorHelpers.getParamSpecValue(ctx, HdfsParams.NAMENODE_HEAPSIZE));
  }

  @Test
  public void testPickRole() {
    DbCluster cluster = createCluster(1L, "cluster1", CdhReleases.CDH5_2_0);
    String impalaServiceType = "IMPALA";
    String impaladRoleType = ImpalaServiceHandler.RoleNames.IMPALAD.name();
    DbService impala = createService(2L, "impala1", impalaServiceType, cluster);
    DbService hue = createService(3L, "hue1", "HUE", cluster);
    DbHost h1 = createHost(4L, "h1", "h1", cluster);
    DbHost h2 = createHost(5L, "h2", "h2", cluster);
    DbHost h3 = createHost(6L, "h3", "h3", cluster);

    // Pick the hue_server running on node2:
    DbRole hueServer = createRole(7L, HueServiceHandler.RoleNames.HUE_SERVER.name(), h2, hue);

    // Should pick the impalad running on node 2 (same host).
    DbRole impalad1 = createRole(8L, impaladRoleType, h1, impala);
    DbRole impalad2 = createRole(9L, impaladRoleType, h2, impala);
    DbRole impalad3 = createRole(10L, impaladRoleType, h3, impala);
    Set<DbRole> impalads = ImmutableSet.of(impalad3, impalad1, impalad2);

    DbRole role = ConfigEvaluatorHelpers.pickRole(hueServer, impalads);
    Assert.assertEquals(role, impalad2);  // Same host.

    // Take node2 out of service and the host preference should switch to node1:
    Mockito.when(h2.isCommissioned()).thenReturn(false);
    role = ConfigEvaluatorHelpers.pickRole(hueServer, impalads);
    Assert.assertEquals(role, impalad1);  // Node1 preference by name.

    // Take node1 and node3 out of service: should move back to host preference node2.
    Mockito.when(h1.isCommissioned()).thenReturn(false);
    Mockito.when(h3.isCommissioned()).thenReturn(false);
    role = ConfigEvaluatorHelpers.pickRole(hueServer, impalads);
    Assert.assertEquals(role, impalad2);  // Host preference.

    // Remove the impalad role from node2 and now we should go back to the preference
    // order by host name. Bring all nodes back into service.
    Mockito.when(h2.getRolesOfType(impalaServiceType, impaladRoleType))
        .thenReturn(ImmutableSet.<DbRole>of());
    Mockito.when(h2.getRoles()).thenReturn(ImmutableSet.of(hueServer));
    Set<DbRole> remoteImpalads = ImmutableSet.of(impalad3, impalad1);
    // All hosts are commissioned again so only the missing impalad on h2 decides the outcome.
    Mockito.when(h1.isCommissioned()).thenReturn(true);
    Mockito.when(h2.isCommissioned()).thenReturn(true);
    Mockito.when(h3.isCommissioned()).thenReturn(true);
    role = ConfigEvaluatorHelpers.pickRole(hueServer, remoteImpalads);
    Assert.assertEquals(role, impalad1);  // Node1 preference by name.

    // Try the case where there is no hueServer.
    role = ConfigEvaluatorHelpers.pickRole(null, remoteImpalads);
    Assert.assertEquals(role, impalad1);  // Node1 preference by name.
  }

  @Test
  public void testFindParamSpec() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_5_0)
        .hostCount(1)
        .services("ZOOKEEPER", "HDFS")
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .build();
    DbService zk = cluster.getService("zookeeper1");
    DbRole zks = cluster.getRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    DbService hdfs = cluster.getService("hdfs1");
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    List<ConfigEvaluationContext> contextsToTest = ImmutableList.of(
        ConfigEvaluationContext.of(sdp, zk, null), ConfigEvaluationContext.of(sdp, zk, zks,
            shr.getRoleHandler(zks)), ConfigEvaluationContext.of(sdp, hdfs, null),
        ConfigEvaluationContext.of(sdp, hdfs, nn, shr.getRoleHandler(nn)));

    ParamSpec<Boolean> zkServiceParam = ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY;
    ParamSpec<Long> zkRoleParam = ZooKeeperParams.CLIENT_PORT;
    ParamSpecId<ParamSpec<Boolean>> zkServiceParamId = ParamSpecId.of(zkServiceParam
        .getTemplateName());
    ParamSpecId<ParamSpec<Long>> zkRoleParamId = ParamSpecId.of(zkRoleParam.getTemplateName());
    ConfigLocator zkServiceLocator = ConfigLocator.getConfigLocator("ZOOKEEPER");
    ConfigLocator zkRoleLocator = ConfigLocator.getConfigLocator("ZOOKEEPER",
        MockTestCluster.ZKSERVER_RT);

    // Assert that all contexts will find the param spec.
    for (ConfigEvaluationContext context : contextsToTest) {
      Assert.assertEquals(zkServiceParam,
          ConfigEvaluatorHelpers.findParamSpec(context, zkServiceLocator, zkServiceParamId));
      Assert.assertEquals(zkRoleParam,
          ConfigEvaluatorHelpers.findParamSpec(context, zkRoleLocator, zkRoleParamId));
    }

    // Create a config on the hdfs service to be null. The null will cause the config system to
    // finish checking.
    createConfig(hdfs, HdfsParams.ZOOKEEPER, null);

    // Both the service and the role contexts should now see null.
    contextsToTest = ImmutableList.of(ConfigEvaluationContext.of(sdp, hdfs, null),
        ConfigEvaluationContext.of(sdp, hdfs, nn, shr.getRoleHandler(nn)));
    for (ConfigEvaluationContext context : contextsToTest) {
      Assert.assertEquals(null,
          ConfigEvaluatorHelpers.findParamSpec(context, zkServiceLocator, zkServiceParamId));
      Assert
          .assertEquals(null, ConfigEvaluatorHelpers.findParamSpec(context, zkRoleLocator,
              zkRoleParamId));
    }
  }

  @Test
  public void testMakeNameOverrideEvaluator() throws Exception {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.DN_RT)
        .build();
    DbRole dn = cluster.getRole("hdfs1", "host1", MockTestCluster.DN_RT);

    // The value is stored as a Long and checked as the string "12345".
    createConfig(dn, HdfsParams.DATANODE_WEB_PORT, 12345L);

    ConfigEvaluator override = ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
        HdfsParams.DATANODE_WEB_PORT, "override", HdfsServiceHandler.RoleNames.DATANODE);
    // The override changes only the emitted name; the value stays the role's configured value.
    verifyNameOverrideEvaluation(dn, override, "override", "12345");

    // Repeat for a PrefixedPathListParamSpec, emitting only the paths.
    PrefixedPathListParamSpec pplps = HdfsParams.DFS_DATA_DIR_LIST;
    // The "[DISK]" prefix is dropped and the empty prefix adds nothing, giving "/foo,/bar".
    createConfig(dn, pplps, ImmutableList.of(
        new PrefixedPathListParamSpec.PrefixAndPath("[DISK]", "/foo"),
        new PrefixedPathListParamSpec.PrefixAndPath("", "/bar")));
    ConfigEvaluator eval = new PathListEvaluators.PrefixedPathListPathOnlyEvaluator(pplps);
    override = ConfigEvaluatorHelpers.makeNameOverrideEvaluator(
        eval, "path_only_override", pplps.getRoleTypesToEmitFor());
    verifyNameOverrideEvaluation(dn, override, "path_only_override", "/foo,/bar");
  }

  /**
   * The evaluator is expected to emit exactly one config with the given name and value.
   */
  private void verifyNameOverrideEvaluation(DbRole role, ConfigEvaluator eval,
      String expectedName, String expectedValue) throws ConfigGenException {
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(role);
    Map<String, Object> configs = HandlerUtil.getConfigs(sdp, role.getService(), role, rh);
    List<EvaluatedConfig> ecs = eval
        .evaluateConfig(sdp, role.getService(), role, rh, configs);
    Assert.assertEquals(1, ecs.size());
    EvaluatedConfig ec = Iterables.getOnlyElement(ecs);
    Assert.assertEquals(expectedName, ec.getName());
    Assert.assertEquals(expectedValue, ec.getValue());
  }

  @Test
  public void testI18nKeys() {
    // Every key in the enum must resolve to a message; a key without a message makes this test
    // fail.
    for (I18nKey key : ConfigEvaluatorHelpers.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

}
