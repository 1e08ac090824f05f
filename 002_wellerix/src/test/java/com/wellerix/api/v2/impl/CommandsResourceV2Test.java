/*
 * Checks that v2 commands carry a cluster reference, both for an asynchronous restart and for a
 * synchronous maintenance-mode command.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v2.ClustersResourceV2;

import org.junit.Assert;
import org.junit.Test;

public class CommandsResourceV2Test extends ApiBaseTest {

  @Test
  public void testCommandV2Fields() {
    ClustersResourceV2 clustersResource = getRootProxy().getRootV2().getClustersResource();
    ApiCluster cluster = new ApiCluster();
    cluster.setName("foo");
    cluster.setVersion(getOldestSupportedVersion());

    ApiClusterList list = new ApiClusterList();
    list.add(cluster);
    // The cluster must exist before either command can target it by name.
    clustersResource.createClusters(list);

    // verify that clusterRef is added for regular async commands
    ApiCommand asyncCmd = clustersResource.restartCommand(cluster.getName());
    Assert.assertNotNull("clusterRef is added in v2", asyncCmd.getClusterRef());

    // verify that clusterRef is added for regular sync commands
    ApiCommand syncCmd = clustersResource.enterMaintenanceMode(cluster.getName());
    // The same check on a synchronous command shows the reference does not depend on how the
    // command runs.
    Assert.assertNotNull("clusterRef is added in v2", syncCmd.getClusterRef());
  }
}
