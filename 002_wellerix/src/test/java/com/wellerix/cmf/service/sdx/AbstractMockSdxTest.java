/*
 * Base class for tests that build a mocked data-lake cluster ("sdx") and then a workload cluster
 * attached to it through a remote data context. createSdx builds the lake, sets the configs it
 * needs, registers a data context named "sdx" and creates the DAO. createDistrox and
 * createEmptyDistrox then tear the lake down with deleteSdx, recreate its entities from an
 * ApiRemoteDataContext via createRDCAndUpdateMocks, and point the mocked entity manager at the
 * resulting data context. The mocked entity manager and operations manager are shared state, so
 * each step re-stubs them to match the entities that currently exist, and the DAO must exist
 * before either distrox method runs.
 */
package com.wellerix.cmf.service.sdx;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBMASTER_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBRS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPALAD_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPCATALOG_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPSTATESTORE_RT;
import static com.wellerix.server.cmf.MockTestCluster.JN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.SNN_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKFC_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import com.wellerix.api.dao.DataContextManagerDao;
import com.wellerix.api.dao.impl.DataContextManagerDaoImpl;
import com.wellerix.api.model.ApiRemoteDataContext;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbCommandDao2;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.mockito.Mockito;
import org.mockito.internal.progress.IOngoingStubbing;
import org.mockito.internal.progress.ThreadSafeMockingProgress;
import org.springframework.test.util.ReflectionTestUtils;

public class AbstractMockSdxTest extends AbstractMockBaseTest {
  private DbService hive;
  private DbService hdfs;
  protected DataContextManagerDao dao;

  /**
   * Parcel caching is switched off before the shared mock environment is set up with the bundles
   * found under target/classes/csd.
   */
  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  protected MockTestCluster createSdx(Release RELEASE) {
    // Ids are reset first so that each lake is built with ids that restart from the beginning.
    MockTestCluster.resetIds();

    MockTestCluster sdxCluster = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(RELEASE)
        .services("HDFS", "ZOOKEEPER", "HIVE", "KAFKA", "HBASE", "RANGER", "SOLR", "ATLAS", "KNOX", "AWS_S3")
        .roles("hdfs1", "host1", NN_RT, JN_RT, ZKFC_RT)
        .roles("hdfs1", "host2", NN_RT, JN_RT, ZKFC_RT, DN_RT)
        .roles("hdfs1", "host3", JN_RT, DN_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("zookeeper1", "host2", ZKSERVER_RT)
        .roles("zookeeper1", "host3", ZKSERVER_RT)
        .roles("hive1", "host2", HMS_RT)
        .roles("hive1", "host4", HMS_RT)
        .roles("kafka1", "host2", "KAFKA_BROKER")
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .roles("ranger1", "host2", "RANGER_USERSYNC")
        .roles("ranger1", "host2", "RANGER_TAGSYNC")
        .roles("solr1", "host1", SOLRSERVER_RT)
        .roles("atlas1", "host2", "ATLAS_SERVER")
        .roles("atlas1", "host2", "GATEWAY")
        .roles("hbase1", "host1", HBMASTER_RT)
        .roles("hbase1", "host2", HBRS_RT)
        .roles("knox1", "host2", "IDBROKER")
        .build();

    // The hdfs and hive fields are overwritten again when a workload cluster is built, so they
    // always hold the most recently built cluster's services.
    hdfs = sdxCluster.getService("hdfs1");
    hive = sdxCluster.getService("hive1");

    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList.of(
        new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));

    createConfigUnsafe(sdxCluster.getRole("atlas1",
        "host2", "ATLAS_SERVER"), "atlas_kafka_bootstrap_servers", "kaka-1.server.com");
    createConfigUnsafe(sdxCluster.getRole("atlas1",
        "host2", "ATLAS_SERVER"), "ssl_enabled", "false");

    DbService hbase = sdxCluster.getService("hbase1");
    createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true);
    createConfig(hbase, HbaseParams.ATLAS, null);

    createConfigUnsafe(sdxCluster.getService("atlas1"), "hbase_service", hbase.getName());
    createConfigUnsafe(sdxCluster.getRole("ranger1", "host2", "RANGER_ADMIN"), "ssl_enabled", "false");

    DbService solr = sdxCluster.getService("solr1");
    createConfig(solr, SolrParams.RANGER_AUTHORIZATION_ENABLE, true);
    createConfig(solr, SolrParams.RANGER, null);

    createConfigUnsafe(sdxCluster.getService("ranger1"), "solr_service", solr.getName());

