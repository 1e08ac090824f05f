/*
 * Checks the BalancerMember lines that a Hue load-balancer proxy evaluator builds from the
 * cluster's three Hue servers. Every test builds the cluster from scratch, then optionally turns
 * on SSL with a custom port, adds one or two load balancers, and sets cookie refresh. It then
 * evaluates the configs of load_balancer1 and compares the whole ordered list. Scheme and port
 * come from the server's SSL and port settings. In the cases shown, the route gets a
 * "-{{RANDOMSTRING}}" suffix only on a CDH7 release with cookie refresh on. Cleanup wipes the
 * database after each test so the same names can be created again.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class HttpdLoadBalancerProxyEvaluatorTest extends AbstractServiceTest {

  /**
   * Puts the three HUE_SERVER roles on host1 to host3. SSL is turned off at role-type level and no
   * port is set, so the expected members use http and port 8888.
   */
  public static void clusterSetup(String clusterName, Release release) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        String.format("createcluster %s %s", clusterName,
            release.getVersion().toString()),
        String.format("createservice hue1 HUE %s", clusterName),
        "createhost host1 host1 1.1.1.1 /default",
        "createhost host2 host2 1.1.1.2",
        "createhost host3 host3 1.1.1.3",
        "createhost host4 host4 1.1.1.4",
        "createrole hue_server1 hue1 host1 HUE_SERVER",
        "createrole hue_server2 hue1 host2 HUE_SERVER",
        "createrole hue_server3 hue1 host3 HUE_SERVER",
        "createconfig ssl_enable false hue1 HUE_SERVER"));
  }

  /**
   * host4 runs no Hue server, so the load balancer adds nothing to the member list.
   */
  public static void addLBtoCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole load_balancer1 hue1 host4 HUE_LOAD_BALANCER"));
  }

  public static void secureCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig hue_http_port 8881 hue1 HUE_SERVER",
        "createconfig ssl_enable true hue1 HUE_SERVER",
        "createconfig ssl_certificate /foo/cert hue1 HUE_SERVER",
        "createconfig ssl_private_key /foo/key hue1 HUE_SERVER"));
  }

  /**
   * Cookie refresh is a HUE_LOAD_BALANCER role-type setting, so it applies to every load balancer
   * in hue1.
   */
  public static void enableCookieRefresh() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig huelb_cookie_refresh true hue1 HUE_LOAD_BALANCER"));
  }

  public static void disableCookieRefresh() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig huelb_cookie_refresh false hue1 HUE_LOAD_BALANCER"));
  }

  /**
   * The second load balancer shares host3 with hue_server3, yet the members list stays at three.
   * Cookie refresh is set here too, so callers need not call enableCookieRefresh.
   */
  public static void addOneMoreLBwithCookie() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole load_balancer2 hue1 host3 HUE_LOAD_BALANCER",
        "createconfig huelb_cookie_refresh true hue1 HUE_LOAD_BALANCER"));
  }

  /**
   * CDH6 with cookie refresh on still yields plain routes, so the suffix depends on the release as
   * well as on the refresh setting.
   */
  @Test
  public void testHttpdProxyEvaluator() {
    String clusterName = "cluster1";
    Release release = CdhReleases.CDH6_0_0;
    clusterSetup(clusterName, release);
    addLBtoCluster();
    enableCookieRefresh();

    HttpdLoadBalancerProxyEvaluator ev
        = new HttpdLoadBalancerProxyEvaluator(
            HueServiceHandler.RoleNames.HUE_SERVER.name(),
            HueParams.HUE_SSL_ENABLE,
            HueParams.HUE_HTTP_PORT);

    List<EvaluatedConfig> expectedConfig
        = Lists.newArrayList(
            new EvaluatedConfig(
                "BalancerMember",
                "http://host1:8888 retry=10 route=hue_server1"),
            new EvaluatedConfig(
                "BalancerMember",
                "http://host2:8888 retry=10 route=hue_server2"),
            new EvaluatedConfig(
                "BalancerMember",
                "http://host3:8888 retry=10 route=hue_server3"));

    runInRollbackTransaction(
        em -> validateHttpdConfig(em, ev, expectedConfig));
  }

  @Test
  public void testCDH7HttpdProxyEvaluator() {
    String clusterName = "cluster1";
    Release release = CdhReleases.CDH7_2_1;
    clusterSetup(clusterName, release);
    addLBtoCluster();
    enableCookieRefresh();

    HttpdLoadBalancerProxyEvaluator ev
        = new HttpdLoadBalancerProxyEvaluator(
            HueServiceHandler.RoleNames.HUE_SERVER.name(),
            HueParams.HUE_SSL_ENABLE,
            HueParams.HUE_HTTP_PORT);

    List<EvaluatedConfig> expectedConfig
        = Lists.newArrayList(
            new EvaluatedConfig(
                "BalancerMember",
                "http://host1:8888 retry=10 route=hue_server1-{{RANDOMSTRING}}"),
            new EvaluatedConfig(
                "BalancerMember",
                "http://host2:8888 retry=10 route=hue_server2-{{RANDOMSTRING}}"),
            new EvaluatedConfig(
                "BalancerMember",
                "http://host3:8888 retry=10 route=hue_server3-{{RANDOMSTRING}}"));

    runInRollbackTransaction(
        em -> validateHttpdConfig(em, ev, expectedConfig));
  }

  @Test
  public void test1CDH7HttpdProxyEvaluator() {
    String clusterName = "cluster1";
    Release release = CdhReleases.CDH7_2_1;
    clusterSetup(clusterName, release);
    addLBtoCluster();
    disableCookieRefresh();

    HttpdLoadBalancerProxyEvaluator ev
        = new HttpdLoadBalancerProxyEvaluator(
            HueServiceHandler.RoleNames.HUE_SERVER.name(),
            HueParams.HUE_SSL_ENABLE,
            HueParams.HUE_HTTP_PORT);

    List<EvaluatedConfig> expectedConfig
        = Lists.newArrayList(
            new EvaluatedConfig(
                "BalancerMember",
                "http://host1:8888 retry=10 route=hue_server1"),
            new EvaluatedConfig(
                "BalancerMember",
                "http://host2:8888 retry=10 route=hue_server2"),
            new EvaluatedConfig(
                "BalancerMember",
                "http://host3:8888 retry=10 route=hue_server3"));

    runInRollbackTransaction(
        em -> validateHttpdConfig(em, ev, expectedConfig));
  }

  @Test
  public void testSecureCDH7HttpdProxyEvaluator() {
    String clusterName = "cluster1";
    Release release = CdhReleases.CDH7_2_1;
    clusterSetup(clusterName, release);
    secureCluster();
    addLBtoCluster();
    enableCookieRefresh();

    HttpdLoadBalancerProxyEvaluator ev
        = new HttpdLoadBalancerProxyEvaluator(
            HueServiceHandler.RoleNames.HUE_SERVER.name(),
            HueParams.HUE_SSL_ENABLE,
            HueParams.HUE_HTTP_PORT);

    List<EvaluatedConfig> expectedConfig
        = Lists.newArrayList(
            new EvaluatedConfig(
                "BalancerMember",
                "https://host1:8881 retry=10 route=hue_server1-{{RANDOMSTRING}}"),
            new EvaluatedConfig(
                "BalancerMember",
                "https://host2:8881 retry=10 route=hue_server2-{{RANDOMSTRING}}"),
            new EvaluatedConfig(
                "BalancerMember",
                "https://host3:8881 retry=10 route=hue_server3-{{RANDOMSTRING}}"));

    runInRollbackTransaction(
        em -> validateHttpdConfig(em, ev, expectedConfig));
  }

  @Test
  public void testSecureTwoLBCDH7HttpdProxyEvaluator() {
    String clusterName = "cluster1";
    Release release = CdhReleases.CDH7_2_1;
    clusterSetup(clusterName, release);
    secureCluster();
    addLBtoCluster();
    addOneMoreLBwithCookie();

    HttpdLoadBalancerProxyEvaluator ev
        = new HttpdLoadBalancerProxyEvaluator(
            HueServiceHandler.RoleNames.HUE_SERVER.name(),
            HueParams.HUE_SSL_ENABLE,
            HueParams.HUE_HTTP_PORT);

    List<EvaluatedConfig> expectedConfig
        = Lists.newArrayList(
            new EvaluatedConfig(
                "BalancerMember",
                "https://host1:8881 retry=10 route=hue_server1-{{RANDOMSTRING}}"),
            new EvaluatedConfig(
                "BalancerMember",
                "https://host2:8881 retry=10 route=hue_server2-{{RANDOMSTRING}}"),
            new EvaluatedConfig(
                "BalancerMember",
                "https://host3:8881 retry=10 route=hue_server3-{{RANDOMSTRING}}"));

    runInRollbackTransaction(
        em -> validateHttpdConfig(em, ev, expectedConfig));
  }

  /**
   * Looks up load_balancer1, resolves its configs with its role handler and evaluates them.
   * assertEquals on the lists checks both the entries and their order, host1 to host3.
   */
  private void validateHttpdConfig(CmfEntityManager em,
      HttpdLoadBalancerProxyEvaluator ev,
      List<EvaluatedConfig> expectedcfg) {
    DbRole role = em.findRoleByName("load_balancer1");
    DbService service = role.getService();
    RoleHandler rh = shr.getRoleHandler(role);
    try {
      Map<String, Object> configs =
          HandlerUtil.getConfigs(sdp, service, role, rh);

      List<EvaluatedConfig> evaluatedConfigs
        = ev.evaluateConfig(sdp, service, role, rh, configs);
      Assert.assertEquals(expectedcfg, evaluatedConfigs);
    } catch (Exception e) {
      // Any failure in config resolution or evaluation is rethrown unchecked, so it fails the test
      // instead of being swallowed.
      throw new RuntimeException(e);
    }
  }

  /**
   * Every test calls clusterSetup with the same cluster, host and role names, so the database must
   * be emptied before the next test runs.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

}
