/*
 * Builds mock clusters that include Hive, Hive on Tez (HoT), Hive LLAP and ZooKeeper. Each test
 * switches the ZooKeeper dependency of the HoT and LLAP services on and off with createConfig,
 * then checks the generated hive-conf/beeline-site.xml client config. With neither service
 * pointing at ZooKeeper the file is empty. Otherwise it holds one JDBC URL key per configured
 * service, plus a beeline.hs2.jdbc.url.default entry naming one of them. The static fields are
 * filled by setup(Release), which each test must call before reading them; test2Clusters calls it
 * twice and mixes the results. testCompute checks that compute clusters sharing base HDFS and HIVE
 * services produce no beeline-site.xml.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.hive.llap.HiveLlapParams;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class BeelineTest extends AbstractMockBaseTest {
  /**
   * Static state shared by the tests and rebuilt by every setup(Release) call. A test sees
   * whichever cluster it built last, and test2Clusters depends on a second call overwriting these
   * fields.
   */
  private static MockTestCluster cluster;
  private static DbService hive;
  private static DbService hot;
  private static DbService llap;
  private static String hot_jdbc_url;
  private static String hot_beeline_key;
  private static String llap_jdbc_url;
  private static String llap_beeline_key;

  /**
   * Runs once per class: parcel caching is switched off first, then the base mock setup is loaded
   * with the internal CSD bundles read from target/classes/csd.
   */
  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Builds a four-host cluster for the given release. It places the HoT server on host1, the LLAP
   * server on host2, gateways for both on host3, and ZooKeeper servers on host1 to host3. It then
   * works out the URLs and keys that the assertions expect.
   */
  public void setup(Release release) {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "HIVE", "YARN", "HIVE_ON_TEZ", "HIVE_LLAP", "ZOOKEEPER", "TEZ")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT,
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("hive1", "host4", MockTestCluster.HMS_RT, MockTestCluster.HIVE_GW)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT, MockTestCluster.HOT_GW_RT)
        .roles("hive_llap1", "host2", MockTestCluster.LLAP_HS2_RT, MockTestCluster.LLAP_GW_RT)
        .roles("hive_on_tez1", "host3", MockTestCluster.HOT_GW_RT)
        .roles("hive_llap1", "host3", MockTestCluster.LLAP_GW_RT)
        .roles("yarn1", "host4", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT)
        .flags(MockTestCluster.FLAGS.CONFIGURE_HDFS, MockTestCluster.FLAGS.CONFIGURE_ZK)
        .hostCount(4)
        .build();

    hive = cluster.getService("hive1");
    hot = cluster.getService("hive_on_tez1");
    llap = cluster.getService("hive_llap1");
    // Joins the host:port of each of the three ZooKeeper server roles with commas, using the
    // ZooKeeper client port. The expected URLs are built from the same quorum string that the
    // generator is expected to produce.
    String zookeeperQuorum =
        ConfigEvaluatorHelpers.getHostPortForRoles(
            cluster.getService("zookeeper1").getRolesWithType(MockTestCluster.ZKSERVER_RT),
            ZooKeeperParams.CLIENT_PORT, sdp, ",", false);
    hot_jdbc_url = String.format(
        "jdbc:hive2://%s/;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=%s;retries=5", zookeeperQuorum,
        HiveOnTezParams.HS2_ZOOKEEPER_NAMESPACE.getDefaultValue(release));
    // Same format as the HoT URL, but with the LLAP service's default namespace for this release.
    llap_jdbc_url = String.format(
        "jdbc:hive2://%s/;serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=%s;retries=5", zookeeperQuorum,
        HiveLlapParams.HS2_ZOOKEEPER_NAMESPACE.getDefaultValue(release));
    // Each service gets its own key, suffixed with its service name. This lets the assertions
    // check for the presence or absence of a specific service's entry.
    hot_beeline_key = String.format("beeline.hs2.jdbc.url.%s", hot.getName());
    llap_beeline_key = String.format("beeline.hs2.jdbc.url.%s", llap.getName());
  }

  @Test
  public void testBasic() throws ConfigGenException {
    // Uses release 7.2.1, the same one as test2Clusters.
    setup(CdhReleases.CDH7_2_1);
    // Don't configure ZK on HoT or LLAP
    createConfig(hot, HiveOnTezParams.ZOOKEEPER, null);
    // Both dependencies are cleared before the first check, so no beeline URL can be derived.
    createConfig(llap, HiveLlapParams.ZOOKEEPER, null);
    // Confirm there's no beeline config
    Assert.assertTrue(generateClientConfigs(hot, "hive-conf/beeline-site.xml").isEmpty());
    // An empty result on both gateway services shows the file carries nothing when no HiveServer2
    // is discoverable through ZooKeeper.
    Assert.assertTrue(generateClientConfigs(llap, "hive-conf/beeline-site.xml").isEmpty());
    // The plain Hive service gets no beeline-site.xml entry either. This is checked only in this
    // no-ZooKeeper state.
    Assert.assertFalse(
        getClientConfigFiles(hive).containsKey("hive-conf/beeline-site.xml"));
    // Configured Hot server only
    createConfig(llap, HiveLlapParams.ZOOKEEPER, null);
    // Only HoT points at ZooKeeper. Both HoT and LLAP must then generate the same file, containing
    // just the HoT key.
    createConfig(hot, HiveOnTezParams.ZOOKEEPER, cluster.getService("zookeeper1"));
    // Confirm Hot config is set correct
    Assert.assertThat(generateClientConfigs(hot, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        // The default cluster is Hot because LLAP is not configured
        EvaluatedConfigMatchers.configEquals(hot.getName(), "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(hot_jdbc_url, hot_beeline_key),
        EvaluatedConfigMatchers.noneOfConfigs(llap_beeline_key)));
    // Confirm config is set the same on LLAP
    Assert.assertThat(generateClientConfigs(llap, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        // The default cluster is Hot because LLAP is not configured
        EvaluatedConfigMatchers.configEquals(hot.getName(), "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(hot_jdbc_url, hot_beeline_key),
        EvaluatedConfigMatchers.noneOfConfigs(llap_beeline_key)));
    // Configured LLAP server only
    createConfig(hot, HiveOnTezParams.ZOOKEEPER, null);
    // Mirror of the previous step: only LLAP points at ZooKeeper, so both services must list just
    // the LLAP key and name LLAP as the default.
    createConfig(llap, HiveLlapParams.ZOOKEEPER, cluster.getService("zookeeper1"));
    // Confirm LLAP config is set correct
    Assert.assertThat(generateClientConfigs(hot, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        // The default cluster is LLAP because Hot is not configured
        EvaluatedConfigMatchers.configEquals(llap.getName(), "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(llap_jdbc_url, llap_beeline_key),
        EvaluatedConfigMatchers.noneOfConfigs(hot_beeline_key)));
    // Confirm config is set the same on LLAP
    Assert.assertThat(generateClientConfigs(llap, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        // The default cluster is LLAP because Hot is not configured
        EvaluatedConfigMatchers.configEquals(llap.getName(), "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(llap_jdbc_url, llap_beeline_key),
        EvaluatedConfigMatchers.noneOfConfigs(hot_beeline_key)));
    // Configure ZK on Hot and LLAP
    createConfig(hot, HiveOnTezParams.ZOOKEEPER, cluster.getService("zookeeper1"));
    // With both configured, the default may name either service, so configMemberOf accepts either
    // name while both URL keys must match exactly.
    createConfig(llap, HiveLlapParams.ZOOKEEPER, cluster.getService("zookeeper1"));
    // Confirm both jdbc urls are correct
    Assert.assertThat(generateClientConfigs(hot, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        // The default cluster should be either Hot or LLAP
        EvaluatedConfigMatchers.configMemberOf(ImmutableSet.of(llap.getName(), hot.getName()),
            "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(llap_jdbc_url, llap_beeline_key),
        EvaluatedConfigMatchers.configEquals(hot_jdbc_url, hot_beeline_key)));
    // Confirm config is set the same on LLAP
    Assert.assertThat(generateClientConfigs(llap, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        // The default cluster should be either Hot or LLAP
        EvaluatedConfigMatchers.configMemberOf(ImmutableSet.of(llap.getName(), hot.getName()),
            "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(llap_jdbc_url, llap_beeline_key),
        EvaluatedConfigMatchers.configEquals(hot_jdbc_url, hot_beeline_key)));
    // Confirm again on LLAP
    Assert.assertThat(generateClientConfigs(llap, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        // The default cluster should be either Hot or LLAP
        EvaluatedConfigMatchers.configMemberOf(ImmutableSet.of(llap.getName(), hot.getName()),
            "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(llap_jdbc_url, llap_beeline_key),
        EvaluatedConfigMatchers.configEquals(hot_jdbc_url, hot_beeline_key)));
  }

  /**
   * Builds two separate clusters, then takes HoT (with hive and cluster) from the second and LLAP
   * from the first. This checks that a service only lists HiveServer2 instances from its own
   * cluster.
   */
  @Test
  public void test2Clusters() throws ConfigGenException {
    setup(CdhReleases.CDH7_2_1);
    // Clears HoT's dependency in the first cluster before setup is called again and the static hot
    // field is replaced.
    createConfig(hot, HiveOnTezParams.ZOOKEEPER, null);


    // Saves the first cluster's LLAP service, ZooKeeper service, expected URL and key, because the
    // next setup call overwrites the statics.
    DbService llap1 = llap;
    DbService llap_zk = cluster.getService("zookeeper1");
    String llap_jdbc_url1 = llap_jdbc_url;
    String llap_beeline_key1 = llap_beeline_key;

    // Second cluster: from here hive, hot and the HoT URL and key refer to this cluster, and
    // hot_zk is this cluster's ZooKeeper.
    setup(CdhReleases.CDH7_2_1);
    DbService hot_zk = cluster.getService("zookeeper1");
    // Clears the second cluster's own LLAP dependency, so its LLAP cannot add a key to the HoT
    // file.
    createConfig(llap, HiveLlapParams.ZOOKEEPER, null);

    // Restores the first cluster's LLAP values, so llap and its expectations now belong to a
    // different cluster than hot.
    llap = llap1;
    llap_jdbc_url = llap_jdbc_url1;
    llap_beeline_key = llap_beeline_key1;

    // Don't configure ZK on HoT or LLAP
    createConfig(hot, HiveOnTezParams.ZOOKEEPER, null);
    createConfig(llap, HiveLlapParams.ZOOKEEPER, null);
    // Confirm there's no beeline config
    Assert.assertTrue(generateClientConfigs(hot, "hive-conf/beeline-site.xml").isEmpty());
    Assert.assertTrue(generateClientConfigs(llap, "hive-conf/beeline-site.xml").isEmpty());
    // hive is the second cluster's Hive service at this point.
    Assert.assertFalse(
        getClientConfigFiles(hive).containsKey("hive-conf/beeline-site.xml"));
    // Configured Hot server only
    createConfig(llap, HiveLlapParams.ZOOKEEPER, null);
    // Only HoT is configured. Its file lists just HoT, and LLAP in the other cluster stays empty
    // instead of copying HoT's entry as it does in testBasic.
    createConfig(hot, HiveOnTezParams.ZOOKEEPER, hot_zk);
    // Confirm Hot config is set correct
    Assert.assertThat(generateClientConfigs(hot, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        // The default cluster is Hot because LLAP is not configured
        EvaluatedConfigMatchers.configEquals(hot.getName(), "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(hot_jdbc_url, hot_beeline_key),
        EvaluatedConfigMatchers.noneOfConfigs(llap_beeline_key)));
    // LLAP is in the other cluster, so it gets no beeline config
    Assert.assertTrue(generateClientConfigs(llap, "hive-conf/beeline-site.xml").isEmpty());
    // Configured LLAP server only
    createConfig(hot, HiveOnTezParams.ZOOKEEPER, null);
    // Only LLAP is configured, with the first cluster's ZooKeeper, which it actually belongs to.
    createConfig(llap, HiveLlapParams.ZOOKEEPER, llap_zk);
    // Confirm LLAP config is set correct
    Assert.assertTrue(generateClientConfigs(hot, "hive-conf/beeline-site.xml").isEmpty());
    Assert.assertThat(generateClientConfigs(llap, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        // The default cluster is LLAP because Hot is not configured
        EvaluatedConfigMatchers.configEquals(llap.getName(), "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(llap_jdbc_url, llap_beeline_key),
        EvaluatedConfigMatchers.noneOfConfigs(hot_beeline_key)));
    // Configure ZK on Hot and LLAP
    createConfig(hot, HiveOnTezParams.ZOOKEEPER, hot_zk);
    // Both configured, each with its own cluster's ZooKeeper. Each file must name its own service
    // as the default and exclude the other's key.
    createConfig(llap, HiveLlapParams.ZOOKEEPER, llap_zk);
    // Each service only sees the server in its own cluster
    Assert.assertThat(generateClientConfigs(hot, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        EvaluatedConfigMatchers.configEquals(hot.getName(), "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(hot_jdbc_url, hot_beeline_key),
        EvaluatedConfigMatchers.noneOfConfigs(llap_beeline_key)));
    // Same for LLAP
    Assert.assertThat(generateClientConfigs(llap, "hive-conf/beeline-site.xml"), CoreMatchers.allOf(
        EvaluatedConfigMatchers.configEquals(llap.getName(), "beeline.hs2.jdbc.url.default"),
        EvaluatedConfigMatchers.configEquals(llap_jdbc_url, llap_beeline_key),
        EvaluatedConfigMatchers.noneOfConfigs(hot_beeline_key)));
  }

  /**
   * Builds a 7.0.0 base cluster that has Hive but neither HoT nor LLAP, plus two compute clusters
   * attached to its HDFS and HIVE services.
   */
  @Test
  public void testCompute() throws ConfigGenException {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "HIVE", "YARN", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT,
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("hive1", "host4", MockTestCluster.HMS_RT, MockTestCluster.HIVE_GW)
        .roles("yarn1", "host4", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT)
        .hostCount(4)
        .flags(MockTestCluster.FLAGS.CONFIGURE_HDFS, MockTestCluster.FLAGS.CONFIGURE_ZK)
        .build();

    // Only these service types are passed on to the compute clusters as base services.
    Set<String> baseTypes = ImmutableSet.of("HDFS", "HIVE");

    // HDFS and HIVE services of the base cluster, shared with the compute clusters
    Set<DbService> baseServices =
        cluster.getAllServices()
            .stream()
            .filter(s -> baseTypes.contains(s.getServiceType()))
            .collect(Collectors.toSet());

    // Compute cluster with no Hive-related service at all.
    MockTestCluster noHiveCompute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .hostCount(2)
        .services("HDFS", "YARN", "SPARK_ON_YARN", "IMPALA", "ZOOKEEPER", "HUE", "OOZIE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT, MockTestCluster.JN_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.DN_RT, MockTestCluster.JN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT,
            MockTestCluster.IMPSTATESTORE_RT)
        .roles("oozie1", "host2", MockTestCluster.OOZIESERVER_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("spark_on_yarn1", "host1", "SPARK_YARN_HISTORY_SERVER")
        .roles("hue1", "host2", MockTestCluster.HUESERVER_RT, MockTestCluster.KTRENEWER_RT)
        .baseServices(baseServices)
        .flags(MockTestCluster.FLAGS.CONFIGURE_HDFS, MockTestCluster.FLAGS.CONFIGURE_ZK)
        .build();

    // Compute cluster with a HoT server role but no HoT gateway and no LLAP, built against the
    // same base services.
    MockTestCluster hiveCompute = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .hostCount(2)
        .services("HDFS", "TEZ", "YARN", "HIVE_ON_TEZ", "ZOOKEEPER", "HUE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT, MockTestCluster.JN_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.DN_RT, MockTestCluster.JN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("hue1", "host2", MockTestCluster.HUESERVER_RT, MockTestCluster.KTRENEWER_RT)
        .baseServices(baseServices)
        .flags(MockTestCluster.FLAGS.CONFIGURE_HDFS, MockTestCluster.FLAGS.CONFIGURE_ZK)
        .build();

    // No beeline config files for any of the base cluster's roles
    for (DbRole role : cluster.getAllRoles()) {
      // Collects the file names of every config file generated for the role. The check fails if
      // any of them is beeline-site.xml, whatever directory it sits under.
      Assert.assertFalse(getConfigFiles(role)
          .values()
          .stream()
          .map(f -> f.getFilename())
          .anyMatch(n -> n.equals("beeline-site.xml")));
    }

    // NoHive does not have any services with a beeline config
    for (DbRole role : noHiveCompute.getAllRoles()) {
      Assert.assertFalse(getConfigFiles(role)
          .values()
          .stream()
          .map(f -> f.getFilename())
          .anyMatch(n -> n.equals("beeline-site.xml")));
    }

    // hiveCompute roles other than HUE have no beeline config file
    for (DbRole role : hiveCompute.getAllRoles()) {
      // HUE roles are not checked here
      if (role.getService().getServiceType().equals("HUE")) {
        // Skipped so that HUE roles in the Hive compute cluster are left unasserted, while every
        // other role is checked.
        continue;
      }
      Assert.assertFalse(getConfigFiles(role)
          .values()
          .stream()
          .map(f -> f.getFilename())
          .anyMatch(n -> n.equals("beeline-site.xml")));
    }

    // The data context connector service is looked up among hiveCompute's services, though it is
    // not in its builder service list. The get() call throws if none exists, so the test requires
    // that one be present.
    DbService dc = hiveCompute.getAllServices().stream()
          .filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR"))
          .findFirst()
          .get();

    // The connector's client configs must also lack a beeline-site.xml entry.
    Assert.assertFalse(
        getClientConfigFiles(dc).containsKey("hive-conf/beeline-site.xml"));
  }
}
