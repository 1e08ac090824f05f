/*
 * Tests CsdHostNameEvaluator against a three-host mock cluster running HDFS and Knox. Before each
 * test a fresh cluster places the NameNode and secondary on host1, the Knox gateway on host2 and
 * IDBroker on host3, and a NameNode evaluation context is built. Two tests wrap the evaluator in a
 * ContextSwitchEvaluator, moving from the HDFS context to a Knox role, and check the resolved host
 * name. The third evaluates DataNode host names directly from a service-level HDFS context and
 * compares them with the roles' hosts.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test CsdHostNameEvaluator.
 */
public class CsdHostNameEvaluatorTest extends MockBaseTest {
  private MockTestCluster cluster;
  private ConfigEvaluationContext ctx;

  @BeforeClass
  public static void setup() throws Exception {
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getKnoxBundle()));
  }

  /**
   * Runs before every test, so roles added by one test, such as the DataNodes, never carry over
   * into another.
   */
  @Before
  public void setupCluster() {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE).hostCount(3)
        .services("HDFS", "KNOX")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .roles("knox1", "host2", "KNOX_GATEWAY")
        .roles("knox1", "host3", "IDBROKER")
        .build();
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/foo"));

    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    // The context is rooted at the NameNode role on host1, so any Knox host must be reached
    // through a context switch.
    ctx = ConfigEvaluationContext.of(sdp, hdfs, nn, shr.getRoleHandler(nn));
  }

  @Test
  public void evaluateGatewayRole() throws ConfigGenException {
    CsdHostNameEvaluator hostNameEval = new CsdHostNameEvaluator("KNOX", "KNOX_GATEWAY");
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService("KNOX").switchRole("KNOX_GATEWAY").evaluators(hostNameEval).build();
    List<EvaluatedConfig> ecs = eval.evaluateConfig(ctx);

    // Expected names follow the mock cluster pattern "mocktestcluster" + cluster id + "-hostN".
    // For example, cluster id 5 gives mocktestcluster5-host2 for the gateway.
    Assert.assertEquals("mocktestcluster" + cluster.getCluster().getId() + "-host2",
        ecs.get(0).getValue());
  }

  @Test
  public void evaluateIDBrokerRole() throws ConfigGenException {
    CsdHostNameEvaluator hostNameEval = new CsdHostNameEvaluator("KNOX", "IDBROKER");
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService("KNOX").switchRole("IDBROKER").evaluators(hostNameEval).build();
    List<EvaluatedConfig> ecs = eval.evaluateConfig(ctx);

    Assert.assertEquals("mocktestcluster" + cluster.getCluster().getId() + "-host3",
        ecs.get(0).getValue());
  }

  @Test
  public void evaluateAllHostnames() throws ConfigGenException {
    // One DataNode per host, so the expected list holds three names, one for each of host1, host2
    // and host3.
    cluster.addRole("hdfs1", "host1", MockTestCluster.DN_RT);
    cluster.addRole("hdfs1", "host2", MockTestCluster.DN_RT);
    cluster.addRole("hdfs1", "host3", MockTestCluster.DN_RT);

    // The third argument true is what lets this evaluator return a config for every matching role,
    // as the full host list compared below shows.
    CsdHostNameEvaluator evaluator = new CsdHostNameEvaluator("HDFS", MockTestCluster.DN_RT, true);
    DbService hdfs = cluster.getService("hdfs1");
    // A null role makes this a service-level context, so no context switch is needed to reach the
    // HDFS roles.
    List<EvaluatedConfig> configs = evaluator.evaluateConfig(ConfigEvaluationContext.of(sdp, hdfs,
        null));

    // Both lists are sorted before comparing, so the test does not depend on the order in which
    // configs are returned.
    List<String> actualHostnames = configs.stream()
        .map(EvaluatedConfig::getValue)
        .sorted()
        .collect(Collectors.toList());

    List<String> expectedHostnames = hdfs.getRolesWithType(MockTestCluster.DN_RT).stream()
        .map(r -> r.getHost().getName())
        .sorted()
        .collect(Collectors.toList());

    Assert.assertEquals(expectedHostnames, actualHostnames);
  }
}
