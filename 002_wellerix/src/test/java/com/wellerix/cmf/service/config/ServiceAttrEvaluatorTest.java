/*
 * Checks that ServiceAttrEvaluator emits a single config whose name is the given property and
 * whose value comes from applying the supplied getter to the context's service. A one-host HDFS
 * mock cluster is used, with the service display name as the attribute.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Test;

public class ServiceAttrEvaluatorTest extends MockBaseTest {

  public MockTestCluster setupCluster() {
    return MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_0).
      services("HDFS").hostCount(1).
      roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT).
      build();
  }


  @Test
  public void testServiceDisplayName() throws ConfigGenException {
    MockTestCluster cluster = setupCluster();
    DbService hdfs = cluster.getService("hdfs1");
    // The role is null, so only the service is available to the evaluator.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, hdfs, null);

    ServiceAttrEvaluator eval = new ServiceAttrEvaluator(
        "property.service.display.name", DbService::getDisplayName);
    EvaluatedConfig config = Iterables.getOnlyElement(eval.evaluateConfig(ctx));

    Assert.assertEquals("property.service.display.name", config.getName());
    // The expected value is read through the same getter, so the test does not depend on the
    // actual display name.
    Assert.assertEquals(hdfs.getDisplayName(), config.getValue());
  }
}
