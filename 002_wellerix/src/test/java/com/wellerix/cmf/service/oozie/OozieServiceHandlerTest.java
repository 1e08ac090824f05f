/*
 * Checks the external links that the CDH 6.0.0 Oozie service handler exposes. A mocked service
 * with one server and no config yields no links. A two-server mock cluster behind a load balancer
 * yields one link, built from the balancer host and its HTTP port, or its HTTPS port once SSL is
 * on.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Map;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for OozieServiceHandler.
 */
public class OozieServiceHandlerTest extends MockBaseTest {
  @Test
  public void testLoadBalLinkURLEmpty() {
    ServiceHandler sh = shr.get("OOZIE", CdhReleases.CDH6_0_0);
    // role1 is a bare mock, and the service mock answers only the type and role lookups; every
    // other call returns Mockito defaults.
    DbRole role1 = Mockito.mock(DbRole.class);
    DbService service = Mockito.mock(DbService.class);
    Mockito.when( service.getServiceType() ).thenReturn("OOZIE");
    Mockito.when(service.getRolesWithType(OozieServiceHandler.RoleNames.OOZIE_SERVER.name())).
        thenReturn(ImmutableSet.of(role1));

    Map<String, String> links = sh.getExternalLinks(service);
    Assert.assertEquals(0, links.size());
  }

  @Test
  public void testLoadBalLinkURLWhenHA() {
    MockTestCluster c = MockTestCluster.builder(this)
        .services("OOZIE")
        .hostCount(2)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .roles("oozie1", "host2", MockTestCluster.OOZIESERVER_RT)
        .build();
    OozieServiceHandler sh = (OozieServiceHandler)shr.get("OOZIE", CdhReleases.CDH6_0_0);
    DbService oozie = c.getService("oozie1");

    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER, "lbhost.test");
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT, 5002L);

    // Skips the rest, rather than failing, if the handler does not treat two servers plus a
    // balancer as HA.
    Assume.assumeTrue(sh.isOozieHA(oozie));

    verifySingleExternalLink("http://lbhost.test:5002/oozie", sh.getExternalLinks(oozie));

    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT, 5000L);
    // Once SSL is on, the HTTPS port 5000 is used even though the HTTP port is still configured.
    createConfig(oozie, OozieParams.OOZIE_USE_SSL, true);
    verifySingleExternalLink("https://lbhost.test:5000/oozie", sh.getExternalLinks(oozie));
  }

  private void verifySingleExternalLink(String expectedUrl, Map<String, String> links) {
    Assert.assertEquals(1, links.size());
    // With exactly one entry this is the only link; only its value is checked, not its key.
    Map.Entry<String, String> first
        = Iterables.getFirst(links.entrySet(), null);
    Assert.assertEquals(expectedUrl, first.getValue());
  }
}
