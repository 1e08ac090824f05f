/*
 * Checks that users, external user mappings and auth roles exported through the EXPORT view can be
 * sent back in a deployment update with their counts kept. The @Before step first commits the
 * built-in auth roles in its own transaction. It then creates a cluster, users promoted to the V2
 * form, external user mappings and one custom role scoped to that cluster. makeDeployment reads
 * those records back and pairs them with a matching cluster definition, and the test submits the
 * result and compares it with what was sent. All resource fields are taken from one v32 root
 * proxy, so setup and helpers act on the same resources.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiDeploymentTestUtils;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ApiUserUtils;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleList;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiDeployment2;
import com.wellerix.api.model.ApiExternalUserMappingList;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.model.ApiUser2Ref;
import com.wellerix.api.v30.AuthRolesResourceV30;
import com.wellerix.api.v30.ExternalUserMappingsResourceV30;
import com.wellerix.api.v32.ClouderaManagerResourceV32;
import com.wellerix.api.v32.RootResourceV32;
import com.wellerix.api.v32.UsersResourceV32;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;

public class ImportExportV32Test extends ApiBaseTest {

  RootResourceV32 root = getRootProxy().getRootV32();
  AuthRolesResourceV30 res = root.getAuthRolesResource();
  ExternalUserMappingsResourceV30 eRes = root.getExternalUserMappingsResource();
  UsersResourceV32 uResource = root.getUsersResource();
  
  @Before
  public void beforeTests() {
    // Built-in roles are committed before anything refers to them; any exception is rolled back
    // and swallowed, so setup goes on with whatever roles the store already holds.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception ex) {
      em.rollback();
    } finally {
      em.close();
    }
    ApiTestUtils.createCluster(root, "cluster 1", ApiClusterVersion.CDH6);
    // createUsers yields the older ApiUser form, so promote converts each user before
    // createUsers2, which takes only V2 users.
    ApiUser2List usersSetupList =
        new ApiUser2List(promote(ApiDeploymentTestUtils.createUsers()));
    uResource.createUsers2(usersSetupList);
    ApiExternalUserMappingList eUsers =
        new ApiExternalUserMappingList(ApiDeploymentTestUtils.createExternalUsers());
    eRes.createExternalUserMappings(eUsers);
    
    // Custom role derived from ROLE_CLUSTER_ADMIN, limited to the cluster made above and given to
    // one created user; the test later expects its name as base role and cluster joined by a
    // comma.
    ApiAuthRole custom = new ApiAuthRole(); 
    ApiAuthRoleRef base = new ApiAuthRoleRef();
    base.setName("ROLE_CLUSTER_ADMIN");
    custom.setBaseRole(base);
    custom.setClusters(Sets.newHashSet(new ApiClusterRef("cluster 1")));
    custom.setIsCustom(true);
    ApiUser2Ref user = new ApiUser2Ref();
    user.setName("user5");
    custom.setUsers(Sets.newHashSet(user));
    
    res.createAuthRoles(new ApiAuthRoleList(Lists.newArrayList(custom)));
  }

  @Test
  public void testUsersImportExport() {
    // The import below runs with the current user flagged as not authenticated.
    currentUserMgr.setAuthenticated(false);

    RootResourceV32 root = getRootProxy().getRootV32();

    ClouderaManagerResourceV32 clouderaManagerResourceV32 = root.getClouderaManagerResource();

    ApiDeployment2 deployment = makeDeployment();
    // The returned deployment is what the assertions below compare, item count by item count,
    // against the one sent.
    ApiDeployment2 createdDeployment =
        clouderaManagerResourceV32.updateDeployment2(deployment,
            true);

    Assert.assertEquals(deployment.getUsers2().size(),
        createdDeployment.getUsers2().size());
    // Expects one role per built-in UserRole value plus the single custom role from setup; with N
    // built-in values the count is N+1.
    Assert.assertEquals(UserRole.values().size()+1, createdDeployment.getAuthRoles().size());
    for (ApiAuthRole a : createdDeployment.getAuthRoles()) {
      // Only the custom role is checked by name; the built-in roles are covered by the count
      // above.
      if (a.getIsCustom()) {
        Assert.assertEquals(a.getName(), "ROLE_CLUSTER_ADMIN,cluster 1");
      }
    }
    Assert.assertEquals(deployment.getExternalUserMappings().size(),
        createdDeployment.getExternalUserMappings().size());
  }
  
  /**
   * Converts each user inside an open transaction because promoteToV2 needs the entity manager;
   * nothing is committed here, and close in finally runs even when a promotion throws, which still
   * propagates.
   */
  private List<ApiUser2> promote(List<ApiUser> users) {
    CmfEntityManager em = new CmfEntityManager(emf);
    List<ApiUser2> users2 = Lists.newArrayList();
    try {
      em.begin();
      for (ApiUser u : users) {
        users2.add(ApiUserUtils.promoteToV2(u, em));
      }
    } finally {
      em.close();
    }
    return users2;
  }

  private ApiDeployment2 makeDeployment() {
    // Create a cluster in this deployment to depend on.
    ApiCluster cluster = new ApiCluster();
    cluster.setName("cluster 1");
    cluster.setVersion(ApiClusterVersion.CDH6);

    ApiDeployment2 deployment = new ApiDeployment2();
    deployment.setClusters(Lists.newArrayList(cluster));
    // Each record set is read in the EXPORT view, the same form the import path consumes, straight
    // from the data created in setup.
    deployment.setUsers2(uResource.readUsers2(DataView.EXPORT).getUsers2());
    deployment.setExternalUserMappings(eRes.readExternalUserMappings(DataView.EXPORT)
        .getExternalUserMappings());
    deployment.setAuthRoles(res.readAuthRoles(DataView.EXPORT).getAuthRoles());
    return deployment;
  }
}
