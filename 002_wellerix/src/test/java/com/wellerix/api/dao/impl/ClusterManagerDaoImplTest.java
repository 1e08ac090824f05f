/*
 * Tests ClusterManagerDaoImpl as a spy with mocked collaborators injected into it, and every
 * cluster-name lookup is routed to one mocked DbCluster. Each test stubs the cluster's hosts, the
 * entity manager lookups or the service registry, then calls one DAO method. It compares the
 * result with what a real ApiModelFactory builds from the same data, and verifies the exact calls
 * made on the mocked OperationsManager. setup wires the same mocks and factory directly into the
 * spy's fields, so stubs made in a test are the ones the DAO sees.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.ClouderaMasterServerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.HostManagerDao;
import com.wellerix.api.dao.TagsManagerDao;
import com.wellerix.api.model.ApiClusterTemplate;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceTypeList;
import com.wellerix.api.model.ApiVersionInfo;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.StatusProvider;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test for ClusterManagerDao
 */
@RunWith(MockitoJUnitRunner.class)
public class ClusterManagerDaoImplTest {
  /**
   * A real factory built in setup and also assigned to the manager, so expected refs and the refs
   * the DAO returns come from the same conversion and compare equal.
   */
  private ApiModelFactory modelFactory;
  private String clusterName = "myCluster";
  /**
   * Plain host entities rather than mocks; JUnit creates a fresh test instance per method, so the
   * ids, clusters and config containers set by the list tests do not carry into other tests.
   */
  private DbHost host1 = new DbHost("h1", "myhost1.com", "203.0.113.1", "/default");
  private DbHost host2 = new DbHost("h2", "myhost2.com", "203.0.113.2", "/default");
  private DbHost host3 = new DbHost("h3", "myhost3.com", "203.0.113.3", "/default");
  @Mock private DAOFactory daoFactory;
  @Mock private ServiceDataProvider sdp;
  @Mock private OperationsManager op;
  @Mock private ServiceHandlerRegistry shr;
  @Mock private StatusProvider sp;
  @Mock private HostHandler hostHandler;
  @Mock private CmfEntityManager cmfEM;
  @Mock private DbCluster dbCluster;
  @Mock DbConfigContainer dcc;  // Land of nested mocks
  @Mock private HostManagerDao hmd;
  private Release release = CdhReleases.CDH5_0_0;
  /**
   * Mockito builds a real ClusterManagerDaoImpl and injects the mocks; the spy keeps the real
   * methods but lets setup stub findCluster alone.
   */
  @InjectMocks @Spy private ClusterManagerDaoImpl manager;

  @Before
  public void setup() throws Exception  {
    // doReturn is needed on a spy because when(manager.findCluster(...)) would run the real lookup
    // while stubbing; afterwards any lookup of "myCluster" yields dbCluster without touching the
    // entity manager.
    doReturn(dbCluster).when(manager).findCluster(clusterName);
    // testGetServiceTypes stubs the registry for exactly this release, so the DAO must ask by the
    // cluster's CDH version.
    when(dbCluster.getCdhVersion()).thenReturn(release);
    when(dbCluster.getName()).thenReturn(clusterName);
    when(dbCluster.getDisplayName()).thenReturn(clusterName);
    when(dbCluster.getClusterType()).thenReturn(ClusterType.BASE_CLUSTER);
    // Gives the cluster one host template holding a NAMENODE role config group, so code that walks
    // host templates sees a non-empty set.
    DbHostTemplate ht = new DbHostTemplate("testHt", dbCluster);
    ht.setRoleConfigGroups(Sets.newHashSet(
        new DbRoleConfigGroup(HdfsServiceHandler.RoleNames.NAMENODE.name(), "foo")));
    when(dbCluster.getHostTemplates()).thenReturn(Sets.newHashSet(ht));

    // Use a mock CMS that returns the current product version.
    ClouderaMasterServerDao cms = mock(ClouderaMasterServerDao.class);
    TagsManagerDao tm = mock(TagsManagerDao.class);

    // The mocked CMS DAO reports this version string and an empty export config, and the factory
    // hands out this CMS and a tags DAO mock to code that asks it.
    ApiVersionInfo avi = new ApiVersionInfo();
    avi.setVersion("6.x.0");
    when(cms.getVersion()).thenReturn(avi);
    when(daoFactory.newCmsManager()).thenReturn(cms);
    when(daoFactory.newTagsManagerDao()).thenReturn(tm);

    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(cms.getConfig(DataView.EXPORT, false)).thenReturn(new ApiConfigList());
    modelFactory = new ApiModelFactory(daoFactory, sdp);
    when(daoFactory.newHostManager()).thenReturn(hmd);
    when(daoFactory.newStatusProvider()).thenReturn(sp);
    // Assigned explicitly after injection, so the spy uses exactly these instances however
    // @InjectMocks matched fields to mocks.
    manager.sdp = sdp;
    manager.cmfEM = cmfEM;
    manager.modelFactory = modelFactory;
    manager.operationsManager = op;
    manager.serviceHandlerRegistry = shr;
  }

