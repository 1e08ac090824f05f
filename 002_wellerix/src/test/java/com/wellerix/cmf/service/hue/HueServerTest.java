/*
 * Exercises Hue server configuration generation, dependency validation and credential checks
 * against mock clusters. Most tests first build a two-host base cluster with setupCluster. They
 * then build a second compute cluster linked to it through a data context that wraps the base HDFS
 * and Hive services, plus YARN in the YARN helper. Results are read back from the generated
 * hue.ini, either by unzipping generateConfiguration output or through getConfigFiles sections.
 * The cluster field is shared: setupComputeClusterWithYarn and setupAtlas read it, so setupCluster
 * must run first in any test that calls them. Configuration values are written with createConfig
 * before the config files are generated, because generation reads whatever is stored at call time.
 */
package com.wellerix.cmf.service.hue;

import static com.wellerix.cmf.version.CdhReleases.CDH6_3_0;
import static com.wellerix.cmf.version.CdhReleases.CDH7_0_0;
import static com.wellerix.cmf.version.CdhReleases.CDH7_2_0;
import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBMASTER_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBRS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBTS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HES_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HOT_HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.HUELB_RT;
import static com.wellerix.server.cmf.MockTestCluster.HUESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPALAD_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPCATALOG_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPSTATESTORE_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.OOZIESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.RS_RT;
import static com.wellerix.server.cmf.MockTestCluster.SNN_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configEquals;
import static com.google.common.collect.Iterables.getOnlyElement;
import static org.hamcrest.CoreMatchers.allOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HdfsDependentDirValidators.SharedDependentDirValidator;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigSection;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezParams;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for Hue Server
 */
public class HueServerTest extends MockBaseTest {
  /**
   * Base cluster for the current test. It is replaced on every setupCluster call and reassigned
   * again in testSharedDirsSameCluster. The helpers setupComputeClusterWithYarn, setupAtlas and
   * getHadoopDefaultSection all resolve names against whatever it holds at the time, so it is null
   * until setupCluster runs.
   */
  private MockTestCluster cluster;

