/*
 * Tests the v2 hosts resource against one host that is created before each test and deleted after
 * it. One test runs a maintenance-mode round trip on the host. The other writes core count and
 * physical memory straight to the database. It then shows that a v4 read returns those values
 * while a v2 read leaves them null.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.v2.HostsResourceV2;
import com.wellerix.api.v2.RootResourceV2;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HostsResourceV2Test extends ApiBaseTest {

  /**
   * Holds the host created in before(); the tests and after() use its host id.
   */
  private ApiHost host;

  private RootResourceV2 getRootResource() {
    return getRootProxy().getRootV2();
  }

  @Before
  public void before() {
    host = ApiTestUtils.createHost(getRootResource(), "hostname1", "42.42.1.1");
  }

  @After
  public void after() {
    // The same hostname and address are created before every test, so removing the host keeps the
    // tests independent.
    ApiTestUtils.deleteHost(getRootResource(), host);
  }

  @Test
  public void testMaintenanceMode() {
    HostsResourceV2 hostsResource = getRootResource().getHostsResource();
    // Initially, not in maintenance mode and no owners.
    ApiHost res0 = hostsResource.readHost(host.getHostId());
    Assert.assertFalse(res0.getMaintenanceMode().booleanValue());
    // Maintenance owners list the entity types that put this host into maintenance; none exist
    // yet.
    Assert.assertEquals(0, res0.getMaintenanceOwners().size());

    ApiCommand cmd = hostsResource.enterMaintenanceMode(host.getHostId());
    Assert.assertTrue(cmd.getSuccess().booleanValue());
    // Entering maintenance mode completes synchronously, so the returned command is already
    // successful and inactive.
    Assert.assertFalse(cmd.isActive().booleanValue());
    Assert.assertEquals(host.getHostId(), cmd.getHostRef().getHostId());

    ApiHost res1 = hostsResource.readHost(host.getHostId());
    Assert.assertTrue(res1.getMaintenanceMode().booleanValue());
    Assert.assertEquals(1, res1.getMaintenanceOwners().size());
    // The single owner is HOST because the host itself entered maintenance mode.
    Assert.assertEquals(ApiEntityType.HOST, res1.getMaintenanceOwners().get(0));

    Assert.assertTrue(hostsResource.exitMaintenanceMode(host.getHostId()).getSuccess().booleanValue());
    ApiHost res2 = hostsResource.readHost(host.getHostId());
    Assert.assertFalse(res2.getMaintenanceMode().booleanValue());
    Assert.assertEquals(0, res2.getMaintenanceOwners().size());
  }

  @Test
  public void testV4Attributes() {
    // The v4 hosts resource is used through the v2 interface type; the version of the root chosen,
    // not the variable type, decides which fields a read fills.
    HostsResourceV2 v4 = getRootProxy().getRootV4().getHostsResource();
    HostsResourceV2 v2 = getRootProxy().getRootV2().getHostsResource();

    // initially, the attributes should not have values
    ApiHost h = v4.readHost(host.getHostId());
    Assert.assertNull(h.getNumCores());
    Assert.assertNull(h.getTotalPhysMemBytes());
    h = v2.readHost(host.getHostId());
    Assert.assertNull(h.getNumCores());
    Assert.assertNull(h.getTotalPhysMemBytes());

    // set new attribute values
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Looks the entity up by the same host id the API uses.
        DbHost dbHost = cmfEM.findHostByHostId(host.getHostId());
        dbHost.setNumCores(3L);
        dbHost.setTotalPhysMemBytes(1235L);
      }
    });

    // V4 should now have the new values
    h = v4.readHost(host.getHostId());
    // The getters return Long, so the expected values are boxed with Long.valueOf for assertEquals
    // to compare objects.
    Assert.assertEquals(Long.valueOf(3), h.getNumCores());
    Assert.assertEquals(Long.valueOf(1235), h.getTotalPhysMemBytes());

    // V2 should still have nulls
    h = v2.readHost(host.getHostId());
    // The v2 read still returns null even though the database now holds 3 cores and 1235 bytes.
    Assert.assertNull(h.getNumCores());
    Assert.assertNull(h.getTotalPhysMemBytes());
  }

}
