/*
 * Checks that exporting the deployment and importing it back keeps role config group assignments
 * in step with the database, across three rounds. The rounds move a role into a custom group, drop
 * a second group, then restore that group and move the role into it. Setup builds a host, cluster,
 * HBASE service, one MASTER role and two MASTER groups through the V3 API. After each import,
 * checkDeploymentRCG compares the returned model with the stored groups. The find helpers search
 * the exported model by name.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiDeploymentTestUtils;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v3.ClouderaManagerResourceV3;
import com.wellerix.api.v3.RootResourceV3;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RCGImportExportTest extends ApiBaseTest {
  
  private ApiCluster cluster;
  private ApiHost host;
  private ApiService service;
  private ApiRole role;
  private ApiRoleConfigGroup masterGroup1;
  private ApiRoleConfigGroup masterGroup2;

  @Before
  public void before() {
    // Every entity the test edits is created through the API, so it appears in the exported
    // deployment.
    this.host = ApiTestUtils.createHost(getRootResource(), "host1", "127.0.0.2");
    this.cluster = ApiTestUtils.createCluster(getRootResource(), "c1", getOldestSupportedVersion());
    this.service = ApiTestUtils.createService(getRootResource(), cluster, "s1", "HBASE");
    this.role = ApiTestUtils.createRole(getRootResource(), this.service, this.host, "foo", "MASTER");
    this.masterGroup1 = ApiTestUtils.createRoleConfigGroup(getRootResource(), cluster.getName(), this.service.getName(), "group-master-1",
        "MASTER");
    this.masterGroup2 = ApiTestUtils.createRoleConfigGroup(getRootResource(), cluster.getName(), this.service.getName(), "group-master-2",
        "MASTER");
    // A failure while creating the built-in auth roles is rolled back and swallowed, so setup
    // still finishes.
    CmfEntityManager em = new CmfEntityManager(this.emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
    
  }

  @After
  public void after() {
    // Removal runs from the role up to the host, so each item is deleted before whatever it
    // belongs to.
    ApiTestUtils.deleteRole(getRootResource(), this.role);
    ApiTestUtils.deleteRoleConfigGroup(getRootResource(), this.masterGroup1);
    ApiTestUtils.deleteService(getRootResource(), this.service);
    ApiTestUtils.deleteCluster(getRootResource(), cluster);
    ApiTestUtils.deleteHost(getRootResource(), host);
  }

  private RootResourceV3 getRootResource() {
    return getRootProxy().getRootV3();
  }

  private ClouderaManagerResourceV3 getCMResource() {
    return getRootResource().getClouderaManagerResource();
  }

  /**
   * For each service, loads group name to role type from the database, then checks the exported
   * model against it in both directions.
   */
  private void checkDeploymentRCG(ApiDeployment deployment) {
    for (ApiCluster cluster : deployment.getClusters()) {
      for (final ApiService service : cluster.getServices()) {
        // The map is filled inside the anonymous callback, so it has to be a final local that the
        // callback can capture.
        final Map<String, String> rcgs = Maps.newHashMap();

        runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
          public void run(CmfEntityManager cmfEM) {
            DbService dbService = cmfEM.findServiceByName(service.getName());
            for (DbRoleConfigGroup group : dbService.getRoleConfigGroups()) {
              rcgs.put(group.getName(), group.getRoleType());
            }
          }
        });
        // Roles are checked before the loop below, because that loop empties the map.
        for (ApiRole r : service.getRoles()) {
          Assert.assertTrue(rcgs.containsKey(r.getRoleConfigGroupRef().getRoleConfigGroupName()));
        }
        for (ApiRoleConfigGroup rcg : service.getRoleConfigGroups()) {
          Assert.assertEquals(rcgs.get(rcg.getName()), rcg.getRoleType());
          // Removing each name makes a group listed twice fail here, since the second remove
          // returns null.
          Assert.assertNotNull(rcgs.remove(rcg.getName()));
        }
        // Anything left over is a stored group that the export left out.
        Assert.assertTrue(rcgs.isEmpty());
      }
    }
  }

  private ApiService findServiceInDeployment(ApiDeployment deployment, String serviceName) {
    for (ApiCluster cluster : deployment.getClusters()) {
      // Clusters are matched on the test service's own cluster name, so only services in that
      // cluster can be found.
      if (cluster.getName().equals(this.service.getClusterRef().getClusterName())) {
        for (ApiService service : cluster.getServices()) {
          if (service.getName().equals(serviceName)) {
            return service;
          }
        }
      }
    }
    return null;
  }

  private ApiRoleConfigGroup findGroupInService(ApiService service, String groupName) {
    for (ApiRoleConfigGroup group : service.getRoleConfigGroups()) {
      if (group.getName().equals(groupName)) {
        return group;
      }
    }
    return null;
  }

  private ApiRole findRoleInService(ApiService service, String roleName) {
    for (ApiRole role : service.getRoles()) {
      if (role.getName().equals(roleName)) {
        return role;
      }
    }
    return null;
  }

  private ApiRoleConfigGroup deleteGroupFromDeployment(ApiDeployment deployment,
      String serviceName, String groupName) {
    ApiService s = findServiceInDeployment(deployment, serviceName);
    ApiRoleConfigGroup g = findGroupInService(s, groupName);
    // This edits only the in-memory model; the server changes on the next updateDeployment.
    s.getRoleConfigGroups().remove(g);
    return g;
  }

  private void checkRoleInGroup(ApiDeployment deployment, String serviceName, String roleName,
      String groupName) {
    ApiService s = findServiceInDeployment(deployment, serviceName);
    ApiRole r = findRoleInService(s, roleName);
    Assert.assertTrue(r.getRoleConfigGroupRef().getRoleConfigGroupName().equals(groupName));
  }

  private boolean isGroupInDeployment(ApiDeployment deployment, String serviceName, String groupName) {
    ApiService s = findServiceInDeployment(deployment, serviceName);
    return findGroupInService(s, groupName) != null;
  }

  @Test
  public void testRCGImportExport() {
    currentUserMgr.setAuthenticated(false);
    // The management service is set up before the first export, so the export includes it.
    getRootResource().getClouderaManagerResource().getMgmtServiceResource().setupCMS(new ApiService());
    ApiDeployment currentDeployment = getCMResource().getDeployment(DataView.EXPORT);
    checkDeploymentRCG(currentDeployment);
    // Users are attached to the exported model before it is sent back.
    currentDeployment.setUsers(ApiDeploymentTestUtils.createUsers());
    ApiService s = findServiceInDeployment(currentDeployment, this.service.getName());
    ApiRole m = findRoleInService(s, this.role.getName());
    // The role is moved to masterGroup1 only in the model; the import below applies the move.
    m.setRoleConfigGroupRef(new ApiRoleConfigGroupRef(this.masterGroup1.getName()));

    currentDeployment = getCMResource().updateDeployment(currentDeployment, true);
    checkDeploymentRCG(currentDeployment);
    checkRoleInGroup(currentDeployment, this.service.getName(), this.role.getName(),
        this.masterGroup1.getName());
    Assert.assertTrue(isGroupInDeployment(currentDeployment, this.service.getName(),
        this.masterGroup2.getName()));

    // The removed group object is kept so the last round can add the same definition back.
    ApiRoleConfigGroup deletedGroup = deleteGroupFromDeployment(currentDeployment,
        this.service.getName(), this.masterGroup2.getName());

    currentDeployment = getCMResource().updateDeployment(currentDeployment, true);
    checkDeploymentRCG(currentDeployment);
    Assert.assertFalse(isGroupInDeployment(currentDeployment, this.service.getName(),
        this.masterGroup2.getName()));

    s = findServiceInDeployment(currentDeployment, this.service.getName());
    // Re-adding the group and pointing the role at it in one model checks that one import can
    // create a group and assign a role to it.
    s.getRoleConfigGroups().add(deletedGroup);
    m = findRoleInService(s, this.role.getName());
    m.setRoleConfigGroupRef(new ApiRoleConfigGroupRef(deletedGroup.getName()));

    currentDeployment = getCMResource().updateDeployment(currentDeployment, true);
    checkDeploymentRCG(currentDeployment);
    Assert.assertTrue(isGroupInDeployment(currentDeployment, this.service.getName(),
        this.masterGroup2.getName()));
    checkRoleInGroup(currentDeployment, this.service.getName(), this.role.getName(),
        this.masterGroup2.getName());
  }
}
