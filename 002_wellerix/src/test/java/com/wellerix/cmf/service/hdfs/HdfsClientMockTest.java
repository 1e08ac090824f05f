package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhExecutorFactory;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.MockCdhExecutorFactory;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.URI;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/**
 * The baseHdfs and computeHdfs fields are filled by setupMocksForHdfsClient, which each test must
 * call before runTest.
 */
public class HdfsClientMockTest extends MockBaseTest {

  // HDFS service of the base cluster
  DbService baseHdfs;
  // HDFS service of the compute cluster, which depends on baseHdfs through a
  // data context
  DbService computeHdfs;

  /**
   * This test creates the following topographies
   * <ul>
   * <li>base: HDFS, YARN, HIVE and HUE on two hosts, with a NameNode on each
   * host</li>
   * <li>compute: an HDFS service using a data context on the base HDFS,
   * optionally set up for high availability</li>
   * </ul>
   */
  private void setupMocksForHdfsClient(boolean computeHa) throws Exception {
    // The base cluster has NameNodes on host1 and host2, and YARN depends on this HDFS.
    MockTestCluster base = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS", "YARN", "HIVE", "HUE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT)
        .satisfyDependency("yarn1", "hdfs1")
        .hostCount(2).startAllRoles(true).build();

    // The host1 NameNode gets its name directory through its role config group, while the host2
    // NameNode gets it on the role itself; both use "/data/foo".
    createConfig(base.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(base.getRole("hdfs1-host2-NAMENODE"),
        (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    baseHdfs = base.getService("hdfs1");

    // Data context for the compute cluster
    DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc",
        "base", ImmutableSet.of(baseHdfs));

    // Hosts are host[1-4].
    MockTestCluster.Builder builder =
        MockTestCluster.builder(this).cdhVersion(base.getCluster().getCdhVersion())
        .dataContext(dc)
        .services("HDFS")
        .startAllRoles(true);

    if (!computeHa) {
      builder
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT);
    } else {
      // With HA there are four hosts: NameNodes on host1 and host2, JournalNodes on host1 to
      // host3, and DataNodes on host2 to host4.
      builder
        .hostCount(4)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT,
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT);
    }

    MockTestCluster compute = builder.build();

    computeHdfs = compute.getService("hdfs1");

