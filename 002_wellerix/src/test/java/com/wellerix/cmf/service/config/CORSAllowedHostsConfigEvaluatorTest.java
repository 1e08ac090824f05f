/*
 * Checks that CORSAllowedHostsConfigEvaluator, set up for the YARN gateway role, builds an
 * allowed-hosts pattern from the hosts of the cluster. Before each test a cluster is written to
 * the database with three hosts, all under example.com. It holds a YARN service with a gateway
 * role, a resource manager role and two node manager roles. The database is wiped after each test.
 * The evaluation runs for the resource manager role, and the expected result is one regex.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.migration.models.Enums;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.cmf.CmfEm;
import com.wellerix.server.cmf.CmfEmBaseTest;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CORSAllowedHostsConfigEvaluatorTest extends CmfEmBaseTest {

  /**
   * Built from the YARN service type name and the gateway role name; one instance is created for
   * each test instance.
   */
  private CORSAllowedHostsConfigEvaluator corsAllowedHostsConfigEvaluator =
      new CORSAllowedHostsConfigEvaluator(Enums.ServiceType.YARN.name(),
          YarnServiceHandler.RoleNames.GATEWAY, null, null);

  @Before
  public void createCluster() {
    TestUtils.createCluster(emf, sdp, "cluster", 5L);
    TestUtils.createHost(emf, sdp, "host1", "test1.example.com", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "host2", "test2.example.com", "2.2.2.2");
    TestUtils.createHost(emf, sdp, "host3", "test3.example.com", "3.3.3.3");

    TestUtils.createService(emf, sdp, "yarn", "YARN", "cluster");
    // The gateway and the resource manager share host1, and the two node managers sit on host2 and
    // host3, so roles span all three hosts.
    TestUtils.createRole(emf, sdp, "gw", "yarn", "host1",
        YarnServiceHandler.RoleNames.GATEWAY.name());
    TestUtils.createRole(emf, sdp, "rm", "yarn", "host1",
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    TestUtils.createRole(emf, sdp, "nm1", "yarn", "host2",
        YarnServiceHandler.RoleNames.NODEMANAGER.name());
    TestUtils.createRole(emf, sdp, "nm2", "yarn", "host3",
        YarnServiceHandler.RoleNames.NODEMANAGER.name());
  }

  @After
  public void teardownCluster() {
    cleanDatabase();
  }

  @Test
  @CmfEm(readOnly = true)
  public void testEvalConfig() throws ConfigGenException {
    DbService service = om.getService(getEm(), "yarn");
    DbRole role = om.getRole(getEm(), "rm");

    RoleHandler rh = shr.getRoleHandler(role);

    // The context carries the service, the role, its handler and the role's configs as collected
    // by HandlerUtil; the last argument is null.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, role, rh,
        HandlerUtil.getConfigs(sdp, service, role, rh), null);
    List<EvaluatedConfig> evaluatedConfigs = corsAllowedHostsConfigEvaluator.evaluateConfig(ctx,
        "foo");

    // All three hosts end in example.com, and the expected pattern matches any name with that
    // suffix. The part "(:\\d+)?" allows an optional port.
    Assert.assertEquals(evaluatedConfigs.get(0).getValue(), "regex:.*[.]example[.]com(:\\d+)?.*");
  }
}
