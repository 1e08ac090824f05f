/*
 * Tests how VersionedCDHClusterHandler derives a cluster's client-config staleness and whether the
 * cluster requires credentials. Setup builds a two-host cluster with kerberized HDFS and wraps the
 * handler in a spy. The spy's client-config handler is a mock that reports client configs as
 * creatable for that cluster. Client configs are mocked per host and appended to the cluster's
 * stubbed set, so the staleness result follows from which hosts are covered and in what state.
 * Credential tests flip the security setting of HDFS, or of ZooKeeper when a compute cluster has
 * no HDFS, and check that the answer follows it.
 */
package com.wellerix.cmf.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClusterClientConfigHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class VersionedCDHClusterHandlerTest extends MockBaseTest {
  /**
   * A running id counter: each created entity takes the next value, so ids stay distinct within
   * the setup's cluster.
   */
  private long id;
  private DbCluster cluster;
  private DbHost host1, host2;
  private DbService hdfs;
  private VersionedCDHClusterHandler ch;
  private ClusterClientConfigHandler ccch;

  @Before
  public void createCluster() {
    // Ids run cluster 1, host1 2, host2 3 and HDFS 4, which leaves id at 5 for the tests.
    id = 1;
    cluster = createCluster(id++, "cluster1", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    host1 = createHost(id++, "host1", "host1", cluster);
    host2 = createHost(id++, "host2", "host2", cluster);
    hdfs = createService(id++, "hdfs1", "HDFS", cluster);
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION,
            Authentication.AUTHENTICATION_TYPES.kerberos.name());
    // The spy keeps the real staleness and credential logic while letting getClientConfigHandler
    // be replaced by the mock below.
    ch = spy(new VersionedCDHClusterHandler(sdp, 4));
    ccch = mock(ClusterClientConfigHandler.class);
    when(ch.getClientConfigHandler()).thenReturn(ccch);
    // This is stubbed only for cluster; for any other cluster the mock returns its default, false.
    when(ccch.isCreateClientConfigAvailable(em, cluster)).thenReturn(true);
  }

  /**
   * Mocks one client config deployed on a single host and adds it to the cluster's client configs.
   * Each call rebuilds an immutable set from the previous contents plus the new config and
   * re-stubs getClientConfigs, so after two calls both configs are visible. The null branch covers
   * a cluster that has no set yet.
   */
  private DbClientConfig createCc(long id, DbCluster cluster, DbHost host, ConfigStalenessStatus status) {
    DbClientConfig cc = mock(DbClientConfig.class);
    when(cc.getId()).thenReturn(id);
    when(cc.getCluster()).thenReturn(cluster);
    when(cc.getHosts()).thenReturn(ImmutableSet.of(host));
    when(cc.getConfigStalenessStatus()).thenReturn(status);
    Set<DbClientConfig> allCcs = cluster.getClientConfigs();
    if (null == allCcs) {
      allCcs = ImmutableSet.of(cc);
    } else {
      allCcs = ImmutableSet.<DbClientConfig>builder().addAll(allCcs).add(cc).build();
    }
    when(cluster.getClientConfigs()).thenReturn(allCcs);
    return cc;
  }

  @Test
  public void testNoConfigsRequired() {
    // With client configs not creatable, the handler reports FRESH even though a STALE config
    // exists.
    when(ccch.isCreateClientConfigAvailable(em, cluster)).thenReturn(false);

    createCc(id++, cluster, host1, ConfigStalenessStatus.STALE);
    assertEquals(ConfigStalenessStatus.FRESH, ch.getClientConfigStalenessStatus(shr, cluster));
  }

  @Test
  public void testMissingConfig() {
    // One missing
    createCc(id++, cluster, host1, ConfigStalenessStatus.FRESH);
    // host2 has no client config, so a single FRESH config on host1 still gives STALE.
    assertEquals(ConfigStalenessStatus.STALE, ch.getClientConfigStalenessStatus(shr, cluster));

    DbCluster cluster2 = createCluster(id++, "cluster2", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    createHost(id++, "cluster2Host", "cluster2Host", cluster2);
    // cluster2 has no client configs and is not covered by the ccch stub from setup, so the mock
    // answers false and the result is FRESH, as in the no-configs-required case.
    assertEquals(ConfigStalenessStatus.FRESH, ch.getClientConfigStalenessStatus(shr, cluster2));
  }

  @Test
  public void testFreshConfigs() {
    createCc(id++, cluster, host1, ConfigStalenessStatus.FRESH);
    createCc(id++, cluster, host2, ConfigStalenessStatus.FRESH);
    // With every host covered by a FRESH config, the result is FRESH.
    assertEquals(ConfigStalenessStatus.FRESH, ch.getClientConfigStalenessStatus(shr, cluster));
  }

  @Test
  public void testStaleConfigs() {
    createCc(id++, cluster, host1, ConfigStalenessStatus.FRESH);
    createCc(id++, cluster, host2, ConfigStalenessStatus.STALE);
    // A single STALE config among the hosts makes the whole cluster STALE.
    assertEquals(ConfigStalenessStatus.STALE, ch.getClientConfigStalenessStatus(shr, cluster));
  }

  @Test
  public void testRequiresCredentials() {
    // The kerberos HDFS from setup requires credentials; writing simple afterwards replaces it,
    // and the answer turns false.
    assertTrue(ch.requiresCredentials(shr, em, cluster));
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION,
        Authentication.AUTHENTICATION_TYPES.simple.name());
    assertFalse(ch.requiresCredentials(shr, em, cluster));
    createService(id++, "flume1", "FLUME", cluster);
    // Adding a FLUME service to the now-unsecured cluster does not bring the credential
    // requirement back.
    assertFalse(ch.requiresCredentials(shr, em, cluster));
  }

  /**
   * Tests that a compute cluster that has a DATA_CONTEXT_CONNECTOR service
   * in it requires credentials while its HDFS is secured, and no longer
   * once HDFS is unsecured.
   */
  @Test
  public void testRequiresCredentialsCompute() {
    // Resets the counter, so this test's compute cluster and its entities start at 2.
    id = 2;
    DbCluster computeCluster = createCluster(id++, "cluster1", CdhReleases.CDH6_2_0);
    createHost(id++, "hostc1", "hostc1", computeCluster);
    createHost(id++, "hostc2", "hostc2", computeCluster);
    DbService dHdfs = createService(id++, "hdfs1", "HDFS", computeCluster);
    createConfig(dHdfs, SecurityParams.SECURE_AUTHENTICATION,
        Authentication.AUTHENTICATION_TYPES.kerberos.name());
    // A new spy and mock are built because the setup mock's creatable stub only answers for the
    // original cluster.
    ch = spy(new VersionedCDHClusterHandler(sdp, 6));
    ccch = mock(ClusterClientConfigHandler.class);
    when(ch.getClientConfigHandler()).thenReturn(ccch);
    when(ccch.isCreateClientConfigAvailable(em, computeCluster)).thenReturn(true);
    // Stubs the cluster as a compute cluster, the case this test targets.
    when(computeCluster.isCompute()).thenReturn(true);

    DbService dccs = createService(id++, "dccs1", "DATA_CONTEXT_CONNECTOR", computeCluster);
    DataContextConnectorServiceHandler dch = mock(DataContextConnectorServiceHandler.class);
    // Routes the service-handler lookup for the connector service to a mock that answers
    // requiresCredentials.
    when(shr.get(dccs)).thenReturn(dch);

    when(dch.requiresCredentials(any(CmfEntityManager.class), eq(dccs))).thenReturn(true);
    assertTrue(ch.requiresCredentials(shr, em, computeCluster));

    when(dch.requiresCredentials(any(CmfEntityManager.class), eq(dccs))).thenReturn(true);
    assertTrue(ch.requiresCredentials(shr, em, computeCluster));

    createConfig(dHdfs, SecurityParams.SECURE_AUTHENTICATION,
        Authentication.AUTHENTICATION_TYPES.simple.name());
    // Once HDFS is simple the result is false, even though the connector handler still answers
    // true, so HDFS security decides the outcome.
    assertFalse(ch.requiresCredentials(shr, em, computeCluster));

    when(dch.requiresCredentials(any(CmfEntityManager.class), eq(dccs))).thenReturn(true);
    assertFalse(ch.requiresCredentials(shr, em, computeCluster));
  }

  /**
   * Tests that a compute cluster that has a DATA_CONTEXT_CONNECTOR service
   * in it but no HDFS. It depends on the security of another service then --
   * in our test case it is Zookeeper.
   */
  @Test
  public void testRequiresCredentialsComputeNoHdfs() {
    id = 2;
    DbCluster computeCluster = createCluster(id++, "cluster1", CdhReleases.CDH6_2_0);
    createHost(id++, "hostc1", "hostc1", computeCluster);
    createHost(id++, "hostc2", "hostc2", computeCluster);
    DbService dZookeeper = createService(id++, "zookeeper1", "ZOOKEEPER", computeCluster);
    // With no HDFS in this cluster, ZooKeeper's security flag is the setting the assertions
    // follow.
    createConfig(dZookeeper, ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, true);
    ch = spy(new VersionedCDHClusterHandler(sdp, 6));
    ccch = mock(ClusterClientConfigHandler.class);
    when(ch.getClientConfigHandler()).thenReturn(ccch);
    when(ccch.isCreateClientConfigAvailable(em, computeCluster)).thenReturn(true);
    when(computeCluster.isCompute()).thenReturn(true);

    DbService dccs = createService(id++, "dccs1", "DATA_CONTEXT_CONNECTOR", computeCluster);
    DataContextConnectorServiceHandler dch = mock(DataContextConnectorServiceHandler.class);
    when(shr.get(dccs)).thenReturn(dch);

    when(dch.requiresCredentials(any(CmfEntityManager.class), eq(dccs))).thenReturn(true);
    assertTrue(ch.requiresCredentials(shr, em, computeCluster));

    when(dch.requiresCredentials(any(CmfEntityManager.class), eq(dccs))).thenReturn(true);
    assertTrue(ch.requiresCredentials(shr, em, computeCluster));

    createConfig(dZookeeper, ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, false);
    // Turning ZooKeeper security off gives false even though the connector handler still answers
    // true.
    assertFalse(ch.requiresCredentials(shr, em, computeCluster));

    when(dch.requiresCredentials(any(CmfEntityManager.class), eq(dccs))).thenReturn(true);
    assertFalse(ch.requiresCredentials(shr, em, computeCluster));
  }
}
