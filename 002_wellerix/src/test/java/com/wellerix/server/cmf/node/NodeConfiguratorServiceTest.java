/*
 * Uses a mock NodeConfiguratorService to check that requests are looked up by the id they were
 * created with, that repeated configurator lookups by id return equal results, and that each
 * request counts the one configurator added to it. cleanup destroys the requests at the end.
 */
package com.wellerix.server.cmf.node;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.command.HostInstallCommandArgs;
import com.wellerix.server.cmf.node.NodeConfiguratorService.Request;

import org.junit.Test;

public class NodeConfiguratorServiceTest extends LicenseBaseTest {
  /**
   * Destroys each request still held by the service; it is called at the end of the test.
   */
  private void cleanup(NodeConfiguratorService ncs) {
    for (Request req : ncs.getRequests().values()) {
      req.destroy();
    }
  }
  @Test
  public void testBasic() {
    NodeConfiguratorService ncs = new MockNodeConfiguratorService();

    // Create a request.
    Request req1 = ncs.createRequest(10L);
    HostInstallCommandArgs args1 = NodeConfiguratorTest.getDefaultArgs();
    args1.setHost("host1");
    args1.setConfiguratorId(11L);
    // Adds the host arguments with null and empty-string extras, giving the request exactly one
    // configurator.
    req1.add(args1, null, "", "");

    // Create a second request.
    HostInstallCommandArgs args2 = NodeConfiguratorTest.getDefaultArgs();
    Request req2 = ncs.createRequest(12L);
    args2.setHost("host2");
    args2.setConfiguratorId(13L);
    req2.add(args2, null, "", "");

    // Check that getting the NodeConfigurator from
    // the mock service gets us the right one for the
    // Request and get the right Request.
    NodeConfigurator c1 = ncs.getConfigurator(14L);
    NodeConfigurator c2 = ncs.getConfigurator(15L);

    // Looking up by the id passed to createRequest must return the same Request.
    assertEquals(ncs.getRequest(10L), req1);
    assertEquals(ncs.getRequest(12L), req2);
    // Repeating a lookup with the same id must give a result equal to the first.
    assertEquals(ncs.getConfigurator(14L), c1);
    assertEquals(ncs.getConfigurator(15L), c2);
    assertEquals(req1.getConfigurators().size(), 1);
    assertEquals(req2.getConfigurators().size(), 1);

    cleanup(ncs);
  }

}
