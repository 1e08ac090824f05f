package com.wellerix.api.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhExecutorFactory;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FsPermission;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.HdfsClient;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.mockito.Mockito;

public class ServiceManagerDaoImplTest extends MockBaseTest {

  /**
   * Spy created by setupMocksForHdfsClient; it stays null until that method has run.
   */
  ServiceManagerDaoImpl serviceManagerDao;
  DbService baseHdfs;
  DbService computeHdfs;

  /**
   * With computeHa false, the compute HDFS has one host and one NameNode. With true, it has four
   * hosts, two NameNodes, three JournalNodes and the nameservice "ns1", which the HA tests expect
   * as the authority of the rewritten path.
   */
  private void setupMocksForHdfsClient(boolean computeHa) throws Exception {
    // Base cluster where hdfs1 has NameNodes on host1 and host2. yarn1 is made to depend on hdfs1.
    MockTestCluster base = MockTestCluster.builder(this)
                                          .cdhVersion(CdhReleases.CDH6_2_0)
                                          .services("HDFS", "YARN", "HIVE", "HUE")
                                          .roles("hdfs1", "host1", MockTestCluster.NN_RT,
                                                 MockTestCluster.DN_RT)
                                          .roles("yarn1", "host1", MockTestCluster.JHS_RT,
                                                 MockTestCluster.RM_RT)
                                          .roles("hdfs1", "host2", MockTestCluster.NN_RT)
                                          .satisfyDependency("yarn1", "hdfs1")
                                          .hostCount(2)
                                          .startAllRoles(true)
                                          .build();
    // The name directory list is set on host1's role config group but directly on host2's NameNode
    // role, so each route of setting config is exercised.
    createConfig(base.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
                 HdfsParams.DFS_NAME_DIR_LIST,
                 ImmutableList.of("/data/foo"));
    createConfig(base.getRole("hdfs1-host2-NAMENODE"),
                 HdfsParams.DFS_NAME_DIR_LIST,
                 ImmutableList.of("/data/foo"));
    baseHdfs = base.getService("hdfs1");

    DbDataContext dc =
       DbDataContext.createDbDataContextFrom("dc", "dc", "base", ImmutableSet.of(baseHdfs));

    MockTestCluster.Builder computeBuilder = MockTestCluster.builder(this)
                                                  .cdhVersion(base.getCluster().getCdhVersion())
                                                  .dataContext(dc)
                                                  .services("HDFS")
                                                  .startAllRoles(true);

    if (!computeHa) {
      computeBuilder.hostCount(1)
                    .roles("hdfs1", "host1", MockTestCluster.NN_RT);
    } else {
      computeBuilder.hostCount(4)
                    .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT)
                    .roles("hdfs1", "host2", MockTestCluster.NN_RT,
                           MockTestCluster.JN_RT, MockTestCluster.DN_RT)
                    .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
                    .roles("hdfs1", "host4", MockTestCluster.DN_RT);
    }
    MockTestCluster compute = computeBuilder.build();
    computeHdfs = compute.getService("hdfs1");

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
                 HdfsParams.DFS_NAME_DIR_LIST,
                 ImmutableList.of("/data/foo"));

    // HA settings go on the base role config groups of the NameNode and JournalNode role types,
    // not on single roles.
    if (computeHa) {
      // HA configs
      DbRoleConfigGroup nnRcg = computeHdfs.getBaseRoleConfigGroup(MockTestCluster.NN_RT);
      createConfig(nnRcg,
                   HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE,
                   "ns1");
      createConfig(nnRcg,
                   HdfsParams.AUTOFAILOVER_ENABLED,
                   true);
      createConfig(nnRcg,
                   HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME,
                   "qj1");
      DbRoleConfigGroup jnRcg = computeHdfs.getBaseRoleConfigGroup(MockTestCluster.JN_RT);
      createConfig(jnRcg, HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");
    }

    // Built with null constructor arguments and its dependencies assigned field by field. It is a
    // spy so that newHdfsClient can be stubbed while listHdfsFiles, getHdfsFileInfo and
    // createService run their real code.
    serviceManagerDao = spy(new ServiceManagerDaoImpl(null, null));
    serviceManagerDao.cmfEM = em;
    serviceManagerDao.sdp = sdp;
    serviceManagerDao.serviceHandlerRegistry = sdp.getServiceHandlerRegistry();
    serviceManagerDao.modelFactory = mock(ApiModelFactory.class);
    serviceManagerDao.operationsManager = operationsManager;

    // The executor factory returns a mock executor for CDH6 with any other arguments. Mixing eq
    // with any is needed because Mockito requires every argument to be a matcher once one is.
    CdhExecutorFactory cef = mock(CdhExecutorFactory.class);
    CdhExecutor ce = mock(CdhExecutor.class);
    when(cef.createExecutor(eq(CdhVersion.CDH6),
                            any(HadoopConfiguration.class),
                            any(String.class),
                            any(byte[].class),
                            any(int.class))).thenReturn(ce);

    when(sdp.getCdhExecutorFactory()).thenReturn(cef);
  }

  /**
   * HdfsClient subclass that records the path passed to listPaths and getFileInfo. It fails the
   * test if either is called twice on the same instance, so the recorded path is the one from the
   * only call.
   */
  class MockHdfsClient extends HdfsClient {
    private String pathListPaths;
    private String pathGetFileInfo;

    public MockHdfsClient(ServiceDataProvider sdp, DbService hdfsService) {
      super(sdp, hdfsService);
    }

    @Override
    public FileStatus[] listPaths(String path, long offset, int limit) {
      assertNull("Path is already set. listPaths() should only be called once.  ",
                 pathListPaths);
      pathListPaths = path;
      // An empty listing keeps the DAO from needing any FileStatus details on this path.
      return new FileStatus[0];
    }

    @Override
    public FileStatus getFileInfo(String path) {
      assertNull("Path is already set. getFileInfo() should only be called once.  ",
                 pathGetFileInfo);
      pathGetFileInfo = path;
      // Builds a mocked FileStatus whose path, length, replication, block size, times, permission,
      // owner and group all return fixed values, so the DAO can read each field of the result.
      FileStatus fs = mock(FileStatus.class);
      URI mockUri = URI.create("file:///tmp");
      com.wellerix.cmf.cdhclient.common.hdfs.Path mockPath =
        mock(com.wellerix.cmf.cdhclient.common.hdfs.Path.class);
      doReturn(mockUri).when(mockPath).toUri();
      doReturn(mockPath).when(fs).getPath();
      doReturn(999L).when(fs).getLen();
      doReturn(false).when(fs).isDir();
      doReturn(new Short((short) 3)).when(fs).getReplication();
      doReturn(1024L).when(fs).getBlockSize();
      doReturn(System.currentTimeMillis()).when(fs).getModificationTime();
      doReturn(System.currentTimeMillis()).when(fs).getAccessTime();

      FsPermission mockPermission = mock(FsPermission.class);
      doReturn(new Short((short) 511)).when(mockPermission).toShort();
      doReturn(mockPermission).when(fs).getPermission();
      doReturn("owner").when(fs).getOwner();
      doReturn("group").when(fs).getGroup();

      return fs;
    }

    public String getPathListPaths() {
      return pathListPaths;
    }

    public String getPathGetFileInfo() {
      return pathGetFileInfo;
    }
  }

  /**
   * Runs listHdfsFiles and asserts that it reached the client's listPaths with expectedPath and
   * never called getFileInfo.
   */
  private void testListHdfs(DbService hdfs, String path, String expectedPath) throws Exception {
    MockHdfsClient mockHdfsClient = new MockHdfsClient(sdp, hdfs);
    // doReturn is used on the spy because when(...) would call the real newHdfsClient while
    // stubbing.
    doReturn(mockHdfsClient).when(serviceManagerDao).newHdfsClient(sdp, hdfs);

    // Offset 0 and limit 1; the mock ignores both and records only the path.
    serviceManagerDao.listHdfsFiles(hdfs.getCluster().getName(), hdfs.getName(), path, 0, 1);
    assertEquals(expectedPath, mockHdfsClient.getPathListPaths());
    assertNull(mockHdfsClient.getPathGetFileInfo());
  }

  /**
   * Mirror of testListHdfs for getHdfsFileInfo. It asserts that only getFileInfo was called, and
   * with expectedPath.
   */
  private void testGetHdfsFileInfo(DbService hdfs, String path, String expectedPath)
      throws Exception {
    MockHdfsClient mockHdfsClient = new MockHdfsClient(sdp, hdfs);
    doReturn(mockHdfsClient).when(serviceManagerDao).newHdfsClient(sdp, hdfs);

    serviceManagerDao.getHdfsFileInfo(hdfs.getCluster().getName(), hdfs.getName(), path);
    assertEquals(expectedPath, mockHdfsClient.getPathGetFileInfo());
    assertNull(mockHdfsClient.getPathListPaths());
  }

  @Test
  public void testListHdfsFilesBaseHdfs() throws Exception {
    setupMocksForHdfsClient(false);
    // For the base cluster the path "/tmp" reaches the client unchanged.
    testListHdfs(baseHdfs, "/tmp", "/tmp");
  }

  @Test
  public void testListHdfsFilesComputeHdfs() throws Exception {
    setupMocksForHdfsClient(false);
    testListHdfs(computeHdfs, "/tmp", "hdfs://localhdfs/tmp");
  }

  @Test
  public void testListHdfsFilesComputeHdfsHa() throws Exception {
    setupMocksForHdfsClient(true);
    testListHdfs(computeHdfs, "/tmp", "hdfs://ns1/tmp");
  }

  @Test
  public void testGetHdfsFileInfoBaseHdfs() throws Exception {
    setupMocksForHdfsClient(false);
    testGetHdfsFileInfo(baseHdfs, "/tmp", "/tmp");
  }

  @Test
  public void testGetHdfsFileInfoComputeHdfs() throws Exception {
    setupMocksForHdfsClient(false);
    testGetHdfsFileInfo(computeHdfs, "/tmp", "hdfs://localhdfs/tmp");
  }

  @Test
  public void testGetHdfsFileInfoComputeHdfsHa() throws Exception {
    setupMocksForHdfsClient(true);
    testGetHdfsFileInfo(computeHdfs, "/tmp", "hdfs://ns1/tmp");
  }

  @Test
  public void testAddHBaseToRemote() throws Exception {
    // Stubs the current entity manager's SCM config provider so that its configs map holds
    // cdp_environment set to PUBLIC_CLOUD and its container type reads as SCM.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbConfigContainerConfigProvider conf = mock(DbConfigContainerConfigProvider.class);
    Map<String, String> mapForMock = new HashMap<>();
    mapForMock.put("cdp_environment","PUBLIC_CLOUD");
    when(conf.getConfigContainerConfigsMap()).thenReturn(mapForMock);
    DbConfigContainer mockContainer = mock(DbConfigContainer.class);
    when(mockContainer.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.SCM);
    when(conf.getConfigContainer()).thenReturn(mockContainer);
    when(cmfEM.getScmConfigProvider()).thenReturn(conf);

    // Must run before baseHdfs and computeHdfs are read below, since this call assigns them.
    setupMocksForHdfsClient(false);
    DbCluster baseCluster = baseHdfs.getCluster();
    // Marks the base cluster as a proxy cluster, both through isProxy and through its cluster
    // type.
    Mockito.when(baseCluster.isProxy()).thenReturn(true);
    Mockito.when(baseCluster.getClusterType()).thenReturn(ClusterType.PROXY_CLUSTER);

    DbCluster computeCluster =  computeHdfs.getCluster();
    String computeClusterName = computeCluster.getName();
    ApiService apiHBase = new ApiService();
    apiHBase.setName("hbase-name");
    // HBase is added to the compute cluster, whose data context points at the proxied base HDFS.
    serviceManagerDao.createService(computeClusterName, "HBASE", apiHBase);
    // Passes only if the DAO calls the operations manager with this entity manager, the compute
    // cluster, the name and type given, and null as the last argument.
    Mockito.verify(operationsManager).createService(eq(em), eq(computeCluster), eq("hbase-name"),
        eq("HBASE"), eq(null));
  }

}
