/*
 * Tests for the ResourceManager role handler, each of which builds its own mock cluster with
 * MockTestCluster.builder, seeds service settings through createConfig, and then checks the output
 * of the inherited generateConfigs or getConfigFiles helpers, or of the handler's getStatusLinks.
 * They cover how resource types are written into yarn-site.xml, the ZooKeeper client section of
 * jaas.conf with and without Kerberos, the ResourceManager status link and when it points at the
 * ui2 page, the release-dependent work-preserving recovery settings, and the ZooKeeper ACL built
 * from the yarn principal. Tests share no cluster; the only per-test setup is raising the YARN
 * handler's log level.
 */
package com.wellerix.cmf.service.yarn;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.JN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKFC_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configEquals;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.hasAllConfigs;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.noneOfConfigs;
import static org.hamcrest.CoreMatchers.allOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hamcrest.Matcher;
import org.junit.Before;
import org.junit.Test;

public class ResourceManagerRoleHandlerTest extends MockBaseTest {
  /**
   * Lowest release of the range where resource types are supported, so the resource-type
   * generation under test is switched on without assuming anything newer.
   */
  private static final Release VERSION = YarnParams.RESOURCE_TYPES_SUPPORTED.lowerEndpoint();
  /**
   * First release of the CDH 7 service-version range; the link tests also use the major release
   * before it as the contrasting case.
   */
  private static final Release VERSION_CDH7 =
      Constants.SERVICE_VERSIONS_SINCE_CDH7.lowerEndpoint();
  private static final String HOST_1 = "host1";

  private String getExpectedURL(DbRole role, int port, String postfix) {
    return String.format("http://%s:%d/%s", role.getHost().getPublicNameIfAvailable(), port, postfix);
  }

  private String getExpectedURL(DbRole role, int port) {
    return String.format("http://%s:%d/", role.getHost().getPublicNameIfAvailable(), port);
  }

  @Before
  public void setUp() {
    // Runs before every test so the debug output of BaseYarnRoleHandler shows up in the test logs.
    Logger.getLogger(BaseYarnRoleHandler.class).setLevel(Level.DEBUG);
  }

  @Test
  public void testResourceTypeConfigGeneration() {
    // Build the cluster
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(VERSION)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", HOST_1, NN_RT)
        .roles("yarn1", HOST_1, RM_RT, NM_RT, JHS_RT)
        .build();
    DbService hdfs = cluster.getService("hdfs1");
    DbService yarn = cluster.getService("yarn1");
    DbRole rm = cluster.getRole("yarn1", HOST_1, MockTestCluster.RM_RT);

    // Each test that generates yarn-site.xml sets this HDFS name directory list first.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));

    // resource types are generated sorted, together with the units and
    // allocation limits of those that have them
    ResourceType res3 = new ResourceType("mem");
    res3.unit = "G";
    res3.min = 1L;
    res3.max = 128L;
    createConfig(yarn, YarnParams.RESOURCE_TYPES,
        ImmutableList.of(new ResourceType("two"), new ResourceType("one"), res3));
    Matcher<Map<String, EvaluatedConfig>> matcher = allOf(
        configEquals("mem,one,two", "yarn.resource-types"),
        configEquals("G", "yarn.resource-types.mem.units"),
        configEquals("1", "yarn.resource-types.mem.minimum-allocation"),
        configEquals("128", "yarn.resource-types.mem.maximum-allocation")
    );
    assertThat(generateConfigs(rm, "yarn-site.xml"), matcher);

    // Duplicate resource types generate no resource types config
    createConfig(yarn, YarnParams.RESOURCE_TYPES,
        ImmutableList.of(new ResourceType("dup"), new ResourceType("dup")));
    matcher = noneOfConfigs("yarn.resource-types");
    assertThat(generateConfigs(rm, "yarn-site.xml"), matcher);
  }

  @Test
  public void testJAASOnSecureClusterGeneration() {
    // Build the cluster
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(VERSION_CDH7)
        .services("HDFS", "ZOOKEEPER", "YARN")
        .roles("hdfs1", HOST_1, NN_RT, JN_RT, ZKFC_RT)
        .roles("hdfs1", "host2", NN_RT, JN_RT, ZKFC_RT, DN_RT)
        .roles("hdfs1", "host3", JN_RT, DN_RT)
        .roles("hdfs1", "host4", DN_RT)
        .roles("zookeeper1", HOST_1, ZKSERVER_RT)
        .roles("yarn1", HOST_1, RM_RT, JHS_RT)
        .roles("yarn1", "host2", NM_RT)
        .roles("yarn1", "host3", NM_RT)
        .roles("yarn1", "host4", NM_RT)
        .startAllRoles(true)
        .enableKerberos(true)
        .build();

    // The cluster has two NameNodes with JournalNodes and failover controllers, a ZooKeeper
    // server, all roles started and Kerberos on; only the ResourceManager on host1 is checked.
    DbService yarn = cluster.getService("yarn1");
    // NodeManager local dirs, cgroups and the always-on Linux container executor are set exactly
    // as in the unsecure test, so the two JAAS tests differ only in Kerberos.
    createConfig(yarn, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/tmp/nm"));
    createConfig(yarn, YarnParams.YARN_ENABLE_CGROUPS, true);
    createConfig(yarn, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));
    DbRole rm = cluster.getRole("yarn1", HOST_1, MockTestCluster.RM_RT);

    Map<String, ConfigFile> files = getConfigFiles(rm);
    // The first config of jaas.conf must hold the whole Client section: a keytab login without the
    // ticket cache, keytab yarn.keytab, and principal yarn/ followed by host1's name in the
    // HADOOP.COM realm.
    assertEquals(files.get("jaas.conf").getConfigs().get(0).getValue(),
        "Client {\n" +
            "  com.sun.security.auth.module.Krb5LoginModule required\n" +
            "  useKeyTab=true\n" +
            "  useTicketCache=false\n" +
            "  keyTab=\"yarn.keytab\"\n" +
            "  principal=\"yarn/" + cluster.getHost(HOST_1).getName() + "@HADOOP.COM\";\n" +
            "};");
  }