    createConfigUnsafe(sdxCluster.getService("ranger1"),
        FirstPartyCsdServiceTypes.RoleTypes.RANGER_HDFS_AUDIT_URL.getTemplateName(), "s3a://mybank/division9/group8/audits");

    ImmutableList.Builder baseServices = ImmutableList.builder();
    String clusterName = sdxCluster.getCluster().getName();
    baseServices.add(new ApiServiceRef(clusterName, hive.getName()));
    baseServices.add(new ApiServiceRef(clusterName, hdfs.getName()));
    baseServices.add(new ApiServiceRef(clusterName, sdxCluster.getService("ranger1").getName()));
    baseServices.add(new ApiServiceRef(clusterName, sdxCluster.getService("atlas1").getName()));
    // The data context is built from four base services (hive, hdfs, ranger and atlas), and the
    // mock is then stubbed so that lookups by its name return it.
    DbDataContext context = operationsManager.createDataContext(em, "sdx", "sdx", null, sdxCluster.getCluster(), baseServices.build());
    Mockito.when(em.findDataContextByName(context.getName())).thenReturn(context);

    DbCommandDao2 commandDao2 = mock(DbCommandDao2.class);
    Mockito.when(em.getCommandDao()).thenReturn(commandDao2);

    // Each ZooKeeper server gets a distinct SERVER_ID in iteration order; with the three servers
    // on host1 to host3, the ids are 1, 2 and 3.
    long zkid = 1L;
    for (DbRole server : sdxCluster.getService("zookeeper1").getRolesWithType(ZKSERVER_RT)) {
      createConfig(server, ZooKeeperParams.SERVER_ID, zkid++);
    }
    // The DAO is created last, after em and operationsManager are stubbed, because it is wired to
    // those same objects.
    dao = createDaoMgr();
    return sdxCluster;
  }


  protected void fixDataContext(String name) {
    // fix fetch cluster
    DbDataContext dataContext = em.findDataContextByName(name);
    Assert.assertNotNull(dataContext);
    Mockito.when(em.findAllProxyClusters()).thenReturn(ImmutableList.of(
        dataContext.getBaseClusters().stream().findFirst().get()));

  }


  /**
   * Static, so entity ids keep increasing across every call and test in the same class loader; the
   * first entity created gets 3001.
   */
  static long entityIdCounter = 3000;

  /**
   * Each create call on operationsManager is stubbed to run the real method, give the new entity
   * the next id and record it. After the DAO builds the remote data context, the recorded
   * clusters, services and roles are replayed through the on*Created hooks, so the mocks then know
   * about them. The hooks run in a fixed order: clusters, then services, then roles.
   */
  protected void createRDCAndUpdateMocks(ApiRemoteDataContext c) {
    List<DbCluster> createdClusters = Lists.newArrayList();
    List<DbService> createdServices = Lists.newArrayList();
    List<DbRole> createdRoles = Lists.newArrayList();

    final ThreadSafeMockingProgress progress = new ThreadSafeMockingProgress();
    // The catch only satisfies the checked exception declared by createCluster. On a doAnswer
    // stub, this call only registers the stub.
    try {
      doAnswer(invocation -> {
        DbCluster cluster1 = (DbCluster) invocation.callRealMethod();
        cluster1.setId(++entityIdCounter);
        createdClusters.add(cluster1);
        return cluster1;
      }).when(operationsManager)
          .createCluster(any(CmfEntityManager.class), anyString(), any(Release.class));
    } catch (VersionChangeException e) {
      // ignored
    }

    doAnswer(invocation -> {
      DbService service1 = (DbService) invocation.callRealMethod();
      service1.setId(++entityIdCounter);
      createdServices.add(service1);
      return service1;
    }).when(operationsManager).createService(
        any(CmfEntityManager.class), any(DbCluster.class),
        anyString(), anyString());

    doAnswer(invocation -> {
      DbRole role1 = (DbRole) invocation.callRealMethod();
      role1.setId(++entityIdCounter);
      createdRoles.add(role1);
      return role1;
    }).when(operationsManager).createRole(eq(em), anyString(), anyString(), anyString(), anyBoolean());

    doAnswer(invocation -> {
      // The deleted service's id is returned as the mocked deleteService result.
      DbService service1 = invocation.getArgumentAt(0, DbService.class);
      // keep the pending stubbing intact while deleteService does its own stubbing
      IOngoingStubbing stubbing = progress.pullOngoingStubbing();
      long id = deleteService(service1);
      progress.reportOngoingStubbing(stubbing);
      return id;
    }).when(em).deleteService(any(DbService.class));

    dao.createRemoteDataContext(c);
    createdClusters.forEach(cluster1 -> onClusterCreated(cluster1));
    createdServices.forEach(service1 -> onServiceCreated(service1));
    createdRoles.forEach(role1 -> onRoleCreated(role1, true));
  }

  protected MockTestCluster createDistrox(ApiRemoteDataContext c, Release RELEASE) {
    // The lake is deleted first so that createRDCAndUpdateMocks can recreate its entities from the
    // remote context.
    deleteSdx();

    createRDCAndUpdateMocks(c);

    DbDataContext dataContext = em.findDataContextByName(c.getEndPointId());
    Assert.assertNotNull(dataContext);

    // fix fetch cluster
    Mockito.when(em.findAllProxyClusters()).thenReturn(ImmutableList.of(
        dataContext.getBaseClusters().stream().findFirst().get()));

    fixDataContext(c.getEndPointId());
    // These counts refer to the passed context: four base services and seven endpoints.
    Assert.assertEquals(4, dataContext.getBaseServices().size());
    Assert.assertEquals(7, c.getEndpoints().size());

    MockTestCluster wlc = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .hostCount(3)
        .services("HDFS", "IMPALA", "HIVE", "ZOOKEEPER", "KNOX")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("hdfs1", "host2", SNN_RT, DN_RT)
        .roles("impala1", "host1", IMPALAD_RT, IMPSTATESTORE_RT)
        .roles("impala1", "host2", IMPALAD_RT)
        .roles("impala1", "host3", IMPALAD_RT, IMPCATALOG_RT)
        .roles("hive1", "host1", HS2_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("knox1", "host1", "KNOX_GATEWAY")
        .dataContext(dataContext)
        .build();

    hdfs = wlc.getService("hdfs1");
    hive = wlc.getService("hive1");

    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList.of(new PrefixedPathListParamSpec
        .PrefixAndPath("", "/dfs/data/dir")));
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));
    // get() throws NoSuchElementException if the workload cluster has no DATA_CONTEXT_CONNECTOR
    // service. Both the RANGER and ATLAS configs of hive point at that same connector service.
    createConfig(hive, HiveParams.RANGER, wlc.getAllServices() //
        .stream() //
        .filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")) //
        .findFirst() //
        .get());
    createConfig(hive, HiveParams.ATLAS, wlc.getAllServices() //
        .stream() //
        .filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")) //
        .findFirst() //
        .get());
    return wlc;
  }

  protected MockTestCluster.Builder createEmptyDistrox(MockTestCluster sdxCluster, Release RELEASE) {
    // The remote context is read while the lake still exists, because deleteSdx makes the "sdx"
    // lookup return null.
    ApiRemoteDataContext c = dao.readRemoteDataContextByCluster(sdxCluster.getCluster().getName());
    deleteSdx();

    createRDCAndUpdateMocks(c);

    DbDataContext dataContext = em.findDataContextByName(c.getEndPointId());
    Assert.assertNotNull(dataContext);

    // fix fetch cluster
    Mockito.when(em.findAllProxyClusters()).thenReturn(ImmutableList.of(
        dataContext.getBaseClusters().stream().findFirst().get()));

    fixDataContext(c.getEndPointId());


    // The builder is returned unbuilt and already tied to the data context, so the caller adds
    // services and roles before calling build.
    return MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .dataContext(dataContext);
  }

  protected DataContextManagerDao createDaoMgr() {
    // With CALLS_REAL_METHODS, the real DAO code runs, but no constructor is invoked. Its
    // collaborators are injected by reflection as this test's em, shr and operationsManager.
    DataContextManagerDaoImpl dao = mock(DataContextManagerDaoImpl.class, Mockito.CALLS_REAL_METHODS);
    ReflectionTestUtils.setField(dao, "cmfEM", em);
    ReflectionTestUtils.setField(dao, "serviceHandlerRegistry", shr);
    ReflectionTestUtils.setField(dao, "operationsManager", operationsManager);
    return dao;
  }


  protected void deleteSdx() {
    // Teardown runs in the order roles, then clusters, then hosts. Each host is stubbed to have no
    // roles and to be missing from lookups by host id before operationsManager deletes it.
    Mockito.when(em.findDataContextByName("sdx")).thenReturn(null);
    for (DbRole role : em.findAllRoles()) {
      deleteRole(role);
    }
    deleteAllClusters();
    for (DbHost host : em.findAllHosts()) {
      Mockito.when(host.getRoles()).thenReturn(ImmutableSet.of());
      Mockito.when(em.findHostByHostId(host.getHostId())).thenReturn(null);
      operationsManager.deleteHost(em, host);
    }
  }
}