  @Test
  public void testRemoveAllHosts() {
    Set<DbHost> hosts = Sets.newHashSet(host1, host2, host3);
    ApiHostRefList eList = modelFactory.newHostRefList(hosts);
    doReturn(hosts).when(dbCluster).getHosts();

    // The returned list must equal one built from the same three hosts, and each host must be
    // detached through op exactly once with no other op calls.
    ApiHostRefList aList = manager.removeAllHosts(clusterName);
    assertEquals(eList, aList);

    verify(op).removeHostFromCluster(cmfEM, host1, dbCluster);
    verify(op).removeHostFromCluster(cmfEM, host2, dbCluster);
    verify(op).removeHostFromCluster(cmfEM, host3, dbCluster);
    verifyNoMoreInteractions(op);
  }

  @Test
  public void testRemoveHost() {
    ApiHostRef eHostRef = modelFactory.newHostRef(host1);

    doReturn(host1).when(cmfEM).findHostByHostId(host1.getHostId());
    doReturn(true).when(op).removeHostFromCluster(cmfEM, host1, dbCluster);

    ApiHostRef aHostRef = manager.removeHost(clusterName, host1.getHostId());
    assertEquals(eHostRef, aHostRef);

    verify(op).removeHostFromCluster(cmfEM, host1, dbCluster);
    verifyNoMoreInteractions(op);
  }

  @Test
  public void testRemoveHostByHostname() {
    ApiHostRef eHostRef = modelFactory.newHostRef(host1);

    // Only lookup by name is stubbed; the unstubbed id lookup on the mock returns null for
    // "myhost1.com", so this passes only if removeHost falls back to a host-name lookup.
    doReturn(host1).when(cmfEM).findHostByHostName(host1.getName());
    doReturn(true).when(op).removeHostFromCluster(cmfEM, host1, dbCluster);

    ApiHostRef aHostRef = manager.removeHost(clusterName, host1.getName());
    assertEquals(eHostRef, aHostRef);

    verify(op).removeHostFromCluster(cmfEM, host1, dbCluster);
    verifyNoMoreInteractions(op);
  }

  @Test
  public void testRemoveHostNotInCluster() {
    doReturn(host1).when(cmfEM).findHostByHostId(host1.getHostId());
    // When op reports the host was not in the cluster, removeHost returns null instead of
    // throwing.
    doReturn(false).when(op).removeHostFromCluster(cmfEM, host1, dbCluster);

    ApiHostRef aHostRef = manager.removeHost(clusterName, host1.getHostId());
    assertNull(aHostRef);

    verify(op).removeHostFromCluster(cmfEM, host1, dbCluster);
    verifyNoMoreInteractions(op);
  }