  @Test
  public void testJAASOnUnsecureClusterGeneration() {
    // Build the cluster
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(VERSION_CDH7)
        .services("HDFS", "ZOOKEEPER", "YARN")
        .roles("hdfs1", HOST_1, NN_RT, JN_RT, ZKFC_RT)
        .roles("hdfs1", "host2", NN_RT, JN_RT, ZKFC_RT, DN_RT)
        .roles("hdfs1", "host3", JN_RT, DN_RT)
        .roles("hdfs1", "host4", DN_RT)
        .roles("zookeeper1", HOST_1, ZKSERVER_RT)
        .roles("yarn1", HOST_1, RM_RT, JHS_RT)
        .roles("yarn1", "host2", NM_RT)
        .roles("yarn1", "host3", NM_RT)
        .roles("yarn1", "host4", NM_RT)
        .startAllRoles(true)
        .enableKerberos(false)
        .build();

    DbService yarn = cluster.getService("yarn1");
    createConfig(yarn, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/tmp/nm"));
    createConfig(yarn, YarnParams.YARN_ENABLE_CGROUPS, true);
    createConfig(yarn, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));
    DbRole rm = cluster.getRole("yarn1", HOST_1, MockTestCluster.RM_RT);

    Map<String, ConfigFile> files = getConfigFiles(rm);
    // With Kerberos off, jaas.conf must still be in the returned map, since get would otherwise
    // yield null and the call would throw, but it carries no configs.
    assertEquals(files.get("jaas.conf").getConfigs().size(), 0);
  }

  @Test
  public void testLinkOverride() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(VERSION_CDH7)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("yarn1", HOST_1, RM_RT, NM_RT, JHS_RT)
        .build();
    DbRole rmRole = cluster.getRole("yarn1", HOST_1, RM_RT);
    // shr comes from MockBaseTest; the cast relies on the RM role resolving to this handler class.
    ResourceManagerRoleHandler resourceManagerRoleHandler =
            (ResourceManagerRoleHandler) shr.getRoleHandler(rmRole);

    Map<String, String> statusLinks =
            resourceManagerRoleHandler.getStatusLinks(rmRole);

