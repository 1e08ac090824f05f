package com.wellerix.api.v30.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiDeploymentTestUtils;
import com.wellerix.api.dao.impl.ApiUserUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiDeployment2;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.v30.ClouderaManagerResourceV30;
import com.wellerix.api.v30.RootResourceV30;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.Lists;

import java.util.List;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;

/**
 * Checks that users imported through the v30 deployment update are exported back unchanged.
 */
public class ImportExportV30Test extends ApiBaseTest {
  @Before
  public void beforeTests() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      // When the built-in roles cannot be created, the transaction is rolled back and the test
      // still runs.
      em.rollback();
      return;
    } finally {
      em.close();
    }
  }

  /**
   * Test import/export of users.
   */
  @Test
  public void testUsersImportExport() {
    // Set for the purposes of this test. Allow requests to pass through
    // all login/authorization checks
    currentUserMgr.setAuthenticated(false);

    RootResourceV30 rootResource = getRootProxy().getRootV30();
    ClouderaManagerResourceV30 clouderaManagerResourceV30 = rootResource
        .getClouderaManagerResource();

    // Make an ApiDeployment2 that we will update with
    ApiDeployment2 deployment = makeDeployment();

    // Do the import
    ApiDeployment2 createdDeployment = clouderaManagerResourceV30
        .updateDeployment2(deployment, true);

    // Check that the imported users are the same from export call of deployment
    Assert
        .assertEquals(deployment.getUsers2().size(), createdDeployment.getUsers2().size());
    // The imported users must equal the exported ones field for field, not only in count.
    Assert.assertEquals(deployment.getUsers2(), createdDeployment.getUsers2());

  }

  /**
   * Given a list of ApiUser, promote to ApiUser2.
   * @return List of ApiUser2, should be same data as input but promoted.
   */
  private List<ApiUser2> promote(List<ApiUser> users) {
    // promoteToV2 is handed the entity manager so it can look up stored data while converting; the
    // transaction is opened but never committed, because nothing is written.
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

  /**
   * Make a deployment object and fill it with the users and cluster over which the
   * tests will run.
   */
  private ApiDeployment2 makeDeployment() {
    ApiCluster cluster = new ApiCluster();
    cluster.setName("parcelized cluster 1");
    // The cluster is present only so that the deployment is complete; the test checks only its
    // users.
    cluster.setVersion(ApiClusterVersion.CDH4);
    ApiDeployment2 deployment = new ApiDeployment2();
    deployment.setClusters(Lists.newArrayList(cluster));

    // Setup users, make a list of users and put it on the deployment object
    ApiUser2List usersSetupList = new ApiUser2List( promote(ApiDeploymentTestUtils
        .createUsers()));
    deployment.setUsers2(usersSetupList.getUsers2());

    return deployment;
  }
}
