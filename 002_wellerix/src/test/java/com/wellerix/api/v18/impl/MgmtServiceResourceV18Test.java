/*
 * Verifies entering and exiting maintenance mode through the version 18 resources, both on the
 * management service and on one of its roles. Before the class, setup creates a service mgmt1 of
 * type MGMT, a host named host, and a SERVICEMONITOR role smon on that host; the database is wiped
 * after the class, so both tests share that state. Each test starts by asserting that maintenance
 * is off and ends by turning it off again, which keeps the two tests independent of their run
 * order.
 */
package com.wellerix.api.v18.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v18.MgmtRolesResourceV18;
import com.wellerix.api.v18.MgmtServiceResourceV18;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.google.common.collect.Lists;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class MgmtServiceResourceV18Test extends ApiBaseTest {

  @BeforeClass
  public static void initialize() {
    ApiService mgmt = new ApiService();
    mgmt.setType("MGMT");
    mgmt.setName("mgmt1");
    mgmt.setMaintenanceMode(false);
    // setupCMS creates the management service. The role is added only after the host it references
    // has been created.
    getProxy().setupCMS(mgmt);

    // Add a host
    ApiHost host = new ApiHost();
    host.setHostname("host");
    host.setHostId("host");
    host.setIpAddress("1.1.1.1");
    getRootProxy().getRootV18().getHostsResource()
        .createHosts(new ApiHostList(Lists.newArrayList(host)));

    ApiRole smon = new ApiRole();
    smon.setType(MgmtServiceHandler.RoleNames.SERVICEMONITOR.toString());
    smon.setName("smon");
    // The host reference uses the host id host, which matches the id set on the host above.
    smon.setHostRef(new ApiHostRef("host"));
    smon.setMaintenanceMode(false);
    getProxy().getRolesResource().createRoles(
        new ApiRoleList(Arrays.asList(smon)));
  }

  @AfterClass
  public static void cleanup() {
    cleanDatabase();
  }

  /**
   * Static so that the class-level setup can call it.
   */
  private static MgmtServiceResourceV18 getProxy() {
    return getRootProxy().getRootV18().getClouderaManagerResource().getMgmtServiceResource();
  }

  @Test
  public void testServiceMaintenanceMode() {
    MgmtServiceResourceV18 servicesResource = getProxy();
    ApiService res0 = servicesResource.readService();
    Assert.assertFalse(res0.getMaintenanceMode());
    Assert.assertEquals(0, res0.getMaintenanceOwners().size());

    // Place the service in maintenance mode.
    ApiCommand cmd = servicesResource.enterMaintenanceMode();
    // The command completes within the call: it reports success, is no longer active, and
    // references mgmt1.
    Assert.assertTrue(cmd.getSuccess());
    Assert.assertFalse(cmd.isActive());
    Assert.assertEquals("mgmt1", cmd.getServiceRef().getServiceName());

    res0 = servicesResource.readService();
    Assert.assertTrue(res0.getMaintenanceMode());
    // Entering maintenance directly on the service records exactly one owner, the SERVICE entity
    // type itself.
    Assert.assertEquals(1, res0.getMaintenanceOwners().size());
    Assert.assertEquals(ApiEntityType.SERVICE, res0.getMaintenanceOwners().get(0));

    // Take the service out of maintenance mode
    Assert.assertTrue(servicesResource.exitMaintenanceMode().getSuccess());
    // After exit the owner list is empty again, which is the state the other test asserts at its
    // start.
    res0 = servicesResource.readService();
    Assert.assertFalse(res0.getMaintenanceMode());
    Assert.assertEquals(0, res0.getMaintenanceOwners().size());
  }

  @Test
  public void testRoleMaintenanceMode() {
    MgmtRolesResourceV18 rolesResourceV18 = getProxy().getRolesResource();
    ApiRole smon = rolesResourceV18.readRole("smon");
    Assert.assertFalse(smon.getMaintenanceMode());
    Assert.assertEquals(0, smon.getMaintenanceOwners().size());

    // Place the role in maintenance mode.
    ApiCommand cmd = rolesResourceV18.enterMaintenanceMode(smon.getName());
    // As with the service, the role command completes within the call and names the role it acted
    // on.
    Assert.assertTrue(cmd.getSuccess());
    Assert.assertFalse(cmd.isActive());
    Assert.assertEquals(smon.getName(), cmd.getRoleRef().getRoleName());

    smon = rolesResourceV18.readRole("smon");
    Assert.assertTrue(smon.getMaintenanceMode());
    // The single owner is ROLE, because the mode was set on the role itself.
    Assert.assertEquals(1, smon.getMaintenanceOwners().size());
    Assert.assertEquals(ApiEntityType.ROLE, smon.getMaintenanceOwners().get(0));

    // Take the role out of maintenance mode
    Assert.assertTrue(rolesResourceV18.exitMaintenanceMode("smon").getSuccess());
    smon = rolesResourceV18.readRole("smon");
    Assert.assertFalse(smon.getMaintenanceMode());
    Assert.assertEquals(0, smon.getMaintenanceOwners().size());
  }
}
