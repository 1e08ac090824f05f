/*
 * Creates one host through the v31 root proxy, asks its hosts resource to reset that host's id to
 * a new value, and checks the name of the command that comes back. cleanup empties the database
 * after each test, so hosts do not carry over into later tests.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.v31.RootResourceV31;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the v31 host commands reached through the v31 root resource.
 */
public class HostsResourceV31Test extends ApiBaseTest {

  @Test
  public void testResetHostId() {
    RootResourceV31 root = getRootProxy().getRootV31();
    ApiHost host = ApiTestUtils.createNumHosts(root, 1).get(0);
    ApiCommand cmd = root.getHostsResource().resetHostId(host.getHostId(), "newHostId");
    Assert.assertEquals("resetHostId", cmd.getName());
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }
}
