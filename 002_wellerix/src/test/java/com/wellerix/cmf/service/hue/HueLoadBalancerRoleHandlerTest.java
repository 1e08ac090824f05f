/*
 * Checks that the Hue load balancer role writes a hue.conf listing every Hue server of its service
 * as a proxy balancer member. The test builds one cluster with two hosts, puts a Hue server on
 * each, and adds the load balancer on host1. It then finds the hue.conf generator among the role
 * handler's generators and writes its output into a byte stream. That output must match the
 * expected text exactly.
 */
package com.wellerix.cmf.service.hue;

import static com.wellerix.cmf.version.CdhReleases.CDH5_5_0;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.wellerix.cmf.service.hue.HueServiceHandler.RoleNames;
import com.wellerix.server.cmf.MockBaseTest;

import java.io.ByteArrayOutputStream;

import org.junit.Assert;
import org.junit.Test;

public class HueLoadBalancerRoleHandlerTest extends MockBaseTest {

  @Test
  public void testGenerateConfigFiles() throws ConfigGenException {
    final DbCluster cluster = createCluster(1L, "cluster", CDH5_5_0);
    final DbHost host1 = createHost(1L, "host1", "host1", cluster);
    final DbHost host2 = createHost(2L, "host2", "host2", cluster);

    final DbService hue = createService(1L, "hue", "HUE", cluster);

    createRole(1L, RoleNames.HUE_SERVER.name(), host1, hue);
    createRole(2L, RoleNames.HUE_SERVER.name(), host2, hue);
    // The load balancer shares host1 with a server, yet the expected output lists both servers, so
    // members are not limited to the balancer's own host.
    final DbRole hueLoadBalancer = createRole(3L, RoleNames.HUE_LOAD_BALANCER.name(), host1, hue);

    final RoleHandler rh = shr.getRoleHandler(hueLoadBalancer);
    ConfigFileGenerator generator = null;
    // The search stops at the first generator named hue.conf; if none matches, generator stays
    // null and the assertNotNull below fails with a clear message.
    for (ConfigFileGenerator candidate : rh.getConfigSpec().getAllGenerators()) {
      if ("hue.conf".equals(candidate.getOutputFileName())) {
        generator = candidate;
        break;
      }
    }
    Assert.assertNotNull("could not find generator with output file: hue.conf", generator);
    final ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      // A skipped generation is turned into a test failure carrying the exception text, rather
      // than passing with an empty stream.
      generator.generate(ConfigEvaluationContext.of(sdp, hue, hueLoadBalancer, rh, null), os,
          false);
    } catch (SkippedConfigGenerationException e) {
      Assert.fail(e.toString());
    }
    // The match is exact, including the trailing spaces after the Proxy tags; members appear host1
    // then host2, and their route suffixes 1 and 2 match the ids given to the two server roles.
    Assert.assertEquals("Listen 8889\n"
        + "<Proxy balancer://hue> \n" + "BalancerMember http://host1:8888 retry=10 "
        + "route=hue-HUE_SERVER-1\n" + "BalancerMember http://host2:8888 retry=10 "
        + "route=hue-HUE_SERVER-2\n" + "</Proxy> \n" + "\n", os.toString());
  }
}
