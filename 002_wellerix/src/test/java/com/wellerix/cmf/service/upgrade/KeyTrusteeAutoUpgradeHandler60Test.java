/*
 * Checks, on four mocked clusters, that the Key Trustee Server upgrade handler updates only the
 * CDH 5 cluster holding a KEYTRUSTEE_SERVER service and sets that cluster's version to the CDH
 * 6.0.0 string. setup replaces the base class's mocks: cluster 1 (CDH 5) and cluster 2 (CDH 6)
 * hold HDFS, YARN and ZooKeeper, while cluster 3 (CDH 5) and cluster 4 (CDH 6) hold only a Key
 * Trustee Server. testUpgrade runs the handler once and then verifies the updateCluster calls.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v42.impl.ServicesResourceV42Impl;
import com.wellerix.api.v43.impl.ClustersResourceV43Impl;
import com.wellerix.api.v43.impl.RootResourceV43Impl;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class KeyTrusteeAutoUpgradeHandler60Test extends BaseAutoUpgradeHandlerTest {

  @Before
  @Override
  public void setup() {
    api = mock(ApiRootResourceImpl.class);
    RootResourceV43Impl apiRoot = mock(RootResourceV43Impl.class);
    when(api.getLatestRoot()).thenReturn(apiRoot);

    clustersResource = mock(ClustersResourceV43Impl.class);

    // The cast matches the return type of the stubbed getClustersResource.
    when(apiRoot.getClustersResource()).thenReturn(
        (ClustersResourceV43Impl) clustersResource);

    ApiClusterList clusters = new ApiClusterList();

    clusters.add(mockSimpleCluster(1, CdhReleases.CDH5_0_0.getVersion().toString(),
        mockSimpleCdhServices(1)));
    clusters.add(mockSimpleCluster(2, CdhReleases.CDH6_0_0.getVersion().toString(),
        mockSimpleCdhServices(2)));
    clusters.add(mockSimpleCluster(3, CdhReleases.CDH5_0_0.getVersion().toString(),
        mockSimpleKeyTrusteeServerServices(3)));
    clusters.add(mockSimpleCluster(4, CdhReleases.CDH6_0_0.getVersion().toString(),
        mockSimpleKeyTrusteeServerServices(4)));

    when(clustersResource.readClusters(DataView.FULL)).thenReturn(clusters);
  }

  private List<ApiService> mockSimpleCdhServices(int index) {
    List<ApiService> services = Lists.newArrayList();
    services.add(mockSimpleService("HDFS-" + index, "HDFS"));
    services.add(mockSimpleService("YARN-" + index, "YARN"));
    services.add(mockSimpleService("ZOOKEEPER-" + index, "ZOOKEEPER"));
    return services;
  }

  private List<ApiService> mockSimpleKeyTrusteeServerServices(int index) {
    List<ApiService> services = Lists.newArrayList();
    // This service type is what separates clusters 3 and 4 from clusters 1 and 2.
    services.add(mockSimpleService("KEYTRUSTEESERVER-" + index, "KEYTRUSTEE_SERVER"));
    return services;
  }

  /**
   * Each cluster's name maps to its own services resource, so names must be unique per index. The
   * cluster is a mock so that setFullVersion can be verified on it later.
   */
  private ApiCluster mockSimpleCluster(int index, String version,
      List<ApiService> services) {
    String name = "Cluster " + index;

    ApiCluster cluster = mock(ApiCluster.class);
    when(cluster.getName()).thenReturn(name);
    when(cluster.getFullVersion()).thenReturn(version);

    ServicesResourceV42Impl servicesResource = mock(ServicesResourceV42Impl.class);
    when(clustersResource.getServicesResource(name)).thenReturn(
        servicesResource);
    when(servicesResource.readServices(DataView.FULL)).thenReturn(
        new ApiServiceList(services));
    return cluster;
  }

  private ApiService mockSimpleService(String name, String type) {
    ApiService service = mock(ApiService.class);
    when(service.getName()).thenReturn(name);
    when(service.getType()).thenReturn(type);
    return service;
  }

  @Test
  public void testUpgrade() {
    KeyTrusteeServerAutoUpgradeHandler60 upgrader =
        new KeyTrusteeServerAutoUpgradeHandler60();

    upgrader.upgrade(api);

    // Clusters 1, 2 and 4 should not have been updated.
    verify(clustersResource, never()).updateCluster(eq("Cluster 1"), any(ApiCluster.class));
    verify(clustersResource, never()).updateCluster(eq("Cluster 2"), any(ApiCluster.class));
    verify(clustersResource, never()).updateCluster(eq("Cluster 4"), any(ApiCluster.class));

    ArgumentCaptor<ApiCluster> captor = ArgumentCaptor.forClass(ApiCluster.class);
    // times(1) also rules out a second update of cluster 3. Verifying the captured value works
    // only because it is the mock made in mockSimpleCluster, so the handler must pass back the
    // cluster object it read.
    verify(clustersResource, times(1)).updateCluster(eq("Cluster 3"), captor.capture());
    // It was called on Cluster 3, which contains a KeyTrustee Server service.
    verify(captor.getValue(), times(1)).setFullVersion(eq(CdhReleases.CDH6_0_0.getVersion().toString()));
  }

}
