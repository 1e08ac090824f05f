/*
 * Checks how DelegatingEvaluator picks delegate evaluators for a service in a small HDFS plus
 * Impala cluster. With no delegates registered it yields an empty list. Among delegates matched by
 * service type, evaluateAllMatching decides whether only the first match or every match
 * contributes, in registration order. The dependency-chain and connector-chain predicates match
 * Impala only after its DFS connector parameter points at the HDFS service. Delegates are
 * HardcodedConfigEvaluator instances, so each match shows up as one known name and value pair.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DelegatingEvaluatorTest extends MockBaseTest {

  private MockTestCluster cluster;
  private DbService hdfs, impala;

  /**
   * Runs before every test, giving each one a new single-host 6.2.0 cluster, so createConfig
   * changes in one test do not carry into another.
   */
  @Before
  public void createCluster() {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .hostCount(1)
        .services("HDFS", "IMPALA")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT)
        .build();
    hdfs = cluster.getService("hdfs1");
    impala = cluster.getService("impala1");
  }

  @Test
  public void testEmpty() throws ConfigGenException {
    // Only a property name is set and no delegate is registered, so every service must get an
    // empty list.
    DelegatingEvaluator eval = DelegatingEvaluator.builder()
        .propertyName("test.property1")
        .build();

    // HDFS
    Assert.assertEquals(ImmutableList.of(),
        eval.evaluateConfig(ConfigEvaluationContext.of(sdp, hdfs, null)));
    // Impala
    Assert.assertEquals(ImmutableList.of(),
        eval.evaluateConfig(ConfigEvaluationContext.of(sdp, impala, null)));
  }

  @Test
  public void testPredicateMatchingFirstOnly() throws ConfigGenException {
    // Two delegates share the HDFS predicate. With evaluateAllMatching off, evaluation stops at
    // the first one that matches.
    DelegatingEvaluator eval = DelegatingEvaluator.builder()
        .ifServiceType("HDFS", new HardcodedConfigEvaluator("foo", "foo_value"))
        .ifServiceType("HDFS", new HardcodedConfigEvaluator("bar", "bar_value"))
        .evaluateAllMatching(false)
        .build();

    // Impala does not match HDFS
    Assert.assertEquals(ImmutableList.of(),
        eval.evaluateConfig(ConfigEvaluationContext.of(sdp, impala, null)));

    // HDFS gets a foo property from only the first predicate
    List<EvaluatedConfig> configs = eval.evaluateConfig(
        ConfigEvaluationContext.of(sdp, hdfs, null));
    // A size of 1 with foo shows the second HDFS delegate (bar) was never consulted.
    Assert.assertEquals(1L, configs.size());
    assertKeyValue("foo", "foo_value", Iterables.get(configs, 0));
  }

  @Test
  public void testPredicateMatchingAll() throws ConfigGenException {
    // Same two delegates as the previous test, but with evaluateAllMatching on, every matching
    // delegate contributes.
    DelegatingEvaluator eval = DelegatingEvaluator.builder()
        .ifServiceType("HDFS", new HardcodedConfigEvaluator("foo", "foo_value"))
        .ifServiceType("HDFS", new HardcodedConfigEvaluator("bar", "bar_value"))
        .evaluateAllMatching(true)
        .build();

    // HDFS gets foo and bar property since both predicates are HDFS.
    List<EvaluatedConfig> configs = eval.evaluateConfig(
        ConfigEvaluationContext.of(sdp, hdfs, null));
    // Both entries appear in registration order: index 0 is foo and index 1 is bar.
    Assert.assertEquals(2L, configs.size());
    assertKeyValue("foo", "foo_value", Iterables.get(configs, 0));
    assertKeyValue("bar", "bar_value", Iterables.get(configs, 1));
  }

  /**
   * Compares one evaluated entry's name and value against expected strings.
   */
  private void assertKeyValue(String key, String value, EvaluatedConfig cfg) {
    Assert.assertEquals(key, cfg.getName());
    Assert.assertEquals(value, cfg.getValue());
  }

  @Test
  public void testEvaluationInDependencyChain() throws ConfigGenException {
    // Matches when an HDFS service is reachable through the evaluated service's dependency chain.
    // The false argument is passed as given.
    DelegatingEvaluator eval = DelegatingEvaluator.builder()
        .ifDependencyInChain("HDFS", false,
            new HardcodedConfigEvaluator("foo", "foo_value"))
        .build();

    // With Impala's DFS connector cleared, HDFS is not in its chain, so nothing is produced.
    createConfig(impala, ImpalaParams.DFS_CONNECTOR, null);
    Assert.assertEquals(ImmutableList.of(),
        eval.evaluateConfig(ConfigEvaluationContext.of(sdp, impala, null)));

    // Once we set dfs_connector to an HDFS service the evaluator should match
    createConfig(impala, ImpalaParams.DFS_CONNECTOR, hdfs);

    List<EvaluatedConfig> configs = eval.evaluateConfig(
        ConfigEvaluationContext.of(sdp, impala, null));
    Assert.assertEquals(1L, configs.size());
    assertKeyValue("foo", "foo_value", Iterables.get(configs, 0));
  }

  @Test
  public void testEvaluationForConnectorInChain() throws ConfigGenException {
    // Same scenario as the dependency-chain test, but matched on the DFS connector type rather
    // than on a service type name.
    DelegatingEvaluator eval = DelegatingEvaluator.builder()
        .ifConnectorInChain(DfsConnector.TYPE,
            new HardcodedConfigEvaluator("foo", "foo_value"))
        .build();

    // No connector is set yet, so the predicate cannot match and the result is empty.
    createConfig(impala, ImpalaParams.DFS_CONNECTOR, null);
    Assert.assertEquals(ImmutableList.of(),
        eval.evaluateConfig(ConfigEvaluationContext.of(sdp, impala, null)));

    // Once we set dfs_connector to an HDFS service the evaluator should match
    createConfig(impala, ImpalaParams.DFS_CONNECTOR, hdfs);

    List<EvaluatedConfig> configs = eval.evaluateConfig(
        ConfigEvaluationContext.of(sdp, impala, null));
    Assert.assertEquals(1L, configs.size());
    assertKeyValue("foo", "foo_value", Iterables.get(configs, 0));
  }
}
