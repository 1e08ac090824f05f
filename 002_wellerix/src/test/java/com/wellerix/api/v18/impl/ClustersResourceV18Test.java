/*
 * Creates an empty cluster through the version 18 clusters resource, then adds a ZooKeeper service
 * with one SERVER role on host foo directly through test utilities. It then checks that the
 * cluster's delete credentials command is still active and is the only active command listed for
 * that cluster.
 */
package com.wellerix.api.v18.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.v18.ClustersResourceV18;
import com.wellerix.cmf.service.TestUtils;

import javax.persistence.EntityManagerFactory;

import org.junit.Assert;
import org.junit.Test;

public class ClustersResourceV18Test extends ApiBaseTest {

  /**
   * A static counter, so each cluster created in this JVM gets a distinct name, for example
   * test-cluster-0 and then test-cluster-1.
   */
  private static int ID = 0;

  private ClustersResourceV18 getProxy() {
    return getRootProxy().getRootV18().getClustersResource();
  }

  private ApiClusterList createClusters(ApiCluster... clusters) {
    // Wraps any number of clusters into one list and creates them all with a single call to the
    // resource.
    ApiClusterList in = new ApiClusterList();
    for (ApiCluster c : clusters) {
      in.getClusters().add(c);
    }
    return getProxy().createClusters(in);
  }

  @Test
  public void testDelCommand() {
    // Create an empty cluster
    ApiCluster cluster = new ApiCluster();
    cluster.setName("test-cluster-" + ID++);
    cluster.setVersion(getOldestSupportedVersion());
    createClusters(cluster);

    EntityManagerFactory emf = sdp.getEntityManagerFactory();
    TestUtils.createService(emf, sdp, "cluster-upgrade-zk-1", "ZOOKEEPER", cluster.getName());
    TestUtils.createHost(emf, sdp, "foo", "foo", "1.1.1.1");
    TestUtils.createRole(emf, sdp, "zks1", "cluster-upgrade-zk-1", "foo", "SERVER");

    ApiCommand cmd = getProxy().deleteClusterCredentialsCommand(cluster.getName());
    Assert.assertTrue(cmd.isActive());
    ApiCommandList commands = getProxy().listActiveCommands(cluster.getName(), DataView.FULL);
    Assert.assertEquals(1L, commands.getCommands().size());
  }
}
