/*
 * Runs the inherited roles tests against the v11 root and adds v11-specific checks. A mock status
 * provider is set up once per class so that health summaries and checks are predictable. The tests
 * compare entity status between the v11 and v10 role reads, and check that health-check
 * explanations appear only with the explanation view. They also check that a "type==X" filter
 * passed to the two-argument readRoles still returns only roles of that type.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.RolesResourceBaseTest;
import com.wellerix.api.model.ApiHealthSummary;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.v1.RolesResource;
import com.wellerix.api.v11.RolesResourceV11;
import com.wellerix.api.v11.RootResourceV11;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Subclass of RolesResourceBaseTest for V11 specific tests.
 */
public class RolesResourceV11Test extends RolesResourceBaseTest {

  @SuppressWarnings("deprecation")
  @Override
  protected RootResourceV11 getProxyRootResource() {
    // Base-class tests that use this root run against v11.
    return getRootProxy().getRootV11();
  }

  @SuppressWarnings("deprecation")
  @BeforeClass
  public static void beforeRolesResourceV11Test() {
    // Set up the status provider to return canned statuses for the
    // services that we retrieve.
    setupMockStatusProvider();
  }

  /**
   * Test to verify that the display status are populated in the Role V11 object.
   */
  @Test
  public void testRolesDisplayStatus() {
    // Check using the proxy first.
    // Add a few roles
    ApiRole[] created = new ApiRole[2];
    // Creates two REGIONSERVER roles, with indexes 0 and 1, which the size check of 2 below relies
    // on.
    created[0] = createRole(service_hbase, "REGIONSERVER", 0, null);
    created[1] = createRole(service_hbase, "REGIONSERVER", 1, null);

    RolesResource roleResource = getProxyRootResource()
      .getClustersResource()
      .getServicesResource(cluster1.getClusterName())
      .getRolesResource(service_hbase.getName());

    List<ApiRole> roles = roleResource.readRoles().getRoles();
    Assert.assertNotNull(roles);
    // Expects exactly the two roles created above, so any other role on this service would fail
    // the check.
    Assert.assertEquals(2, roles.size());
    for (ApiRole role : roles) {
      Assert.assertNotNull(role.getEntityStatus());
      Assert.assertNotNull(role.getHealthSummary());
    }
    // Check individual role retrieval.
    ApiRole role0 = roleResource.readRole(roles.get(0).getName());
    Assert.assertNotNull(role0.getEntityStatus());
    Assert.assertNotNull(role0.getHealthSummary());

    // Check that the old readRoles API returns data without entity status
    roleResource = getRootProxy()
        .getRootV10()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName());
    roles = roleResource.readRoles().getRoles();
    for (ApiRole role : roles) {
      // v10 reads are expected to drop entity status but keep the health summary.
      Assert.assertNull(role.getEntityStatus());
      Assert.assertNotNull(role.getHealthSummary());
    }
    // Check individual role retrieval.
    role0 = roleResource.readRole(roles.get(0).getName());
    Assert.assertNull(role0.getEntityStatus());
    Assert.assertNotNull(role0.getHealthSummary());
  }

  /**
   * Test to verify that role health checks are retrieved using
   * RoleV11's readRoles and readRole methods.
   */
  @Test
  public void testV11HealthCheckFields() {
    ApiRole apiRole = createRole(service_hbase, "REGIONSERVER", 0, null);
    RolesResourceV11 rolesResource = getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hbase.getName());

    // An empty filter string is used here to read the service's roles without filtering by type.
    List<ApiRole> roles = rolesResource.readRoles("",
        DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION).getRoles();
    for (ApiRole role : roles) {
      Assert.assertEquals(ApiHealthSummary.GOOD, role.getHealthSummary());
      verifyHealthChecksFromMockStatusProvider(role.getHealthChecks(), true);
    }
    roles = rolesResource.readRoles("", DataView.FULL).getRoles();
    for (ApiRole role : roles) {
      Assert.assertEquals(ApiHealthSummary.GOOD, role.getHealthSummary());
      verifyHealthChecksFromMockStatusProvider(role.getHealthChecks(), false);
    }
    // The one-argument readRole is expected to carry no explanations, the same as an explicit FULL
    // view.
    ApiRole role1 = rolesResource.readRole(apiRole.getName());
    verifyHealthChecksFromMockStatusProvider(role1.getHealthChecks(), false);
    role1 = rolesResource.readRole(apiRole.getName(), DataView.FULL);
    verifyHealthChecksFromMockStatusProvider(role1.getHealthChecks(), false);
    role1 = rolesResource.readRole(apiRole.getName(),
        DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION);
    verifyHealthChecksFromMockStatusProvider(role1.getHealthChecks(), true);
  }

  @Test
  public void testBackwardCompatibilityWithFiltering() {
    // Add a few roles
    createRole(service_hdfs, "NAMENODE", 0, null);
    // One NAMENODE and two DATANODE roles give the two filters different expected counts: 1 and 2.
    createRole(service_hdfs, "DATANODE", 1, null);
    createRole(service_hdfs, "DATANODE", 2, null);

    RolesResourceV11 rolesResource = getProxyRootResource()
        .getClustersResource()
        .getServicesResource(cluster1.getClusterName())
        .getRolesResource(service_hdfs.getName());

    verifyFilter(rolesResource, "DATANODE", 2);
    verifyFilter(rolesResource, "NAMENODE", 1);
  }

  private void verifyFilter(RolesResourceV11 rolesResource, String type, int expectedCount) {
    // For example, the type "DATANODE" builds the filter "type==DATANODE". Every returned role
    // must have that type and carry health-check explanations.
    List<ApiRole> roles = rolesResource.readRoles(
        String.format("type==%s", type),
        DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION).getRoles();
    Assert.assertEquals(expectedCount, roles.size());
    for (ApiRole role : roles) {
      verifyHealthChecksFromMockStatusProvider(role.getHealthChecks(), true);
      Assert.assertEquals(type, role.getType());
    }
  }
}