  @Test(expected = NoSuchElementException.class)
  public void testRemoveHostBadHost() {
    // An unknown host id must make removeHost throw NoSuchElementException.
    doReturn(null).when(cmfEM).findHostByHostId(host1.getHostId());

    manager.removeHost(clusterName, host1.getHostId());
    verifyNoMoreInteractions(op);
  }

  @Test
  public void testAddHosts() {
    ApiHostRefList hostList = modelFactory.newHostRefList(
        Sets.newHashSet(host1, host2, host3));

    doReturn(host1).when(cmfEM).findHostByHostId(host1.getHostId());
    doReturn(host2).when(cmfEM).findHostByHostId(host2.getHostId());
    doReturn(host3).when(cmfEM).findHostByHostId(host3.getHostId());
    // All three adds succeed, so the returned list must equal the request list.
    doReturn(true).when(op).addHostToCluster(cmfEM, host1, dbCluster);
    doReturn(true).when(op).addHostToCluster(cmfEM, host2, dbCluster);
    doReturn(true).when(op).addHostToCluster(cmfEM, host3, dbCluster);

    ApiHostRefList aHostList = manager.addHosts(clusterName, hostList);
    assertEquals(hostList, aHostList);

    verify(op).addHostToCluster(cmfEM, host1, dbCluster);
    verify(op).addHostToCluster(cmfEM, host2, dbCluster);
    verify(op).addHostToCluster(cmfEM, host3, dbCluster);
    verifyNoMoreInteractions(op);
  }

  @Test(expected = NoSuchElementException.class)
  public void testAddHostsOneMissing() {
    ApiHostRefList hostList = modelFactory.newHostRefList(
        Sets.newHashSet(host1, host2));

    doReturn(host1).when(cmfEM).findHostByHostId(host1.getHostId());
    // One unresolved id among the requested hosts must make addHosts throw NoSuchElementException.
    doReturn(null).when(cmfEM).findHostByHostId(host2.getHostId());

    manager.addHosts(clusterName, hostList);
    verifyNoMoreInteractions(op);
  }

  @Test
  public void testAddHostsOneAlreadyInCluster() {
    ApiHostRefList hostList = modelFactory.newHostRefList(
        Sets.newHashSet(host1, host2));

    doReturn(host1).when(cmfEM).findHostByHostId(host1.getHostId());
    doReturn(host2).when(cmfEM).findHostByHostId(host2.getHostId());
    doReturn(true).when(op).addHostToCluster(cmfEM, host1, dbCluster);
    // host2 is reported as already a member, so it is left out of the result even though an add
    // was still attempted for it.
    doReturn(false).when(op).addHostToCluster(cmfEM, host2, dbCluster);

    ApiHostRefList aHostList = manager.addHosts(clusterName, hostList);
    assertFalse(aHostList.getHosts().contains(modelFactory.newHostRef(host2)));

    verify(op).addHostToCluster(cmfEM, host1, dbCluster);
    verify(op).addHostToCluster(cmfEM, host2, dbCluster);
    verifyNoMoreInteractions(op);
  }

  @Test(expected = UnsupportedOperationException.class)
  public void testExportClusterTemplateOldVerFail() {
    // The API version is shared context, so it is saved here and restored in finally; exporting a
    // compute cluster at version 31 must throw UnsupportedOperationException, and fail() runs only
    // if it does not.
    int oldVersion = ApiVersionContext.getVersion();
    try {
      doReturn(true).when(dbCluster).isCompute();
      doReturn(ClusterType.COMPUTE_CLUSTER).when(dbCluster).getClusterType();
      ApiVersionContext.setVersion(31);
      manager.exportTemplate(dbCluster.getName(), false);
      fail();
    } finally {
      ApiVersionContext.setVersion(oldVersion);
    }
  }

