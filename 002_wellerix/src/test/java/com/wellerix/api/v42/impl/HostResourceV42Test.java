/*
 * Checks the V42 hosts resource. getProxy overrides the base test's hook, so inherited host tests
 * run against V42, and testHostComponents creates several test hosts and requires a non-null
 * component list for each host id.
 */
package com.wellerix.api.v42.impl;

import com.wellerix.api.HostsResourceBaseTest;
import com.wellerix.api.model.ApiComponentInfo;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.v42.HostsResourceV42;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class HostResourceV42Test extends HostsResourceBaseTest {
  @Override
  protected HostsResourceV42 getProxy() {
    return getRootProxy().getRootV42().getHostsResource();
  }

  @Test
  public void testHostComponents() {
    List<ApiHost> hosts = createTestHosts();
    Assert.assertTrue(hosts.size() > 1);
    for (ApiHost host : hosts) {
      Collection<ApiComponentInfo> ci = getProxy().getHostComponents(
          host.getHostId());
      Assert.assertNotNull(ci);
    }
  }
}
