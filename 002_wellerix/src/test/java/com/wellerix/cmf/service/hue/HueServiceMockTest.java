/*
 * Checks which applications the generated hue.ini hides, for mock clusters built from different
 * CDH releases, service mixes and data contexts. Each test first builds a cluster through
 * MockTestCluster's builder. It then sets a NameNode directory list and wires Hue's dependency
 * parameters with createConfig. Last, it calls checkHueIni, which reads the app_blacklist value
 * from the [desktop] section of the Hue server role's hue.ini. The setup helpers create fresh
 * clusters, so each test's configuration stays separate from the others.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigSection;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each test expects a blacklist that follows from the services present, their release and the
 * dependencies set. For example, a cluster without Impala must hide "impala", and CDH7 without
 * Hive on Tez must hide "hive".
 */
public class HueServiceMockTest extends MockBaseTest {
  @BeforeClass
  public static void setup() throws Exception {
    // Runs once before any test and loads the service bundles from target/classes/csd into the
    // shared mock base, so the test classpath must already hold that build output.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Builds a single-host CDH 6.3.0 cluster with HDFS, YARN, Hue and Hive, where Hive supplies both
   * HiveServer2 and the metastore. It leaves Hue's dependencies unset, so each caller decides
   * which services Hue points at.
   */
  private MockTestCluster setupCdh6BaseCluster() {
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH6_3_0)
        .services("HDFS", "YARN", "HUE", "HIVE")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("hive1", "host1", MockTestCluster.HS2_RT, MockTestCluster.HMS_RT)
        .startAllRoles(true)
        .build();
    // The directory list goes on the NameNode's role config group, so it applies to every NameNode
    // in that group. The role is fetched by its composed name rather than by service, host and
    // type.
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/data/foo"));
    return cluster;
  }

  @Test
  public void testCdh6BaseCluster() {
    MockTestCluster cluster = setupCdh6BaseCluster();
    DbRole hueRole = cluster.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    // Hue's HIVE and HMS parameters both point at the same service here, because on CDH6 one Hive
    // service holds both roles.
    createConfig(cluster.getService("hue1"), HueParams.HIVE, cluster.getService("hive1"));
    createConfig(cluster.getService("hue1"), HueParams.HMS, cluster.getService("hive1"));

    // With no Impala service in this cluster, "impala" must appear in the blacklist, while
    // metastore and beeswax must stay visible.
    checkHueIni(hueRole, ImmutableList.of("impala"), ImmutableList.of("metastore", "beeswax"));
  }

