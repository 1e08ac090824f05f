/*
 * Checks that the Knox gateway host evaluator fills Hue's "knox_knoxhosts" config. Each
 * KNOX_GATEWAY role becomes cluster-name "-" host name, and entries are joined by commas. When no
 * gateway role exists, the value is an empty string. The Knox bundle is loaded once per class, and
 * each test builds a fresh CDH 7 cluster with Hue's load balancer and server on host4.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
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

public class KnoxGatewayHostEvaluatorTest extends MockBaseTest {

  @BeforeClass
  public static void setup() throws Exception {
    // Loads the Knox CSD bundle so that clusters with a KNOX service can be built.
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getKnoxBundle()));
  }

  private MockTestCluster createCluster() {
    return MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("ZOOKEEPER", "HDFS", "YARN", "HUE", "HIVE", "KNOX")
        .hostCount(4)
        .roles("hue1", "host4", MockTestCluster.HUELB_RT,
        MockTestCluster.HUESERVER_RT)
        .build();
  }

  private List<EvaluatedConfig> evaluateHueConfigs(MockTestCluster cluster)
      throws RuntimeException {
    DbService hue = cluster.getService("hue1");
    DbRole hueServer = cluster.getRole("hue1", "host4",
        MockTestCluster.HUESERVER_RT);
    RoleHandler hueServerRH = shr.getRoleHandler(hue, MockTestCluster.HUESERVER_RT);
    // The config name passed here is the same one passed again to evaluateConfig.
    KnoxGatewayHostEvaluator kgh = new KnoxGatewayHostEvaluator("knox_knoxhosts", "KNOX");
    try {
      // Evaluates using the Hue server's prepared configuration; any checked exception is wrapped
      // so the tests declare only RuntimeException.
      List<EvaluatedConfig> ev = kgh.evaluateConfig(sdp, hue, hueServer, hueServerRH,
          hueServerRH.prepareConfiguration(hueServer), "knox_knoxhosts");
      return ev;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void testWithKnoxGateway() throws RuntimeException {
    String khost1 = "host3";
    String khost2 = "host4";
    MockTestCluster cluster = createCluster();
    cluster.addRole("knox1", khost1, "KNOX_GATEWAY");
    cluster.addRole("knox1", khost2, "KNOX_GATEWAY");
    String cname = cluster.getCluster().getName();
    // For a cluster named c this gives "c-host3,c-host4", in the same order the roles were added.
    String val = String.format("%s-%s,%s-%s", cname, khost1, cname, khost2);
    List<EvaluatedConfig> ev = evaluateHueConfigs(cluster);
    Assert.assertEquals(val, ev.get(0).getValue());
  }

  @Test
  public void testWithOutKnoxGateway() throws RuntimeException {
    MockTestCluster cluster = createCluster();
    List<EvaluatedConfig> ev = evaluateHueConfigs(cluster);
    // With a KNOX service but no gateway roles, the single config still exists with an empty
    // value.
    Assert.assertEquals("", ev.get(0).getValue());
  }
}
