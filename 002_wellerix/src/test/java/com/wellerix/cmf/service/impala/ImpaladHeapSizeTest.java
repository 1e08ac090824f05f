/*
 * Checks that the Impala daemon's embedded Java heap size ends up in its process environment. A
 * one-host cluster with a single IMPALAD role is built before the test. The test then calls the
 * role handler's getEnvironment with only the heap size setting and inspects JAVA_TOOL_OPTIONS.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests whether HEAP SIZE env variables are set in Impala.
 */
public class ImpaladHeapSizeTest extends MockBaseTest {

  private MockTestCluster cluster;

  @Before
  public void setupCluster() {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_1_0)
        .services("IMPALA")
        .hostCount(1)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT)
        .build();
  }


  @Test
  public void testMakeProcess() throws Exception {
    // Both the service handler and the role handler are built directly for the same release as the
    // mocked cluster.
    ImpalaServiceHandler sh = new ImpalaServiceHandler(sdp, CdhReleases.CDH6_1_0);
    ImpaladRoleHandler rh = new ImpaladRoleHandler(sh, sdp);
    // Called before getEnvironment is used.
    rh.initialize();
    DbHost host = cluster.getHost("host1");
    DbRole role = cluster.getRole("impala1-host1-impalad");
    // The host is a mock, and this gives it an empty config map so that no host-level settings
    // reach the environment.
    Mockito.when(host.getConfigsMap()).thenReturn(ImmutableMap.of());

    Map<String, String> env;
    env = rh.getEnvironment(role,
        ImmutableMap.<String, Object>of(
            ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE.getTemplateName(),
            20L));

    // Worked example: a heap size of 20 should yield options starting "-Xms20 -Xmx20", the same
    // number for both flags and with no unit added.
    Assert.assertTrue(env.containsKey("JAVA_TOOL_OPTIONS"));
    Long val = Long.valueOf(20L);
    String expectedJavaOpts = String.format("-Xms%s -Xmx%s", val.toString(), val.toString());
    // Only the prefix is checked, so other options may follow.
    Assert.assertTrue(env.get("JAVA_TOOL_OPTIONS").startsWith(expectedJavaOpts));
  }
}
