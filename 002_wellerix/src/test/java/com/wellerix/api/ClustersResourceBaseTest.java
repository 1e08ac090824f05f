/*
 * Base for cluster-resource tests: supplies the v1 clusters proxy, wraps the given clusters into
 * one list for a single create call, and empties the database after each test.
 */
package com.wellerix.api;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.v1.ClustersResource;

import org.junit.After;

public class ClustersResourceBaseTest extends ApiBaseTest {

  @After
  public void after() {
    cleanDatabase();
  }

  protected ClustersResource getProxy() {
    return getRootProxy().getRootV1().getClustersResource();
  }

  protected ApiClusterList createClusters(ApiCluster... clusters) {
    ApiClusterList in = new ApiClusterList();
    for (ApiCluster c : clusters) {
      in.getClusters().add(c);
    }
    return getProxy().createClusters(in);
  }

}
