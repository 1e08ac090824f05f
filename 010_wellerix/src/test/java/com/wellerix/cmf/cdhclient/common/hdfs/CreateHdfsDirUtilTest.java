/*
 * Tests CreateHdfsDirUtil's command-line parsing and its directory-creation run against a mocked
 * Hadoop layer. Before each test, setupMocks wires a mocked context, object factory, file system
 * and file status, and every path counts as existing unless it ends in "not-exists". Each run test
 * spies on a fresh util, swaps in a mocked executor factory (and, in all but one test, an empty
 * config-file list), parses arguments and calls runCreateDirectory. Results are checked by
 * capturing the paths, owners and permissions passed to mkdirs, setOwner and setPermission on the
 * one shared file system mock.
 */
package com.wellerix.cmf.cdhclient.common.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyInt;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Matchers.anyShort;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.CdhExecutorFactory;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.Configuration;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

/**
 * JUnit builds a new instance for each test method, so the captor and mock fields below start
 * fresh every test.
 */
@RunWith(MockitoJUnitRunner.class)
public class CreateHdfsDirUtilTest {
  /**
   * A captor keeps every value from each verify that uses it within one test, and getValue returns
   * the last one, so a test that verifies twice sees values from both runs.
   */
  ArgumentCaptor<String> mkdirsDirectoryArgCaptor = ArgumentCaptor
      .forClass(String.class);
  ArgumentCaptor<String> setOwnerDirectoryArgCaptor = ArgumentCaptor
      .forClass(String.class);
  ArgumentCaptor<String> setOwnerArgCaptor = ArgumentCaptor
      .forClass(String.class);
  ArgumentCaptor<String> setOwnerGroupArgCaptor = ArgumentCaptor
      .forClass(String.class);
  ArgumentCaptor<String> setPermissionDirectoryArgCaptor = ArgumentCaptor
      .forClass(String.class);
  /**
   * The captured permissions are checked through toShort against octal int literals.
   */
  ArgumentCaptor<FsPermission> setPermissionFsPermissionArgCaptor = ArgumentCaptor
      .forClass(FsPermission.class);

  private CdhHadoopObjectFactory factory;
  private CdhContext cdhContext;

  /**
   * The same mock is returned for both getFileSystem overloads, so local and URI-based lookups are
   * verified on one object.
   */
  private FileSystem fileSystem;
  private FileStatus fileStatus;
  /**
   * This is the permission that fileStatus reports for any path; the already-exists tests replace
   * it to make the existing directory look a given way.
   */
  private FsPermission perm;