  /**
   * Helper mock for a data context named "foo", the name the export test expects to see in the
   * template.
   */
  public DbDataContext createDbDataContext() {
    DbDataContext dc = mock(DbDataContext.class);
    when(dc.getName()).thenReturn("foo");
    when(dc.getDisplayName()).thenReturn("foo");
    return dc;
  }

  @Test
  public void testExportComputeClusterTemplate() {
    doReturn(ClusterType.COMPUTE_CLUSTER).when(dbCluster).getClusterType();
    // Sets the shared transaction type before exporting and does not reset it afterwards.
    ManagerDaoBase.currentTxType.set(ManagerDaoBase.TxType.ROLLBACK);
    DbDataContext dc = createDbDataContext();
    doReturn(dc).when(dbCluster).getFromDataContext();
    // Every service filter query returns no services, so the template carries only the cluster and
    // its data context.
    doReturn(Lists.newArrayList()).when(cmfEM).findAllServicesMatchingFilter(any(Predicate.class));

    ApiClusterTemplate ct = manager.exportTemplate(dbCluster.getName(), false);
    // getOnlyElement throws unless there is exactly one ref, so this requires a single data
    // context ref in both the cluster spec and the instantiator's spec.
    assertEquals(dc.getName(), Iterables.getOnlyElement(
        ct.getClusterSpec().getDataContextRefs()).getName());
    assertEquals(dc.getName(), Iterables.getOnlyElement(
        ct.getInstantiator().getClusterSpec().getDataContextRefs()).getName());
  }

  @Test
  public void testListHosts() {
    Set<DbHost> hosts = Sets.newHashSet(host1, host2);
    ApiHostRefList hostList = modelFactory.newHostRefList(hosts);
    doReturn(hosts).when(dbCluster).getHosts();

    ApiHostRefList aHostList = manager.listHosts(clusterName);
    assertEquals(hostList, aHostList);
  }

  @Test
  public void testListHostsEmpty() {
    // An empty host set must give an empty ref list equal to the factory's.
    Set<DbHost> hosts = Sets.newHashSet();
    ApiHostRefList hostList = modelFactory.newHostRefList(hosts);
    doReturn(hosts).when(dbCluster).getHosts();

    ApiHostRefList aHostList = manager.listHosts(clusterName);
    assertEquals(hostList, aHostList);
  }

  @Test
  public void testListHostsExport() {
    // Ids, a config container and the cluster are set because the export view reads per-host data
    // that the bare fixtures lack.
    this.host1.setId(1L);
    this.host2.setId(2L);
    // Mocks don't have nested objects
    this.host1.setConfigContainer(dcc);
    this.host2.setConfigContainer(dcc);
    this.host1.setCluster(dbCluster);
    this.host2.setCluster(dbCluster);

    Set<DbHost> hosts = Sets.newHashSet(this.host1, this.host2);
    doReturn(hosts).when(dbCluster).getHosts();
    doReturn(this.host1).when(cmfEM).findHostByHostName(this.host1.getHostId());
    doReturn(this.host2).when(cmfEM).findHostByHostName(this.host2.getHostId());
    // The host manager returns an empty config for each host, which is enough for the export view
    // to attach a non-null config.
    doReturn(new ApiConfigList()).when(hmd).getHostConfig(this.host1.getHostId(), DataView.EXPORT);
    doReturn(new ApiConfigList()).when(hmd).getHostConfig(this.host2.getHostId(), DataView.EXPORT);

    Lists.newArrayList();
    List<ApiHost> aHostList = manager.listHosts(clusterName, DataView.EXPORT);
    assertTrue(aHostList.size() == 2);
    // The export view must include config but leave health checks and role refs unset.
    for(ApiHost h: aHostList) {
      assertNotNull("Missing Config in hosts when view = export", h.getConfig());
      assertNull("healthCheck in host when view != Full", h.getHealthChecks());
      assertNull("RoleRefs in host when view != Full", h.getRoleRefs());
    }
  }

