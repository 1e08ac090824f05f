/*
 * Checks that one role can enter and leave maintenance mode through the v2 REST API. before()
 * builds a host, a cluster, an HBASE service and a MASTER role on that host, and after() deletes
 * them again. Each test reaches the role through getRolesResource(), which looks up the cluster
 * and service by the names of those fixtures, so before() must run first.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v2.RolesResourceV2;
import com.wellerix.api.v2.RootResourceV2;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RolesResourceV2Test extends ApiBaseTest {

  private ApiCluster cluster;
  private ApiHost host;
  private ApiService service;
  /**
   * Created fresh for each test and read back by name; the maintenance test changes only its
   * maintenance state.
   */
  private ApiRole role;

  @Before
  public void before() {
    host = ApiTestUtils.createHost(getRootResource(), "host1", "127.0.0.2");
    cluster = ApiTestUtils.createCluster(getRootResource(), "c1", getOldestSupportedVersion());
    service = ApiTestUtils.createService(getRootResource(), cluster, "s1", "HBASE");
    role = ApiTestUtils.createRole(getRootResource(), service, host, "foo", "MASTER");
  }

  @After
  public void after() {
    // Deletion runs in reverse dependency order: the role goes first because it belongs to the
    // service and sits on the host, then the service, the cluster and finally the host.
    ApiTestUtils.deleteRole(getRootResource(), role);
    ApiTestUtils.deleteService(getRootResource(), service);
    ApiTestUtils.deleteCluster(getRootResource(), cluster);
    ApiTestUtils.deleteHost(getRootResource(), host);
  }

  private RootResourceV2 getRootResource() {
    return getRootProxy().getRootV2();
  }

  /**
   * Steps from root to clusters, then to the fixture cluster's services, then to the fixture
   * service's roles, so the fields must already be set.
   */
  private RolesResourceV2 getRolesResource() {
    return  getRootResource()
        .getClustersResource()
        .getServicesResource(cluster.getName())
        .getRolesResource(service.getName());
  }

  @Test
  public void testMaintenanceMode() {
    RolesResourceV2 proxy = getRolesResource();
    ApiRole res0 = proxy.readRole(role.getName());
    Assert.assertFalse(res0.getMaintenanceMode());
    Assert.assertEquals(0, res0.getMaintenanceOwners().size());
    // The returned command describes the operation itself; its success, its inactive state and its
    // role reference are checked below.
    ApiCommand cmd = proxy.enterMaintenanceMode(role.getName());

    Assert.assertTrue(cmd.getSuccess());
    // Command is synchronous
    Assert.assertFalse(cmd.isActive());
    Assert.assertEquals(role.getName(), cmd.getRoleRef().getRoleName());
    ApiRole res1 = proxy.readRole(role.getName());
    Assert.assertTrue(res1.getMaintenanceMode());
    Assert.assertEquals(1, res1.getMaintenanceOwners().size());
    // After entering maintenance on the role directly, the owners list holds exactly one entry,
    // the ROLE entity type.
    Assert.assertEquals(ApiEntityType.ROLE, res1.getMaintenanceOwners().get(0));
    Assert.assertTrue(
        proxy.exitMaintenanceMode(role.getName()).getSuccess());
    // Exiting must clear both the flag and the owners list, back to the state read in res0.
    ApiRole res2 = proxy.readRole(role.getName());
    Assert.assertFalse(res2.getMaintenanceMode());
    Assert.assertEquals(0, res2.getMaintenanceOwners().size());
  }

}
