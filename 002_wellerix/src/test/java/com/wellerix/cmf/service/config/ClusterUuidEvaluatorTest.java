/*
 * Verifies that ClusterUuidEvaluator emits one config under the given name, whose value is the
 * UUID of the cluster that owns the context's service. Before each test a CDH 5.12 cluster is
 * built with one host and a Hue service. That service has a HUE_SERVER role on the host. The
 * context is made from that role, its service and its role handler.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test class for {@link ClusterUuidEvaluator}.
 */
public class ClusterUuidEvaluatorTest extends MockBaseTest {
  private DbService hue;
  private ConfigEvaluationContext context;
  private DbCluster cluster;

  @Before
  public void before() {
    cluster = createCluster(1L, "cluster", CdhReleases.CDH5_12_0);
    hue = createService(2L, "hue1", "HUE", cluster);

    final DbHost h1 = createHost(1L, "h1", "h1", cluster);
    // The role is named after the HUE_SERVER role type, so the registry can find a role handler
    // for it when the context is built.
    final DbRole hsr = createRole(3L, HueServiceHandler.RoleNames.HUE_SERVER.name(), h1, hue);

    context = ConfigEvaluationContext.of(sdp, hsr.getService(), hsr,
      sdp.getServiceHandlerRegistry().getRoleHandler(hsr), null);
  }

  @Test
  public void testCluster() throws ConfigGenException {
    final ClusterUuidEvaluator cuuid = new ClusterUuidEvaluator("clusterid");
    final List<EvaluatedConfig> evaluatedConfigs = cuuid.evaluateConfig(context);

    // Comparing with a one-element list checks the count, the name and the value together, using
    // EvaluatedConfig equality.
    Assert.assertEquals(evaluatedConfigs, Lists.newArrayList(
        new EvaluatedConfig("clusterid", cluster.getUuid())));
  }
}