  /**
   * Runs once for the whole class, before any cluster is built, so the service bundles are
   * registered before the builders ask for HDFS, HUE or the other service types.
   */
  @BeforeClass
  public static void setup() throws Exception {
    // The bundle path is relative to the working directory, so these tests need the build output
    // under target/classes/csd to exist when they run.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Builds the base cluster on two hosts. Host1 carries HDFS, YARN, Hive and Hue roles, while
   * host2 carries only a second NameNode. All roles are started. Each call overwrites the cluster
   * field, so a test that calls it twice keeps only the second cluster.
   */
  private void setupCluster(Release release) {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "YARN", "HIVE", "HUE")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("yarn1", "host1", JHS_RT, RM_RT)
        .roles("hive1", "host1", HS2_RT, HMS_RT)
        .roles("hue1", "host1", HUESERVER_RT, HUELB_RT)
        .roles("hdfs1", "host2", NN_RT)
        .satisfyDependency("hive1", "yarn1")
        .satisfyDependency("yarn1", "hdfs1")
        .hostCount(2)
        .startAllRoles(true)
        .build();

    // Links Hive to YARN and YARN to HDFS through service-level configs, which follow the same
    // chain named in the builder's satisfyDependency calls. Later dependency lookups such as the
    // compute tests' data context resolve through these stored references.
    createConfig(cluster.getService("hive1"), HiveParams.MAPREDUCE_YARN, cluster.getService("yarn1"));
    createConfig(cluster.getService("yarn1"), YarnParams.DFS_CONNECTOR, cluster.getService("hdfs1"));

    // Both NameNodes get the same name directory. Host1's value goes on its role config group and
    // host2's on the role itself, so each of the two ways a role can receive this value is
    // covered.
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(cluster.getRole("hdfs1-host2-NAMENODE"), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
  }

  /**
   * Generates the Hue server config in a compute cluster whose Hue points at its own Hive-on-Tez
   * service. It asserts that hive_server_host resolves to the compute host and that fs_defaultfs
   * comes from the base data context rather than the compute HDFS.
   */
  @Test
  public void testCompute() throws IOException {
    setupCluster(CDH7_0_0);

    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("OOZIE", "HUE", "HIVE_ON_TEZ", "YARN", "HDFS", "TEZ")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .roles("tez1", "host1", "GATEWAY")
        .roles("hive_on_tez1", "host1", HOT_HS2_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    // Hue's HIVE dependency is pointed at the compute Hive-on-Tez service. This is why the
    // expected hive_server_host is a compute host rather than a base host.
    createConfig(compute.getService("hue1"), HueParams.HIVE, compute.getService("hive_on_tez1"));

    DbRole hueRole = compute.getRole("hue1", "host1", HUESERVER_RT);
    String comp = compute.getHost("host1").getName();
    String serverHost = null;
    String defaultfs = null;

    // The handler registry returns the generic role handler, which is cast to reach
    // prepareConfiguration and generateConfiguration. Prepare runs first and its result is passed
    // in, producing a zip archive as raw bytes.
    HueServerRoleHandler rh = (HueServerRoleHandler) sdp.getServiceHandlerRegistry().getRoleHandler(hueRole);
    byte[] configBytes = rh.generateConfiguration(hueRole, rh.prepareConfiguration(hueRole));
    // The archive becomes a map from file name to file text, and hue.ini is then looked up by
    // name. If generation omitted it, hueIni would be null and the split below would throw
    // NullPointerException.
    Map<String, String> unzippedConfigFiles = ZipUtil.unzip(configBytes);
    String hueIni = unzippedConfigFiles.get("hue.ini");

    for (String line : hueIni.split("\n")) {
      String[] kv = line.split("=");
      if (kv.length == 2) {
        if (kv[0].equals("fs_defaultfs")) {
          defaultfs = kv[1];
        } else if (kv[0].equals("hive_server_host")) {
          serverHost = kv[1];
        }
      }
    }

    // If either key never matched, the variable is still null and the equality assertion fails,
    // reporting null as the actual value.
    Assert.assertEquals(comp, serverHost);
    Assert.assertEquals("hdfs://base", defaultfs);
  }

  /**
   * The compute cluster has only Oozie and Hue and borrows HDFS and Hive from the base cluster.
   * The shared-directory validator for Hue's remote data directory is expected to report CHECK for
   * this cross-cluster layout.
   */
  @Test
  public void testSharedDirsDiffCluster() {
    setupCluster(CDH7_0_0);

    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc1", "dc1", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("OOZIE", "HUE")
        .hostCount(1)
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .startAllRoles(true)
        .build();

    DbRole hueComputeRole = compute.getRole("hue1", "host1", HUESERVER_RT);
    DbService hueCompute = compute.getService("hue1");

    PathParamSpec ps = HueParams.HUE_SERVER_REMOTE_DATA_DIR;
    SharedDependentDirValidator validator = new SharedDependentDirValidator(ps);
    // The context pairs the compute Hue service with its server role config group, so the
    // validator sees the group-level value of the remote data directory parameter.
    ValidationContext context = ValidationContext.of(hueCompute, hueComputeRole.getRoleConfigGroup());
    // getOnlyElement throws if validate returns zero or more than one validation, so this line
    // also asserts that exactly one result is produced.
    Validation validation = getOnlyElement(validator.validate(shr, context));
    assertTrue(validation.getState().equals(ValidationState.CHECK));
  }

  /**
   * Replaces the base cluster with a one-host cluster holding two Hue services, hue1 and hue2,
   * both with server and load balancer roles. The same shared-directory validator is expected to
   * report ERROR when both Hue services live in one cluster.
   */
  @Test
  public void testSharedDirsSameCluster() {
    // This cluster is discarded at once: the builder below reassigns the field, so only the second
    // cluster is used.
    setupCluster(CDH7_0_0);

    cluster = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .services("HDFS", "YARN", "HIVE", "HUE", "HUE")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("yarn1", "host1", JHS_RT, RM_RT)
        .roles("hive1", "host1", HS2_RT, HMS_RT)
        .roles("hue1", "host1", HUESERVER_RT, HUELB_RT)
        .roles("hue2", "host1", HUESERVER_RT, HUELB_RT)
        .satisfyDependency("hive1", "yarn1")
        .satisfyDependency("yarn1", "hdfs1")
        .hostCount(1)
        .startAllRoles(true)
        .build();

    createConfig(cluster.getService("hive1"), HiveParams.MAPREDUCE_YARN, cluster.getService("yarn1"));
    createConfig(cluster.getService("yarn1"), YarnParams.DFS_CONNECTOR, cluster.getService("hdfs1"));
    // Sets the name directory on the NameNode role itself rather than its config group, since this
    // single-host cluster has only one NameNode.
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE"), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    DbRole hueComputeRole = cluster.getRole("hue1", "host1", HUESERVER_RT);
    DbService hueCompute = cluster.getService("hue1");

    PathParamSpec ps = HueParams.HUE_SERVER_REMOTE_DATA_DIR;
    SharedDependentDirValidator validator = new SharedDependentDirValidator(ps);
    ValidationContext context = ValidationContext.of(hueCompute, hueComputeRole.getRoleConfigGroup());
    Validation validation = getOnlyElement(validator.validate(shr, context));
    assertTrue(validation.getState().equals(ValidationState.ERROR));
  }

  /**
   * Builds a compute cluster whose data context also wraps the base YARN. When yarnInCompute is
   * true, a compute YARN with its own ResourceManager on host1 is added. The RM port is then set
   * on whichever ResourceManager applies, compute or base, so callers can see which one Hue
   * picked. It requires setupCluster first, because it reads hdfs1, hive1 and yarn1 from the
   * cluster field.
   */
  private MockTestCluster setupComputeClusterWithYarn(boolean yarnInCompute, long rmPort) {
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbService yarn = cluster.getService("yarn1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive, yarn));

    MockTestCluster.Builder builder = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("OOZIE", "HUE")
        .hostCount(1)
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .startAllRoles(true);

    if (yarnInCompute) {
      // Adds YARN to the services already listed before placing its roles, because the roles call
      // names the service yarn1.
      builder.additionalServices("YARN");
      builder.roles("yarn1", "host1", JHS_RT, RM_RT);
    }

    MockTestCluster compute = builder.build();
    // Both clusters name their ResourceManager "yarn1-host1-RESOURCEMANAGER", so only the cluster
    // it is looked up in differs between the two branches.
    DbRole rm = yarnInCompute ? compute.getRole("yarn1-host1-RESOURCEMANAGER") : cluster.getRole("yarn1-host1-"
        + "RESOURCEMANAGER");
    // The port is set after build because the role does not exist before then. Both YARN tests
    // pass 9283.
    createConfig(rm, YarnParams.RM_PORT, rmPort);

    return compute;
  }

  /**
   * Walks the hue.ini sections in their generated order and returns the one right after
   * "[[yarn_clusters]]", asserting its name is "[[[default]]]". It returns null when yarn_clusters
   * is absent or is the last section. That is why callers assert non-null before reading it.
   */
  private ConfigSection getHadoopDefaultSection(DbRole hueServer) {
    boolean nextIsYarnClusters = false;
    for (ConfigSection section : getConfigFiles(hueServer).get("hue.ini").getSections()) {
      if (nextIsYarnClusters) {
        Assert.assertEquals("[[[default]]]", section.getName());
        return section;
      }
      if (section.getName().equals("[[yarn_clusters]]")) {
        nextIsYarnClusters = true;
      }
    }
    return null;
  }

  private void assertDefaultSection(ConfigSection section, String hostName, long rmPort) {
    for (EvaluatedConfig c : section.getConfigs()) {
      if (c.getName().equals("resourcemanager_host")) {
        Assert.assertEquals(hostName, c.getValue());
      } else if (c.getName().equals("resourcemanager_api_url")
          || c.getName().equals("proxy_api_url")
          || c.getName().equals("history_server_api_url")) {
        Assert.assertTrue(c.getValue().startsWith("http://" + hostName));
      } else if (c.getName().equals("resourcemanager_port")) {
        Assert.assertEquals(rmPort, Long.valueOf(c.getValue()).longValue());
      }
    }
  }

  /**
   * With YARN in the compute cluster, Hue's default YARN section must name the compute
   * ResourceManager host and the port 9283 set on that role.
   */
  @Test
  public void testYarnFromCompute() {
    setupCluster(CDH7_0_0);
    long rmPort = 9283L;
    MockTestCluster compute = setupComputeClusterWithYarn(true, rmPort);
    DbRole hueServer = compute.getRole("hue1", "host1", HUESERVER_RT);
    String computeHostName = compute.getHost("host1").getName();

    ConfigSection hadoopDefaultSection = getHadoopDefaultSection(hueServer);
    assertNotNull(hadoopDefaultSection);
    assertDefaultSection(hadoopDefaultSection, computeHostName, rmPort);
  }

  /**
   * Without a compute YARN, the same section must fall back to the base cluster's ResourceManager
   * on its host1, still with port 9283.
   */
  @Test
  public void testYarnFromBase() {
    setupCluster(CDH7_0_0);
    long rmPort = 9283L;
    MockTestCluster compute = setupComputeClusterWithYarn(false, rmPort);
    DbRole hueServer = compute.getRole("hue1", "host1", HUESERVER_RT);
    String clusterHostName = cluster.getHost("host1").getName();

    ConfigSection hadoopDefaultSection = getHadoopDefaultSection(hueServer);
    assertNotNull(hadoopDefaultSection);
    assertDefaultSection(hadoopDefaultSection, clusterHostName, rmPort);
  }

  /**
   * Uses the CDH 6.3.0 release, where the compute Hive role is a HIVE_EXEC server. Hue's HIVE
   * dependency points at it, and the [beeswax] section's hive_server_host must be the compute
   * host.
   */
  @Test
  public void testHueComputeWithHES() {
    setupCluster(CDH6_3_0);
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("OOZIE", "HUE", "HIVE_EXEC", "HDFS", "YARN")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hive_exec1", "host1", HES_RT)
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(compute.getService("hue1"), HueParams.HIVE, compute.getService("hive_exec1"));

    DbRole hueRole = compute.getRole("hue1", "host1", HUESERVER_RT);
    String comp = compute.getHost("host1").getName();
    EvaluatedConfig hiveServerHostConfig = null;

    // Stops at the first [beeswax] section, and the inner loop stops at the first
    // hive_server_host. If either is missing, hiveServerHostConfig stays null and the final
    // assertion throws NullPointerException instead of a plain assertion failure.
    for (ConfigSection section : getConfigFiles(hueRole).get("hue.ini").getSections()) {
      if (section.getName().equals("[beeswax]")) {
        for (EvaluatedConfig c : section.getConfigs()) {
          if (c.getName().equals("hive_server_host")) {
            hiveServerHostConfig = c;
            break;
          }
        }
        break;
      }
    }

    Assert.assertEquals(comp, hiveServerHostConfig.getValue());
  }

  /**
   * Same check as the HIVE_EXEC case, but on CDH 7.0.0 with a Hive-on-Tez HiveServer2, which also
   * needs the Tez service in the cluster.
   */
  @Test
  public void testHueComputeWithHOT() {
    setupCluster(CDH7_0_0);
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("OOZIE", "HUE", "HIVE_ON_TEZ", "HDFS", "YARN", "TEZ")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hive_on_tez1", "host1", HOT_HS2_RT)
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(compute.getService("hue1"), HueParams.HIVE, compute.getService("hive_on_tez1"));

    DbRole hueRole = compute.getRole("hue1", "host1", HUESERVER_RT);
    String comp = compute.getHost("host1").getName();
    EvaluatedConfig hiveServerHostConfig = null;

    for (ConfigSection section : getConfigFiles(hueRole).get("hue.ini").getSections()) {
      if (section.getName().equals("[beeswax]")) {
        for (EvaluatedConfig c : section.getConfigs()) {
          if (c.getName().equals("hive_server_host")) {
            hiveServerHostConfig = c;
            break;
          }
        }
        break;
      }
    }

    Assert.assertEquals(comp, hiveServerHostConfig.getValue());
  }

  /**
   * Sets a load balancer address on the HIVE_EXEC HiveServer2 role. The [beeswax] host and port
   * must then come from that address instead of the role's host: "hes-load-balancer:9999" gives
   * host "hes-load-balancer" and port "9999".
   */
  @Test
  public void testHueComputeWithHESLB() {
    setupCluster(CDH6_3_0);
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("OOZIE", "HUE", "HIVE_EXEC", "HDFS", "YARN")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("hive_exec1", "host1", HES_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(compute.getService("hue1"), HueParams.HIVE, compute.getService("hive_exec1"));
    // The role name spells its type in lower case ("hiveserver2"), and the load balancer parameter
    // comes from the Hive-on-Tez parameter class even though the role belongs to HIVE_EXEC.
    createConfig(compute.getRole("hive_exec1-host1-hiveserver2"), HiveOnTezParams.HS2_LOAD_BALANCER, "hes-load-balancer:9999");

    DbRole hueRole = compute.getRole("hue1", "host1", HUESERVER_RT);
    String host = "hes-load-balancer";
    String port = "9999";
    EvaluatedConfig hostC = null;
    EvaluatedConfig portP = null;

    for (ConfigSection section : getConfigFiles(hueRole).get("hue.ini").getSections()) {
      if (section.getName().equals("[beeswax]")) {
        // The inner loop does not break, so if a key appears twice the last entry wins. If either
        // key is absent, its variable stays null and the assertions below throw
        // NullPointerException.
        for (EvaluatedConfig c : section.getConfigs()) {
          if (c.getName().equals("hive_server_host")) {
            hostC = c;
          }
          if (c.getName().equals("hive_server_port")) {
            portP = c;
          }
        }
        break;
      }
    }

    Assert.assertEquals(host, hostC.getValue());
    Assert.assertEquals(port, portP.getValue());
  }

  /**
   * Same load balancer check as the HIVE_EXEC case, but on CDH 7.0.0 with Hive on Tez.
   * "hot-load-balancer:9999" must split into host "hot-load-balancer" and port "9999".
   */
  @Test
  public void testHueComputeWithHOTLB() {
    setupCluster(CDH7_0_0);
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("OOZIE", "HUE", "HIVE_ON_TEZ", "HDFS", "YARN", "TEZ")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("hive_on_tez1", "host1", HOT_HS2_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(compute.getService("hue1"), HueParams.HIVE, compute.getService("hive_on_tez1"));
    createConfig(compute.getRole("hive_on_tez1-host1-hiveserver2"), HiveOnTezParams.HS2_LOAD_BALANCER, "hot-load-balancer:9999");

    DbRole hueRole = compute.getRole("hue1", "host1", HUESERVER_RT);
    String host = "hot-load-balancer";
    String port = "9999";
    EvaluatedConfig hostC = null;
    EvaluatedConfig portP = null;

    for (ConfigSection section : getConfigFiles(hueRole).get("hue.ini").getSections()) {
      if (section.getName().equals("[beeswax]")) {
        for (EvaluatedConfig c : section.getConfigs()) {
          if (c.getName().equals("hive_server_host")) {
            hostC = c;
          }
          if (c.getName().equals("hive_server_port")) {
            portP = c;
          }
        }
        break;
      }
    }

    Assert.assertEquals(host, hostC.getValue());
    Assert.assertEquals(port, portP.getValue());
  }

  /**
   * Another Hive-on-Tez load balancer case, here with a Tez gateway role. The load balancer is set
   * before the HDFS and Hue configs, so this also checks that setting it first does not matter for
   * the generated [beeswax] host "hive1-balancer" and port "9999".
   */
  @Test
  public void testHueComputeWithDCCSHiveLB() {
    setupCluster(CDH7_0_0);
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("OOZIE", "HUE", "HIVE_ON_TEZ", "YARN", "HDFS", "TEZ")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .roles("tez1", "host1", "GATEWAY")
        .roles("hive_on_tez1", "host1", HOT_HS2_RT)
        .startAllRoles(true)
        .build();

    createConfig(compute.getRole("hive_on_tez1-host1-hiveserver2"), HiveOnTezParams.HS2_LOAD_BALANCER, "hive1-balancer:9999");
    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(compute.getService("hue1"), HueParams.HIVE, compute.getService("hive_on_tez1"));

    String host = "hive1-balancer";
    String port = "9999";
    EvaluatedConfig hostC = null;
    EvaluatedConfig portP = null;

    DbRole hueRole = compute.getRole("hue1", "host1", HUESERVER_RT);

    for (ConfigSection section : getConfigFiles(hueRole).get("hue.ini").getSections()) {
      if (section.getName().equals("[beeswax]")) {
        for (EvaluatedConfig c : section.getConfigs()) {
          if (c.getName().equals("hive_server_host")) {
            hostC = c;
          }
          if (c.getName().equals("hive_server_port")) {
            portP = c;
          }
        }
        break;
      }
    }

    Assert.assertEquals(host, hostC.getValue());
    Assert.assertEquals(port, portP.getValue());
  }

  @Test
  public void testHueWithHiveHbase() {
    setupCluster(CDH7_0_0);
    // The data context is built from the whole base cluster through the test base class, unlike
    // the explicit service sets used by the other compute tests.
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0).services("HDFS", "OOZIE", "HUE", "HIVE", "HBASE")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hive1", "host1", HMS_RT)
        .roles("hbase1", "host1", HBRS_RT)
        .startAllRoles(true).build();

    DbCluster cluster1 = compute.getCluster();
    em.findServicesInDataContextByType(cluster1.getFromDataContext(), "HIVE");
    DbService hueService = compute.getService("hue1");
    DbService hdfsService = compute.getService("hdfs1");
    ServiceHandler hueSh = sdp.getServiceHandlerRegistry().get(hueService);
    // Before any security settings, Hue in this compute cluster must not need credentials.
    assertFalse(hueSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hueService));
    // Change HIVE preconditions
    createConfig(compute.getService("hive1"), HiveParams.MAPREDUCE_YARN, compute.getService("oozie1"));
    // Change HDFS preconditions to trigger hue requiresCredentials()
    createConfig(compute.getService("oozie1"), OozieParams.MAPREDUCE_YARN, compute.getService("hdfs1"));
    // Kerberos is enabled on both the base HDFS and the compute HDFS. After that, and after the
    // service links above, Hue's handler must report that credentials are needed.
    createConfig(cluster.getService("hdfs1"), SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name());
    createConfig(hdfsService, SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name());
    assertTrue(hueSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hueService));
  }

  /**
   * On CDH 6.3.0, a compute Hue with a HIVE_EXEC service but no Impala must pass the Hue
   * dependency validator with no validations at all.
   */
  @Test
  public void testHueWithHiveExecNoImpala() {
    setupCluster(CDH6_3_0);
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0)
        .services("OOZIE", "HUE", "HIVE_EXEC")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hive_exec1", "host1", HES_RT)
        .startAllRoles(true)
        .build();

    DbCluster cluster1 = compute.getCluster();
    em.findServicesInDataContextByType(cluster1.getFromDataContext(), "HIVE");
    DbService hue = compute.getService("hue1");
    ValidationContext context = ValidationContext.of(hue);
    HueServiceDependencyValidator validator = new HueServiceDependencyValidator();
    Collection<Validation> validations = validator.validate(shr, context);
    assertTrue(validations.isEmpty());
  }

  /**
   * The CDH 7.0.0 counterpart: Hive on Tez without Impala also yields no validations.
   */
  @Test
  public void testHueWithHOTNoImpala() {
    setupCluster(CDH7_0_0);
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0)
        .services("OOZIE", "HUE", "HIVE_ON_TEZ")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hive_on_tez1", "host1", HOT_HS2_RT)
        .startAllRoles(true)
        .build();

    DbCluster cluster1 = compute.getCluster();
    em.findServicesInDataContextByType(cluster1.getFromDataContext(), "HIVE");
    DbService hue = compute.getService("hue1");

    ValidationContext context = ValidationContext.of(hue);
    HueServiceDependencyValidator validator = new HueServiceDependencyValidator();

    Collection<Validation> validations = validator.validate(shr, context);
    assertTrue(validations.isEmpty());
  }

