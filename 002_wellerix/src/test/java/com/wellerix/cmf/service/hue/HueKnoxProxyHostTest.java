/*
 * Checks that Hue's knox_proxyhosts setting follows the hosts that run KNOX_GATEWAY roles. CLI
 * helpers build an HDFS and Hive cluster, Knox and Hue. The CDH 7.0.3 tests add Hue through the
 * CLI and only inspect the generated hue.ini. The latest-CDH7 tests add Hue through ClusterFactory
 * auto-configuration, check the proposed value, apply it and then inspect hue.ini. Every check
 * runs inside runInRollbackTransaction and ends in validateHueConfig, which renders the HUE_SERVER
 * configuration and compares the knox_proxyhosts line as an unordered set of host names.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.cmf.cluster.ClusterFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class HueKnoxProxyHostTest extends AbstractServiceTest {

  @BeforeClass
  public static void setup() throws Exception {
    // Disable the repository caching.
    ParcelHelpers.setCaching(false);
    // Registers the Knox bundles, so that the KNOX service type and its KNOX_GATEWAY and IDBROKER
    // roles exist when the helpers below create "knox1".
    AbstractBaseTest.setup(
        true, false, false, false,
        ImmutableList.of(CsdTestUtils.getKnoxBundle(),
                         CsdTestUtils.getKnoxC70Bundle()));
    // The event coalescer singleton is stopped only after the base setup has run.
    CMEventCoalescer.getInstance().stop();
  }

  /**
   * Builds the base cluster on hosts foo and bar: HDFS with its NameNode and SecondaryNameNode on
   * foo and a DataNode on bar, plus a Hive service that depends on the HDFS. The host names foo
   * and bar are the values the tests later expect in knox_proxyhosts.
   */
  public static void clusterSetup(String clusterName, Release release) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster " + clusterName + " " + release.getVersion() + ",",
            "createservice hdfs1 HDFS " + clusterName,
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_name_dir_list /nn1 hdfs1 NAMENODE",
            "createservice hive1 HIVE " + clusterName,
            "createconfig hdfs_service hdfs1 hive1",
            "createconfig hdfs_service hdfs1 hive1"));
  }

  /**
   * Builds the same layout as clusterSetup on hosts host3 and host4, so a second cluster can hold
   * Hue while Knox roles sit only on foo.
   */
  public static void secondClusterSetup(String clusterName, Release release) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost host3 host3 1.1.1.1 /default",
            "createhost host4 host4 2.2.2.2 /default",
            "createcluster " + clusterName + " " + release.getVersion() + ",",
            "createservice hdfs2 HDFS " + clusterName,
            "createrole nn2 hdfs2 host3 NAMENODE",
            "createrole snn2 hdfs2 host3 SECONDARYNAMENODE",
            "createrole dn2 hdfs2 host4 DATANODE",
            "createconfig dfs_name_dir_list /nn2 hdfs2 NAMENODE",
            "createservice hive2 HIVE " + clusterName,
            "createconfig hdfs_service hdfs2 hive2"));
  }

  /**
   * Puts gateways on both foo and bar, so tests that use this expect the two-host set "bar,foo".
   */
  public static void addKnoxGateWays() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createservice knox1 KNOX",
            "createrole knoxg knox1 foo KNOX_GATEWAY",
            "createrole knoxg1 knox1 bar KNOX_GATEWAY",
            "createrole idbroker knox1 foo IDBROKER"));
  }

  /**
   * Puts a single gateway on foo, so the expected proxy host is "foo".
   */
  public static void addKnoxGateWay() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createservice knox1 KNOX",
            "createrole knoxg knox1 foo KNOX_GATEWAY",
            "createrole idbroker knox1 foo IDBROKER"));
  }

  /**
   * Adds Hue directly, without auto-configuration: HUE_SERVER on foo, WebHDFS through the NameNode
   * nn1, and hive1 as its Hive service.
   */
  public static void addHueService(String clusterName) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createservice hue1 HUE " + clusterName,
            "createrole hs1 hue1 foo HUE_SERVER",
            "createconfig hue_webhdfs nn1 hue1",
            "createconfig hive_service hive1 hue1"));
  }

  /**
   * With no Knox service, expected is ignored and the rendered hue.ini must hold no
   * knox_proxyhosts entry at all.
   */
  @Test
  public void testNoHueKnoxProxyHostCDH703() {
    String clusterName = "cluster1";
    Release release = CdhReleases.CDH7_0_3;
    clusterSetup(clusterName, release);

    addHueService(clusterName);

    runInRollbackTransaction(cmfEM -> {
      validateHueConfig(cmfEM, "", false, clusterName);
    });
  }

  @Test
  public void testSingleHueKnoxProxyHostCDH703() {
    String clusterName = "cluster1";
    Release release = CdhReleases.CDH7_0_3;
    clusterSetup(clusterName, release);

    addHueService(clusterName);
    // Knox is added after Hue and no auto-configuration runs, yet the test still expects hue.ini
    // to list foo.
    addKnoxGateWay();
    runInRollbackTransaction(cmfEM -> {
      validateHueConfig(cmfEM, "foo", true, clusterName);
    });
  }

  @Test
  public void testMultipleHueKnoxProxyHostsCDH703() {
    String clusterName = "cluster1";
    Release release = CdhReleases.CDH7_0_3;
    clusterSetup(clusterName, release);

    addHueService(clusterName);
    addKnoxGateWays();

    runInRollbackTransaction(cmfEM -> {
      // Gateways on foo and bar give the set {bar, foo}; the set comparison ignores the order the
      // hosts appear in hue.ini.
      validateHueConfig(cmfEM, "bar,foo", true, clusterName);
    });
  }

  @Test
  public void testNoHueKnoxProxyHostCDH710() {
    String clusterName = "cluster1";
    Release release = CdhReleases.LATEST_CDH7_RELEASE;
    clusterSetup(clusterName, release);

    // Add Hue service and role, no knox
    runInRollbackTransaction(cmfEM -> {
      // Hue goes onto foo and bar through auto-configuration; with no gateways the proposed value
      // must be empty and hue.ini must lack the key.
      createHueAndValidateKnoxProxyAutoConfig(
          clusterName, release, cmfEM, "", false, "foo", "bar");
    });
  }

  // Add a single Knox Gateway and hue, knox_proxyHosts should match
  @Test
  public void testSingleHueKnoxProxyHostCDH710() {
    String clusterName = "cluster1";
    Release release = CdhReleases.LATEST_CDH7_RELEASE;
    clusterSetup(clusterName, release);

    addKnoxGateWay();
    // Add Hue service and role
    runInRollbackTransaction(cmfEM -> {
      createHueAndValidateKnoxProxyAutoConfig(
          clusterName, release, cmfEM, "foo", true, "foo", "bar");
    });
  }

  // Add multiple Knox gateways, each KG host should be in knox_proxyhosts (for auto-config)
  @Test
  public void testMultipleHueKnoxProxyHostsCDH710() {
    String clusterName = "cluster1";
    Release release = CdhReleases.LATEST_CDH7_RELEASE;
    clusterSetup(clusterName, release);
    addKnoxGateWays();

    // Add Hue service and role
    runInRollbackTransaction(cmfEM -> {
      createHueAndValidateKnoxProxyAutoConfig(
          clusterName, release, cmfEM, "bar,foo", true, "foo", "bar");
    });
  }

  // Add hue and multiple knox gateways, then override Hue Knox proxy hosts, should match override
  @Test
  public void testHueKnoxProxyHostsOverrideCDH710() {
    String clusterName = "cluster1";
    Release release = CdhReleases.LATEST_CDH7_RELEASE;
    clusterSetup(clusterName, release);
    addKnoxGateWays();

    // Add Hue service and role
    runInRollbackTransaction(cmfEM -> {
      createHueAndValidateKnoxProxyAutoConfig(
          clusterName, release, cmfEM, "bar,foo", true, "foo", "bar");
      // Each override replaces the previous value. The final empty override still expects a
      // knox_proxyhosts line, but with no hosts in it, because isKnoxPresent stays true.
      validateKnoxProxyParamOverride(cmfEM, "host1", true, clusterName);
      validateKnoxProxyParamOverride(cmfEM, "host1,host2", true, clusterName);
      validateKnoxProxyParamOverride(cmfEM, "", true, clusterName);
    });
  }

  // Multi cluster, only cluster1 has knox, while cluster2 has hue.
  @Test
  public void testHueKnoxProxyHostMultiCluster() {
    String clusterName = "cluster1";
    Release release = CdhReleases.LATEST_CDH7_RELEASE;
    clusterSetup(clusterName, release);

    String clusterName2 = "cluster2";
    Release release2 = CdhReleases.LATEST_CDH7_RELEASE;
    // host3 and host4 belong only to cluster2, while the single gateway from addKnoxGateWay sits
    // on foo in cluster1.
    secondClusterSetup(clusterName2, release2);
    addKnoxGateWay();

    // Add Hue service and role
    runInRollbackTransaction(cmfEM -> {
      // Hue is placed in cluster2, so the test expects an empty proposed value and no
      // knox_proxyhosts line in its hue.ini.
      createHueAndValidateKnoxProxyAutoConfig(
          clusterName2, release2, cmfEM, "", false, "host3", "host4");
    });
  }

  /**
   * Runs the auto-configuration path for adding Hue. It builds a Cluster that adds only HUE on
   * host1 and host2, with HUE_SERVER on host1, and creates the services. It wires hue1 to the
   * cluster's single Hive service, then finds the auto-config for knox_proxyhosts and checks its
   * value against expected. Finally it applies all auto-configs and checks hue.ini.
   */
  private void createHueAndValidateKnoxProxyAutoConfig(String clusterName,
                                                       Release release,
                                                       CmfEntityManager cmfEM,
                                                       String expected,
                                                       boolean isKnoxPresent,
                                                       String host1,
                                                       String host2) {
    DbCluster cluster = cmfEM.findClusterByName(clusterName);
    Cluster rc = ClusterFactory.getCluster(sdp, cluster, Arrays.asList(
        cmfEM.findHostByHostId(host1), cmfEM.findHostByHostId(host2)),
        ImmutableList.of("HUE"), false, release, Collections.emptyMap());
    rc.assignRole("HUE", HueServiceHandler.RoleNames.HUE_SERVER.name(),
        cmfEM.findHostByHostId(host1));
    // Hive is looked up before the services are created; getOnlyElement fails unless the cluster
    // has exactly one HIVE service.
    DbService hive1 = Iterables.getOnlyElement(
        cmfEM.findServicesInClusterByType(cluster, "HIVE"));
    rc.createAndConfigureServices(cmfEM, om);
    DbService hue1 = Iterables.getOnlyElement(
        cmfEM.findServicesInClusterByType(cluster, "HUE"));
    // The Hive dependency can only be set once createAndConfigureServices has produced the HUE
    // service.
    om.setConfig(cmfEM, HueParams.HIVE, hive1, hue1, null, null, null, null);

    boolean verified = false;
    for (AutoConfig c : rc.getAutoConfigs()) {
      if (c.getParamSpec().getTemplateName().equals(
          HueParams.HUE_KNOX_PROXYHOSTS.getTemplateName())) {
        // The proposed hosts must be a subset of the expected hosts. For expected "bar,foo" and a
        // new value "foo,bar", both split into {bar, foo} and the check passes; an empty new value
        // gives {""}, which is a subset only when expected is also "".
        Assert.assertTrue(ImmutableSet.copyOf(expected.split(",")).containsAll(ImmutableSet.copyOf(c.getNewValue().split(","))));
        verified = true;
      }
    }
    // The auto-configs are applied through a comparator-ordered collection after they are
    // inspected, so hue.ini reflects the proposed values.
    AutoConfigComparator cmp = new AutoConfigComparator(shr);
    AutoConfigCollection acc = new AutoConfigCollection(rc.getAutoConfigs(), cmp);
    acc.applyAutoConfigs(cmfEM, om);
    // Fails if no auto-config for knox_proxyhosts was proposed, even when its expected value is
    // empty.
    Assert.assertTrue(verified);

    // Check hue.ini
    validateHueConfig(cmfEM, expected, isKnoxPresent, clusterName);
  }

  /**
   * Sets knox_proxyhosts by hand on the "hue" service. It then requires the HUE_SERVER role's
   * stored config to hold a subset of the given hosts, and hue.ini to show them.
   */
  private void validateKnoxProxyParamOverride(CmfEntityManager cmfEM, String proxyHosts, boolean isKnoxPresent, String clusterName) {
    // Override knox_proxyhosts Param
    om.setConfig(cmfEM, HueParams.HUE_KNOX_PROXYHOSTS,
        ImmutableList.of(proxyHosts), cmfEM.findServiceByName("hue"), null, null,
        null, null);

    // Check if override has been successful
    boolean verified = false;
    DbService hue = cmfEM.findServiceByName("hue");
    Set<DbRole> roles = hue.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name());
    // getOnlyElement fails unless the service has exactly one HUE_SERVER role.
    Collection<DbConfig> configs = Iterables.getOnlyElement(roles).getConfigs();
    for (DbConfig dbConfig : configs) {
      if (HueParams.HUE_KNOX_PROXYHOSTS.getTemplateName().equals(dbConfig.getAttr())) {
          // Same subset rule as the auto-config check. The stored value "host1,host2" splits into
          // {host1, host2}, which is contained in the override's set.
          Assert.assertTrue(ImmutableSet.copyOf(proxyHosts.split(",")).containsAll(ImmutableSet.copyOf(dbConfig.getValue().split(","))));
        verified = true;
      }
    }
    // The stored config must contain the knox_proxyhosts attribute, or this assertion fails.
    Assert.assertTrue(verified);
    // Check hue.ini
    validateHueConfig(cmfEM, proxyHosts, isKnoxPresent, clusterName);
  }

  /**
   * Renders the configuration of the cluster's only HUE_SERVER role through its role handler,
   * unzips it into a map from file name to content, and checks the knox_proxyhosts line in hue.ini
   * against expected.
   */
  private void validateHueConfig(CmfEntityManager cmfEM, String expected, boolean isKnoxPresent, String clusterName) {
    // Ensure the hue_server configuration contains knox_proxyhosts as expected
    DbCluster dbCluster = cmfEM.findClusterByName(clusterName);
    DbService hueService = Iterables.getOnlyElement(
        cmfEM.findServicesInClusterByType(dbCluster, "HUE"));
    DbRole hueServerRole = Iterables.getOnlyElement(
        cmfEM.findRolesInClusterByType(
            dbCluster, HueServiceHandler.RoleNames.HUE_SERVER.name()));
    Assert.assertNotNull(hueServerRole);
    HueServiceHandler hueServiceHandler = (HueServiceHandler) sdp.getServiceHandlerRegistry()
        .get(hueService);
    HueServerRoleHandler hueServerRH =
        hueServiceHandler.getHueServerRoleHandler();
    Assert.assertNotNull(hueServerRH.getConfigSpec());
    Map<String, String> conf;
    try {
      // Any checked exception from rendering or unzipping is rethrown unchecked, so callers inside
      // the transaction lambdas need no throws clause.
      byte[] zipbuf = hueServerRH.createConfiguration(hueServerRole);
      conf = ZipUtil.unzip(zipbuf);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    Assert.assertTrue(conf.containsKey("hue.ini"));

    if (isKnoxPresent) {
      String hueConfig = conf.get("hue.ini");
      // The character class stops at the newline, so the match covers only the first
      // knox_proxyhosts line and its value.
      String regex = "(knox_proxyhosts=[^\\n]*)";
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(hueConfig);
      Assert.assertTrue(matcher.find());

      // Extract the hosts for the knoxHostParameter
      String proxyHostLine = hueConfig.substring(
          matcher.start(), matcher.end());
      String[] proxyHostElements = proxyHostLine.split("=");
      // "knox_proxyhosts=bar,foo" splits into two parts, giving "bar,foo". "knox_proxyhosts="
      // splits into one part, because split drops the trailing empty string, so the value becomes
      // "".
      String proxyHosts = proxyHostElements.length >= 2 ? proxyHostElements[1] : "";
      Set<String> expectedProxyHosts = ImmutableSet.copyOf(expected.split(","));
      Set<String> actualProxyHosts = ImmutableSet.copyOf(proxyHosts.split(","));
      // Sets make the comparison order-free: "" against an empty line compares {""} with {""} and
      // passes, and "bar,foo" matches "foo,bar".
      Assert.assertEquals(expectedProxyHosts, actualProxyHosts);
    } else {
      // knox proxy hosts param should not be in hue.ini
      Assert.assertTrue(!conf.get("hue.ini").contains("knox_proxyhosts="));
    }
  }

  /**
   * The CLI setup runs outside the rollback transaction, so the database is wiped here. The next
   * test can then create foo, bar and cluster1 again.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

}
