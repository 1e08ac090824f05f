/*
 * Checks the HiveServer2 host and port a Hue server is given. By default these are the host of the
 * hs2 role and its configured port. When a load balancer is set on Hive's HiveServer2 base role
 * config group, the balancer's host is used, with its own port if the value has one and the hs2
 * port otherwise. createCluster builds Hive on host2 and Hue on host1 before each test, with Hue's
 * hive setting naming the "hive" service, and cleanDatabase removes everything afterwards.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.server.cmf.CmfEm;
import com.wellerix.server.cmf.CmfEmBaseTest;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HueHiveServer2EvaluatorTest extends CmfEmBaseTest {
  @Before
  public void createCluster() {
    TestUtils.createCluster(emf, sdp, "cluster", 5L);
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "host2", "host2", "2.2.2.2");

    TestUtils.createService(emf, sdp, "hive", "HIVE", "cluster");
    // The hs2 role is placed on host2 with port 2222, which is where the default expectations
    // "host2" and "2222" come from.
    TestUtils.createRole(emf, sdp, "hs2", "hive", "host2",
        HiveServiceHandler.RoleNames.HIVESERVER2.name());
    TestUtils.createConfig(emf, sdp, HiveParams.HS2_PORT.getTemplateName(),
        "2222", "hive", "hs2");

    TestUtils.createService(emf, sdp, "hue", "HUE", "cluster");
    TestUtils.createRole(emf, sdp, "hueserver1", "hue", "host1",
        HueServiceHandler.RoleNames.HUE_SERVER.name());
    // Sets Hue's hive setting to the service named "hive", so the evaluator looks up that
    // service's HiveServer2.
    TestUtils.createConfig(emf, sdp, HueParams.HIVE.getTemplateName(),
        "hive", "hue", null);
  }

  @After
  public void teardownCluster() {
    cleanDatabase();
  }

  /**
   * Loads the hue service and its server role through the given entity manager, prepares that
   * role's configuration with its role handler, and runs the evaluator; any exception is rethrown
   * as a RuntimeException so the tests need no throws clause.
   */
  private List<EvaluatedConfig> evaluateConfig(CmfEntityManager cmfEM) {
    DbService hue = om.getService(cmfEM, "hue");
    DbRole hueServer = om.getRole(cmfEM, "hueserver1");
    RoleHandler hueServerRH = shr.getRoleHandler(hueServer);
    HueHiveServer2Evaluator evaluator = new HueHiveServer2Evaluator();
    try {
      return evaluator.evaluateConfig(sdp, hue, hueServer, hueServerRH,
              hueServerRH.prepareConfiguration(hueServer), null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  @CmfEm(readOnly = true)
  public void testHS2ServerAndPort() {
    // Entries come back in a fixed order: hive_server_host first, then hive_server_port.
    List<EvaluatedConfig> ecs = evaluateConfig(getEm());
    Assert.assertEquals("hive_server_host", ecs.get(0).getName());
    Assert.assertEquals("host2", ecs.get(0).getValue());
    Assert.assertEquals("hive_server_port", ecs.get(1).getName());
    Assert.assertEquals("2222", ecs.get(1).getValue());
  }

  @Test
  @CmfEm
  public void testHS2LoadBalancerHostAndPort() {
    DbService hive = getEm().findServiceByName("hive");
    om.beginConfigWork(getEm(), "set hive loadbalancer");
    // The value "foo:1234" is split at the colon into the host "foo" and the port "1234".
    om.setConfig(getEm(), HiveParams.HS2_LOAD_BALANCER, "foo:1234",
        hive, null, hive.getBaseRoleConfigGroup("HIVESERVER2"), null, null);
    List<EvaluatedConfig> ecs = evaluateConfig(getEm());
    Assert.assertEquals("hive_server_host", ecs.get(0).getName());
    Assert.assertEquals("foo", ecs.get(0).getValue());
    Assert.assertEquals("hive_server_port", ecs.get(1).getName());
    Assert.assertEquals("1234", ecs.get(1).getValue());
  }

  @Test
  @CmfEm
  public void testHS2LoadBalancerHostOnly() {
    DbService hive = getEm().findServiceByName("hive");
    om.beginConfigWork(getEm(), "set hive loadbalancer");
    // "bar" has no port part, so the expected port is 2222, the hs2 role's own port.
    om.setConfig(getEm(), HiveParams.HS2_LOAD_BALANCER, "bar",
        hive, null, hive.getBaseRoleConfigGroup("HIVESERVER2"), null, null);
    List<EvaluatedConfig> ecs = evaluateConfig(getEm());
    Assert.assertEquals("hive_server_host", ecs.get(0).getName());
    Assert.assertEquals("bar", ecs.get(0).getValue());
    Assert.assertEquals("hive_server_port", ecs.get(1).getName());
    Assert.assertEquals("2222", ecs.get(1).getValue());
  }
}
