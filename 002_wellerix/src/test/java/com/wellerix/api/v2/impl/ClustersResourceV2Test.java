/*
 * Tests the v2 clusters resource on top of the shared clusters test base. One test renames a
 * cluster, and the other moves a cluster into and out of maintenance mode.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.ClustersResourceBaseTest;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.v2.ClustersResourceV2;

import org.junit.Assert;
import org.junit.Test;

public class ClustersResourceV2Test extends ClustersResourceBaseTest {
  /**
   * Static, so the counter keeps counting across the separate test instances JUnit creates. This
   * gives each created cluster a distinct name.
   */
  private static int ID = 0;

  @Override
  protected ClustersResourceV2 getProxy() {
    return getRootProxy().getRootV2().getClustersResource();
  }

  @Test
  public void testRename() {
    // Post-increment: with ID at 0 the name is "test-cluster-0" and ID becomes 1.
    final String oldname = "test-cluster-" + (ID++);

    ApiCluster clusterIn = new ApiCluster();
    clusterIn.setName(oldname);
    clusterIn.setVersion(getOldestSupportedVersion());
    // no "display name"
    createClusters(clusterIn);

    ApiCluster clusterOut = getProxy().readCluster(clusterIn.getName());
    Assert.assertNotNull(clusterOut);
    // The cluster read back must equal the object that was sent, so the server adds no display
    // name.
    Assert.assertEquals(clusterIn, clusterOut);

    // The body carries the new name while the path still uses oldname to find the cluster; the
    // response must report "foo".
    clusterIn.setName("foo");
    clusterOut = getProxy().updateCluster(oldname, clusterIn);
    Assert.assertEquals("foo", clusterOut.getName());
    // No display name was set at creation, and the rename does not supply one.
    Assert.assertNull(clusterOut.getDisplayName());
  }

  @Test
  public void testMaintenanceMode() {
    ApiCluster cluster = new ApiCluster();
    cluster.setName("test-cluster-" + (ID++));
    cluster.setVersion(getOldestSupportedVersion());
    createClusters(cluster);

    // Initially, not in maintenance mode and no owners.
    ApiCluster res0 = getProxy().readCluster(cluster.getName());
    Assert.assertFalse(res0.getMaintenanceMode().booleanValue());
    // Maintenance owners list the entity types that put this cluster into maintenance; none exist
    // yet.
    Assert.assertEquals(0, res0.getMaintenanceOwners().size());

    ApiCommand cmd = getProxy().enterMaintenanceMode(cluster.getName());
    Assert.assertTrue(cmd.getSuccess().booleanValue());
    // enterMaintenanceMode finishes synchronously: the command is already successful and no longer
    // active.
    Assert.assertFalse(cmd.isActive().booleanValue());
    Assert.assertEquals(cluster.getName(), cmd.getClusterRef().getClusterName());
    ApiCluster res1 = getProxy().readCluster(cluster.getName());
    Assert.assertTrue(res1.getMaintenanceMode().booleanValue());
    Assert.assertEquals(1, res1.getMaintenanceOwners().size());
    // The single owner is CLUSTER because the cluster itself entered maintenance mode.
    Assert.assertEquals(ApiEntityType.CLUSTER, res1.getMaintenanceOwners().get(0));

    Assert.assertTrue(getProxy().exitMaintenanceMode(cluster.getName()).getSuccess().booleanValue());
    ApiCluster res2 = getProxy().readCluster(cluster.getName());
    Assert.assertFalse(res2.getMaintenanceMode().booleanValue());
    // Exiting clears both the flag and the owner list.
    Assert.assertEquals(0, res2.getMaintenanceOwners().size());

  }

}
