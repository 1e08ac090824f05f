package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test ContextSwitch
 */
public class ContextSwitchEvaluatorTest extends MockBaseTest {
  /**
   * Static but reassigned by every test through setupClusters, so each test must call
   * setupClusters before any helper that reads it.
   */
  private static MockTestCluster cluster1;
  /**
   * True only when the Knox service reached through the Knox service locator has its Kerberos flag
   * set; this is a service-level param.
   */
  private static final ConfigEvaluationPredicate KERBEROS_ENABLED =
      ConditionalEvaluator.paramEvaluatesToValue(
          KnoxIDBrokerEvaluators.KNOX_SERVICE_LOCATOR,
          FirstPartyCsdServiceTypes.RoleTypes.KNOX_KERBEROS_ENABLED, true);
  /**
   * Emits knox.kerberos as "true" or "false" from that predicate, so a successful evaluation
   * always yields exactly one config.
   */
  private static final ConditionalEvaluator KNOX_KERBEROS = ConditionalEvaluator
      .builder()
      .checkCondition(KERBEROS_ENABLED)
      .evaluators(
          new HardcodedConfigEvaluator("knox.kerberos", "true"))
      .alternateEvaluators(
          new HardcodedConfigEvaluator("knox.kerberos", "false")).build();
  /**
   * The port is read from the IDBroker role config, a role-level param, so the context must
   * resolve to an IDBROKER role and not only to a Knox service.
   */
  private static final UrlEvaluator IDBROKER_URL = UrlEvaluator
      .builder("idbroker.url", new CsdHostNameEvaluator("KNOX", "IDBROKER"))
      .portPsId(KnoxIDBrokerEvaluators.KNOX_IDBROKER_LOCATOR,
          FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_GATEWAY_PORT).build();
  private DbRole idBroker;

