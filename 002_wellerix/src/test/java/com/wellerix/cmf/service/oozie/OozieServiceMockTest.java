package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class OozieServiceMockTest extends AbstractMockBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // Called before AbstractMockBaseTest.setup, so the caching setting is already in effect while
    // the shared fixture is built.
    ParcelHelpers.setCaching(false);
    // The path is relative, so it resolves against the working directory and needs the build to
    // have produced the CSD bundles under target/classes.
    List<CsdBundle> csds = Lists.newArrayList(CsdTestUtils.getInternalBundles("target/classes/csd"));
    AbstractMockBaseTest.setup(csds);
  }

  private void verifyDefaultFS(String expected, List<String> arguments) {
    // Takes any argument containing "hdfs", so the check assumes exactly one such argument. If
    // none matches, calculated is null and the assertion fails against the expected string. If
    // several match, the one picked is not defined.
    String calculated = arguments.stream().filter(s -> s.contains("hdfs")).findAny().orElse(null);
    Assert.assertEquals(expected, calculated);
  }

  /**
   * Builds a three-host HDFS with NameNodes on host1 and host2 and JournalNodes on all three
   * hosts, plus the services a shared-data cluster carries. It then sets nameservice "ns1",
   * auto-failover and quorum journal "qj1" on the base NameNode group and an edits directory on
   * the base JournalNode group. Tests using it only expose hive1 to the compute cluster.
   */
  private MockTestCluster setupSdxCluster(Release release) {
    MockTestCluster sdx = MockTestCluster.builder(this)
        .hostCount(3)
        .cdhVersion(release)
        .services("HDFS", "HIVE", "ZOOKEEPER", "KAFKA", "YARN", "RANGER", "SOLR", "ATLAS", "HBASE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("yarn1", "host3", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .roles("ranger1", "host2", "RANGER_USERSYNC")
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("atlas1", "host2", "ATLAS_SERVER")
        .roles("atlas1", "host2", "GATEWAY")
        .build();
    // Role names follow the pattern service-host-roletype, so this is the NameNode on host1; it
    // gets a name directory list.
    createConfig(sdx.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hdfs = sdx.getService("hdfs1");
    DbRoleConfigGroup nnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.NN_RT);
    createConfig(nnRcg, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    createConfig(nnRcg, HdfsParams.AUTOFAILOVER_ENABLED, true);
    createConfig(nnRcg, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "qj1");

    DbRoleConfigGroup jnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.JN_RT);
    createConfig(jnRcg, HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");

    return sdx;
  }

  private MockTestCluster setupBaseCluster(Release release) {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(release)
        .hostCount(2)
        .services("HDFS", "HIVE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HIVE_GW)
        .build();
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hdfs = cluster.getService("hdfs1");
    DbRoleConfigGroup nnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.NN_RT);
    createConfig(nnRcg, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    createConfig(nnRcg, HdfsParams.AUTOFAILOVER_ENABLED, true);
    createConfig(nnRcg, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "qj1");
    DbRoleConfigGroup jnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.JN_RT);
    createConfig(jnRcg, HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");

    return cluster;
  }

  @Test
  public void testOozieSharedLibCommandCompute7() {
    MockTestCluster base = setupBaseCluster(CdhReleases.CDH7_0_0);
    // The data context with id 1 wraps the base cluster and is handed to the compute cluster
    // below, linking the two.
    DbDataContext dccs = createDataContext(1L, "dc1", base.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this)
        .dataContext(dccs)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .hostCount(3)
        .services("HDFS", "ZOOKEEPER", "HUE", "IMPALA", "OOZIE", "YARN").roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPSTATESTORE_RT)
        .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
        .roles("impala1", "host3", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("hue1", "host2", MockTestCluster.HUESERVER_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .roles("oozie1", "host2", MockTestCluster.OOZIESERVER_RT)
        .roles("yarn1", "host3", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .satisfyDependency("oozie1", "yarn1")
        .build();

    DbRole role = compute.getRole("oozie1", "host1", MockTestCluster.OOZIESERVER_RT);
    // The cast raises ClassCastException if the handler returns a different command type under
    // this name.
    UploadOozieShareLibCommand ch = (UploadOozieShareLibCommand) shr.getRoleHandler(role).getRoleCommand("UploadOozieShareLib");
    // An empty argument list is passed, so every argument checked below is produced by the command
    // itself.
    DbProcess process = ch.makeProcess(role, new ArrayList<>());
    verifyDefaultFS("hdfs://ns1", process.getArgumentsAsList());
  }

  @Test
  public void testOozieSharedLibCommandCompute63() {
    // Same layout as the 7.0.0 test on the 6.3.0 release, checking that the base cluster's
    // nameservice is still used there.
    MockTestCluster base = setupBaseCluster(CdhReleases.CDH6_3_0);
    DbDataContext dccs = createDataContext(1L, "dc1", base.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_3_0)
        .dataContext(dccs)
        .hostCount(3)
        .services("HDFS", "ZOOKEEPER", "HUE", "IMPALA", "OOZIE", "YARN").roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPSTATESTORE_RT)
        .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
        .roles("impala1", "host3", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("hue1", "host2", MockTestCluster.HUESERVER_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .roles("oozie1", "host2", MockTestCluster.OOZIESERVER_RT)
        .roles("yarn1", "host3", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .satisfyDependency("oozie1", "yarn1")
        .build();

    DbRole role = compute.getRole("oozie1", "host1", MockTestCluster.OOZIESERVER_RT);
    UploadOozieShareLibCommand ch = (UploadOozieShareLibCommand) shr.getRoleHandler(role).getRoleCommand("UploadOozieShareLib");
    DbProcess process = ch.makeProcess(role, new ArrayList<>());
    verifyDefaultFS("hdfs://ns1", process.getArgumentsAsList());
  }

  @Test
  public void testOozieSharedLibCommandDistroXNoHDFS() {
    MockTestCluster base = setupSdxCluster(CdhReleases.CDH7_0_0);
    // The context shares only hive1 from the base cluster, not its HDFS.
    DbDataContext dccs = DbDataContext.createDbDataContextFrom("dccs", "dccs", "base",
        ImmutableSet.of(base.getService("hive1")));
    // Mockito.when only works if the returned context is a Mockito mock or spy; here it makes
    // isRemote report true.
    Mockito.when(dccs.isRemote()).thenReturn(true);
    // Compute cluster
    MockTestCluster compute = MockTestCluster.builder(this)
        .dataContext(dccs)
        .hostCount(3)
        .services("HDFS", "ZOOKEEPER", "HUE", "IMPALA", "OOZIE", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPSTATESTORE_RT)
        .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
        .roles("impala1", "host3", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("hue1", "host2", MockTestCluster.HUESERVER_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .roles("oozie1", "host2", MockTestCluster.OOZIESERVER_RT)
        .roles("yarn1", "host3", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .satisfyDependency("oozie1", "yarn1")
        .satisfyDependency("yarn1", "hdfs1")
        .build();

    // Only a name directory is set on the compute NameNode, with no nameservice. The expected URI
    // is therefore built from that NameNode's host name and a port.
    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbRole role = compute.getRole("oozie1", "host1", MockTestCluster.OOZIESERVER_RT);
    UploadOozieShareLibCommand ch = (UploadOozieShareLibCommand) shr.getRoleHandler(role).getRoleCommand("UploadOozieShareLib");
    DbProcess process = ch.makeProcess(role, new ArrayList<>());
    String hostName = compute.getRole("hdfs1", "host1", MockTestCluster.NN_RT).getHost().getName();
    verifyDefaultFS("hdfs://" + hostName + ":8020", process.getArgumentsAsList());
  }

  @Test
  public void testOozieSharedLibCommandDistroXCore() {
    MockTestCluster base = setupSdxCluster(CdhReleases.CDH7_0_0);
    DbDataContext dccs = DbDataContext.createDbDataContextFrom("dccs", "dccs", "base",
        ImmutableSet.of(base.getService("hive1")));
    Mockito.when(dccs.isRemote()).thenReturn(true);

    // This compute cluster has no HDFS service. YARN depends on core_settings1 instead, so the
    // default filesystem must come from that service's configuration.
    MockTestCluster compute = MockTestCluster.builder(this)
        .dataContext(dccs)
        .hostCount(3)
        .services("ZOOKEEPER", "HUE", "IMPALA", "OOZIE", "YARN", "CORE_SETTINGS")
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPSTATESTORE_RT)
        .roles("impala1", "host2", MockTestCluster.IMPALAD_RT)
        .roles("impala1", "host3", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("hue1", "host2", MockTestCluster.HUESERVER_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .roles("oozie1", "host2", MockTestCluster.OOZIESERVER_RT)
        .roles("yarn1", "host3", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("core_settings1", "host1", MockTestCluster.STORAGEOP_RT)
        .satisfyDependency("oozie1", "yarn1")
        .satisfyDependency("yarn1", "core_settings1")
        .build();

    // Set before makeProcess, because the URI is read when the process is built. The test expects
    // this value to come out unchanged.
    createConfig(compute.getService("core_settings1"), CoreSettingsParams.CORE_DEFAULT_FS, "hdfs://ns1");
    DbRole role = compute.getRole("oozie1", "host1", MockTestCluster.OOZIESERVER_RT);
    UploadOozieShareLibCommand ch = (UploadOozieShareLibCommand) shr.getRoleHandler(role).getRoleCommand("UploadOozieShareLib");
    DbProcess process = ch.makeProcess(role, new ArrayList<>());
    verifyDefaultFS("hdfs://ns1", process.getArgumentsAsList());
  }

  @Test
  public void testOozieSharedLibCommandBase() {
    // Single cluster holding HDFS, YARN and Oozie together with no data context. The chain oozie1
    // → yarn1 → hdfs1 leads to the local HDFS.
    MockTestCluster base = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .hostCount(2)
        .services("HDFS", "HIVE", "YARN", "OOZIE", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HIVE_GW)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .roles("oozie1", "host2", MockTestCluster.OOZIESERVER_RT)
        .roles("yarn1", "host2", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .satisfyDependency("yarn1", "hdfs1")
        .satisfyDependency("oozie1", "yarn1")
        .build();

    createConfig(base.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbService hdfs = base.getService("hdfs1");
    DbRoleConfigGroup nnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.NN_RT);
    // The same nameservice settings as setupBaseCluster, so "ns1" in the result comes from the
    // local HDFS.
    createConfig(nnRcg, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    createConfig(nnRcg, HdfsParams.AUTOFAILOVER_ENABLED, true);
    createConfig(nnRcg, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "qj1");
    DbRoleConfigGroup jnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.JN_RT);
    createConfig(jnRcg, HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");

    DbRole role = base.getRole("oozie1", "host1", MockTestCluster.OOZIESERVER_RT);
    UploadOozieShareLibCommand ch = (UploadOozieShareLibCommand) shr.getRoleHandler(role).getRoleCommand("UploadOozieShareLib");
    DbProcess process = ch.makeProcess(role, new ArrayList<>());

    verifyDefaultFS("hdfs://ns1", process.getArgumentsAsList());
  }

}
