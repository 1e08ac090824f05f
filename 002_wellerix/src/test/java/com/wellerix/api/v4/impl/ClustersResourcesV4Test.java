package com.wellerix.api.v4.impl;

import com.wellerix.api.ClustersResourceBaseTest;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRollingRestartClusterArgs;
import com.wellerix.api.v4.ClustersResourceV4;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableList;

import javax.ws.rs.BadRequestException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Extension of the base test-case, used to test V4 specific parts of the
 * clusters resource, and also to run base tests with the V4 instance of the
 * resource.
 *
 */
public class ClustersResourcesV4Test extends ClustersResourceBaseTest {

  /**
   * Routes the inherited base tests through the V4 clusters resource.
   */
  @Override
  protected ClustersResourceV4 getProxy() {
    return getRootProxy().getRootV4().getClustersResource();
  }

  private ApiCommand runJob(ApiCluster cluster,
      ApiRollingRestartClusterArgs args) {
    return getRootProxy().getRootV4().getClustersResource()
        .rollingRestart(cluster.getName(), args);
  }

  /**
   * Passes only when the call throws BadRequestException. Any other exception propagates and fails
   * the test.
   */
  private void tryRollingRestartInvalidArgs(ApiCluster cluster,
      ApiRollingRestartClusterArgs args) {
    try {
      runJob(cluster, args);
      Assert.fail("Should have failed with invalid arguments.");
    } catch (BadRequestException e) {}
  }

  @Test
  public void testRollingRestartClusterCommand() {
    ApiCluster toCreate = new ApiCluster();
    toCreate.setName("cluster1");
    toCreate.setVersion(getOldestSupportedVersion());
    createClusters(toCreate);

    // Add a zookeeper service to the cluster.
    TestUtils.createService(sdp.getEntityManagerFactory(), sdp,
        "cluster-rr-zk-1", "ZOOKEEPER", toCreate.getName());

    // With no service names set, the argument object is empty and the request must be rejected.
    ApiRollingRestartClusterArgs args = new ApiRollingRestartClusterArgs();
    // Empty arguments are rejected.
    tryRollingRestartInvalidArgs(toCreate, args);

    // Restarting the zookeeper service is accepted.
    args.setRestartServiceNames(ImmutableList.of("cluster-rr-zk-1"));
    runJob(toCreate, args);
  }
}