  /**
   * On CDH 6.3.0, Hue with only Oozie, with neither a HIVE_EXEC service nor Impala, still yields
   * no validations from the dependency validator.
   */
  @Test
  public void testHueWithNoHiveExecNoImpala() {
    setupCluster(CDH6_3_0);
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0)
        .services("OOZIE", "HUE")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .startAllRoles(true)
        .build();

    DbService hue = compute.getService("hue1");
    ValidationContext context = ValidationContext.of(hue);
    HueServiceDependencyValidator validator = new HueServiceDependencyValidator();
    Collection<Validation> validations = validator.validate(shr, context);
    assertTrue(validations.isEmpty());
  }

  /**
   * The same service set as the CDH 6.3.0 case but on CDH 7.0.0 must yield exactly one validation.
   * Release alone switches the result from empty to one entry.
   */
  @Test
  public void testHueWithNoHOTNoImpala() {
    setupCluster(CDH7_0_0);
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0)
        .services("OOZIE", "HUE")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .startAllRoles(true)
        .build();

    DbService hue = compute.getService("hue1");
    ValidationContext context = ValidationContext.of(hue);
    HueServiceDependencyValidator validator = new HueServiceDependencyValidator();
    Collection<Validation> validations = validator.validate(shr, context);
    assertTrue(validations.size() == 1);
  }

  /**
   * Neither Hue nor HIVE_EXEC needs credentials at first. After HIVE_EXEC is linked through YARN
   * to HDFS and Kerberos is set on both HDFS services, both handlers must report that credentials
   * are needed.
   */
  @Test
  public void testHueComputeKerbWithHES() {
    setupCluster(CDH6_3_0);
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("HDFS", "YARN", "OOZIE", "HUE", "HIVE_EXEC")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("yarn1", "host1", JHS_RT, RM_RT)
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hive_exec1", "host1", HES_RT)
        .startAllRoles(true)
        .build();

    DbService hueService = compute.getService("hue1");
    DbService hdfsService = compute.getService("hdfs1");
    DbService hesService = compute.getService("hive_exec1");
    ServiceHandler hueSh = sdp.getServiceHandlerRegistry().get(hueService);
    ServiceHandler hesSh = sdp.getServiceHandlerRegistry().get(hesService);
    assertFalse(hueSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hueService));
    assertFalse(hesSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hesService));

    // Change auth
    createConfig(compute.getService("hive_exec1"), HiveParams.MAPREDUCE_YARN, compute.getService("yarn1"));
    createConfig(compute.getService("yarn1"), YarnParams.DFS_CONNECTOR, compute.getService("hdfs1"));
    createConfig(cluster.getService("hdfs1"), SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name());
    // Kerberos is set on the compute HDFS as well as the base one. The HIVE_EXEC service reaches
    // HDFS through the compute YARN link made just above.
    createConfig(hdfsService, SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name());
    assertTrue(hueSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hueService));
    assertTrue(hesSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hesService));
  }

  /**
   * The CDH 7.0.0 counterpart with Hive on Tez. Both Hue and the Hive-on-Tez handler must flip
   * from not needing credentials to needing them once the service chain and Kerberos are
   * configured.
   */
  @Test
  public void testHueComputeKerbWithHOT() {
    setupCluster(CDH7_0_0);
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("HDFS", "YARN", "OOZIE", "HUE", "HIVE_ON_TEZ")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("yarn1", "host1", JHS_RT, RM_RT)
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("oozie1", "host1", OOZIESERVER_RT)
        .roles("hive_on_tez1", "host1", HOT_HS2_RT)
        .startAllRoles(true)
        .build();

    DbService hueService = compute.getService("hue1");
    DbService hdfsService = compute.getService("hdfs1");
    DbService hotService = compute.getService("hive_on_tez1");
    ServiceHandler hueSh = sdp.getServiceHandlerRegistry().get(hueService);
    ServiceHandler hotSh = sdp.getServiceHandlerRegistry().get(hotService);
    assertFalse(hueSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hueService));
    assertFalse(hotSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hotService));

    // Change auth
    createConfig(compute.getService("hive_on_tez1"), HiveParams.MAPREDUCE_YARN, compute.getService("yarn1"));
    createConfig(compute.getService("yarn1"), YarnParams.DFS_CONNECTOR, compute.getService("hdfs1"));
    createConfig(cluster.getService("hdfs1"), SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name());
    createConfig(hdfsService, SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name());
    assertTrue(hueSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hueService));
    assertTrue(hotSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hotService));
  }

  /*
   * Tests custom distro dependencies for Hue.
   */
  @Test
  public void testHueDistroX() {
    // Compute cluster with Impala, Hue and its own HDFS, but no Hive service of its own. Hue's DFS
    // connector points at the compute HDFS. Generation must still produce hue.ini and the bundled
    // hdfs-site.xml.
    setupCluster(CDH7_0_0);
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CDH7_0_0)
        .dataContext(dc)
        .services("IMPALA", "HUE", "HDFS")
        .hostCount(1)
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("impala1", "host1", IMPALAD_RT, IMPCATALOG_RT, IMPSTATESTORE_RT)
        .startAllRoles(true)
        .build();

    // The role is fetched before the configs below are set. This is fine because getConfigFiles
    // reads the stored configs only when called.
    DbRole hueRole = compute.getRole("hue1", "host1", HUESERVER_RT);

    // Having non-empty results here is enough to make sure all deps exists
    createConfig(compute.getService("hue1"), HueParams.DFS_CONNECTOR, compute.getService("hdfs1"));
    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    assertNotNull(getConfigFiles(hueRole).get("hue.ini"));
    assertNotNull(getConfigFiles(hueRole).get("hadoop-conf/hdfs-site.xml"));
  }

  /*
   * Tests custom distro dependencies for Hue.
   */
  @Test
  public void testHueDistroXWithHive() {
    // Like the previous case but with YARN, Tez and Hive on Tez in the compute cluster. Generation
    // must additionally include hive-conf/hive-site.xml.
    setupCluster(CDH7_0_0);
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CDH7_0_0)
        .dataContext(dc)
        .services("HUE", "HDFS", "YARN", "HIVE_ON_TEZ", "TEZ")
        .hostCount(1)
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("hive_on_tez1", "host1", HOT_HS2_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .roles("tez1", "host1", "GATEWAY")
        .startAllRoles(true)
        .build();

    DbRole hueRole = compute.getRole("hue1", "host1", HUESERVER_RT);
    HueServerRoleHandler rh = (HueServerRoleHandler) sdp.getServiceHandlerRegistry().getRoleHandler(hueRole);

    // Having non-empty results here is enough to make sure all deps exists
    createConfig(compute.getService("hue1"), HueParams.DFS_CONNECTOR, compute.getService("hdfs1"));
    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    assertNotNull(getConfigFiles(hueRole).get("hue.ini"));
    assertNotNull(getConfigFiles(hueRole).get("hadoop-conf/hdfs-site.xml"));
    assertNotNull(getConfigFiles(hueRole).get("hive-conf/hive-site.xml"));
  }

  /**
   * Adds Atlas and the services it depends on (Solr, Kafka, ZooKeeper, HBase) to the base cluster,
   * each with one role on host1. It needs setupCluster to have run, since it mutates the cluster
   * field.
   */
  private void setupAtlas() {
    cluster.addService("ATLAS");
    cluster.addRole("atlas1", "host1", "ATLAS_SERVER");

    // Mock up Atlas dependencies
    cluster.addService("SOLR");
    cluster.addRole("solr1", "host1", SOLRSERVER_RT);

    cluster.addService("KAFKA");
    cluster.addRole("kafka1", "host1", "KAFKA_BROKER");

    cluster.addService("ZOOKEEPER");
    cluster.addRole("zookeeper1", "host1", ZKSERVER_RT);

    cluster.addService("HBASE");
    cluster.addRole("hbase1", "host1", HBRS_RT);
  }

  /*
   * Tests Hue-Atlas integration.
   */
  @Test
  public void testHueAtlas() {
    // Runs in three steps on one Hue role. With no Atlas dependency, there is no [[catalog]]
    // section. With Atlas linked, the section names Atlas, builds the API URL from host1's name
    // and port 31000, and reports Kerberos as false. Setting the Atlas Kerberos flag then flips
    // only kerberos_enabled to "true".
    setupCluster(CDH7_0_0);
    setupAtlas();

    DbService atlas = cluster.getService("atlas1");
    DbRole hueRole = cluster.getRole("hue1", "host1", HUESERVER_RT);
    String atlasUrl = String.format("http://%s:31000/", cluster.getHost("host1").getName());

    // Check section is NOT there
    createConfig(cluster.getService("hue1"), HueParams.ATLAS, null);
    assertFalse(getConfigFiles(hueRole).get("hue.ini")
        .getSections()
        .stream()
        .anyMatch(s -> s.getName().equals("[[catalog]]")));

    // Then set and check whole section matches
    createConfig(cluster.getService("hue1"), HueParams.ATLAS, atlas);
    // configEquals takes the expected value first and the key name second. allOf requires all
    // three entries to match within the [[catalog]] section.
    assertThat(mapConfigFileSection(getConfigFiles(hueRole).get("hue.ini"),
            "[[catalog]]"),
        allOf(
            configEquals("atlas", "interface"),
            configEquals(atlasUrl, "api_url"),
            configEquals("false", "kerberos_enabled")));

    // Finally, set atlas kerberos flag and check again
    createConfigUnsafe(atlas,
        FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_KERBEROS_ENABLED.getTemplateName(),
        "true");
    assertThat(mapConfigFileSection(getConfigFiles(hueRole).get("hue.ini"),
            "[[catalog]]"),
        allOf(
            configEquals("atlas", "interface"),
            configEquals(atlasUrl, "api_url"),
            configEquals("true", "kerberos_enabled")));
  }

  /*
   * DistroX with SOYs
   */

  @Test
  public void testHueDistroXSOYImpalaKudu() {
    // Builds a standalone two-host base cluster in place of setupCluster, so the cluster field is
    // not used here. Hive depends directly on HDFS. The compute cluster adds Spark, Impala and
    // Kudu across three hosts. Its roles are not started, unlike in the other tests.
    MockTestCluster sdx = MockTestCluster.builder(this)
        .cdhVersion(CDH7_0_0)
        .services("HDFS", "HIVE")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("hive1", "host1", HMS_RT)
        .roles("hdfs1", "host2", NN_RT)
        .satisfyDependency("hive1", "hdfs1")
        .hostCount(2)
        .startAllRoles(true)
        .build();
    createConfig(sdx.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(sdx.getRole("hdfs1-host2-NAMENODE"), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    DbService hdfs = sdx.getService("hdfs1");
    DbService hive = sdx.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    // Host3 carries a second ResourceManager and NodeManager, and the Kudu master sits alone on
    // host2, so Hue's dependencies span all three compute hosts.
    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(CDH7_0_0)
        .dataContext(dc)
        .services("HUE", "HDFS", "YARN", "SPARK_ON_YARN", "IMPALA", "KUDU")
        .hostCount(3)
        .roles("hdfs1", "host1", NN_RT)
        .roles("hdfs1", "host1", SNN_RT, DN_RT)
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
        .roles("yarn1", "host3", RM_RT, NM_RT)
        .roles("impala1", "host1", IMPALAD_RT, IMPCATALOG_RT, IMPSTATESTORE_RT)
        .roles("spark_on_yarn1", "host1", "SPARK_YARN_HISTORY_SERVER")
        .roles("kudu1", "host2", "KUDU_MASTER")
        .build();

    DbRole hueRole = compute.getRole("hue1", "host1", HUESERVER_RT);
    HueServerRoleHandler rh = (HueServerRoleHandler) sdp.getServiceHandlerRegistry().getRoleHandler(hueRole);

    // Having non-empty results here is enough to make sure all deps exists
    createConfig(compute.getService("hue1"), HueParams.DFS_CONNECTOR, compute.getService("hdfs1"));
    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(), HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    // Passes an empty list as the second argument. A non-null process shows that process creation
    // for Hue completes with this mix of dependencies.
    assertNotNull(rh.makeProcess(hueRole, new ArrayList<>()));
  }

  /*
   * Start of Hue HBase Tests
   */

  @Test
  public void testHueComputeKerbWithHBase() {
    // Uses release 7.2.0 and a compute HBase with master, region server and Thrift roles. After
    // HBase is linked to HDFS and ZooKeeper and Kerberos is enabled on both HDFS services, both
    // Hue and HBase must switch to needing credentials.
    setupCluster(CDH7_2_0);
    DbService hdfs = cluster.getService("hdfs1");
    DbService hive = cluster.getService("hive1");
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(hdfs, hive));

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("HDFS", "ZOOKEEPER", "HBASE", "HUE")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("hbase1", "host1", HBMASTER_RT, RS_RT, HBTS_RT)
        .startAllRoles(true)
        .build();

    DbService hueService = compute.getService("hue1");
    DbService hdfsService = compute.getService("hdfs1");
    DbService hbaseService = compute.getService("hbase1");
    ServiceHandler hueSh = sdp.getServiceHandlerRegistry().get(hueService);
    ServiceHandler hbaseSh = sdp.getServiceHandlerRegistry().get(hbaseService);
    assertFalse(hueSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hueService));
    assertFalse(hbaseSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hbaseService));

    // Change auth
    createConfig(compute.getService("hbase1"), HbaseParams.DFS_CONNECTOR, compute.getService("hdfs1"));
    createConfig(compute.getService("hbase1"), HbaseParams.ZOOKEEPER, compute.getService("zookeeper1"));
    createConfig(cluster.getService("hdfs1"), SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name());
    createConfig(hdfsService, SecurityParams.SECURE_AUTHENTICATION, Authentication.AUTHENTICATION_TYPES.kerberos.name());
    assertTrue(hueSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hueService));
    assertTrue(hbaseSh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hbaseService));
  }

  @Test
  public void testHueWithOnlyHBase() {
    // On release 7.2.0, a compute Hue with HBase, HDFS and ZooKeeper but no Hive or Impala must
    // pass the dependency validator with no validations. Compare the CDH 7.0.0 case without Hive,
    // which yields one.
    setupCluster(CDH7_2_0);
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());

    MockTestCluster compute = MockTestCluster.builder(this)
        .cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0)
        .services("HUE", "HBASE", "HDFS", "ZOOKEEPER")
        .roles("hue1", "host1", HUESERVER_RT)
        .roles("hdfs1", "host1", NN_RT, DN_RT, SNN_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("hbase1", "host1", HBMASTER_RT, RS_RT, HBTS_RT)
        .startAllRoles(true)
        .build();

    DbService hue = compute.getService("hue1");

    ValidationContext context = ValidationContext.of(hue);
    HueServiceDependencyValidator validator = new HueServiceDependencyValidator();

    Collection<Validation> validations = validator.validate(shr, context);
    assertTrue(validations.isEmpty());
  }
}
