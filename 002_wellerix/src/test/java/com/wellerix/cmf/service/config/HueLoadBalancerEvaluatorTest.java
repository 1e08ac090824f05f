/*
 * Verifies the value computed for the hue_load_balancer parameter on a Hue server, which is built
 * from URLs of the service's load balancer roles. createCluster sets up four hosts and a Hue
 * service with servers on host1 and host2. Each test then adds balancer roles and configs, and
 * checkHueLoadBalancer evaluates the parameter for hue_server1. Releases outside
 * HueLoadBalancerRoleHandler.SINCE must yield no entry at all.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hue.HueLoadBalancerRoleHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class HueLoadBalancerEvaluatorTest extends CmfEmBaseTest {

  /**
   * Must run before any check, since checkHueLoadBalancer looks up hue_server1. The release's
   * version string becomes the cluster version, and host3 and host4 carry no roles until a test
   * places balancers on them.
   */
  public static void createCluster(Release cdhVer) {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
            String.format("createcluster cluster1 %s", cdhVer.getVersion().toString()),
            "createservice hue1 HUE cluster1", "createhost host1 host1 1.1.1.1 /default",
            "createhost host2 host2 1.1.1.2", "createhost host3 host3 1.1.1.3", "createhost host4 host4 1.1.1.4",
            "createrole hue_server1 hue1 host1 HUE_SERVER", "createrole hue_server2 hue1 host2 HUE_SERVER"));
  }

  @After
  public void teardownCluster() {
    cleanDatabase();
  }

  @Test
  public void testOldRelease() {
    createCluster(CdhReleases.CDH5_4_0);
    // The empty expected value is compared only if CDH5_4_0 falls inside SINCE; otherwise zero
    // results are asserted.
    checkHueLoadBalancer(CdhReleases.CDH5_4_0, "");
  }

  @Test
  public void testSingleHueLoadBalancer() {
    createCluster(CdhReleases.CDH5_5_0);
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole load_balancer1 hue1 host1 HUE_LOAD_BALANCER"));
    // Without SSL settings the scheme is http, and with no listen config the URL carries port
    // 8889.
    checkHueLoadBalancer(CdhReleases.CDH5_5_0, "http://host1:8889");
  }

  @Test
  public void testSecureSingleHueLoadBalancer() {
    createCluster(CdhReleases.CDH5_5_0);
    // Setting ssl_certificate on the balancer role type switches the scheme to https.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole load_balancer1 hue1 host1 HUE_LOAD_BALANCER",
        "createconfig ssl_certificate /tmp/dummy.cert hue1 HUE_LOAD_BALANCER",
        "createconfig listen 8889 hue1 HUE_LOAD_BALANCER"));
    checkHueLoadBalancer(CdhReleases.CDH5_5_0, "https://host1:8889");
  }

  @Test
  public void testSecureMultipleHueLoadBalancerPort() {
    createCluster(CdhReleases.CDH5_5_0);
    // Balancer 4 is created before balancer 3, yet the expected string lists host3 first. The URLs
    // are comma-joined with no spaces, and each uses the shared port 8777.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole load_balancer4 hue1 host4 HUE_LOAD_BALANCER",
        "createrole load_balancer3 hue1 host3 HUE_LOAD_BALANCER",
        "createconfig ssl_certificate /tmp/dummy.cert hue1 HUE_LOAD_BALANCER",
        "createconfig listen 8777 hue1 HUE_LOAD_BALANCER"));
    checkHueLoadBalancer(CdhReleases.CDH5_5_0, "https://host3:8777,https://host4:8777");
  }

  @Test
  public void testNoHueLoadBalancer() {
    createCluster(CdhReleases.CDH5_12_0);
    // No balancer role exists, so a release in SINCE must still yield one entry, whose value is
    // empty.
    checkHueLoadBalancer(CdhReleases.CDH5_12_0, "");
  }

  public void checkHueLoadBalancer(final Release release, final String expectedValue) {
    this.runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbRole role = cmfEM.findRoleByName("hue_server1");
          DbService service = role.getService();
          RoleHandler rh = shr.getRoleHandler(role);
          HueLoadBalancerEvaluator ev = new HueLoadBalancerEvaluator("hue_load_balancer");
          // The evaluation runs for the Hue server role; no balancer role is passed in directly.
          Map<String, Object> configs = HandlerUtil.getConfigs(sdp, service, role, rh);
          List<EvaluatedConfig> evaluatedConfigs = ev.evaluateConfig(sdp, service, role, rh, configs);

          if (HueLoadBalancerRoleHandler.SINCE.contains(release)) {
            Assert.assertEquals(1, evaluatedConfigs.size());
            Assert.assertEquals(expectedValue, evaluatedConfigs.get(0).getValue());
          } else {
            Assert.assertEquals(0, evaluatedConfigs.size());
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
