/*
 * Loads a fixture through ResourceEvaluator, evaluates it with a ConfigEvaluationContext built
 * from the inherited sdp, and checks the output.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ResourceEvaluatorTest extends MockBaseTest {

  @Test
  public void testResourceEvaluator() throws ConfigGenException, IOException {
    ResourceEvaluator ev = new ResourceEvaluator(
        "com/wellerix/cmf/service/config/test-resource-evaluator-fixture");
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp);

    // The empty string name must come back as the single result's name, paired with the value
    // "hello world".
    List<EvaluatedConfig> evaluatedConfigs = ev.evaluateConfig(ctx, "");
    Assert.assertEquals(
        Lists.newArrayList(new EvaluatedConfig("", "hello world")),
        evaluatedConfigs);
  }

}
