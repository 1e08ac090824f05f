/*
 * Checks the per-cluster performance inspector on the v31 clusters resource against a single
 * cluster1 that holds all four hosts created before each test. A request on cluster1 yields an
 * active command whether the argument object is empty or null, while a cluster name that was never
 * created raises NotFoundException; cleanup empties the database after each test.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiClusterPerfInspectorArgs;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.v31.RootResourceV31;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test for the ClustersResourceV31 object.
 */
public class ClustersResourceV31ImplTest extends ApiBaseTest {

  @Before
  public void setupCluster() {
    RootResourceV31 root = getRootProxy().getRootV31();
    List<ApiHost> hostList = ApiTestUtils.createNumHosts(root, 4);
    ApiTestUtils.createCluster(root, "cluster1", ApiClusterVersion.CDH6);
    // Every created host id goes into cluster1, so the inspector runs over the whole host set.
    ApiTestUtils.addHostsToCluster(getRootProxy().getRootV31(), "cluster1",
        hostList.stream().map(ApiHost::getHostId).collect(Collectors.toList()));
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testClusterPerfInspector() {
    ApiCommand cmd = getRootProxy().getRootV31().getClustersResource()
        .perfInspectorCommand("cluster1", new ApiClusterPerfInspectorArgs());
    Assert.assertTrue(cmd.isActive());
  }

  @Test(expected = NotFoundException.class)
  public void testClusterPerfInspectorOnNonExistentCluster() {
    // cluster2 is never created in this class, so the cluster lookup itself fails with
    // NotFoundException.
    getRootProxy().getRootV31().getClustersResource()
        .perfInspectorCommand("cluster2", new ApiClusterPerfInspectorArgs());
  }

  @Test
  public void testClusterPerfInspectorNoArgs() {
    // A null argument here is not a bad request: the command still comes back active.
    ApiCommand cmd = getRootProxy().getRootV31().getClustersResource()
        .perfInspectorCommand("cluster1", null);
    Assert.assertTrue(cmd.isActive());
  }
}