  /**
   * Each case uses a new util, so no parsed state carries between cases; a false return means the
   * arguments were rejected.
   */
  @Test
  public void testCommandParsing() {
    // A flag given with no value after it must be rejected.
    boolean ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--mgmt_home" });
    Assert.assertFalse("Should have failed, no --mgmt_home arg", ok);

    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--cdh_version" });
    Assert.assertFalse("Should have failed, no --cdh_version arg", ok);

    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--conf_dir" });
    Assert.assertFalse("Should have failed, no --conf_dir arg", ok);

    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--retry_timeout" });
    Assert.assertFalse("Should have failed, no --retry_timeout arg", ok);

    // The flag has a value here, but one that is not an integer.
    ok = new CreateHdfsDirUtil().parseArgs(new String[] {
        "--retry_timeout", "foo" });
    Assert.assertFalse("Should have failed, --retry_timeout arg not integer", ok);

    // Five positional arguments is one more than the four accepted (directory, user, group,
    // permission).
    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "foo", "foo", "foo",
        "foo", "bar" });
    Assert.assertFalse("Should have failed, extra parameters", ok);

    ok = new CreateHdfsDirUtil().parseArgs(new String[] {});
    Assert.assertFalse(
        "Should have failed, required parameter --mgmt_home not provided", ok);

    // From here, each case adds one required piece, and each is expected to fail on the next item
    // still missing.
    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--mgmt_home", "/tmp" });
    Assert.assertFalse(
        "Should have failed, required parameter --cdh_version not provided", ok);

    // Version 3 is rejected, so version 5 is used in every later case.
    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--mgmt_home", "/tmp",
        "--cdh_version", "3" });
    Assert.assertFalse("Should have failed, cdh version not supported", ok);

    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--mgmt_home", "/tmp",
        "--cdh_version", "5" });
    Assert.assertFalse("Should have failed, directory not provided", ok);

    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--mgmt_home", "/tmp",
        "--cdh_version", "5", "/tmp/foo" });
    Assert.assertFalse("Should have failed, user not provided", ok);

    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--mgmt_home", "/tmp",
        "--cdh_version", "5", "/tmp/foo", "user" });
    Assert.assertFalse("Should have failed, group not provided", ok);

    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--mgmt_home", "/tmp",
        "--cdh_version", "5", "/tmp/foo", "user", "group" });
    Assert.assertFalse("Should have failed, permission not provided", ok);

    // All four positional arguments are present, but --use_kerberos without --conf_dir is still
    // rejected.
    ok = new CreateHdfsDirUtil().parseArgs(new String[] { "--mgmt_home", "/tmp",
        "--cdh_version", "5", "/tmp/foo", "user", "group", "777",
        "--use_kerberos" });
    Assert.assertFalse(
        "Should have failed, --conf_dir required for kerberos", ok);
  }

  @Before
  public void setupMocks() throws IOException {
    factory = mock(CdhHadoopObjectFactory.class);
    cdhContext = AbstractCdhContextTest.mockContext();
    when(cdhContext.getHadoopFactory()).thenReturn(factory);

    // Each call returns a new FsPermission mock whose toShort echoes its argument; for example,
    // (short) 0755 gives a mock reporting 493.
    when(factory.getFsPermission(anyShort())).thenAnswer(
        new Answer<FsPermission>() {
          @Override
          public FsPermission answer(InvocationOnMock invocation)
              throws Throwable {
            Object[] args = invocation.getArguments();
            FsPermission perm = mock(FsPermission.class);
            when(perm.toShort()).thenReturn((Short) args[0]);
            return perm;
          }
        });

    fileSystem = mock(FileSystem.class);
    // The casts let anyObject stand in for the generic map argument, and pick which overload is
    // stubbed.
    when(
        factory.getFileSystem(
            (ImmutableMap<String, String>) Matchers.anyObject())).thenReturn(
        fileSystem);
    when(
        factory.getFileSystem(
            (URI) Matchers.anyObject(),
            (ImmutableMap<String, String>) Matchers.anyObject()))
        .thenReturn(fileSystem);

    // Only a path ending in "not-exists" is missing: "/tmp/stuff" is true and
    // "/tmp/stuff/dir-not-exists" is false.
    when(fileSystem.exists(anyString())).thenAnswer(new Answer<Boolean>() {
      @Override
      public Boolean answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        String path = (String) args[0];
        return !path.endsWith("not-exists");
      }
    });

    // mkdirs reports success for any single path.
    when(fileSystem.mkdirs(anyString())).thenReturn(true);

    fileStatus = mock(FileStatus.class);
    when(fileSystem.getFileStatus(anyString())).thenReturn(fileStatus);

    // perm is not stubbed, so its methods return Mockito defaults (toShort gives 0), and an
    // existing directory reports a mode that differs from any requested one.
    perm = mock(FsPermission.class);
    when(fileStatus.getPermission()).thenReturn(perm);
  }

  @SuppressWarnings("unchecked")
  private CdhExecutorFactory mockExecutorFactory() throws IOException {
    CdhExecutorFactory factory = mock(CdhExecutorFactory.class);
    CdhExecutor executor = mock(CdhExecutor.class);

    when(executor.runTask((Callable<Boolean>) anyObject())).thenAnswer(
        new Answer<Future<Boolean>>() {
          @Override
          public Future<Boolean> answer(InvocationOnMock invocation)
              throws Throwable {
            Object[] args = invocation.getArguments();
            // Each runTask call submits to its own one-thread pool, so the task runs on another
            // thread and the Future carries its real result or exception.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            return executor.submit((Callable<Boolean>) args[0]);
          }
        });

    when(
        factory.createExecutor(any(CdhVersion.class),
            any(Configuration.class), anyString(), anyString(), anyInt())).thenReturn(
        executor);

    return factory;
  }

  @Test
  public void testCreateParentExists() throws IOException {
    CreateHdfsDirUtil createDir = spy(new CreateHdfsDirUtil());
    // The doReturn-when form stubs the spy without calling the real getCdhExecutorFactory, and the
    // empty list replaces the real config-file lookup.
    doReturn(mockExecutorFactory()).when(createDir).getCdhExecutorFactory();
    doReturn(ImmutableList.of()).when(createDir).getConfigFiles();

    createDir.parseArgs(new String[] { "--mgmt_home", "dummy", "--cdh_version",
        "5", "/tmp/stuff/dir-not-exists", "some-owner", "some-group", "0755" });

    Assert
        .assertTrue("Create directory should succeed",
            createDir.runCreateDirectory());

    // Exactly one mkdirs is expected, and it must be on the full target path.
    verify(fileSystem, times(1)).mkdirs(mkdirsDirectoryArgCaptor.capture());
    assertEquals(mkdirsDirectoryArgCaptor.getValue(),
        "/tmp/stuff/dir-not-exists");

    verify(fileSystem, times(1)).setOwner(setOwnerDirectoryArgCaptor.capture(),
        setOwnerArgCaptor.capture(), setOwnerGroupArgCaptor.capture());
    assertEquals(setOwnerDirectoryArgCaptor.getValue(),
        "/tmp/stuff/dir-not-exists");
    assertEquals(setOwnerArgCaptor.getValue(), "some-owner");
    assertEquals(setOwnerGroupArgCaptor.getValue(), "some-group");

    // Two setPermission calls are expected; getValue checks only the last one. The literal 0755 is
    // octal, 493 in decimal, so the string "0755" must end up as 493.
    verify(fileSystem, times(2)).setPermission(
        setPermissionDirectoryArgCaptor.capture(),
        setPermissionFsPermissionArgCaptor.capture());
    assertEquals(setPermissionDirectoryArgCaptor.getValue(),
        "/tmp/stuff/dir-not-exists");
    assertEquals(setPermissionFsPermissionArgCaptor.getValue()
        .toShort(), 0755);
  }

  @Test
  public void testCreateParentNotExists() throws IOException {
    CreateHdfsDirUtil createDir = spy(new CreateHdfsDirUtil());
    doReturn(mockExecutorFactory()).when(createDir).getCdhExecutorFactory();
    doReturn(ImmutableList.of()).when(createDir).getConfigFiles();

    createDir.parseArgs(new String[] {
        "--mgmt_home",
        "dummCreateHdfsDirUtilTesty",
        "--cdh_version",
        "5",
        "/tmp/parent-not-exists/dir-not-exists",
        "some-owner",
        "some-group",
        "0755" });

    Assert
        .assertTrue("Create directory should succeed",
            createDir.runCreateDirectory());

    verify(fileSystem, times(1)).mkdirs(mkdirsDirectoryArgCaptor.capture());
    assertEquals(mkdirsDirectoryArgCaptor.getAllValues().get(0),
        "/tmp/parent-not-exists/dir-not-exists");

    verify(fileSystem, times(1)).setOwner(setOwnerDirectoryArgCaptor.capture(),
        setOwnerArgCaptor.capture(), setOwnerGroupArgCaptor.capture());
    assertEquals(setOwnerDirectoryArgCaptor.getValue(),
        "/tmp/parent-not-exists/dir-not-exists");
    assertEquals(setOwnerArgCaptor.getValue(), "some-owner");
    assertEquals(setOwnerGroupArgCaptor.getValue(), "some-group");

    verify(fileSystem, times(2)).setPermission(
        setPermissionDirectoryArgCaptor.capture(),
        setPermissionFsPermissionArgCaptor.capture());
    assertEquals(setPermissionDirectoryArgCaptor.getValue(),
        "/tmp/parent-not-exists/dir-not-exists");
    assertEquals(setPermissionFsPermissionArgCaptor.getValue()
        .toShort(), 0755);
  }

  @Test
  public void testCreateInTmp() throws IOException {
    CreateHdfsDirUtil createDir = spy(new CreateHdfsDirUtil());
    doReturn(mockExecutorFactory()).when(createDir).getCdhExecutorFactory();
    doReturn(ImmutableList.of()).when(createDir).getConfigFiles();

    // The counter tracks exists("/tmp") calls across the run; this answer replaces the one set in
    // setupMocks.
    final AtomicInteger count = new AtomicInteger(0);
    // Return true for all paths except "dir-not-exists" and "/tmp" the first
    // time it is called.
    when(fileSystem.exists(anyString())).thenAnswer(new Answer<Boolean>() {
      @Override
      public Boolean answer(InvocationOnMock invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        String path = (String) args[0];
        if (path.equals("/tmp")) {
          // getAndIncrement returns the old value, so the first call gives 0 > 0, which is false,
          // and every later call gives true.
          return count.getAndIncrement() > 0;
        } else {
          return !path.endsWith("not-exists");
        }
      }
    });

    createDir.parseArgs(new String[] { "--mgmt_home", "dummy", "--cdh_version",
        "5", "/tmp/dir-not-exists", "some-owner", "some-group", "0755" });

    Assert
        .assertTrue("Create directory should succeed",
            createDir.runCreateDirectory());

    // The order matters: /tmp must be created first, then the target.
    verify(fileSystem, times(2)).mkdirs(mkdirsDirectoryArgCaptor.capture());
    List<String> capturedDirs = mkdirsDirectoryArgCaptor.getAllValues();
    assertEquals("/tmp", capturedDirs.get(0));
    assertEquals("/tmp/dir-not-exists", capturedDirs.get(1));

    verify(fileSystem, times(1)).setOwner(setOwnerDirectoryArgCaptor.capture(),
        setOwnerArgCaptor.capture(), setOwnerGroupArgCaptor.capture());
    assertEquals(setOwnerDirectoryArgCaptor.getValue(), "/tmp/dir-not-exists");
    assertEquals(setOwnerArgCaptor.getValue(), "some-owner");
    assertEquals(setOwnerGroupArgCaptor.getValue(), "some-group");

    verify(fileSystem, times(2)).setPermission(
        setPermissionDirectoryArgCaptor.capture(),
        setPermissionFsPermissionArgCaptor.capture());
    capturedDirs = setPermissionDirectoryArgCaptor.getAllValues();
    assertEquals("/tmp", capturedDirs.get(0));
    assertEquals("/tmp/dir-not-exists", capturedDirs.get(1));

    List<FsPermission> capturedPerms = setPermissionFsPermissionArgCaptor
        .getAllValues();
    // /tmp gets 01777 (decimal 1023: sticky bit plus rwx for all), and the target gets 0755
    // (decimal 493).
    assertEquals(01777, capturedPerms.get(0)
        .toShort());
    assertEquals(0755, capturedPerms.get(1)
        .toShort());
  }

  @Test
  public void testCreateAlreadyExists() throws IOException {
    CreateHdfsDirUtil createDir = spy(new CreateHdfsDirUtil());
    doReturn(mockExecutorFactory()).when(createDir).getCdhExecutorFactory();
    doReturn(ImmutableList.of()).when(createDir).getConfigFiles();

    createDir.parseArgs(new String[] {
        "--mgmt_home",
        "dummy",
        "--cdh_version",
        "5",
        "/tmp/parent-not-exists/dir-already-exists",
        "some-owner",
        "some-group",
        "0755" });

    Assert
        .assertTrue("Create directory should succeed",
            createDir.runCreateDirectory());

    // An existing target must get neither mkdirs nor setOwner.
    verify(fileSystem, never()).mkdirs(anyString(), anyString());
    verify(fileSystem, never())
        .setOwner(anyString(), anyString(), anyString());
  }

  @Test
  public void testCreateAlreadyExistsWithIncorrectPerms() throws IOException {
    CreateHdfsDirUtil createDir1 = spy(new CreateHdfsDirUtil());
    doReturn(mockExecutorFactory()).when(createDir1).getCdhExecutorFactory();
    doReturn(ImmutableList.of()).when(createDir1).getConfigFiles();

    createDir1.parseArgs(new String[] { "--mgmt_home", "dummy", "--cdh_version",
        "5", "/tmp", "some-owner", "some-group", "0755" });

    Assert
        .assertTrue("Create directory should succeed",
            createDir1.runCreateDirectory());

    // In the first run, fileStatus reports the default perm mock, and the run makes one
    // setPermission call.
    verify(fileSystem, times(1)).setPermission(
        setPermissionDirectoryArgCaptor.capture(),
        setPermissionFsPermissionArgCaptor.capture());

    // From here, the existing directory reports the permission object that createDir1 builds for
    // "0755".
    perm = createDir1.getFsPermission("0755");
    when(fileStatus.getPermission()).thenReturn(perm);

    CreateHdfsDirUtil createDir2 = spy(new CreateHdfsDirUtil());
    doReturn(mockExecutorFactory()).when(createDir2).getCdhExecutorFactory();
    doReturn(ImmutableList.of()).when(createDir2).getConfigFiles();

    // Different requested permissions should be applied to the existing folder
    createDir2.parseArgs(new String[] { "--mgmt_home", "dummy", "--cdh_version",
        "5", "/tmp", "some-owner", "some-group", "1777" });

    Assert
        .assertTrue("Create directory should succeed",
            createDir2.runCreateDirectory());

    // verify counts every call on the shared mock, so two means the second run, asking for 1777,
    // made one more call.
    verify(fileSystem, times(2)).setPermission(
        setPermissionDirectoryArgCaptor.capture(),
        setPermissionFsPermissionArgCaptor.capture());
  }

  @Test
  public void testCreateAlreadyExistsWithCorrectPerms() throws IOException {
    CreateHdfsDirUtil createDir1 = spy(new CreateHdfsDirUtil());
    doReturn(mockExecutorFactory()).when(createDir1).getCdhExecutorFactory();
    doReturn(ImmutableList.of()).when(createDir1).getConfigFiles();

    createDir1.parseArgs(new String[] { "--mgmt_home", "dummy", "--cdh_version",
        "5", "/tmp", "some-owner", "some-group", "0755" });

    Assert
        .assertTrue("Create directory should succeed",
            createDir1.runCreateDirectory());

    verify(fileSystem, times(1)).setPermission(
        setPermissionDirectoryArgCaptor.capture(),
        setPermissionFsPermissionArgCaptor.capture());

    // The existing /tmp now reports createDir1's permission object for "0755".
    perm = createDir1.getFsPermission("0755");
    when(fileStatus.getPermission()).thenReturn(perm);

    CreateHdfsDirUtil createDir2 = spy(new CreateHdfsDirUtil());
    doReturn(mockExecutorFactory()).when(createDir2).getCdhExecutorFactory();
    doReturn(ImmutableList.of()).when(createDir2).getConfigFiles();

    createDir2.parseArgs(new String[] { "--mgmt_home", "dummy", "--cdh_version",
        "5", "/tmp", "some-owner", "some-group", "0755" });

    Assert
        .assertTrue("Create directory should succeed",
            createDir2.runCreateDirectory());

    // The count is still one after both runs, so the second run with a matching mode made no
    // setPermission call.
    verify(fileSystem, times(1)).setPermission(
        setPermissionDirectoryArgCaptor.capture(),
        setPermissionFsPermissionArgCaptor.capture());
  }

  @Test
  public void testAllCdhVersionsSupported() throws IOException {
    Set<CdhVersion> supported = CreateHdfsDirUtil.getSupportedVersions();
    for (CdhVersion vers : CdhVersion.values()) {
      assertTrue(vers.toString() + " not supported", supported.contains(vers));
    }
  }

  @Test
  public void testHadoopFilesMissing() throws IOException {
    CreateHdfsDirUtil createDir = spy(new CreateHdfsDirUtil());
    doReturn(mockExecutorFactory()).when(createDir).getCdhExecutorFactory();
    createDir.parseArgs(new String[] { "--mgmt_home", "dummy", "--cdh_version",
        "5", "/user/parent-not-exists/dir-not-exists", "some-owner",
        "some-group", "0755" });

    Assert.assertFalse("Create directory should not succeed",
        createDir.runCreateDirectory());

    verify(fileSystem, never()).mkdirs(anyString(), anyString());
    verify(fileSystem, never()).setOwner(anyString(), anyString(), anyString());
  }

  @Test
  public void testRemoteHdfs() throws IOException {
    CreateHdfsDirUtil createDir = spy(new CreateHdfsDirUtil());
    doReturn(mockExecutorFactory()).when(createDir).getCdhExecutorFactory();
    doReturn(ImmutableList.of()).when(createDir).getConfigFiles();

    createDir.parseArgs(new String[] {
        "--mgmt_home",
        "dummCreateHdfsDirUtilTesty",
        "--cdh_version",
        "5",
        "hdfs://cluster-1.example:8020/tmp/parent-not-exists/dir-not-exists",
        "some-owner", "some-group", "0755" });

    Assert
        .assertTrue("Create directory should succeed",
            createDir.runCreateDirectory());

    verify(fileSystem, times(1)).mkdirs(mkdirsDirectoryArgCaptor.capture());
    assertEquals(mkdirsDirectoryArgCaptor.getAllValues().get(0),
        "/tmp/parent-not-exists/dir-not-exists");

    verify(fileSystem, times(1)).setOwner(setOwnerDirectoryArgCaptor.capture(),
        setOwnerArgCaptor.capture(), setOwnerGroupArgCaptor.capture());
    assertEquals(setOwnerDirectoryArgCaptor.getValue(),
        "/tmp/parent-not-exists/dir-not-exists");
    assertEquals(setOwnerArgCaptor.getValue(), "some-owner");
    assertEquals(setOwnerGroupArgCaptor.getValue(), "some-group");

    // Only one setPermission call is expected for the remote target, unlike the two in the local
    // create tests.
    verify(fileSystem, times(1)).setPermission(
        setPermissionDirectoryArgCaptor.capture(),
        setPermissionFsPermissionArgCaptor.capture());
    assertEquals(setPermissionDirectoryArgCaptor.getValue(),
        "/tmp/parent-not-exists/dir-not-exists");
    assertEquals(setPermissionFsPermissionArgCaptor.getValue()
        .toShort(), 0755);
  }
}
