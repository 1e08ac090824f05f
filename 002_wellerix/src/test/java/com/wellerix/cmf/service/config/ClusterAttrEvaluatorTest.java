/*
 * Checks that ClusterAttrEvaluator reads one attribute from the cluster of the context's service
 * through a supplied getter. It returns that attribute as a single config under the given property
 * name. The fixture is a one-host CDH 7 cluster with one HDFS service holding the roles NN_RT and
 * DN_RT.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test class for {@link ClusterAttrEvaluator}.
 */
public class ClusterAttrEvaluatorTest extends MockBaseTest {

  public MockTestCluster setupCluster() {
    return MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS")
        .hostCount(1)
        .roles("hdfs1",
            "host1",
            MockTestCluster.NN_RT,
            MockTestCluster.DN_RT)
        .build();

  }

  @Test
  public void testClusterDisplayName() throws ConfigGenException {
    MockTestCluster cluster = setupCluster();

    // The context is built from the service only; the role argument is null.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp,
        cluster.getService("hdfs1"),
        null);

    ClusterAttrEvaluator eval = new ClusterAttrEvaluator(
        "property.cluster.display.name",
        DbCluster::getDisplayName);
        // getOnlyElement fails the test if the evaluator returns no configs or more than one.
        EvaluatedConfig config =
        Iterables.getOnlyElement(eval.evaluateConfig(ctx));

    Assert.assertEquals("property.cluster.display.name", config.getName());
    Assert.assertEquals(cluster.getCluster().getDisplayName(), config.getValue());
  }
}