  @Test
  public void testCdh6MultiCluster() {
    MockTestCluster base = setupCdh6BaseCluster();
    DbService hdfs = base.getService("hdfs1");
    DbService hive = base.getService("hive1");

    // The data context shares the base cluster's HDFS and Hive with the compute cluster built
    // next, so Hue there can point at the base cluster's Hive.
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH6_3_0).dataContext(dc)
        .services("HDFS", "HUE", "IMPALA")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT,
            MockTestCluster.IMPSTATESTORE_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST,
        ImmutableList.of("/data/foo"));
    DbRole hueRole = compute.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    createConfig(compute.getService("hue1"), HueParams.HIVE, base.getService("hive1"));
    // This sets the Impala HIVE parameter on the Hue service, not on the Impala service.
    createConfig(compute.getService("hue1"), ImpalaParams.HIVE, base.getService("hive1"));
    createConfig(compute.getService("hue1"), HueParams.HMS, base.getService("hive1"));
    // The single empty-string blacklist entry always passes, because String.contains("") is true.
    // So this test only asserts that app_blacklist exists and does not name impala, metastore or
    // beeswax.
    checkHueIni(hueRole, ImmutableList.of(""), ImmutableList.of("impala", "metastore", "beeswax"));
  }

  /**
   * CDH 7.0.0 splits Hive: the hive1 service runs only the metastore, and HiveServer2 comes from
   * hive_on_tez1 with a Tez gateway on the same host.
   */
  private MockTestCluster setupCdh7BaseCluster() {
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "YARN", "HUE", "HIVE", "HIVE_ON_TEZ", "TEZ")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("tez1", "host1", "GATEWAY")
        .startAllRoles(true)
        .build();
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    return cluster;
  }

  @Test
  public void testCdh7BaseCluster() {
    MockTestCluster cluster = setupCdh7BaseCluster();
    DbRole hueRole = cluster.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    // On CDH7, Hue's HIVE parameter must name the Hive-on-Tez service, which holds HiveServer2,
    // while HMS names the metastore service.
    createConfig(cluster.getService("hue1"), HueParams.HIVE, cluster.getService("hive_on_tez1"));
    createConfig(cluster.getService("hue1"), HueParams.HMS, cluster.getService("hive1"));

    // Compared with the CDH6 base case, "hive" is also expected to stay visible, since HiveServer2
    // comes from Hive on Tez.
    checkHueIni(hueRole, ImmutableList.of("impala"), ImmutableList.of("hive", "metastore", "beeswax"));
  }

  @Test
  public void testCdh7MultiCluster() {
    MockTestCluster base = setupCdh7BaseCluster();
    DbService hdfs = base.getService("hdfs1");
    DbService hive = base.getService("hive1");

    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0).dataContext(dc)
        .services("HDFS", "YARN", "HUE", "HIVE_ON_TEZ", "TEZ", "IMPALA")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("tez1", "host1", "GATEWAY")
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT,
            MockTestCluster.IMPSTATESTORE_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    DbRole hueRole = compute.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    // Only the HIVE dependency is set here, and HMS is left unset. The check still expects
    // metastore and beeswax to stay visible.
    createConfig(compute.getService("hue1"), HueParams.HIVE,
        compute.getService("hive_on_tez1"));

    checkHueIni(hueRole, ImmutableList.of(""), ImmutableList.of("impala", "hive", "metastore", "beeswax"));
  }

  /**
   * Builds a two-host CDH7 base cluster with a NameNode on each host and a Hive metastore on
   * host1. Hue is listed as a service but is given no role, and there is no Hive on Tez.
   */
  private MockTestCluster setupSDXCluster() {
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "YARN", "HUE", "HIVE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT)
        .hostCount(2)
        .startAllRoles(true)
        .build();
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    // The second NameNode gets the directory list on the role itself rather than on its config
    // group.
    createConfig(cluster.getRole("hdfs1-host2-NAMENODE"),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    return cluster;
  }

  @Test
  public void testCdh7DistroX() {
    MockTestCluster cluster = setupSDXCluster();
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");

    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));
    // The compute cluster has Hive with only a metastore and no Hive on Tez, so there is nothing
    // that can serve Hue's HIVE dependency.
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0).dataContext(dc)
        .services("HDFS", "HUE", "HIVE", "IMPALA")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT,
            MockTestCluster.IMPSTATESTORE_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    DbRole hueRole = compute.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    // Setting HIVE to null leaves Hue with no HiveServer2 source, which is why "hive" is expected
    // in the blacklist below.
    createConfig(compute.getService("hue1"), HueParams.HIVE, null);
    createConfig(compute.getService("hue1"), HueParams.HMS, compute.getService("hive1"));
    // Impala's own HIVE parameter points at the compute cluster's metastore service, so that
    // Impala is fully wired and is expected to stay visible in Hue.
    createConfig(compute.getService("impala1"), ImpalaParams.HIVE, compute.getService("hive1"));

    checkHueIni(hueRole, ImmutableList.of("hive"), ImmutableList.of("impala", "metastore", "beeswax"));
  }


  @Test
  public void testCdh7DistroXWithHive() {
    MockTestCluster cluster = setupSDXCluster();
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");

    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0).dataContext(dc)
        .services("HDFS", "YARN", "HUE", "HIVE", "HIVE_ON_TEZ", "TEZ")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("tez1", "host1", "GATEWAY")
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    DbRole hueRole = compute.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    // Adding Hive on Tez and YARN to the DistroX compute cluster lets HIVE point at hive_on_tez1.
    // This flips the result from the plain DistroX test: "hive" becomes visible and "impala" is
    // hidden.
    createConfig(compute.getService("hue1"), HueParams.HIVE, compute.getService("hive_on_tez1"));
    createConfig(compute.getService("hue1"), HueParams.HMS, compute.getService("hive1"));

    checkHueIni(hueRole, ImmutableList.of("impala"), ImmutableList.of("hive", "metastore", "beeswax"));
  }

  @Test
  public void testCdh6PigWithOozie() {
    MockTestCluster cluster = setupCdh6BaseCluster();
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");

    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH6_3_0).dataContext(dc)
        .services("HDFS", "YARN", "HUE", "HIVE", "OOZIE")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    // No Hue dependency is set in this test before the check, unlike the other compute-cluster
    // tests.
    DbRole hueRole = compute.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);

    // On CDH6 with an Oozie server present, "pig" is expected to stay out of the blacklist.
    checkHueIni(hueRole, ImmutableList.of("impala"), ImmutableList.of("hive", "metastore", "beeswax", "pig"));
  }

  @Test
  public void testCdh7DistroxPigWithoutOozie() {
    MockTestCluster cluster = setupSDXCluster();
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");

    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0).dataContext(dc)
        .services("HDFS", "YARN", "HUE", "HIVE", "HIVE_ON_TEZ", "TEZ")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("tez1", "host1", "GATEWAY")
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    DbRole hueRole = compute.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    createConfig(compute.getService("hue1"), HueParams.HIVE, compute.getService("hive_on_tez1"));
    createConfig(compute.getService("hue1"), HueParams.HMS, compute.getService("hive1"));

    // On CDH7 without Oozie, "pig" must be hidden along with "impala".
    checkHueIni(hueRole, ImmutableList.of("impala", "pig"), ImmutableList.of("hive", "metastore", "beeswax"));
  }

  @Test
  public void testCdh7DistroxPigWithOozie() {
    MockTestCluster cluster = setupSDXCluster();
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");

    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0).dataContext(dc)
        .services("HDFS", "YARN", "HUE", "HIVE", "HIVE_ON_TEZ", "TEZ", "OOZIE")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host1", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("tez1", "host1", "GATEWAY")
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    DbRole hueRole = compute.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    createConfig(compute.getService("hue1"), HueParams.HIVE, compute.getService("hive_on_tez1"));
    createConfig(compute.getService("hue1"), HueParams.HMS, compute.getService("hive1"));

    // Even with an Oozie server, CDH7 expects "pig" to be hidden, in contrast with the CDH6 Oozie
    // test, where pig stays visible.
    checkHueIni(hueRole, ImmutableList.of("impala", "pig"), ImmutableList.of("hive", "metastore", "beeswax"));
  }

  /**
   * Entries in blacklist must each be a substring of the app_blacklist value, and entries in
   * whitelist must not be. Matching is by substring, not by whole name, so a whitelist entry such
   * as "hive" fails if any listed name contains "hive".
   */
  private void checkHueIni(DbRole hueRole, ImmutableList<String> blacklist, ImmutableList<String> whitelist) {
    // This stays null if the hue.ini file has no [desktop] section or that section has no
    // app_blacklist. In that case the first assertion below throws a NullPointerException rather
    // than reporting a failed assertion.
    EvaluatedConfig list = null;
    // Sections are scanned in order, and only the first one named exactly "[desktop]", brackets
    // included, is examined.
    for (ConfigSection section : getConfigFiles(hueRole).get("hue.ini").getSections()) {
      if (!section.getName().equals("[desktop]")) {
        continue;
      } else {
        for (EvaluatedConfig c : section.getConfigs()) {
          if (c.getName().equals("app_blacklist")) {
            // There is no break inside the inner loop, so if the section held app_blacklist more
            // than once, the last one would win.
            list = c;
          }
        }
        // Stops after the first [desktop] section, so any later section with the same name is
        // never read.
        break;
      }
    }
    for (String s : blacklist) {
      // An empty string here always passes the test, because String.contains("") is true.
      Assert.assertTrue(list.getValue().contains(s));
    }
    for (String s : whitelist) {
      Assert.assertFalse(list.getValue().contains(s));
    }
  }
}