    createConfig(compute.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    if (computeHa) {
      DbRoleConfigGroup nnRcg =
          computeHdfs.getBaseRoleConfigGroup(MockTestCluster.NN_RT);
      createConfig(nnRcg, (ParamSpec) HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
      createConfig(nnRcg, (ParamSpec) HdfsParams.AUTOFAILOVER_ENABLED, Boolean.valueOf(true));
      createConfig(nnRcg, (ParamSpec) HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "qj1");
      DbRoleConfigGroup jnRcg =
          computeHdfs.getBaseRoleConfigGroup(MockTestCluster.JN_RT);
      createConfig(jnRcg, (ParamSpec) HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");
    }

    // Use a mock executor factory.
    CdhExecutorFactory cef = new MockCdhExecutorFactory();
    // sdp is a mock here, so its executor factory has to be stubbed explicitly.
    Mockito.when(sdp.getCdhExecutorFactory()).thenReturn(cef);
  }

  /**
   * Verifies that the client calls go to fs and never to otherFs.
   */
  private void doVerify(HdfsClient client, FileSystem fs, FileSystem otherFs)
      throws IOException {
    // Each client call is followed by a check that otherFs was untouched and a check on fs. The
    // verify counts build up: listStatus is reached by both isEmpty and listPaths, so times(2),
    // and each of the three snapshot calls adds one safeGetDistributedFileSystem call, giving 1,
    // 2, 3.
    client.getFileInfo("/tmp");
    Mockito.verifyZeroInteractions(otherFs);
    Mockito.verify(fs).getFileStatus("/tmp");
    client.exists("/tmp");
    Mockito.verifyZeroInteractions(otherFs);
    Mockito.verify(fs).exists("/tmp");
    client.isEmpty("/tmp");
    Mockito.verifyZeroInteractions(otherFs);
    // isEmpty is expected to list at most one entry from offset 0 instead of the whole directory.
    Mockito.verify(fs).listStatus("/tmp", 0L, 1);
    client.listPaths("/tmp", 0L, 1);
    Mockito.verifyZeroInteractions(otherFs);
    Mockito.verify(fs, Mockito.times(2)).listStatus("/tmp", 0L, 1);
    client.getSnapshottableDirListing();
    Mockito.verifyZeroInteractions(otherFs);
    Mockito.verify(fs).safeGetDistributedFileSystem();
    client.getSnapshotRootDir("/tmp");
    Mockito.verifyZeroInteractions(otherFs);
    Mockito.verify(fs, Mockito.times(2)).safeGetDistributedFileSystem();
    client.listSnapshots("/tmp");
    Mockito.verifyZeroInteractions(otherFs);
    Mockito.verify(fs, Mockito.times(3)).safeGetDistributedFileSystem();
  }

  private void runTest(HdfsTest test, DbService hdfs)  {
    // Both FileSystem mocks get identical stubs, so the only observable difference is which one
    // receives calls.
    CdhHadoopObjectFactory factory = Mockito.mock(CdhHadoopObjectFactory.class);
    // Mocked file systems that will be returned by the Hadoop Object Factory
    FileSystem fs = Mockito.mock(FileSystem.class);
    FileSystem fsUri = Mockito.mock(FileSystem.class);
    final ArgumentCaptor<URI> uriCapturer = ArgumentCaptor.forClass(URI.class);
    try {
      Mockito
          .when(factory.getFileSystem(Mockito.<ImmutableMap<String, String>> anyObject()))
          .thenReturn(fs);
      Mockito.doReturn(Mockito.mock(FileStatus.class)).when(fs)
          .getFileStatus(Mockito.<String> any());
      Mockito.doReturn(true).when(fs).exists(Mockito.<String> any());
      // An empty array makes every listing look like an empty directory for isEmpty and listPaths.
      FileStatus[] empty = new FileStatus[0];
      Mockito.doReturn(empty).when(fs)
          .listStatus(Mockito.anyString(), Mockito.anyLong(), Mockito.anyInt());
      // By default no DistributedFileSystem is available; testSnapshotRootDirIsFsRoot overrides
      // this for fs.
      Mockito.doReturn(null).when(fs).safeGetDistributedFileSystem();

      // Using the captor inside when() matches any URI and records each argument; getValue later
      // returns the most recently captured URI.
      Mockito
          .when(factory.getFileSystem(uriCapturer.capture(),
              Mockito.<ImmutableMap<String, String>> anyObject()))
          .thenReturn(fsUri);
      Mockito.doReturn(Mockito.mock(FileStatus.class)).when(fsUri)
          .getFileStatus(Mockito.<String> any());
      Mockito.doReturn(true).when(fsUri).exists(Mockito.<String> any());
      Mockito
          .doReturn(empty).when(fsUri).listStatus(Mockito.anyString(),
          Mockito.anyLong(), Mockito.anyInt());
      Mockito.doReturn(null).when(fsUri).safeGetDistributedFileSystem();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }

    HdfsClient client = new HdfsClient(sdp, hdfs);
    CdhContext cdhContext =
        AbstractCdhContextTest.mockContext();
    // The mocked context's getHadoopFactory returns the factory whose stubs decide between fs and
    // fsUri.
    Mockito.when(cdhContext.getHadoopFactory()).thenReturn(factory);
    try {
      test.run(factory, fs, fsUri, uriCapturer, client);
    } catch (Exception ex) {
      // Throwables.propagate rethrows unchecked exceptions and assertion errors unchanged and
      // wraps checked ones, so failures inside the test body still fail the test.
      throw Throwables.propagate(ex);
    } finally {
      // Unmocking happens in finally so a failing test does not leave the mocked context in place
      // for later tests.
      AbstractCdhContextTest.unmockContext();
    }
  }

  /** Should use the underlying HDFS FS object since it is the base HDFS */
  @Test
  public void testListHdfsFilesBaseHdfs() throws Exception {
    setupMocksForHdfsClient(false);
    HdfsTest test = new HdfsTest() {
      @Override
      public void run(CdhHadoopObjectFactory factory, FileSystem fs,
          FileSystem fsUri, ArgumentCaptor<URI> uriCapturer, HdfsClient client)
          throws IOException {
        // The base HDFS client uses the no-URI factory method, so all calls must hit fs and none
        // hit fsUri.
        doVerify(client, fs, fsUri);
      }
    };
    runTest(test, baseHdfs);
  }

  @Test
  public void testListHdfsFilesComputeHdfs() throws Exception {
    setupMocksForHdfsClient(false);
    HdfsTest test = new HdfsTest() {
      @Override
      public void run(CdhHadoopObjectFactory factory, FileSystem fs,
          FileSystem fsUri, ArgumentCaptor<URI> uriCapturer, HdfsClient client)
          throws IOException {
        // The arguments are swapped: the compute HDFS client must use the URI-based file system
        // fsUri and never touch fs.
        doVerify(client, fsUri, fs);
        // Check hostname
        Assert.assertEquals("hdfs://localhdfs", uriCapturer.getValue().toString());
      }
    };
    runTest(test, computeHdfs);
  }

  @Test
  public void testListHdfsFilesComputeHdfsHa() throws Exception {
    setupMocksForHdfsClient(true);
    HdfsTest test = new HdfsTest() {
      @Override
      public void run(CdhHadoopObjectFactory factory, FileSystem fs,
          FileSystem fsUri, ArgumentCaptor<URI> uriCapturer, HdfsClient client)
          throws IOException {
        doVerify(client, fsUri, fs);
        // Check nameservice
        Assert.assertEquals("hdfs://ns1", uriCapturer.getValue().toString());
      }
    };
    runTest(test, computeHdfs);
  }

  @Test
  public void testSnapshotRootDirIsFsRoot() throws Exception {
    setupMocksForHdfsClient(false);
    HdfsTest test = new HdfsTest() {
      @Override
      public void run(CdhHadoopObjectFactory factory, FileSystem fs,
          FileSystem fsUri, ArgumentCaptor<URI> uriCapturer, HdfsClient client)
          throws IOException {
        // With "/" snapshottable, every path lies below that snapshot root.
        DistributedFileSystem dfs = Mockito.mock(DistributedFileSystem.class);
        // This replaces the default null stub so the snapshot lookup sees a DistributedFileSystem
        // whose snapshottable listing contains only "/".
        Mockito.doReturn(dfs).when(fs).safeGetDistributedFileSystem();
        Mockito.doReturn(TestUtils.generateSnapshottableDirectoryStatuses(new String[] {"/"}))
            .when(dfs).getSnapshottableDirListing();
        // The path is a nested directory that is not itself snapshottable, so a non-null result
        // means the lookup found "/" as its snapshot root.
        Assert.assertNotNull(client.getSnapshotRootDir("/user/alice"));
      }
    };
    runTest(test, baseHdfs);
  }

  /**
   * A test body receives both file system mocks, the URI captor and the client, and may throw
   * checked exceptions because runTest propagates them.
   */
  private interface HdfsTest {
    public void run(CdhHadoopObjectFactory factory, FileSystem fs,
        FileSystem fsUri, ArgumentCaptor<URI> uriCapturer, HdfsClient client)
            throws Exception;
  }
}
