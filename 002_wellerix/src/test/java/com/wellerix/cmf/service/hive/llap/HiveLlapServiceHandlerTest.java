/*
 * Builds a four-host mock cluster with Kerberos on, running HDFS, Hive, YARN, ZooKeeper, Ranger,
 * Tez, Solr and Hive LLAP, then checks the configuration that the LLAP roles, LLAP client configs
 * and YARN NodeManager produce. The class-level setup loads the Ranger and Tez bundles once.
 * setupBefore then builds a fresh cluster for every test and stores the LLAP service in a field
 * that the tests read. Tests either check that expected config files are present or generate one
 * file and assert on single evaluated properties.
 */
package com.wellerix.cmf.service.hive.llap;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.JN_RT;
import static com.wellerix.server.cmf.MockTestCluster.LLAP_HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.LLAP_PROXY_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKFC_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static org.junit.Assert.assertThat;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HiveLlapServiceHandlerTest extends MockBaseTest {

  /**
   * Every cluster built in this class uses this release, the newest CDH 7 one.
   */
  private final Release RELEASE = CdhReleases.LATEST_CDH7_RELEASE;

  private MockTestCluster cluster;
  private DbService llapService;


  @BeforeClass
  public static void setup() throws Exception {
    // Runs the base setup once for the class with the Ranger and Tez bundles, before any per-test
    // cluster asks for the RANGER and TEZ services.
    setup(ImmutableList.of(CsdTestUtils.getRangerBundle(),
        CsdTestUtils.getTezBundle()));
  }

  @Before
  public void setupBefore() throws Exception {
    // Rebuilt before each test so that config a test writes, such as the Tez AM memory override,
    // cannot leak into another test.
    cluster = createCluster();
  }

  private MockTestCluster createCluster() {
    // Both LLAP roles share host1 with the NameNode, ResourceManager and ZooKeeper server.
    // Kerberos is enabled so keytabs and principals are part of the generated output.
    MockTestCluster cluster = MockTestCluster
        .builder(this)
        .hostCount(4)
        .cdhVersion(RELEASE)
        .services("HDFS", "HIVE", "YARN", "ZOOKEEPER", "RANGER", "TEZ", "SOLR", "HIVE_LLAP")
        .roles("hdfs1", "host1", NN_RT, JN_RT, ZKFC_RT)
        .roles("hdfs1", "host2", DN_RT)
        .roles("hdfs1", "host3", DN_RT)
        .roles("hdfs1", "host4", DN_RT)
        .roles("hive1", "host2", HMS_RT)
        .roles("yarn1", "host1", JHS_RT, NM_RT, RM_RT)
        .roles("yarn1", "host2", NM_RT)
        .roles("yarn1", "host3", NM_RT)
        .roles("yarn1", "host4", NM_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .roles("solr1", "host1", SOLRSERVER_RT)
        .roles("hive_llap1", "host1", LLAP_PROXY_RT, LLAP_HS2_RT)
        .enableKerberos(true)
        .startAllRoles(true).build();

    DbService hdfs1 = cluster.getService("hdfs1");
    // Sets HDFS authentication to kerberos to match the cluster's Kerberos setting and gives the
    // NameNode a single name directory.
    createConfig(hdfs1, SecurityParams.SECURE_AUTHENTICATION,
        Authentication.AUTHENTICATION_TYPES.kerberos.name());
    createConfig(hdfs1, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nndir1"));

    // Assigned here, so the field always refers to the service of the cluster built for the
    // current test.
    llapService = cluster.getService("hive_llap1");
    return cluster;
  }

  /**
   * Files every LLAP HiveServer2 role must produce. Compared with the proxy list below, it adds
   * fair-scheduler.xml and the two Ranger Hive files.
   */
  private static final String[] EXPECTED_LLAP_HS2_CONF_FILES = {
      "hive-site.xml",
      "hdfs-site.xml",
      "tez-conf/tez-site.xml",
      "yarn-conf/yarn-site.xml",
      "hive.keytab",
      "fair-scheduler.xml",
      "ranger-hive-audit.xml",
      "ranger-hive-security.xml",
      "cloudera-monitor.properties"
  };

  private static final String[] EXPECTED_LLAP_PROXY_CONF_FILES = {
      "hive-site.xml",
      "hdfs-site.xml",
      "tez-conf/tez-site.xml",
      "yarn-conf/yarn-site.xml",
      "hive.keytab",
      "cloudera-monitor.properties"
  };

  @Test
  public void testConfigFilesPresent() throws Exception {
    Map<String, ConfigFile> llapProxyConfFiles =
        getConfigFiles(cluster.getRole("hive_llap1", "host1", LLAP_PROXY_RT));
    Map<String, ConfigFile> llapHs2ConfFiles =
        getConfigFiles(cluster.getRole("hive_llap1", "host1", LLAP_HS2_RT));
    // Only checks that each expected name is a key. Extra files generated by a role do not fail
    // the test.
    Arrays.stream(EXPECTED_LLAP_HS2_CONF_FILES)
        .forEach(c -> Assert.assertTrue(llapHs2ConfFiles.containsKey(c)));
    Arrays.stream(EXPECTED_LLAP_PROXY_CONF_FILES)
        .forEach(c -> Assert.assertTrue(llapProxyConfFiles.containsKey(c)));

  }

  /**
   * Test that the tez interactive config override ends up in tez-site.xml.
   */
  @Test
  public void testTezInteractiveOverrideWorks() throws Exception {
    DbRoleConfigGroup hs2Rcg = llapService.getBaseRoleConfigGroup(LLAP_HS2_RT);
    // The override goes on the base HiveServer2 group, whose single role is on host1. The long
    // 1234 must come back as the string 1234 under tez.am.resource.memory.mb.
    createConfig(hs2Rcg, TezInteractiveParams.TEZ_AM_RESOURCE_MEMORY_MB, 1234L);

    Map<String, EvaluatedConfig> tezSite = generateConfigs(
        hs2Rcg.getRoles().stream().findFirst().get(),
        "tez-conf/tez-site.xml"
    );

    assertThat(
        tezSite,
        CoreMatchers.allOf(
            EvaluatedConfigMatchers.configEquals("1234", "tez.am.resource.memory.mb")
        )
    );
  }

  @Test
  public void testClientConfigsForDas() throws ConfigGenException {

    // LLAP client configs must advertise the interactive ZooKeeper namespace with dynamic
    // discovery on. The Hive on Tez test expects plain hiveserver2 here.
    Map<String, EvaluatedConfig> hiveSite = generateClientConfigs(llapService, "hive-conf/hive-site.xml");
    assertThat(
        hiveSite,
        CoreMatchers.allOf(
            EvaluatedConfigMatchers.configEquals("hiveserver2-interactive", "hive.server2.zookeeper.namespace"),
            EvaluatedConfigMatchers.configEquals("/warehouse/tablespace/managed/hive/sys.db/query_data/",
                "hive.hook.proto.base-directory"),
            EvaluatedConfigMatchers.configEquals("true", "hive.server2.support.dynamic.service.discovery")
        )
    );
  }

  /**
   * Make sure the YARN NM requires the hive principal for LLAP.
   */
  @Test
  public void testYarnNMHasHivePrincipalSet() throws Exception {
    DbService yarnService = cluster.getService("yarn1" );
    RoleHandler nmRoleHandler = sdp.getServiceHandlerRegistry().get(yarnService).getRoleHandler("NODEMANAGER");

    // The first NodeManager found is used. The expected principal has an empty host part followed
    // by the test realm.
    DbRole nmRole = yarnService.getRolesWithType("NODEMANAGER").stream().findFirst().get();

    // instanceNum doesn't matter
    Assert.assertEquals("hive/@HADOOP.COM", nmRoleHandler.getRequiredPrincipals(nmRole, "").get("kerberos_principal_llap"));

  }
}
