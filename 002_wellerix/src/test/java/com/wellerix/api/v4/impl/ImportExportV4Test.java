/*
 * Sends a deployment with one cluster and four parcels through the v4 root's deployment update,
 * then checks that the returned parcels match the sent ones. The parcels are compared in three
 * groups, by stage. Setup first creates the built-in auth roles in its own transaction. A private
 * predicate class picks parcels by stage string for the grouping in assertParcelsEquals.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiDeploymentTestUtils;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiParcel;
import com.wellerix.api.v3.ClouderaManagerResourceV3;
import com.wellerix.api.v4.RootResourceV4;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.parcel.ParcelStage;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for ImportExport API resource.
 */
public class ImportExportV4Test extends ApiBaseTest {

  /**
   * Runs before each test so that the built-in auth roles exist before any deployment is imported.
   */
  @Before
  public void beforeTests() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      // If creating the roles fails, the transaction is rolled back and setup ends without failing
      // the test, and the finally block still closes the manager.
      em.rollback();
      return;
    } finally {
      em.close();
    }
  }

  /**
   * Ensure the parcels in "DISTRIBUTED", "ACTIVATED" and "UNDISTRIBUTING" stages
   * are retained when importing the information about parcels (v4).
   */
  @Test
  public void testParcelImportExport() {

    // The request runs with the current user marked as not authenticated.
    currentUserMgr.setAuthenticated(false);
    RootResourceV4 rootResource =  getRootProxy().getRootV4();
    ClouderaManagerResourceV3 clouderaManagerResourceV3 =
        rootResource.getClouderaManagerResource();

    // The deployment holds one cluster and the users from ApiDeploymentTestUtils, and both are
    // sent in one update.
    ApiDeployment deployment = makeDeployment();

    // this puts a deployment with parcels in DISTRIBUTED, ACTIVATED and UNDISTRIBUTING stages
    ApiDeployment createdDeployment =
        clouderaManagerResourceV3.updateDeployment(deployment, true);

    // Only the single cluster on each side is compared, so getOnlyElement throws if either
    // deployment has zero clusters or more than one.
    assertParcelsEquals(Iterables.getOnlyElement(deployment.getClusters()).getParcels(),
                        Iterables.getOnlyElement(createdDeployment.getClusters()).getParcels());
  }

  /**
   * Builds the input deployment with the oldest supported version, so the cluster passes version
   * checks for that release.
   */
  private ApiDeployment makeDeployment() {
    ApiCluster cluster = new ApiCluster();
    cluster.setName("parcelized cluster 1");
    cluster.setVersion(getOldestSupportedVersion());
    makeParcels(cluster);
    ApiDeployment deployment = new ApiDeployment();
    deployment.setClusters(Lists.newArrayList(cluster));
    deployment.setUsers(ApiDeploymentTestUtils.createUsers());
    return deployment;
  }

  /**
   * Sets the stage as a plain string, and ParcelStagePredicate matches on that same string.
   */
  private ApiParcel newParcel(ApiCluster cluster,
      String name, String version, String status) {
    ApiParcel parcel = new ApiParcel();
    parcel.setProduct(name);
    parcel.setVersion(version);
    parcel.setStage(status);
    parcel.setClusterRef(new ApiClusterRef(cluster.getName(),
        cluster.getDisplayName()));
    return parcel;
  }

  /**
   * Two parcels are DISTRIBUTED (CDH 4.1, IMPALA 1.0), one is ACTIVATED (CDH 4.1) and one is
   * UNDISTRIBUTING (CDH 4.0). So CDH 4.1 appears in two stages.
   */
  private void makeParcels(ApiCluster cluster) {
    List<ApiParcel> parcels = Lists.newArrayList();
    parcels.add(newParcel(cluster, "CDH", "4.1", ParcelStage.DISTRIBUTED.toString()));
    parcels.add(newParcel(cluster, "IMPALA", "1.0", ParcelStage.DISTRIBUTED.toString()));
    parcels.add(newParcel(cluster, "CDH", "4.1", ParcelStage.ACTIVATED.toString()));
    parcels.add(newParcel(cluster, "CDH", "4.0", ParcelStage.UNDISTRIBUTING.toString()));
    cluster.setParcels(parcels);
  }

  /**
   * Each stage is compared as a set, so order within the list does not matter and equality rests
   * on ApiParcel's equals and hashCode. Parcels in any other stage are not compared.
   */
  private void assertParcelsEquals(List<ApiParcel> expected, List<ApiParcel> actual) {
    Set<ApiParcel> expectedManaged = Sets.newHashSet(
            Collections2.filter(expected, new ParcelStagePredicate(ParcelStage.DISTRIBUTED)));
    Set<ApiParcel> actualManaged = Sets.newHashSet(
            Collections2.filter(actual, new ParcelStagePredicate(ParcelStage.DISTRIBUTED)));
    // For the parcels built above, both sets must hold exactly the CDH 4.1 and IMPALA 1.0 parcels.
    Assert.assertEquals(expectedManaged, actualManaged);

    Set<ApiParcel> expectedActivated = Sets.newHashSet(
            Collections2.filter(expected, new ParcelStagePredicate(ParcelStage.ACTIVATED)));
    Set<ApiParcel> actualActivated = Sets.newHashSet(
            Collections2.filter(actual, new ParcelStagePredicate(ParcelStage.ACTIVATED)));
    Assert.assertEquals(expectedActivated, actualActivated);

    Set<ApiParcel> expectedUndistributed = Sets.newHashSet(
            Collections2.filter(expected, new ParcelStagePredicate(ParcelStage.UNDISTRIBUTING)));
    Set<ApiParcel> actualUndistributed = Sets.newHashSet(
            Collections2.filter(actual, new ParcelStagePredicate(ParcelStage.UNDISTRIBUTING)));
    Assert.assertEquals(expectedUndistributed, actualUndistributed);
  }

  /**
   * Non-static inner class, so each instance holds a reference to the enclosing test.
   */
  private class ParcelStagePredicate implements Predicate<ApiParcel> {
    ParcelStage stage;
    public ParcelStagePredicate(ParcelStage stage) {
      this.stage = stage;
    }

    @Override
    public boolean apply(ApiParcel input) {
      // Compares the enum's string form to the parcel's stage string. A parcel whose stage is null
      // or spelled differently does not match.
      return stage.toString().equals(input.getStage());
    }
  }
}