  @BeforeClass
  public static void setup() throws Exception {
    // Loads the Knox bundle once for the class; without it KNOX and IDBROKER types and their
    // params would not be defined.
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getKnoxBundle()));
  }

  // Setup a customized test cluster.
  private void setupClusters(boolean separateKnox) {
    cluster1 = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE).services("HDFS", "AWS_S3")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT)
        .build();

    if (separateKnox) {
      MockTestCluster c2 = MockTestCluster.builder(this).cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
          .services("KNOX").roles("knox1", "host1", "IDBROKER").build();
      // Kept so tests can build the expected URL from the host IDBroker actually runs on,
      // whichever cluster that is.
      idBroker = c2.getRole("knox1", "host1", "IDBROKER");
    } else {
      cluster1.addService("KNOX");
      idBroker = cluster1.addRole("knox1", "host1", "IDBROKER");
    }
  }

  // get a namenode context for cluster1
  private ConfigEvaluationContext getNNContext() {
    DbService hdfs = cluster1.getService("hdfs1");
    DbRole nn = cluster1.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    return ConfigEvaluationContext.of(sdp, hdfs, nn, shr.getRoleHandler(nn));
  }

  // get a hdfs service (vs a role) context for cluster1
  private ConfigEvaluationContext getHdfsContext() {
    DbService hdfs = cluster1.getService("hdfs1");
    // A null role gives a service-scope context, used to check that switching also works without a
    // role.
    return ConfigEvaluationContext.of(sdp, hdfs, null);
  }

  @Test
  public void testParamSpecsExpectedLevels() {
    // Make sure the params are defined at the expected levels.
    setupClusters(false);

    DbService knox = cluster1.getService("knox1");
    Assert.assertNotNull(shr.get(knox).getConfigSpec().getParam(
        FirstPartyCsdServiceTypes.RoleTypes.KNOX_KERBEROS_ENABLED));
    Assert.assertNotNull(shr.getRoleHandler(knox, "IDBROKER").getConfigSpec().getParam(
        FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_GATEWAY_PORT));
  }

  @Test
  public void testNoContextSwitchServiceLevelParam() {
    try {
      // Without the switch the Knox kerberos param should fail at runtime
      // since the Knox is not in the current cluster.
      setupClusters(true);
      // Throwing here is the baseline that the switched test below is compared against.
      KNOX_KERBEROS.evaluateConfig(getNNContext());
      Assert.fail("ConfigGenException expected");
    } catch (ConfigGenException ex) {
      // expected
    }
  }

  @Test
  public void testContextSwitchServiceLevelParam() throws Exception {
    // With the switch the Knox kerberos param should evaluate as the knox is
    // searched across clusters.
    setupClusters(true);
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService("KNOX")
        .evaluators(KNOX_KERBEROS).build();
    List<EvaluatedConfig> ecs = eval.evaluateConfig(getNNContext());
    EvaluatedConfig kerberosEc =
        new EvaluatedConfig("knox.kerberos", "false");
    Assert.assertEquals(ImmutableList.of(kerberosEc), ecs);
  }

  @Test
  public void testContextSwitchInServiceEvaluationScope() throws Exception {
    // Do the same as above but using a hdfs service (compare to role context).
    setupClusters(true);
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService("KNOX")
        .evaluators(KNOX_KERBEROS).build();
    List<EvaluatedConfig> ecs = eval.evaluateConfig(getHdfsContext());
    EvaluatedConfig kerberosEc =
        new EvaluatedConfig("knox.kerberos", "false");
    Assert.assertEquals(ImmutableList.of(kerberosEc), ecs);
  }

  @Test
  public void testNoContextSwitchRoleLevelParam() {
    try {
      // Without the switch the IDBroker port should fail at runtime since
      // the knox is not in the current cluster.
      setupClusters(true);
      IDBROKER_URL.evaluateConfig(getNNContext());
      Assert.fail("ConfigGenException expected");
    } catch (ConfigGenException ex) {
      // expected
    }
  }

  @Test
  public void testContextSwitchRoleLeveParam() throws Exception {
    // With the switch the IDBroker port should evaluate as this time the
    // context is switched to the remote cluster.
    setupClusters(true);
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService("KNOX").switchRole("IDBROKER")
        .evaluators(IDBROKER_URL).build();
    List<EvaluatedConfig> ecs = eval.evaluateConfig(getNNContext());

    EvaluatedConfig urlEc =
        new EvaluatedConfig("idbroker.url",
            String.format("http://%s:8444/", idBroker.getHost().getName()));
    Assert.assertEquals(ImmutableList.of(urlEc), ecs);
  }

  @Test
  public void testSearchInCurrentClusterOk() throws Exception {
    // Knox shares cluster1, so the local search succeeds without looking at a data context.
    setupClusters(false);
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService(ContextSwitchEvaluator.Functions.searchLocalOrDataContext("KNOX"))
        .switchRole("IDBROKER")
        .evaluators(IDBROKER_URL).build();
    List<EvaluatedConfig> ecs = eval.evaluateConfig(getNNContext());
    EvaluatedConfig urlEc =
        new EvaluatedConfig("idbroker.url",
            String.format("http://%s:8444/", idBroker.getHost().getName()));
    Assert.assertEquals(ImmutableList.of(urlEc), ecs);
  }

  @Test
  public void testSearchCurrentClusterWhenServiceNotFound() throws Exception {
    setupClusters(true);
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService(ContextSwitchEvaluator.Functions.searchLocalOrDataContext("KNOX"))
        .switchRole("IDBROKER")
        .evaluators(IDBROKER_URL).build();
    // Nothing is thrown, but the returned evaluation set is empty
    Assert.assertEquals(ImmutableList.of(), eval.evaluateConfig(getNNContext()));
  }

  @Test
  public void testSearchDependencyWhenServiceNotFound() throws Exception {
    // No ZooKeeper service is added and HDFS has no ZooKeeper dependency, so the dependency search
    // finds nothing.
    setupClusters(false);
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService(ContextSwitchEvaluator.Functions.searchDependencyChain("ZOOKEEPER"))
        .switchRole(MockTestCluster.ZKSERVER_RT)
        .evaluators(new HardcodedConfigEvaluator("foo")).build();
    // Nothing is thrown, but the returned evaluation set is empty
    Assert.assertEquals(ImmutableList.of(), eval.evaluateConfig(getNNContext()));
  }

  @Test
  public void testSearchDependency() throws Exception {
    setupClusters(false);
    DbService zk = cluster1.addService("ZOOKEEPER");
    cluster1.addRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    DbService hdfs = cluster1.getService("hdfs1");
    // The dependency searchDependencyChain follows: hdfs1 points at zookeeper1 through
    // HdfsParams.ZOOKEEPER.
    createConfig(hdfs, HdfsParams.ZOOKEEPER, zk);
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService(ContextSwitchEvaluator.Functions.searchDependencyChain("ZOOKEEPER"))
        .switchRole(MockTestCluster.ZKSERVER_RT)
        .evaluators(new HardcodedConfigEvaluator("foo")).build();
    // A HardcodedConfigEvaluator built from a value alone yields an empty key, so the expected
    // config uses "" as its name.
    EvaluatedConfig expected = new EvaluatedConfig("", "foo");
    Assert.assertEquals(ImmutableList.of(expected),
        eval.evaluateConfig(getNNContext()));
  }

  /**
   * The context starts on the ZooKeeper server, the target of the dependency, and searches
   * backwards toward services that depend on it.
   */
  @Test
  public void testSearchInverseDependencyDirect() throws Exception {
    // Given hdfs depending on zookeeper and a context evaluating on the
    // zookeeper server role, make sure that the inverse dependency search
    // finds hdfs.
    setupClusters(false);
    DbService zk = cluster1.addService("ZOOKEEPER");
    DbRole zkServer = cluster1.addRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    DbService hdfs = cluster1.getService("hdfs1");
    createConfig(hdfs, HdfsParams.ZOOKEEPER, zk);
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService(ContextSwitchEvaluator.Functions.searchInverseDependencyChain("HDFS"))
        .switchRole(MockTestCluster.NN_RT)
        .evaluators(new HardcodedConfigEvaluator("foo")).build();
    EvaluatedConfig expected = new EvaluatedConfig("", "foo");
    ConfigEvaluationContext context =
        ConfigEvaluationContext.of(sdp, zk, zkServer,
            shr.getRoleHandler(zkServer));
    Assert.assertEquals(ImmutableList.of(expected), eval.evaluateConfig(context));
  }

  /**
   * There is no direct ZooKeeper to Knox link; Knox is only found by going from ZooKeeper back to
   * HDFS and on through services tied to HDFS.
   */
  @Test
  public void testSearchInverseDependencyDownTheChain() throws Exception {
    // Given hdfs depending on zookeeper and a context evaluating on the
    // zookeeper server role, make sure that the inverse dependency search
    // works down the chain of dependency and finds the idbroker.
    setupClusters(false);
    DbService zk = cluster1.addService("ZOOKEEPER");
    DbRole zkServer = cluster1.addRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT);
    DbService hdfs = cluster1.getService("hdfs1");
    createConfig(hdfs, HdfsParams.ZOOKEEPER, zk);
    ContextSwitchEvaluator eval = new ContextSwitchEvaluator.Builder()
        .switchService(ContextSwitchEvaluator.Functions.searchInverseDependencyChain("KNOX"))
        .switchRole("IDBROKER")
        .evaluators(new HardcodedConfigEvaluator("foo")).build();
    EvaluatedConfig expected = new EvaluatedConfig("", "foo");
    ConfigEvaluationContext context =
        ConfigEvaluationContext.of(sdp, zk, zkServer,
            shr.getRoleHandler(zkServer));
    Assert.assertEquals(ImmutableList.of(expected), eval.evaluateConfig(context));
  }

}
