/*
 * Builds mock Kerberos-enabled clusters with HDFS, Hive, Oozie and either YARN or MapReduce at
 * several releases, sets a NameNode directory and usually an Oozie action-default safety valve,
 * then inspects the config files generated for the Oozie server role. checkConfigFiles chooses the
 * expected result by release. For releases in SERVICE_VERSIONS_SINCE_CDH5_14_0,
 * action-conf/default.xml must hold the valve property and oozie-site.xml must point action
 * configurations at action-conf. For any other release, default.xml must be absent and the setting
 * stays at hadoop-conf or yarn-conf. A separate test checks that an empty default.xml is still
 * generated when no valve is set.
 */
package com.wellerix.cmf.service.oozie;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.JT_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.OOZIESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.SNN_RT;
import static com.wellerix.server.cmf.MockTestCluster.TT_RT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Test;

/**
 * Test to verify that Oozie default action is generated accordingly
 */
public class OozieActionDefaultSettingTest extends MockBaseTest {

  /**
   * Four hosts, with roles placed only on host1 and host2; the lookups below use role names of the
   * form service-host-ROLETYPE, such as oozie1-host1-OOZIE_SERVER.
   */
  private MockTestCluster.Builder oozieClusterBuilder(Release release) {
    return MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(release)
        .services("HDFS", "YARN", "HIVE", "OOZIE")
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host2", SNN_RT, DN_RT)
        .roles("yarn1", "host1", RM_RT, JHS_RT)
        .roles("hive1", "host1", HMS_RT, HS2_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .enableKerberos(true);
  }

  /**
   * Same layout as oozieClusterBuilder, but with mapreduce1 (JobTracker and TaskTracker) in place
   * of YARN, for the MR1 variants of the tests.
   */
  private MockTestCluster.Builder oozieMRClusterBuilder(Release release) {
    return MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(release)
        .services("HDFS", "MAPREDUCE", "HIVE", "OOZIE")
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host2", SNN_RT, DN_RT)
        .roles("mapreduce1", "host1", JT_RT, TT_RT)
        .roles("hive1", "host1", HMS_RT, HS2_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .enableKerberos(true);
  }

  private void setBasicHDFSConfigs(MockTestCluster cluster) {
    DbRoleConfigGroup nnGroup = cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup();
    // Gives the NameNode's group a name directory, /nn1, before config files are generated.
    createConfig(nnGroup, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
  }

  private void setActionDefaultSafetyValve(MockTestCluster cluster) {

    DbRoleConfigGroup oozieGroup = cluster.getRole("oozie1-host1-OOZIE_SERVER").getRoleConfigGroup();
    // A single property, foo=bar, which checkConfigFiles expects to read back from default.xml for
    // later releases.
    createConfig(oozieGroup, OozieParams.OOZIE_ACTION_CONFIG_DEFAULT_SAFETY_VALVE,
        "<property><name>foo</name><value>bar</value></property>");
  }

    @Test
  public void test513() {
    MockTestCluster cluster = oozieClusterBuilder(CdhReleases.CDH5_13_0).build();
    setBasicHDFSConfigs(cluster);
    setActionDefaultSafetyValve(cluster);
    checkConfigFiles(cluster);
  }

  @Test
  public void test514() {
    MockTestCluster cluster = oozieClusterBuilder(CdhReleases.CDH5_14_0).build();
    setBasicHDFSConfigs(cluster);
    setActionDefaultSafetyValve(cluster);
    checkConfigFiles(cluster);
  }

  @Test
  public void test513MR1() {
    MockTestCluster cluster = oozieMRClusterBuilder(CdhReleases.CDH5_13_0).build();
    setBasicHDFSConfigs(cluster);
    setActionDefaultSafetyValve(cluster);
    checkConfigFiles(cluster);
  }

  @Test
  public void test514MR1() {
    MockTestCluster cluster = oozieMRClusterBuilder(CdhReleases.CDH5_14_0).build();
    setBasicHDFSConfigs(cluster);
    setActionDefaultSafetyValve(cluster);
    checkConfigFiles(cluster);
  }

  @Test
  public void testCDH6() {
    MockTestCluster cluster = oozieClusterBuilder(CdhReleases.CDH6_0_0).build();
    setBasicHDFSConfigs(cluster);
    setActionDefaultSafetyValve(cluster);
    checkConfigFiles(cluster);
  }

  private void checkConfigFiles(MockTestCluster cluster) {

    Release cdhVersion = cluster.getCluster().getCdhVersion();
    DbRole oozieRole = cluster.getRole("oozie1-host1-OOZIE_SERVER");

    Map<String, ConfigFile> files = getConfigFiles(oozieRole);
    ConfigFile actionConfigFile = files.get("action-conf/default.xml");
    ConfigFile oozieConfigFile = files.get("oozie-site.xml");

    Map<String, String> oozieConfigMap = mapConfigFileAsStrings(oozieConfigFile);

    // The CDH6 test lands in this branch only if CDH6_0_0 is in this set; otherwise it follows the
    // older expectations.
    if (Constants.SERVICE_VERSIONS_SINCE_CDH5_14_0.contains(cdhVersion)) {

      Map<String, String> actionConfigsMap = mapConfigFileAsStrings(actionConfigFile);
      assertEquals("bar", actionConfigsMap.get("foo"));
      assertEquals("*=action-conf", oozieConfigMap.get("oozie.service.HadoopAccessorService.action.configurations"));

    } else {
      // For earlier releases no default.xml is generated, even though a safety valve is set.
      assertNull("default.xml should not exists in 5.13", actionConfigFile);

      // Example: in the MR1 cluster the dependency names a service containing "mapreduce", giving
      // *=hadoop-conf; in the YARN cluster it names yarn1, giving *=yarn-conf.
      String yarnHadoopConf = (oozieRole.getConfigValue("mapreduce_yarn_service").contains("mapreduce"))?"*=hadoop-conf":"*=yarn-conf";
      assertEquals("action.conf shouldn't change in earlier releases",yarnHadoopConf ,oozieConfigMap.get("oozie.service.HadoopAccessorService.action.configurations"));
    }

  }

  @Test
  public void test514emptySafetyValve() {
    // Unlike the other tests, no safety valve is set here.
    MockTestCluster cluster = oozieClusterBuilder(CdhReleases.CDH5_14_0).build();
    setBasicHDFSConfigs(cluster);

    DbRole oozieRole = cluster.getRole("oozie1-host1-OOZIE_SERVER");
    Map<String, ConfigFile> files = getConfigFiles(oozieRole);
    ConfigFile actionConfigFile = files.get("action-conf/default.xml");

    // At 5.14 the file is still generated without a valve, and it parses to an empty map.
    assertNotNull("should generate empty file", actionConfigFile);
    Map<String, String> actionConfigsMap = mapConfigFileAsStrings(actionConfigFile);
    assertTrue("Action config safety valve should be empty", actionConfigsMap.isEmpty());
  }
}
