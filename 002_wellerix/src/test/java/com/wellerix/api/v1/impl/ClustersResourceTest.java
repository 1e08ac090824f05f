/*
 * Exercises the v1 clusters resource through the API proxy: rejected cluster versions, create and
 * delete, error responses for duplicate and unknown names, the upgrade command, and repeated
 * create requests. Every create goes through createClusters, which packs its arguments into one
 * ApiClusterList and sends them as a single request. Cluster names that must not clash across
 * tests take a numeric suffix from the static ID counter.
 */
package com.wellerix.api.v1.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.v1.ClustersResource;
import com.wellerix.cmf.service.TestUtils;

import javax.persistence.EntityManagerFactory;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

import org.junit.Assert;
import org.junit.Test;

public class ClustersResourceTest extends ApiBaseTest {
  /**
   * Static, so the counter keeps counting across the separate test-class instances JUnit creates
   * for each test method. Each use post-increments it, giving test-cluster-0, then test-cluster-1,
   * and so on.
   */
  private static int ID = 0;

  private ClustersResource getProxy() {
    return getRootProxy().getRootV1().getClustersResource();
  }

  /**
   * Varargs helper. With no arguments it sends an empty list; with several, all of them go in one
   * request, which lets testErrors send two clusters with the same name together.
   */
  private ApiClusterList createClusters(ApiCluster ... clusters) {
    ApiClusterList in = new ApiClusterList();
    for (ApiCluster c : clusters) {
      in.getClusters().add(c);
    }
    return getProxy().createClusters(in);
  }

  // CDH3 clusters are not allowed.
  @Test(expected = BadRequestException.class)
  public void testDisallowedClusterVersionCDH3() {
    ApiCluster cluster = new ApiCluster();
    cluster.setName("Cluster CDH3 -1");
    cluster.setVersion(ApiClusterVersion.CDH3);
    // Each of these version tests passes only if creation throws BadRequestException; any other
    // outcome fails it.
    createClusters(cluster);
  }

  // CDH3u4X clusters are not allowed.
  @Test(expected = BadRequestException.class)
  public void testDisallowedClusterVersionCDH3u4x() {
    ApiCluster cluster = new ApiCluster();
    cluster.setName("Cluster CDH3 -2");
    cluster.setVersion(ApiClusterVersion.CDH3u4X);
    createClusters(cluster);
  }

  // Clusters with an unknown version are not allowed.
  @Test(expected = BadRequestException.class)
  public void testDisallowedUnknownVersion() {
    ApiCluster cluster = new ApiCluster();
    cluster.setName("Cluster UNKNOWN");
    cluster.setVersion(ApiClusterVersion.UNKNOWN);
    createClusters(cluster);
  }


  @Test
  public void testCreateDeleteCluster() {
    ApiCluster cluster = new ApiCluster();
    cluster.setName("test-cluster-" + ID++);
    cluster.setVersion(ApiClusterVersion.CDH5);

    ApiClusterList list = createClusters(cluster);
    boolean found = false;
    for (ApiCluster created : list.getClusters()) {
      // Relies on ApiCluster.equals to match a returned cluster against the one that was sent.
      if (created.equals(cluster)) {
        found = true;
        break;
      }
    }
    Assert.assertTrue(found);

    getProxy().deleteCluster(cluster.getName());

    // A summary view is enough here because the check is only whether a matching cluster is
    // present.
    list = getProxy().readClusters(DataView.SUMMARY);
    found = false;
    for (ApiCluster c : list.getClusters()) {
      if (c.equals(cluster)) {
        found = true;
        break;
      }
    }
    Assert.assertFalse(found);
  }

  @Test
  public void testErrors() {
    try {
      ApiCluster c1 = new ApiCluster();
      c1.setName("test-cluster-" + ID++);
      c1.setVersion(getOldestSupportedVersion());

      ApiCluster c2 = new ApiCluster();
      c2.setName(c1.getName());
      c2.setVersion(getOldestSupportedVersion());

      // Both clusters share one name and go in a single request, so the whole batch must be
      // refused.
      createClusters(c1, c2);
      Assert.fail("Should fail to create clusters with the same name.");
    } catch (BadRequestException e) {
      // Expected.
    }

    try {
      getProxy().readCluster("invalid");
      Assert.fail("Should fail to read cluster that doesn't exist.");
    } catch (NotFoundException e) {
      // Expected.
    }

    try {
      getProxy().deleteCluster("invalid");
      Assert.fail("Should fail to read cluster that doesn't exist.");
    } catch (NotFoundException e) {
      // Expected.
    }
  }

  // Upgrade services on a cluster with a ZooKeeper service.
  @Test
  public void testUpgradeCommand() {
    ApiCluster cluster = new ApiCluster();
    cluster.setName("test-cluster-" + ID++);
    cluster.setVersion(ApiClusterVersion.CDH5);
    createClusters(cluster);

    // Creates the service, host and role directly through the entity manager factory rather than
    // the API. The service names the cluster created above, and the role names both that service
    // and the host, which is why the calls run in this order.
    EntityManagerFactory emf = sdp.getEntityManagerFactory();
    TestUtils.createService(emf, sdp, "cluster-upgrade-zk-1", "ZOOKEEPER",
        cluster.getName());
    TestUtils.createHost(emf, sdp, "foo", "foo", "1.1.1.1");
    TestUtils.createRole(emf, sdp, "zks1", "cluster-upgrade-zk-1", "foo", "SERVER");
    // With a server role in place, the upgrade must start, so the command is expected to be active
    // when the call returns.
    ApiCommand cmd  = getProxy().upgradeServicesCommand(cluster.getName());
    Assert.assertTrue(cmd.isActive());

    // Lists active commands for this cluster only; the upgrade must be the only one.
    ApiCommandList commands = getProxy().listActiveCommands(cluster.getName(), DataView.FULL);
    Assert.assertEquals(1, commands.getCommands().size());
  }

  // Test disallowed duplicate requests
  @Test(expected = BadRequestException.class)
  public void testCreateDuplicateRequest() {
    ApiCluster cluster = new ApiCluster();
    cluster.setName("duplicateCluster");
    cluster.setVersion(ApiClusterVersion.CDH6);

    // The fixed name is created once and confirmed readable. The second, identical create must
    // then throw BadRequestException for the test to pass.
    createClusters(cluster);
    Assert.assertNotNull(getProxy().readCluster("duplicateCluster"));

    createClusters(cluster);
  }
}
