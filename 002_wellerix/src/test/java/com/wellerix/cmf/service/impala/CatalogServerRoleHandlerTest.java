/*
 * Tests the Impala catalog server role handler on mock clusters. One test checks that a configured
 * Java heap size shows up as -Xms/-Xmx at the start of JAVA_TOOL_OPTIONS in the role's
 * environment. The other checks that a Hive dependency puts the metastore thrift URI into the
 * generated hive-site.xml. The @Before method builds a one-host CDH 5.0.0 cluster with a catalog
 * server role, and testHMSConfigs replaces it with a CDH 6.2.0 cluster holding Impala and Hive.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Test the CatalogServerRoleHandler.
 */
public class CatalogServerRoleHandlerTest extends MockBaseTest {
  private MockTestCluster cluster;

  @Before
  public void setupCluster() {
    // The cluster is rebuilt before each test, so every test starts from a fresh cluster in this
    // field.
    cluster = MockTestCluster.builder(this)
      .cdhVersion(CdhReleases.CDH5_0_0)
      .services("IMPALA").hostCount(1)
      .roles("impala1", "host1", MockTestCluster.IMPCATALOG_RT)
      .build();
  }

  @Test
  public void testMakeProcess() throws Exception {
    // Both handlers are Mockito spies, so their real methods run but can still be stubbed or
    // verified.
    ImpalaServiceHandler sh = Mockito.spy(new ImpalaServiceHandler(sdp, CdhReleases.CDH5_0_0));
    CatalogServerRoleHandler rh = Mockito.spy(new CatalogServerRoleHandler(sh, sdp));
    rh.initialize();
    DbHost host = cluster.getHost("host1");
    DbRole role = cluster.getRole("impala1-host1-catalogserver");
    // Mockito.when only works on a mock, so the host from the mock cluster must be one; its config
    // map is stubbed to empty.
    Mockito.when(host.getConfigsMap()).thenReturn(ImmutableMap.of());
    // The heap size is a Long of 20 keyed by the parameter's template name, so the expected prefix
    // is "-Xms20 -Xmx20".
    Map<String, String> env =
        rh.getEnvironment(
            role,
            ImmutableMap.of(ImpalaParams
                .CATALOGSERVER_JAVA_HEAPSIZE.getTemplateName(), 20l));
    Assert.assertTrue(env.containsKey("JAVA_TOOL_OPTIONS"));
    Long val = 20l;
    String expectedJavaOpts =  String.format("-Xms%s -Xmx%s", val.toString(), val.toString());
    // Only the prefix is checked, so other options may follow the heap flags.
    Assert.assertTrue(env.get("JAVA_TOOL_OPTIONS").startsWith(expectedJavaOpts));
  }

  @Test
  public void testHMSConfigs()  {
    // In order to test HMS configs getting inserted on impala side we have to create a Hive HMS service.
    cluster = MockTestCluster.builder(this)
      .cdhVersion(CdhReleases.CDH6_2_0)
      .services("IMPALA", "HIVE").hostCount(1)
      .roles("impala1", "host1", MockTestCluster.IMPCATALOG_RT, MockTestCluster.IMPSTATESTORE_RT)
      .roles("hive1", "host1", MockTestCluster.HMS_RT)
      .build();
    DbService impala = cluster.getService("impala1");
    DbService hive = cluster.getService("hive1");
    // Setting Impala's HIVE parameter to the Hive service links the two, which is what gives the
    // catalog server a Hive metastore to point at.
    createConfig(impala, ImpalaParams.HIVE, hive);
    DbRole catalogd = cluster.getRole("impala1", "host1", MockTestCluster.IMPCATALOG_RT);
    Map<String, EvaluatedConfig> configs = generateConfigs(catalogd, "hive-conf/hive-site.xml");
    // The expected host is the cluster name plus "-host1", with port 9083.
    String uri = String.format("thrift://%s-host1:9083", cluster.getCluster().getName());
    Assert.assertThat(configs, EvaluatedConfigMatchers.configEquals(uri, "hive.metastore.uris"));
  }
}