    assertTrue(statusLinks.containsKey("status"));
    // From the CDH 7 line on, the status entry points at the ui2 page on port 8088.
    assertEquals(getExpectedURL(rmRole, 8088, "ui2"), statusLinks.get("status"));
  }

  @Test
  public void testLinkOverrideDoesNotHappenIfVersionIsBelowCdh7() {
    MockTestCluster cluster = MockTestCluster.builder(this)
            .cdhVersion(VERSION_CDH7.prevMajorRelease())
            .services("HDFS", "YARN")
            .hostCount(1)
            .roles("yarn1", HOST_1, RM_RT, NM_RT, JHS_RT)
            .build();
    // The cluster runs the major release before the first CDH 7 release, so the status link keeps
    // the root path.
    DbRole rmRole = cluster.getRole("yarn1", HOST_1, RM_RT);
    ResourceManagerRoleHandler resourceManagerRoleHandler =
            (ResourceManagerRoleHandler) shr.getRoleHandler(rmRole);

    Map<String, String> statusLinks =
            resourceManagerRoleHandler.getStatusLinks(rmRole);

    assertTrue(statusLinks.containsKey("status"));
    assertEquals(getExpectedURL(rmRole, 8088), statusLinks.get("status"));
  }

  @Test
  public void testLinkOverrideDoesNotHappenIfRoleIsNotResourceManager() {
    MockTestCluster cluster = MockTestCluster.builder(this)
            .cdhVersion(VERSION_CDH7)
            .services("HDFS", "YARN")
            .hostCount(1)
            .roles("yarn1", HOST_1, RM_RT, NM_RT, JHS_RT)
            .build();
    DbRole rmRole = cluster.getRole("yarn1", HOST_1, RM_RT);
    ResourceManagerRoleHandler resourceManagerRoleHandler =
            (ResourceManagerRoleHandler) shr.getRoleHandler(rmRole);
    // rmRole is a Mockito mock, which the when call requires, so stubbing its role type to
    // dummyRole makes the RM handler see a non-RM role; the link then falls back to the root path.
    when(rmRole.getRoleType()).thenReturn("dummyRole");

    Map<String, String> statusLinks =
            resourceManagerRoleHandler.getStatusLinks(rmRole);

    assertTrue(statusLinks.containsKey("status"));
    assertEquals(getExpectedURL(rmRole, 8088), statusLinks.get("status"));
  }

  @Test
  public void testWorkPreservingConfig() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(VERSION_CDH7)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", HOST_1, NN_RT)
        .roles("yarn1", HOST_1, RM_RT, NM_RT, JHS_RT)
        .build();
    // Same HDFS name directory setup as the other config-generation tests.
    createConfig(cluster.getService("hdfs1"), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));
    DbRole rmRole = cluster.getRole("yarn1", HOST_1, RM_RT);

    // Check that work-preserving recovery is enabled in CDH 7, without store class or ZK address
    assertThat(generateConfigs(rmRole, "yarn-site.xml"),
        allOf(
            configEquals("true", "yarn.resourcemanager.work-preserving-recovery.enabled"),
            noneOfConfigs("yarn.resourcemanager.store.class", "yarn.resourcemanager.zk-address")));

    // Check that none of these configs are generated in CDH 6.2
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", HOST_1, NN_RT)
        .roles("yarn1", HOST_1, RM_RT, NM_RT, JHS_RT)
        .build();
    // A fresh cluster on CDH 6.2.0 is configured the same way, so the release is the only
    // difference from the CDH 7 check above.
    createConfig(cluster.getService("hdfs1"), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));
    rmRole = cluster.getRole("yarn1", HOST_1, RM_RT);
    // On 6.2 none of the three recovery-related keys may appear, not even the enabled flag.
    assertThat(generateConfigs(rmRole, "yarn-site.xml"),
        noneOfConfigs("yarn.resourcemanager.work-preserving-recovery.enabled",
            "yarn.resourcemanager.store.class", "yarn.resourcemanager.zk-address"));
  }

  @Test
  public void testZkAuth() {
    // Build the cluster
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(VERSION_CDH7)
        .services("HDFS", "ZOOKEEPER", "YARN")
        .roles("hdfs1", HOST_1, NN_RT, JN_RT, ZKFC_RT)
        .roles("hdfs1", "host2", NN_RT, JN_RT, ZKFC_RT, DN_RT)
        .roles("hdfs1", "host3", JN_RT, DN_RT)
        .roles("hdfs1", "host4", DN_RT)
        .roles("zookeeper1", HOST_1, ZKSERVER_RT)
        .roles("yarn1", HOST_1, RM_RT, JHS_RT)
        .roles("yarn1", "host2", NM_RT)
        .roles("yarn1", "host3", NM_RT)
        .roles("yarn1", "host4", NM_RT)
        .startAllRoles(true)
        .enableKerberos(true)
        .build();
    // Kerberos-enabled HA cluster with a ZooKeeper server, built the same way as the JAAS test.
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data1"));
    DbService yarn = cluster.getService("yarn1");
    // Turning on RM recovery makes the ZooKeeper state-store keys appear: recovery.enabled true, a
    // zk-address, and the ACL checked below.
    createConfig(yarn, YarnParams.RM_RECOVER_ENABLED, true);
    DbRole rmRole = cluster.getRole("yarn1", HOST_1, RM_RT);

    // The default ACL gives full cdrwa permissions to the SASL identities rm and yarn.
    String defaultAcl = "sasl:rm:cdrwa,sasl:yarn:cdrwa";
    assertThat(generateConfigs(rmRole, "yarn-site.xml"),
        allOf(
            configEquals("true", "yarn.resourcemanager.work-preserving-recovery.enabled"),
            configEquals(defaultAcl, "yarn.resourcemanager.zk-acl"),
            configEquals("true", "yarn.resourcemanager.recovery.enabled"),
            hasAllConfigs("yarn.resourcemanager.zk-address")
        )
    );

    String customYarnPrincipal = "custom-yarn-princ";
    // Overriding the YARN Kerberos principal changes only the second ACL entry; with
    // custom-yarn-princ the ACL becomes sasl:rm:cdrwa,sasl:custom-yarn-princ:cdrwa, and the rm
    // entry stays fixed.
    createConfig(yarn, YarnParams.YARN_KERBEROS_PRINC, customYarnPrincipal);
    String customAcl = "sasl:rm:cdrwa,sasl:" + customYarnPrincipal + ":cdrwa";
    // Generating again after createConfig picks up the new principal, so the configs are evaluated
    // again on each call rather than cached from the first one.
    assertThat(generateConfigs(rmRole, "yarn-site.xml"),
        configEquals(customAcl, "yarn.resourcemanager.zk-acl")
    );
  }
}
