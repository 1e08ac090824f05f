/*
 * Checks which host fields the v11 hosts endpoint fills for each data view, compared with v10. One
 * test creates hosts, creates a cluster through the v11 clusters resource and adds every host to
 * it. It then reads the hosts in FULL and SUMMARY views through both versions and asserts which of
 * entity status, health summary and cluster reference are null. The other test uses a mock status
 * provider to check that health-check explanations appear only with the explanation view.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.HostsResourceBaseTest;
import com.wellerix.api.dao.ClusterVersionMapper;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiHealthSummary;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.v1.HostsResource;
import com.wellerix.api.v11.ClustersResourceV11;
import com.wellerix.api.v11.HostsResourceV11;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Subclass of HostsResourceBaseTest for V11-specific tests.
 */
public class HostsResourceV11Test extends HostsResourceBaseTest {

  @Override
  protected HostsResource getProxy() {
    // The inherited base tests also run against the v11 hosts resource through this override.
    return getRootProxy().getRootV11().getHostsResource();
  }

  @Test
  public void testHostsV11Attributes() {
    createTestHosts();
    createClusterAndAddHosts();
    HostsResource proxy = getProxy();
    ApiHostList fullList = proxy.readHosts(DataView.FULL);
    ApiHostList summaryList = proxy.readHosts(DataView.SUMMARY);
    for (ApiHost host : fullList.getHosts()) {
      // In v11, the FULL view carries entity status, health summary and cluster reference for
      // every host.
      Assert.assertNotNull(host.getEntityStatus());
      Assert.assertNotNull(host.getHealthSummary());
      Assert.assertNotNull(host.getClusterRef());
    }
    for (ApiHost host : summaryList.getHosts()) {
      // In v11, the SUMMARY view drops entity status and health summary but still carries the
      // cluster reference.
      Assert.assertNull(host.getEntityStatus());
      Assert.assertNull(host.getHealthSummary());
      Assert.assertNotNull(host.getClusterRef());
    }
    // Check single host retrieval.
    ApiHost host0 = proxy.readHost(testHosts.get(0).getHostId());
    Assert.assertNotNull(host0.getEntityStatus());
    Assert.assertNotNull(host0.getHealthSummary());
    Assert.assertNotNull(host0.getClusterRef());

    // Retrieve the same information using the v10 API and verify that
    // the Cluster Reference is null.
    proxy = getRootProxy().getRootV10().getHostsResource();
    fullList = proxy.readHosts(DataView.FULL);
    summaryList = proxy.readHosts(DataView.SUMMARY);
    for (ApiHost host : fullList.getHosts()) {
      // In v10, FULL keeps the health summary but has neither entity status nor cluster reference.
      Assert.assertNull(host.getEntityStatus());
      Assert.assertNotNull(host.getHealthSummary());
      Assert.assertNull(host.getClusterRef());
    }
    for (ApiHost host : summaryList.getHosts()) {
      // In v10, SUMMARY has none of the three fields.
      Assert.assertNull(host.getEntityStatus());
      Assert.assertNull(host.getHealthSummary());
      Assert.assertNull(host.getClusterRef());
    }
    // Check single host retrieval from v10.
    host0 = proxy.readHost(testHosts.get(0).getHostId());
    Assert.assertNull(host0.getEntityStatus());
    Assert.assertNotNull(host0.getHealthSummary());
    Assert.assertNull(host0.getClusterRef());
  }

  /**
   * Create a cluster and add the existing hosts to it.
   */
  protected void createClusterAndAddHosts() {
    ApiClusterList clusters = new ApiClusterList();
    ApiCluster cluster = new ApiCluster();
    final String cluster1 = "cluster-1";
    cluster.setName(cluster1);
    cluster.setVersion(ClusterVersionMapper.map(5L));
    clusters.getClusters().add(cluster);
    ClustersResourceV11 clustersResource = getRootProxy().getRootV11().getClustersResource();
    ApiClusterList createdClusters = clustersResource.createClusters(clusters);
    // Compares the whole returned list with the submitted one, so the created cluster must come
    // back equal to the input.
    Assert.assertEquals("Failed to create cluster", clusters, createdClusters);

    // Create an host list first.
    ApiHostList hostList = getProxy().readHosts(DataView.SUMMARY);
    // Builds one reference for each host listed in the summary view, which puts every test host in
    // the cluster.
    ApiHostRefList hostRefs = new ApiHostRefList();
    for (ApiHost host : hostList.getHosts()) {
      ApiHostRef hostRef = new ApiHostRef(host.getHostId());
      hostRefs.add(hostRef);
    }
    // Add the hosts.
    clustersResource.addHosts(cluster1, hostRefs);
    ApiHostRefList createdHostRefs = clustersResource.listHosts(cluster1);
    // Only the counts are compared, not which host ids came back.
    Assert.assertEquals("Failed to create host references", hostRefs.size(), createdHostRefs.size());
  }

  @Test
  public void testV11HealthCheckFields() {
    // The mock status provider must be set up before the hosts are read, because the GOOD health
    // summary and the checks verified below come from it.
    setupMockStatusProvider();
    createTestHosts();
    ApiHostList hostList = getProxy().readHosts(DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION);
    List<ApiHost> hosts = hostList.getHosts();
    for (ApiHost host : hosts) {
      Assert.assertEquals(ApiHealthSummary.GOOD, host.getHealthSummary());
      // The true flag means explanations are expected with FULL_WITH_HEALTH_CHECK_EXPLANATION. The
      // plain FULL reads below pass false.
      verifyHealthChecksFromMockStatusProvider(host.getHealthChecks(), true);
    }
    hostList = getProxy().readHosts(DataView.FULL);
    hosts = hostList.getHosts();
    for (ApiHost host : hosts) {
      Assert.assertEquals(ApiHealthSummary.GOOD, host.getHealthSummary());
      verifyHealthChecksFromMockStatusProvider(host.getHealthChecks(), false);
    }

    // A single-host read with no view argument is expected to carry no explanations, the same as
    // FULL.
    ApiHost host1 = getProxy().readHost(testHosts.get(0).getHostId());
    verifyHealthChecksFromMockStatusProvider(host1.getHealthChecks(), false);

    // The cast is needed because getProxy is declared to return the v1 interface, and the readHost
    // overload that takes a view exists only on HostsResourceV11.
    HostsResourceV11 v11Proxy = (HostsResourceV11) getProxy();
    host1 = v11Proxy.readHost(testHosts.get(0).getHostId(), DataView.FULL);
    verifyHealthChecksFromMockStatusProvider(host1.getHealthChecks(), false);

    host1 = v11Proxy.readHost(testHosts.get(0).getHostId(),
        DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION);
    verifyHealthChecksFromMockStatusProvider(host1.getHealthChecks(), true);
  }
}
