/*
 * Builds a small Kerberos-enabled mock cluster (ZooKeeper, HDFS, YARN, Hive, Sentry) at a chosen
 * release, fills in the few configs it needs, then reads the hive-site.xml generated for the
 * HiveServer2 role. Each test fixes one release and checks one Hive key, asserting either an exact
 * value or that the key is absent. Together the cases pin release boundaries. The authorizer
 * factory and scan-column stats appear at 6.0.0 but not at 5.14.0 or 5.13.0. The filter hook is
 * the Sentry one at 5.4.0 and 5.13.0, the Hive plugin one at 6.0.0, and absent at 5.3.0.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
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
import org.junit.BeforeClass;
import org.junit.Test;

public class SentryHiveConfigsTest extends MockBaseTest {

  /**
   * Property names looked up in HiveServer2's generated hive-site.xml.
   */
  private static final String HIVE_AUTHORIZATION_MANAGER = "hive.security.authorization.manager";
  private static final String HIVE_METASTORE_FILTER_HOOK = "hive.metastore.filter.hook";
  private static final String HIVE_STATS_COLLECT_SCANCOLS = "hive.stats.collect.scancols";

  /**
   * Puts the three ZooKeeper servers on host1 to host3 and the NameNode on host1, with the
   * secondary NameNode and a DataNode on host2. Metastore, HiveServer2, ResourceManager, history
   * server and Sentry server all sit on host1. It returns the unbuilt builder so each test picks
   * its release and then calls build().
   */
  private MockTestCluster.Builder sentryClusterBuilder(Release release) {
    return MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(release)
        .services("ZOOKEEPER", "HDFS", "YARN", "HIVE",
            "SENTRY")
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .roles("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT)
        .enableKerberos(true);
  }

  @BeforeClass
  public static void setup() throws Exception {
    // Class-wide base-test setup, run once before any test method.
    setupWithMinimalMockInvocationTracking();
  }

  /**
   * Gives the NameNode group a name directory of /nn1 and each ZooKeeper server role a server ID
   * taken from that role's own id. Every test calls this right after build() and before reading
   * configs.
   */
  private void setBasicConfigs(MockTestCluster cluster) {
    // Roles are looked up by names of the form service-host-ROLETYPE, e.g. "hdfs1-host1-NAMENODE".
    DbRoleConfigGroup group =
        cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup();
    createConfig(group, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));

    for (DbRole role : cluster.getService("zookeeper1").getRolesWithType(MockTestCluster.ZKSERVER_RT)) {
      createConfig(role, ZooKeeperParams.SERVER_ID, role.getId());
    }
  }

  @Test
  public void testCDH600SentryHiveAuthorizationConfig() {
    MockTestCluster cluster = sentryClusterBuilder(CdhReleases.CDH6_0_0).build();
    setBasicConfigs(cluster);

    checkConfigFiles(cluster, HIVE_AUTHORIZATION_MANAGER,
        "org.apache.sentry.binding.hive.authz.SentryHiveAuthorizerFactory");
  }

  @Test
  public void testPreCDH600SentryHiveAuthorizationConfig() {
    MockTestCluster cluster = sentryClusterBuilder(CdhReleases.CDH5_14_0).build();
    setBasicConfigs(cluster);

    // A null expectation means the key must be missing from hive-site.xml entirely, not just
    // empty.
    checkConfigFiles(cluster, HIVE_AUTHORIZATION_MANAGER,
        null);
  }

  @Test
  public void testCDH600SentryHiveFilterHookConfig() {
    MockTestCluster cluster = sentryClusterBuilder(CdhReleases.CDH6_0_0).build();
    setBasicConfigs(cluster);

    checkConfigFiles(cluster, HIVE_METASTORE_FILTER_HOOK,
            "org.apache.hadoop.hive.ql.security.authorization.plugin.AuthorizationMetaStoreFilterHook");
  }

  @Test
  public void testCDH54ToCDH600SentryHiveFilterHookConfig() {
    // 5.4.0 is the lowest release here expected to get the Sentry metastore filter hook; the
    // 5.13.0 test checks the same value near the 6.0.0 boundary.
    MockTestCluster cluster = sentryClusterBuilder(CdhReleases.CDH5_4_0).build();
    setBasicConfigs(cluster);

    checkConfigFiles(cluster, HIVE_METASTORE_FILTER_HOOK,
        "org.apache.sentry.binding.metastore.SentryMetaStoreFilterHook");
  }

  @Test
  public void testCDH5130SentryHiveFilterHookConfig() {
    MockTestCluster cluster = sentryClusterBuilder(CdhReleases.CDH5_13_0).build();
    setBasicConfigs(cluster);

    checkConfigFiles(cluster, HIVE_METASTORE_FILTER_HOOK,
        "org.apache.sentry.binding.metastore.SentryMetaStoreFilterHook");
  }

  @Test
  public void testBeforeCDH54SentryHiveFilterHookConfig() {
    // At 5.3.0, below the 5.4.0 case, no filter hook may be written at all.
    MockTestCluster cluster = sentryClusterBuilder(CdhReleases.CDH5_3_0).build();
    setBasicConfigs(cluster);

    checkConfigFiles(cluster, HIVE_METASTORE_FILTER_HOOK,
            null);
  }

  @Test
  public void testCDH600SentryHiveColumnConfig() {
    MockTestCluster cluster = sentryClusterBuilder(CdhReleases.CDH6_0_0).build();
    setBasicConfigs(cluster);

    checkConfigFiles(cluster, HIVE_STATS_COLLECT_SCANCOLS, "true");
  }

  @Test
  public void testPreCDH600SentryHiveColumnConfig() {
    MockTestCluster cluster = sentryClusterBuilder(CdhReleases.CDH5_13_0).build();
    setBasicConfigs(cluster);

    checkConfigFiles(cluster, HIVE_STATS_COLLECT_SCANCOLS, null);
  }

  /**
   * Reads every generated file of the HiveServer2 role on host1 and turns hive-site.xml into a
   * key-to-string map. The presence check runs before the value check, so a missing key fails
   * apart from a wrong value.
   */
  private void checkConfigFiles(MockTestCluster cluster, String key, String expectedValue) {
    Map<String, ConfigFile> files = getConfigFiles(cluster.getRole("hive1-host1-HIVESERVER2"));
    Map<String, String> configsMap = mapConfigFileAsStrings(files.get("hive-site.xml"));
    if (expectedValue != null) {
      Assert.assertTrue(configsMap.containsKey(key));
      Assert.assertEquals(expectedValue, configsMap.get(key));
    } else {
      Assert.assertFalse(configsMap.containsKey(key));
    }
  }
}
