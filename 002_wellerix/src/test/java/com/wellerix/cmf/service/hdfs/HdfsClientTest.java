/*
 * Exercises HdfsClient's listing, snapshot lookup, file read and file create against a mocked
 * FileSystem rather than a real cluster. Each test builds an HdfsTest callback that stubs the mock
 * and calls the client. runTest supplies a mocked CdhHadoopObjectFactory that hands out that
 * FileSystem for any configuration map and exposes it through a mocked CdhContext. It then runs
 * the callback inside a database transaction against the hdfs1 service created once in
 * beforeClass. The snapshot test keeps the mock in a field so a verification can run after runTest
 * returns.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.anyObject;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.cdh5.hdfs.HdfsSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FSDataInputStream;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HdfsClientTest extends BaseTest {
  /**
   * Set inside the snapshot callback so testListSnapshots can verify calls on the mock after
   * runTest has finished; it holds the mock from the most recent such run.
   */
  private FileSystem mockFsClient = null;
  /**
   * Snapshot path under sn1 that the test stubs as missing; the final verification asserts
   * getFileStatus was never called with it, so the client is required to skip fetching status for
   * a snapshot that lacks the path.
   */
  private String nonExistantDirectorySnapshot = null;

  @BeforeClass
  public static void beforeClass() {
    // Builds one HDFS service, hdfs1, on cluster1 with a NameNode on foo and a SecondaryNameNode
    // and DataNode on bar; runTest looks the service up by that name, and afterClass wipes it once
    // all tests have run.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 1.1.1.2 /default",
            "createcluster cluster1 6",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole snn1 hdfs1 bar SECONDARYNAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_name_dir_list /blah hdfs1 NAMENODE"));
  }

  @AfterClass
  public static void afterClass() {
    BaseTest.cleanDatabase();
  }

  @Test
  public void testListPaths() throws IOException {
    HdfsTest test = new HdfsTest() {
      @Override
      public void run(CdhHadoopObjectFactory factory, FileSystem fsClient, HdfsClient client) throws IOException {
        // Both listStatus stubs return the same 12 statuses, so a limit of 15 yields fewer entries
        // than asked while a limit of 12 yields exactly the limit.
        FileStatus[] partialListing = TestUtils.generateFileStatuses(0, 12);
        // 12 results (less than the ask of 15).
        when(fsClient.listStatus("/", 0L, 15)).thenReturn(partialListing);
        // 12 results (same as the ask of 12).
        when(fsClient.listStatus("/", 0L, 12)).thenReturn(partialListing);

        // Validate the integration against 12 responses.
        validateListPathEntries(client, 0L, 15, 12);
        validateListPathEntries(client, 0L, 12, 12);

        // Validate the handling of invalid arguments.
        try {
          // Limits of 0 and 1001 are expected to be rejected with LIMIT_BOUNDARIES, and a negative
          // offset with its own message; each call sits in its own try so one rejection does not
          // skip the next.
          validateListPathEntries(client, 5L, 0);
        } catch(IllegalArgumentException e) {
          assertEquals(HdfsClient.LIMIT_BOUNDARIES, e.getMessage());
        }

        try {
          validateListPathEntries(client, 5L, 1001);
        } catch(IllegalArgumentException e) {
          assertEquals(HdfsClient.LIMIT_BOUNDARIES, e.getMessage());
        }

        try {
          validateListPathEntries(client, -5L, 5);
        } catch(IllegalArgumentException e) {
          assertEquals("Offset must be positive.", e.getMessage());
        }
      }
    };
    runTest(test);
  }
  /**
   * Expects min(12, limit) entries, since the stubbed listing never holds more than 12; for
   * example a limit of 5 expects 5 and a limit of 1001 expects 12.
   */
  private void validateListPathEntries(HdfsClient client, long offset, int limit) {
    int numEntries = Math.min(12, limit);
    validateListPathEntries(client, offset, limit, numEntries);
  }

  private void validateListPathEntries(HdfsClient client, long offset, int limit, int numEntries) {
    // Each entry's path is expected to be "/" followed by its absolute index, so with offset 0 the
    // entries read "/0" through "/11"; the cast to TestPathImpl assumes the statuses come from
    // TestUtils.
    FileStatus[] entries = client.listPaths("/", offset, limit);
    assertEquals(numEntries, entries.length);
    for (int i = 0; i < numEntries; i++) {
      assertEquals("/" + (offset + i), ((TestUtils.TestPathImpl)entries[i].getPath()).getFullPath());
    }
  }

  @Test
  public void testListSnapshots() throws IOException {
    HdfsTest test = new HdfsTest() {
      @Override
      public void run(CdhHadoopObjectFactory factory, FileSystem fsClient, HdfsClient client) throws IOException {
        // Kept so the never() check after runTest can reach this run's mock.
        mockFsClient = fsClient;

        // Constants for snapshottable directories.
        String[] snapshottablePaths = {"/user", "/data/nn"};
        SnapshottableDirectoryStatus[] sds = TestUtils.generateSnapshottableDirectoryStatuses(snapshottablePaths);

        // Mock the response to get the list of snapshottable directories.
        DistributedFileSystem dfs = mock(DistributedFileSystem.class);
        // Stubs both hops to the snapshottable directory list, the distributed file system and its
        // listing, giving "/user" and "/data/nn" as the snapshot roots.
        when(fsClient.safeGetDistributedFileSystem()).thenReturn(dfs);
        when(dfs.getSnapshottableDirListing()).thenReturn(sds);

        // Constants for "/user" snapshot directory structure.
        String snapshotRootDir = "/user";
        // Snapshots of "/user" live under "/user/.snapshot", so the stubbed listing names
        // "/user/.snapshot/sn1" and "/user/.snapshot/sn2".
        String userSnapshotDir = FilenameUtils.concat(snapshotRootDir, ".snapshot");
        String[] userSnapshotNames = {
            FilenameUtils.concat(userSnapshotDir, "sn1"),
            FilenameUtils.concat(userSnapshotDir, "sn2")};

        // Mock the response to listing preliminary snapshots path info for "/user" directory.
        FileStatus[] partialListing = TestUtils.generateFileStatuses(userSnapshotNames);
        when(fsClient.listStatus(userSnapshotDir)).thenReturn(partialListing);

        // List "/user/alice" snapshots that should contain 'sn1' and 'sn2'.
        String sn1Alice = FilenameUtils.concat(userSnapshotNames[0], "alice");
        // Both snapshots are stubbed to contain alice, so listing "/user/alice" expects sn1 and
        // sn2 with snapshot paths such as "/user/.snapshot/sn1/alice".
        when(fsClient.getFileStatus(sn1Alice)).thenReturn(TestUtils.generateFileStatus(sn1Alice));
        when(fsClient.exists(sn1Alice)).thenReturn(true);

        String sn2Alice = FilenameUtils.concat(userSnapshotNames[1], "alice");
        when(fsClient.getFileStatus(sn2Alice)).thenReturn(TestUtils.generateFileStatus(sn2Alice));
        when(fsClient.exists(sn2Alice)).thenReturn(true);

        validateListSnapshotEntries(client, "/user/alice", userSnapshotNames, "alice");

        // Expect no 'sn1' and 'sn2' snapshots to "/user/alice/mr" since this directory doesn't exist in a snapshot.
        String sn1mr = FilenameUtils.concat(sn1Alice, "mr");
        nonExistantDirectorySnapshot = sn1mr;

        // sn1 is stubbed as lacking alice/mr and its getFileStatus stays unstubbed; sn2's copy is
        // not stubbed yet either, so exists returns Mockito's default false and the listing is
        // expected empty.
        when(fsClient.exists(sn1mr)).thenReturn(false);

        validateListSnapshotEntries(client, "/user/alice/mr", ArrayUtils.EMPTY_STRING_ARRAY,
            "alice/mr");

        // Expect 'sn2' snapshot for "/user/alice/mr" since it contains this directory.
        String sn2mr = FilenameUtils.concat(sn2Alice, "mr");
        when(fsClient.getFileStatus(sn2mr)).thenReturn(TestUtils.generateFileStatus(sn2mr));
        when(fsClient.exists(sn2mr)).thenReturn(true);

        // Once sn2 is stubbed to contain alice/mr only sn2 is expected; subarray(1, 2) keeps just
        // "/user/.snapshot/sn2", and the cast holds because commons-lang builds the result with
        // the input's String component type.
        validateListSnapshotEntries(client, "/user/alice/mr", (String[]) ArrayUtils.subarray(userSnapshotNames, 1, 2),
            "alice/mr");

        // Validate the handling of invalid arguments.
        assertTrue(ArrayUtils.isEmpty(client.listSnapshots("nonexistent")));
        assertTrue(ArrayUtils.isEmpty(client.listSnapshots("/user/bob")));
      }
    };
    runTest(test);
    // Runs after the callback so the calls recorded over the whole run are checked.
    verify(mockFsClient, never()).getFileStatus(nonExistantDirectorySnapshot);
  }

  private void validateListSnapshotEntries(
      HdfsClient client,
      String path,
      String[] snapshotNames,
      String snapshotChildPath) {
    // Compares the entry count with the expected names, then checks entries[0] against the first
    // expected snapshot: its name is the last path segment such as sn1, its path is the requested
    // path, and its snapshot path appends snapshotChildPath to the snapshot directory.
    HdfsSnapshotDescriptor[] entries = client.listSnapshots(path);
    assertEquals(snapshotNames.length, entries.length);
    for (int i = 0; i < snapshotNames.length; i++) {
      assertEquals(FilenameUtils.getName(snapshotNames[0]), entries[0].getName());
      assertEquals(path, entries[0].getPath());
      assertEquals(FilenameUtils.concat(snapshotNames[0], snapshotChildPath), entries[0].getSnapshotPath());
    }
  }

  /**
   * Java requires every platform to support UTF-8, so the catch branch is not expected to run;
   * with assertions disabled it falls through to return null.
   */
  private static byte[] string2Bytes(String s) {
    try {
      return s.getBytes("UTF8");
    } catch (UnsupportedEncodingException e) {
      assert false : "UTF8 encoding is not supported ";
    }
    return null;
  }

  @Test
  public void testReadFile() throws IOException {
    HdfsTest test = new HdfsTest() {
      @Override
      public void run(CdhHadoopObjectFactory factory, FileSystem fsClient, HdfsClient client) throws IOException {
        // Create a fake input stream - just for test purpose
        FSDataInputStream fsDataInputStream = mock(FSDataInputStream.class);
        // Create a fake FileStatus object
        FileStatus fileStatus = mock(FileStatus.class);
        // A 4095-byte regular file must be readable and a 4097-byte one rejected, so the client's
        // size limit lies between these two values.
        when(fileStatus.isDir()).thenReturn(false);
        when(fileStatus.getLen()).thenReturn(4095L); // 2^12 - 1

        String testFile = "abc";
        when(fsClient.open(testFile)).thenReturn(fsDataInputStream);
        when(fsClient.exists(testFile)).thenReturn(true);
        when(fsClient.getFileStatus(testFile)).thenReturn(fileStatus);
        // Once the mock file mark is set up, try to read it
        client.readFile(testFile);
        // There is the file whose size is over 4K and will throw IllegalArgumentException if to be read
        when(fileStatus.getLen()).thenReturn(4097L);
        // Re-stubbing getLen on the same mock changes only the length seen by this readFile; the
        // open, exists and isDir stubs stay in place.
        try {
          client.readFile(testFile);
          fail("IllegalArgumentException not thrown as expected although the file is large");
        } catch (IllegalArgumentException iae) {
          // expected
        }
      }
    };
    runTest(test);
  }

  @Test
  public void testCreateFile() throws IOException {
    HdfsTest test = new HdfsTest() {
      @Override
      public void run(CdhHadoopObjectFactory factory, FileSystem fsClient, HdfsClient client) throws IOException {
        byte[] payload = "test".getBytes();
        // A real temporary file backs the stream that create returns, so the client has somewhere
        // to write the payload; the finally block closes and deletes it.
        File fsFile = new File("/tmp/testCreateFile");
        OutputStream fos = new FileOutputStream(fsFile);
        try {
          when(fsClient.create("/tmp/test", false)).thenReturn(fos);
          assertEquals("CREATED", client.createFile("/tmp/test", payload));
          // exists and getFileStatus are stubbed only after the first call, so that call sees
          // Mockito's default false and reports CREATED, while the second sees an existing file
          // status and must report FILE_EXISTS.
          when(fsClient.exists("/tmp/test")).thenReturn(true);
          FileStatus fs = new FileStatus(0L, false, 0, 0L, 0L, 0L, null, null, null, null);
          when(fsClient.getFileStatus("/tmp/test")).thenReturn(fs);
          assertEquals("FILE_EXISTS", client.createFile("/tmp/test", payload));
        } finally {
          fos.close();
          fsFile.delete();
        }
      }
    };
    runTest(test);
  }

  /**
   * Callback each test passes to runTest; it receives the mocked factory and FileSystem together
   * with a client bound to hdfs1, and may throw any exception.
   */
  private interface HdfsTest {
    void run(CdhHadoopObjectFactory factory, FileSystem fsClient, HdfsClient client) throws Exception;
  }

  private void runTest(final HdfsTest test) {
    final CdhHadoopObjectFactory factory = mock(CdhHadoopObjectFactory.class);
    final FileSystem fsClient = mock(FileSystem.class);

    try {
      // Any ImmutableMap argument returns the same FileSystem mock, so whatever configuration the
      // client passes reaches the callback's stubs; the try exists only because getFileSystem
      // declares IOException.
      when(factory.getFileSystem((ImmutableMap) anyObject())).thenReturn(fsClient);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");
        HdfsClient client = new HdfsClient(sdp, service);
        // The mocked context's Hadoop factory is the mock above; unmockContext runs in finally so
        // a failing test does not leave the mocked context in place for later tests.
        CdhContext cdhContext = AbstractCdhContextTest.mockContext();
        when(cdhContext.getHadoopFactory()).thenReturn(factory);
        try {
          test.run(factory, fsClient, client);
        } catch (Exception e) {
          // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones in
          // RuntimeException, since this run method declares none.
          throw Throwables.propagate(e);
        } finally {
          AbstractCdhContextTest.unmockContext();
        }
      }
    });
  }
}
