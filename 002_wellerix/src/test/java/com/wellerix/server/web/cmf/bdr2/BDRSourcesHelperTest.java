/*
 * Tests BDRSourcesHelper using hand-built API models and Mockito mocks of the v6 root, clusters
 * and services resources. One test feeds a cluster list into addReplicableServices and checks the
 * references it appends. Another checks whether a Hive warehouse path counts as snapshottable for
 * a given list of snapshottable directories. A third walks getPeerHiveWarehouseSnapshotStatus
 * through a chain of stubbed resource lookups. The helper and the resource mocks are rebuilt
 * before each test, so stubs set in one test never carry into another.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.internal.ApiHdfsSnapshottableDirectoryStatus;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class BDRSourcesHelperTest extends BaseTest {

  /**
   * Built per test from the base class's sdp, the DAO factory singleton and a mocked SslHelper.
   */
  private BDRSourcesHelper sourcesHelper;
  private RootResourceV6Impl rootResource;
  private ClustersResourceV6Impl clustersResource;
  private ServicesResourceV6Impl servicesResource;


  @Before
  public void setupHelper() {
    sourcesHelper =
        new BDRSourcesHelper(sdp, ScmDAOFactory.getSingleton(),
            Mockito.mock(SslHelper.class));
    // These start as bare mocks; only testGetPeerHiveWarehouseSnapshotStatus stubs them.
    rootResource = Mockito.mock(RootResourceV6Impl.class);
    clustersResource = Mockito.mock(ClustersResourceV6Impl.class);
    servicesResource = Mockito.mock(ServicesResourceV6Impl.class);
  }

  @Test
  public void testFilterServices() throws Exception {
    // The helper appends its results to this list, so the assertions read them back by position.
    List<BDRSourcesHelper.VersionedServiceRef> serviceRefs = Lists.newLinkedList();

    DbCmPeer cmPeer =
        new DbCmPeer("testPeer", "", "", "", CmPeerType.REPLICATION, true);

    // Only cluster1 goes into the list handed to the helper; its services are set further down.
    ApiClusterList acl = new ApiClusterList();
    ApiCluster c = new ApiCluster();
    acl.setClusters(ImmutableList.of(c));
    c.setName("cluster1");
    c.setVersion(ApiClusterVersion.CDH5);
    c.setFullVersion("5.5.0");

    ApiCluster c2 = new ApiCluster();
    c2.setName("cluster2");
    c2.setVersion(ApiClusterVersion.CDH5);
    c2.setFullVersion("5.5.0");

    ApiService s1 = new ApiService();
    s1.setName("a");
    s1.setDisplayName("a1");
    s1.setType(HdfsServiceHandler.TYPE.getType());
    ApiService s2 = new ApiService();
    s2.setName("b");
    s2.setDisplayName("b");
    s2.setType(FlumeServiceHandler.TYPE.getType());

    c.setServices(ImmutableList.of(s1, s2));

    // Only the HDFS type is requested, so the Flume service "b" should be filtered out and the
    // first reference should point at service "a".
    List<String> desiredServiceTypes =
        ImmutableList.of(HdfsServiceHandler.TYPE.getType());

    // With no DFS fetcher and all three flags false, the test expects a reference whose three
    // support flags are all false.
    sourcesHelper.addReplicableServices(cmPeer, acl, desiredServiceTypes, null,
        serviceRefs, false, false, false);
    Assert.assertTrue(serviceRefs.get(0).clusterName.equals(c.getName()));
    Assert.assertTrue(serviceRefs.get(0).peerName.equals(cmPeer.getName()));
    Assert.assertTrue(serviceRefs.get(0).serviceName.equals(s1.getName()));
    Assert.assertFalse(serviceRefs.get(0).supportsSourceUser);
    Assert.assertFalse(serviceRefs.get(0).supportsRaiseSnapshotDiffFailures);
    Assert.assertFalse(serviceRefs.get(0).supportsMultithreadedHiveReplication);


    ApiService isilon = new ApiService();
    isilon.setName("isilon");
    isilon.setDisplayName("isilon");
    isilon.setType("ISILON");

    // The stub returns the same ISILON service for any cluster name it is given.
    BDRSourcesHelper.FetchDfsServices fetchDfsServices = new BDRSourcesHelper.FetchDfsServices() {
      @Override
      public ApiServiceList call(String clusterName) {
        ApiServiceList asl = new ApiServiceList();
        asl.setServices(ImmutableList.of(isilon));
        return asl;
      }
    };

    // A fresh list makes element 0 the first reference from the second call, not the leftover from
    // the first.
    serviceRefs = Lists.newLinkedList();

    desiredServiceTypes = ImmutableList.of(HdfsServiceHandler.TYPE.getType());

    // The desired type is still HDFS, yet the expected first reference is the fetched isilon
    // service, and its support flags follow the three true arguments.
    sourcesHelper.addReplicableServices(cmPeer, acl, desiredServiceTypes,
        fetchDfsServices, serviceRefs, true, true, true);
    Assert.assertTrue(serviceRefs.get(0).clusterName.equals(c.getName()));
    Assert.assertTrue(serviceRefs.get(0).peerName.equals(cmPeer.getName()));
    Assert.assertTrue(serviceRefs.get(0).serviceName.equals(isilon.getName()));
    Assert.assertTrue(serviceRefs.get(0).supportsSourceUser);
    Assert.assertTrue(serviceRefs.get(0).supportsRaiseSnapshotDiffFailures);
    Assert.assertTrue(serviceRefs.get(0).supportsMultithreadedHiveReplication);
  }

  @Test
  public void testIsPathSnapshottable() {
    String wareHousePath = "/user/hive/warehouse";
    List<ApiHdfsSnapshottableDirectoryStatus> dirList = new ArrayList<>();

    // With an empty directory list, nothing can cover the path.
    Assert.assertEquals(BDRSourcesHelper.SnapshotStatus.NOT_SUPPORTED,
        sourcesHelper.isPathSnapshottable(dirList, wareHousePath));

    // A snapshottable root "/" covers every path, including the warehouse path.
    dirList.add(new ApiHdfsSnapshottableDirectoryStatus("/"));
    Assert.assertEquals(BDRSourcesHelper.SnapshotStatus.SUPPORTED,
        sourcesHelper.isPathSnapshottable(dirList, wareHousePath));

    dirList.clear();
    // Neither entry is an ancestor of /user/hive/warehouse. The test expects NOT_SUPPORTED, so a
    // directory that only matches the end of the path does not count.
    dirList.add(new ApiHdfsSnapshottableDirectoryStatus("/hive/warehouse"));
    dirList.add(new ApiHdfsSnapshottableDirectoryStatus("/warehouse/"));
    Assert.assertEquals(BDRSourcesHelper.SnapshotStatus.NOT_SUPPORTED,
        sourcesHelper.isPathSnapshottable(dirList, wareHousePath));
  }


  @Test
  public void testGetPeerHiveWarehouseSnapshotStatus() {
    String clusterName = "testcluster";
    String hiveServiceName = "HIVE-1";
    String isilonServiceName = "ISILON-1";

    // This call comes before any stub is set on rootResource, so the expected result must be
    // reached with the version string "v5" alone.
    Assert.assertEquals(BDRSourcesHelper.SnapshotStatus.SUPPORT_NOT_APPLICABLE,
        sourcesHelper.getPeerHiveWarehouseSnapshotStatus(rootResource, "v5",
            clusterName, hiveServiceName));

    // The Hive config names YARN-1 as its MapReduce/YARN dependency and sets the warehouse
    // directory.
    ApiServiceConfig config = new ApiServiceConfig();
    config.add(new ApiConfig(HiveParams.MAPREDUCE_YARN.getTemplateName(),
        "YARN-1"));
    config
        .add(new ApiConfig(HiveParams.HIVE_WAREHOUSE_DIRECTORY
            .getTemplateName(), "/user/hive/warehouse"));

    // The stubs chain root to clusters resource to a cluster reporting full version 5.0.0, then to
    // its services resource.
    Mockito.when(rootResource.getClustersResource()).thenReturn(clustersResource);

    ApiCluster cluster = Mockito.mock(ApiCluster.class);
    Mockito.when(clustersResource.readCluster(clusterName)).thenReturn(cluster);
    Mockito.when(cluster.getFullVersion()).thenReturn("5.0.0");

    Mockito.when(clustersResource.getServicesResource(clusterName)).thenReturn(
        servicesResource);

    // the case when there is no HDFS service
    Mockito.when(
        servicesResource.readServiceConfig(Mockito.anyString(),
            Mockito.any(DataView.class))).thenReturn(config);

    Assert.assertEquals(BDRSourcesHelper.SnapshotStatus.NO_HDFS_SERVICE,
        sourcesHelper.getPeerHiveWarehouseSnapshotStatus(rootResource, "v6",
            clusterName, hiveServiceName));

    // After this, the Hive config's DFS connector points at ISILON-1.
    config.add(new ApiConfig(MapReduceParams.DFS_CONNECTOR.getTemplateName(),
        isilonServiceName));

    ApiService isilonService = Mockito.mock(ApiService.class);
    Mockito.when(servicesResource.readService(isilonServiceName)).thenReturn(
        isilonService);
    // The connector's reported type is "ISILON-1", not HDFS, so the test still expects
    // NO_HDFS_SERVICE.
    Mockito.when(isilonService.getType()).thenReturn(isilonServiceName);

    Assert.assertEquals(BDRSourcesHelper.SnapshotStatus.NO_HDFS_SERVICE,
        sourcesHelper.getPeerHiveWarehouseSnapshotStatus(rootResource, "v6",
            clusterName, hiveServiceName));

  }
}
