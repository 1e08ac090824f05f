/*
 * Tests CsdLocalRepository, which scans an external and an internal root directory for CSD bundles
 * and splits what it finds into available bundles and invalid CSDs. Each test works on a Mockito
 * spy of a real repository. The spy lets the root-path and enabled-state getters be stubbed while
 * the scanning and parsing logic runs for real. Before each test, three broken symbolic links are
 * created inside the ECHO-1 fixture directory, and they are removed after it, so a scan must cope
 * with dangling, self-referencing and looping links. The createBundleData tests reach that private
 * method through reflection and rethrow the wrapped cause, so the ExpectedException rules can
 * match the real exception.
 */
package com.wellerix.csd.components;

import static com.wellerix.csd.CsdTestUtils.BADCSD_DIR;
import static com.wellerix.csd.CsdTestUtils.BADCSD_FILE;
import static com.wellerix.csd.CsdTestUtils.ECHO2_DIR;
import static com.wellerix.csd.CsdTestUtils.ECHO3_JAR;
import static com.wellerix.csd.CsdTestUtils.ECHO_DIR;
import static com.wellerix.csd.CsdTestUtils.ECHO_JAR;
import static com.wellerix.csd.validation.SdlTestUtils.FAKE_MDL_VALIDATOR;
import static com.wellerix.csd.validation.SdlTestUtils.FAKE_SDL_VALIDATOR;
import static com.wellerix.csd.validation.SdlTestUtils.MDL_PARSER;
import static com.wellerix.csd.validation.SdlTestUtils.SDL_PARSER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CsdLocalRepositoryTest {

  /**
   * Setup stubs this internal root onto the spy for every test, and the scanning tests pass it as
   * the second root.
   */
  private File internalRoot = CsdTestUtils.INTERNAL_CSD_FILES_PATH;
  private String rootPath = CsdTestUtils.CSD_FILES_PATH.getPath();
  /**
   * External root whose scan, together with the internal root, is expected to give exactly one
   * available bundle.
   */
  private String rootPathNoCSDs = rootPath + "/badCSD";
  /**
   * Working directory for the symlink shell commands, so bad1, bad2 and bad3 end up inside the
   * ECHO-1 bundle directory that testGetRepositoryInfo still expects to load as a valid directory
   * bundle.
   */
  private File badSymlinkCSD = new File(rootPath + "/ECHO-1");

  /**
   * Handed to the repository constructor; no test stubs it.
   */
  @Mock
  private PrototypeFactory<CmfEntityManager> cmfEmFactory;

  private CsdLocalRepository repo;

  /**
   * We spy our constructed repo so that we can mock return values for the
   * getRoot methods.
   */
  @Before
  public void setup() {
    // Spying the real instance keeps its own scanning behaviour while doReturn replaces individual
    // getters.
    repo = spy(new CsdLocalRepository(
        SDL_PARSER,
        FAKE_SDL_VALIDATOR,
        MDL_PARSER,
        FAKE_MDL_VALIDATOR,
        cmfEmFactory));

    // doReturn is used instead of when(...).thenReturn because the when form would call the real
    // getter on the spy while stubbing it.
    doReturn(internalRoot).when(repo).getInternalRootPath();
  }

  @Before
  public void setupBadSymlinks() throws IOException, InterruptedException {
    // bad1 points at an absolute target, bad2 points at itself, and bad3 points at the current
    // directory, which forms a loop back into the bundle directory.
    runShellCommand("ln -s /blah bad1");
    runShellCommand("ln -s bad2 bad2");
    runShellCommand("ln -s . bad3");
  }

  @After
  public void deleteBadSymlinks() throws IOException, InterruptedException {
    // A single rm removes all three links; if any of them is missing, rm exits non-zero and
    // runShellCommand fails the teardown.
    runShellCommand("rm bad1 bad2 bad3");
  }

  private void runShellCommand(String cmd)  throws IOException, InterruptedException {
    // Runtime.exec splits the string on whitespace and runs it directly without a shell, inherits
    // the environment (null), and uses the ECHO-1 directory as its working directory.
    Process p = Runtime.getRuntime().exec(cmd, null, this.badSymlinkCSD);
    // Waits for the process to finish. A non-zero exit fails the test, for example when ln finds a
    // link left over from an earlier interrupted run.
    int exitValue = p.waitFor();
    assertEquals(0, exitValue);
  }

  @SuppressWarnings("deprecation")
  @Test
  public void testGetRepositoryInfo() throws Exception {
    // The test also passes the stubbed external root back in explicitly, so getRepositoryInfo
    // receives the same directory the getter reports.
    doReturn(new File(rootPath)).when(repo).getExternalRootPath();
    doReturn(true).when(repo).isRepoEnabled();
    CsdLocalRepository.RepositoryInfo info =
        repo.getRepositoryInfo(repo.getExternalRootPath(), internalRoot);
    // These counts come from the fixture tree under the test CSD root, 62 loadable bundles and 2
    // invalid entries, so adding or removing fixtures changes them.
    assertEquals(62, info.availableBundles.size());
    assertEquals(2, info.invalidCsds.size());
    Map<String, CsdBundle> bundles = toMap(info.availableBundles);

    CsdBundle echo = bundles.get("ECHO-1");
    CsdBundle echo2 = bundles.get("ECHO2-1");
    CsdBundle echo3 = bundles.get("ECHO3-1");

    // Check the echo bundles
    assertTrue(echo3.getData() instanceof JarBundleData);
    assertNotNull(echo3.getServiceDescriptor());
    // ECHO2-1 and ECHO-1 load from directories and ECHO3-1 loads from a jar, so this test covers
    // both data kinds and their descriptors.
    assertTrue(echo2.getData() instanceof DirBundleData);
    assertNotNull(echo2.getServiceDescriptor());
    assertTrue(echo.getData() instanceof DirBundleData);
    assertNotNull(echo.getServiceDescriptor());
  }

  /**
   * Indexes the bundles by getName; when two bundles share a name, the later one in list order
   * wins.
   */
  private Map<String, CsdBundle> toMap(List<CsdBundle> bundles) {
    Map<String, CsdBundle> map = Maps.newHashMap();
    for (CsdBundle bundle : bundles) {
      map.put(bundle.getName(), bundle);
    }

    return map;
  }

  @SuppressWarnings("deprecation")
  @Test
  public void testGetAvailableBundlesPrecedence() throws Exception {
    // Register both the internal and external CSD. We would expect the
    // external CSD to have higher precedence.
    File root = new File(CsdTestUtils.CSD_ROOT, "precedence");
    File external = new File(root, "external");
    File internal = new File(root, "internal");

    // Both getters are stubbed to the precedence fixture pair, and refresh is given the same two
    // directories.
    doReturn(external).when(repo).getExternalRootPath();
    doReturn(true).when(repo).isRepoEnabled();
    doReturn(internal).when(repo).getInternalRootPath();

    // refresh runs first so that getAvailableBundles reports the scan of this fixture pair rather
    // than any earlier one.
    repo.refresh(external, internal);
    List<CsdBundle> bundles = repo.getAvailableBundles();

    // Expect both CSDs.
    assertEquals(2, bundles.size());

    // Verify the external CSD takes precedence.
    assertEquals("EXT_WEBSERVER", bundles.get(0)
        .getServiceDescriptor()
        .getRoles()
        .get(0)
        .getName());

    // The list order carries the precedence, with the external bundle at index 0 and the internal
    // one at index 1.
    assertEquals("INT_WEBSERVER", bundles.get(1)
        .getServiceDescriptor()
        .getRoles()
        .get(0)
        .getName());
  }

  @Test
  public void testCreateBundleDataWithBundleDirectory() throws Throwable {
    /**
     * Ensure 'createBundleData' method responds correctly when passing a
     * real and accessible directory file.
     */
    CsdLocalRepository repo = new CsdLocalRepository(null, null, null, null, null);
    // createBundleData is private and takes one File, so it is looked up by that exact signature
    // and then made accessible.
    Method createBundleData =
        CsdLocalRepository.class.getDeclaredMethod("createBundleData",
            new Class<?>[] { File.class });

    createBundleData.setAccessible(true);

    // createTempFile reserves a unique name; deleting the file and calling mkdir turns that name
    // into an empty directory.
    File tempDir = File.createTempFile("foobar", "");

    tempDir.delete();
    tempDir.mkdir();
    try {
      BundleData data = (BundleData)createBundleData.invoke(repo, tempDir);

      // if no exceptions occurred, then data could be still be null.
      assertTrue(data != null);
    } catch (Exception e) {
      // Throwables.propagate rethrows a checked exception wrapped in a RuntimeException, so a
      // reflection failure fails the test.
      Throwables.propagate(e);
    } finally {
      // delete can remove the directory because it is still empty.
      tempDir.delete();
    }
  }

  @Rule
  public ExpectedException thrownNotExistDir = ExpectedException.none();

  @Test
  public void testCreateBundleDataNotExistBundleDirectory() throws Throwable {
    /**
     * Ensure 'createBundleData' method correctly processes 'File' type
     * argument for directory and that CSD directory exists.
     */
    thrownNotExistDir.expect(RuntimeException.class);
    // expectMessage matches this text as a substring of the thrown exception's message.
    thrownNotExistDir.expectMessage("CSD bundle data directory or Jar file doesn't exist");

    CsdLocalRepository repo = new CsdLocalRepository(null, null, null, null, null);
    Method createBundleData =
        CsdLocalRepository.class.getDeclaredMethod("createBundleData",
            new Class<?>[] { File.class });

    createBundleData.setAccessible(true);

    File tempDir = null;

    try {
      tempDir = File.createTempFile("foobar", "");

      tempDir.delete();
      tempDir.mkdir();
      // The directory is created and then removed again, so the File names a path that no longer
      // exists.
      tempDir.delete();

      createBundleData.invoke(repo, tempDir);
    } catch (InvocationTargetException e) {
      // Reflection wraps whatever the method throws in InvocationTargetException; rethrowing the
      // target lets the rule check its type and message.
      throw e.getTargetException();
    } finally {
      // Deleting a path that is already missing just returns false.
      tempDir.delete();
    }
  }

  @Rule
  public ExpectedException thrownDirNotReadAccess = ExpectedException.none();

  @Test
  public void testCreateBundleDataDirectoryNotReadAccess() throws Throwable {
    /**
     * Ensure 'createBundleData' method correctly processes 'File' type
     * argument for directory and that CSD directory has read access.
     */
    thrownDirNotReadAccess.expect(RuntimeException.class);
    thrownDirNotReadAccess.expectMessage("No read access");

    CsdLocalRepository repo = new CsdLocalRepository(null, null, null, null, null);
    Method createBundleData =
        CsdLocalRepository.class.getDeclaredMethod("createBundleData",
            new Class<?>[] { File.class });

    createBundleData.setAccessible(true);

    File tempDir = File.createTempFile("foobar", "");

    // Create directory and ensure it won't have read access after.
    tempDir.delete();
    tempDir.mkdir();
    // Only read permission is removed, so the directory still exists and the existence check
    // passes, which leaves the read-access check to fail.
    tempDir.setReadable(false);

    try {
      createBundleData.invoke(repo, tempDir);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    } finally {
      tempDir.delete();
    }
  }

  @Rule
  public ExpectedException thrownNullJarFile = ExpectedException.none();

  @Test
  public void testCreateBundleDataNullFile() throws Throwable {
    /**
     * Ensure 'createBundleData' method correctly processes 'Null' as
     * 'File' type argument, when a Null file is passed as it should never
     * happen.
     */
    thrownNullJarFile.expect(RuntimeException.class);
    thrownNullJarFile
        .expectMessage("CSD bundle data directory or Jar file doesn't exist");

    CsdLocalRepository repo = new CsdLocalRepository(null, null, null, null, null);
    Method createBundleData =
        CsdLocalRepository.class.getDeclaredMethod("createBundleData",
            new Class<?>[] { File.class });

    createBundleData.setAccessible(true);

    try {
      // A typed File variable makes invoke receive a one-element argument array holding null; a
      // bare null literal would be taken as a null varargs array instead.
      File file = null;
      // A null File is expected to give the same "doesn't exist" message as a missing directory.
      createBundleData.invoke(repo, file);
     } catch (InvocationTargetException e) {
       throw e.getTargetException();
     }
  }

  @Rule
  public ExpectedException thrownNoReadAccess = ExpectedException.none();

  @Test
  public void testCreateBundleDataNoReadAccess() throws Throwable {
    /**
     * Ensure 'createBundleData' method correctly responds when no read
     * access is available to the 'file' argument.
     */
    thrownNoReadAccess.expect(RuntimeException.class);
    // The temp file below has no .jar suffix yet is expected to fail with "No read access", which
    // shows that readability is checked before the extension.
    thrownNoReadAccess.expectMessage("No read access");

    CsdLocalRepository repo = new CsdLocalRepository(null, null, null, null, null);
    Method createBundleData =
        CsdLocalRepository.class.getDeclaredMethod("createBundleData",
            new Class<?>[] { File.class });

    createBundleData.setAccessible(true);

    String Path = "foobar";
    // The suffix is a single space, so the name does not end in ".jar".
    File tempFile = File.createTempFile(Path, " ");
    tempFile.setReadable(false);

    try {
      createBundleData.invoke(repo, tempFile);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    } finally {
      tempFile.delete();
    }
  }

  @Rule
  public ExpectedException thrownNotJar = ExpectedException.none();

  @Test
  public void testCreateBundleDataNotJarExtension() throws Throwable {
    /**
     * Ensure 'createBundleData' method correctly acts on an improperly
     * formatted jar file (i.e. attached file type not Jar)
     */
    thrownNotJar.expect(RuntimeException.class);
    thrownNotJar.expectMessage("CSD file has no JAR extension");

    CsdLocalRepository repo = new CsdLocalRepository(null, null, null, null, null);
    Method createBundleData =
        CsdLocalRepository.class.getDeclaredMethod("createBundleData",
            new Class<?>[] { File.class });

    createBundleData.setAccessible(true);

    String Path = "foobar";
    // An empty suffix gives a name with no extension; the file stays readable, so the extension
    // check is the one that fails.
    File tempFile = File.createTempFile(Path, "");

    tempFile.setReadable(true);

    try {
      createBundleData.invoke(repo, tempFile);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    } finally {
      tempFile.delete();
    }

  }

  @Test
  public void testGetCSDBundlesNoCSDS() {

    doReturn(new File(rootPathNoCSDs)).when(repo).getExternalRootPath();
    doReturn(true).when(repo).isRepoEnabled();
    CsdLocalRepository.RepositoryInfo info =
      repo.getRepositoryInfo(repo.getExternalRootPath(), internalRoot);
    // One bundle is expected even though this external root contains no loadable CSD.
    assertEquals(1, info.availableBundles.size());
  }


  @Test
  public void testLoadCSDsBadPath() {

    // An external root path that does not exist.
    doReturn(new File("/foo/bar")).when(repo).getExternalRootPath();
    // The no-argument refresh relies only on the stubbed getters; the test passes as long as it
    // returns without throwing.
    doReturn(true).when(repo).isRepoEnabled();

    // Shouldn't throw exception
    repo.refresh();
  }

  @Test
  public void testGetRepositoryInfoDisabled() {
    doReturn(false).when(repo).isRepoEnabled();
    // This external root is the same tree that yields two invalid CSDs in testGetRepositoryInfo,
    // so the empty invalid list shows that a disabled repository skips it.
    CsdLocalRepository.RepositoryInfo info = repo.getRepositoryInfo(new File(rootPath), internalRoot);

    // Internal repo takes precedence
    assertEquals("INTERNAL_ECHO-1", info.availableBundles.get(0).getName());

    // Invalid CSDs from external root, will not be available when repo is disabled.
    assertTrue(info.invalidCsds.isEmpty());
  }

  @Test
  public void testComparator() {
    File badCSD = BADCSD_DIR;    // csd directory without an sdl file
    File echoDir = ECHO_DIR;     // valid csd directory
    File echo2Dir = ECHO2_DIR;   // valid csd directory
    File echoJar = ECHO_JAR;     // valid csd file
    File echo3Jar = ECHO3_JAR;   // valid csd file
    File foobarFile = BADCSD_FILE;    // csd file without an sdl file

    File[] files = new File[] {badCSD, echoDir, foobarFile, echo2Dir, echoJar, echo3Jar};
    // The expected order puts the three files first (the two valid jars, then the file without an
    // sdl) and the three directories after them.
    File[] sorted = new File[] {echoJar, echo3Jar, foobarFile, echoDir, echo2Dir, badCSD};

    // BundleFileComparator is a nested class and is constructed directly, without a repository
    // instance.
    Arrays.sort(files, new CsdLocalRepository.BundleFileComparator());
    assertArrayEquals(sorted, files);
  }
}
