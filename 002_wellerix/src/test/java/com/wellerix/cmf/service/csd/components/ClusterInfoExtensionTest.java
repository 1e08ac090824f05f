/*
 * Tests that cluster-info variables (cluster name, safe name, display name, CDH version) appear in
 * a role's extended variables. The Kafka test shows them arriving without the bundle naming the
 * extension; the Echo7 tests use the cluster_info_ext test bundle, which also yields CDP
 * environment and keystore type values. Each test installs its CSDs first, then builds a one-host
 * cluster with HDFS and one more service. The last test stubs the cluster name to check how
 * special characters are replaced.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Check clusterInfo extension is automatically added.
 */
public class ClusterInfoExtensionTest extends MockBaseTest {

  @BeforeClass
  public static void setup() {
    // Runs once for the class, before any test installs CSDs or builds a cluster.
    AbstractMockBaseTest.setup(true);
    setMinimizeMockInvocationTracking(true);
  }

  private MockTestCluster createKafkaCluster() {
    return MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HDFS", "KAFKA")
        .hostCount(1) // all runtime roles on host1
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .build();
  }

  /**
   * Echo7 is defined by the cluster_info_ext test bundle, so callers must install that bundle
   * before building this cluster.
   */
  private MockTestCluster createEcho7Cluster() {
    return MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "ECHO7")
        .hostCount(1) // all runtime roles on host1
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("echo71", "host1", "SERVER")
        .build();
  }

  @Test
  public void testClusterInfoImplicitlyActivated() throws CsdException {
    // INSTALL KAFKA
    installCsds(ImmutableList.of(CsdTestUtils.getKafkaBundle()));
    MockTestCluster cluster = createKafkaCluster();

    DbRole broker = cluster.getRole("kafka1", "host1", "KAFKA_BROKER");
    DaemonRoleHandler drh = (DaemonRoleHandler)shr.getRoleHandler(broker);
    // Extended variables are read from the broker's handler; the cluster values are compared
    // against the mock cluster's own getters.
    Map<String, String> vars = drh.getExtendedVariables(ConfigEvaluationContext.of(sdp, broker));
    Assert.assertEquals(cluster.getCluster().getName(), vars.get("cluster_name"));
    Assert.assertEquals(cluster.getCluster().getName(), vars.get("safe_cluster_name"));
    Assert.assertEquals(cluster.getCluster().getDisplayName(), vars.get("cluster_display_name"));
    Assert.assertEquals(cluster.getCluster().getCdhVersion().toString(), vars.get("cluster_cdh_version"));
  }

  @Test
  public void testClusterInfoExplicitUsage() throws CsdException {
    File dir = new File(CsdTestUtils.CSD_FILES_PATH, "cluster_info_ext");
    installCsds(ImmutableList.of(
        CsdTestUtils.createBundle(dir)));

    // GIVEN a cluster with SERVER role of Echo7 service
    MockTestCluster cluster = createEcho7Cluster();
    DbRole  server = cluster.getRole("echo71", "host1", "SERVER");

    // WHEN cluster info variables are asked
    DaemonRoleHandler drh = (DaemonRoleHandler)shr.getRoleHandler(server);
    Map<String, String> vars = drh.getExtendedVariables(ConfigEvaluationContext.of(sdp, server));

    // THEN default variables and cdp environment variables are present in the
    // map.
    Assert.assertEquals(cluster.getCluster().getName(), vars.get("cluster_name"));
    Assert.assertEquals(cluster.getCluster().getName(), vars.get("safe_cluster_name"));
    Assert.assertEquals(cluster.getCluster().getDisplayName(), vars.get("cluster_display_name"));
    Assert.assertEquals(cluster.getCluster().getCdhVersion().toString(), vars.get("cluster_cdh_version"));
    // No SCM config is set in this test, so these are the values without any override: the
    // DATA_CENTER environment and the jks keystore type string.
    Assert.assertEquals(ScmParams.CdpEnv.DATA_CENTER.toString(), vars.get("cdp_environment"));
    Assert.assertEquals(ScmParams.KeyStoreType.jks.getString(), vars.get("keystore_type"));
  }

  @Test
  public void testSafeClusterName() throws CsdException {
    File dir = new File(CsdTestUtils.CSD_FILES_PATH, "cluster_info_ext");
    installCsds(ImmutableList.of(
        CsdTestUtils.createBundle(dir)));

    // GIVEN a cluster with SERVER role of Echo7 service with nonstandard clustername
    MockTestCluster cluster = createEcho7Cluster();
    DbRole  server = cluster.getRole("echo71", "host1", "SERVER");
    // Stubbing works only because getCluster() returns a Mockito mock; the name is changed after
    // the cluster is built but before the variables are evaluated.
    Mockito.when(cluster.getCluster().getName()).thenReturn("mock$Cluster-test#1");

    // WHEN cluster info variables are asked
    DaemonRoleHandler drh = (DaemonRoleHandler)shr.getRoleHandler(server);
    Map<String, String> vars = drh.getExtendedVariables(ConfigEvaluationContext.of(sdp, server));

    // THEN safe_cluster_name has the special characters replaced.
    Assert.assertEquals("mock$Cluster-test#1", vars.get("cluster_name"));
    // Worked example: in "mock$Cluster-test#1" each of "$", "-" and "#" becomes "_", while letters
    // and digits stay, giving "mock_Cluster_test_1"; cluster_name keeps the raw value.
    Assert.assertEquals("mock_Cluster_test_1", vars.get("safe_cluster_name"));
  }
}
