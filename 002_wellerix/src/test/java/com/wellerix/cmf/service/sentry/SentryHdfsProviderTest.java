/*
 * Checks which NameNode authorization setting appears in hdfs-site.xml, depending on the release
 * and on whether Sentry HDFS sync is on. Each test builds a kerberized ZooKeeper, HDFS, YARN, Hive
 * and Sentry cluster for one release. It then sets the NameNode directory and ZooKeeper server
 * ids, optionally enables sync, and reads the generated NameNode config files. With sync on,
 * releases in the CDH 6.0 set expect the inode attributes provider key and releases in the CDH 5.3
 * set expect the authorization provider key; without sync neither key may appear.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class SentryHdfsProviderTest extends MockBaseTest {

  /**
   * Returns the builder, not a built cluster, so each test picks the release and calls build
   * itself.
   */
  private MockTestCluster.Builder sentryClusterBuilder(Release release) {
    return MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(release)
        .services(
            "ZOOKEEPER",
            "HDFS",
            "YARN",
            "HIVE",
            "SENTRY")
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles(
            "hdfs1",
            "host2",
            MockTestCluster.SNN_RT,
            MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT,
               MockTestCluster.HS2_RT)
        .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
        .enableKerberos(true);
  }

  private void setBasicConfigs(MockTestCluster cluster) {
    DbRoleConfigGroup nnGroup =
        cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup();
    createConfig(nnGroup, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    for (DbRole zkServer : cluster.getService("zookeeper1").getRolesWithType(MockTestCluster.ZKSERVER_RT)) {
      // Each ZooKeeper server id is set to the role's own id, so the ids differ between servers
      // without being numbered by hand.
      createConfig(zkServer, ZooKeeperParams.SERVER_ID, zkServer.getId());
    }
  }

  @Test
  public void testCDH60SentryHdfsProviderConfigWithHdfsSync() {
    MockTestCluster cluster =
        sentryClusterBuilder(CdhReleases.CDH6_0_0).build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);
    checkConfigFiles(cluster, true);
  }

  @Test
  public void testCDH60SentryHdfsProviderConfigWithOutHdfsSync() {
    MockTestCluster cluster =
        sentryClusterBuilder(CdhReleases.CDH6_0_0).build();
    setBasicConfigs(cluster);
    checkConfigFiles(cluster, false);
  }

  @Test
  public void testPreCDH60SentryHdfsProviderConfigWithHdfsSync() {
    MockTestCluster cluster =
        sentryClusterBuilder(CdhReleases.CDH5_13_0).build();
    setBasicConfigs(cluster);
    enableHdfsSentrySync(cluster);
    checkConfigFiles(cluster, true);
  }

  @Test
  public void testPreCDH60SentryHdfsProviderConfigWithOutHdfsSync() {
    MockTestCluster cluster =
        sentryClusterBuilder(CdhReleases.CDH5_13_0).build();
    setBasicConfigs(cluster);
    checkConfigFiles(cluster, false);
  }

  /**
   * CDH 5.2.0 is in neither version set used by checkConfigFiles, so it is checked only with sync
   * off; with sync on it would reach the assert(false) branch.
   */
  @Test
  public void testPreCDH53SentryHdfsProviderConfig() {
    MockTestCluster cluster =
        sentryClusterBuilder(CdhReleases.CDH5_2_0).build();
    setBasicConfigs(cluster);
    checkConfigFiles(cluster, false);
  }

  /**
   * Reads the NameNode's hdfs-site.xml into a key-to-value map and checks the two provider keys
   * against the cluster's release.
   */
  private void checkConfigFiles(MockTestCluster cluster, boolean isHdfsSync) {
    Release cdhVersion = cluster.getCluster().getCdhVersion();

    // Check hdfs-site.xml
    Map<String, ConfigFile> files =
        getConfigFiles(cluster.getRole("hdfs1-host1-NAMENODE"));
    Map<String, String> configsMap = mapConfigFileAsStrings(files.get("hdfs-site.xml"));

    if (isHdfsSync) {
      // The CDH 6.0 set is tested before the CDH 5.3 set, so CDH6_0_0 takes this branch and
      // CDH5_13_0 the next one; each branch also requires the other key to be absent.
      if (Constants.SERVICE_VERSIONS_SINCE_CDH6_0_0.contains(cdhVersion)) {
        Assert.assertTrue(configsMap.containsKey("dfs.namenode.inode.attributes.provider.class"));
        Assert.assertEquals("org.apache.sentry.hdfs.SentryINodeAttributesProvider",
            configsMap.get("dfs.namenode.inode.attributes.provider.class"));
        Assert.assertFalse(configsMap.containsKey("dfs.namenode.authorization.provider.class"));
      } else if (Constants.SERVICE_VERSIONS_SINCE_CDH5_3_0.contains(cdhVersion)) {
        Assert.assertTrue(configsMap.containsKey("dfs.namenode.authorization.provider.class"));
        Assert.assertEquals("org.apache.sentry.hdfs.SentryAuthorizationProvider",
            configsMap.get("dfs.namenode.authorization.provider.class"));
        Assert.assertFalse(configsMap.containsKey("dfs.namenode.inode.attributes.provider.class"));
      } else {
        // Reached only with sync on for a release in neither set; no test here does that.
        assert(false);
      }
    } else {
      // Without sync both keys must be absent for every release tested, from CDH 5.2.0 to CDH
      // 6.0.0.
      Assert.assertFalse(configsMap.containsKey("dfs.namenode.inode.attributes.provider.class"));
      Assert.assertFalse(configsMap.containsKey("dfs.namenode.authorization.provider.class"));
    }
  }

  /**
   * Sets both the HDFS Sentry sync switch and DFS permissions to true on the hdfs1 service, not on
   * a role.
   */
  private void enableHdfsSentrySync(MockTestCluster cluster) {
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.HDFS_SENTRY_SYNC_ENABLE, true);
    createConfig(hdfs, HdfsParams.DFS_PERMISSIONS, true);
  }

}