  @Test
  public void testListHostsSummary() {
    // The summary view needs only ids and cluster links; no config lookups are stubbed.
    this.host1.setId(1L);
    this.host2.setId(2L);
    this.host1.setCluster(dbCluster);
    this.host2.setCluster(dbCluster);
    Set<DbHost> hosts = Sets.newHashSet(this.host1, this.host2);
    doReturn(hosts).when(dbCluster).getHosts();

    List<ApiHost> aHostList = manager.listHosts(clusterName, DataView.SUMMARY);
    assertTrue(aHostList.size() == 2);
    // Summary must omit config, health checks and role refs, but fill in the cluster ref and tags.
    for(ApiHost h: aHostList) {
      assertNull("Config in hosts when view != export", h.getConfig());
      assertNull("healthCheck in host when view != Full", h.getHealthChecks());
      assertNull("RoleRefs in host when view != Full", h.getRoleRefs());
      assertNotNull("Missing clusterRef when view =summary", h.getClusterRef());
      assertNotNull("Missing Tags when view =summary", h.getTags());
    }
  }

  @Test
  public void testGetServiceTypes() {
    // The registry offers one handler for the cluster's release, so exactly one type name,
    // "service1", is expected.
    ServiceHandler s1 = mock(ServiceHandler.class, "s1");
    when(s1.getServiceType()).thenReturn("service1");
    when(shr.getAllByVersion(release)).thenReturn(ImmutableList.of(s1));

    ApiServiceTypeList list = manager.getServiceTypes(clusterName);
    assertEquals(1, list.size());
    assertEquals("service1", Iterables.getOnlyElement(list.getTypeNames()));
  }

  @Test
  public void testDfsProvider() {
    ServiceHandler s1 = mock(ServiceHandler.class, "s1");
    DbService service = new DbService("test1", s1.getServiceType());
    when(s1.getServiceType()).thenReturn("service1");
    when(s1.supportsConnectorType(DfsConnector.TYPE,
        ConnectorContext.of(service))).thenReturn(true);
    // The registry maps the service to s1 and the entity manager lists it as the cluster's only
    // service, so listDfsServices sees one DFS-capable service.
    when(shr.get(service)).thenReturn(s1);
    when(cmfEM.findServicesInCluster(dbCluster)).thenReturn(ImmutableList.of(service));
    when(cmfEM.findClusterByName(clusterName)).thenReturn(dbCluster);
    // We want to test listDfsServices and not that staleness really gets
    // checked here--that is done elsewhere. So mock this call.
    when(s1.getClientConfigStalenessStatus(service))
      .thenReturn(ConfigStalenessStatus.FRESH);

    // SUMMARY view over a cluster with one DFS-capable service gives a one-element list named
    // "test1".
    ApiServiceList list = manager.listDfsServices(dbCluster.getName(),
      DataView.SUMMARY);
    assertEquals("test1", list.get(0).getName());
    assertEquals(1, list.size());

    // Second service doesn't handle DFS.
    ServiceHandler s2 = mock(ServiceHandler.class, "s1");
    DbService service2 = new DbService("test2", s1.getServiceType());
    when(s2.getServiceType()).thenReturn("service2");
    when(s2.supportsConnectorType(DfsConnector.TYPE,
        ConnectorContext.of(service2))).thenReturn(false);
    when(shr.get(service2)).thenReturn(s2);
    // Re-stubbing replaces the earlier answer, so the cluster now holds both services.
    when(cmfEM.findServicesInCluster(dbCluster)).thenReturn(ImmutableList.of(service, service2));
    when(s2.getClientConfigStalenessStatus(service))
      .thenReturn(ConfigStalenessStatus.FRESH);
    // s2 rejects the DFS connector type, so the list must still contain only "test1".
    list = manager.listDfsServices(dbCluster.getName(), DataView.SUMMARY);
    assertEquals("test1", list.get(0).getName());
    assertEquals(1, list.size());
  }
}
