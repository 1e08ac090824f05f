/*
 * Tests FileArchiver, which copies a directory tree or a single file named in a path map into a
 * target directory, optionally moving it and optionally redacting text. before builds a fresh
 * source tree: text files containing Hello, an 8192-byte random binary, a nested directory with
 * another text file, and an empty directory. The check helpers then verify the copy under
 * targetDir. Redaction tests stub the mocked parameter store so the policy replaces Hello with
 * Goodbye; the checks then require the text files to change while the binary stays byte-identical.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class FileArchiverTest {

  private File sourceDir = null;
  private File targetDir = null;
  private Map<String, String> fileMap = null;
  /**
   * Random bytes written by createBinFile; checkBinFile compares against this field, so it depends
   * on before having run for the same test instance.
   */
  private byte[] binary = null;

  private static final int BINSZ = 8192;
  /**
   * Redaction policy JSON with a single rule that replaces Hello with Goodbye.
   */
  private static final String REDACT_HELLO =
          "{\"version\": \"1\",  \"rules\": [ {      \"search\": \"Hello\",      \"replace\": \"Goodbye\"    } ] }";

  @Before
  public void before() throws Exception {
    sourceDir = Files.createTempDir();
    targetDir = Files.createTempDir();

    FileUtils.writeStringToFile(new File(sourceDir, "file1.txt"), "Hello");
    FileUtils.writeStringToFile(new File(sourceDir, "file2.txt"), "Hello");
    createBinFile(sourceDir);
    File dir = new File(sourceDir, "dir");
    Assert.assertEquals(true, dir.mkdir());
    File emptyDir = new File(dir, "empty");
    Assert.assertEquals(true, emptyDir.mkdir());
    FileUtils.writeStringToFile(new File(dir, "file3.txt"), "Hello");

    // The whole source directory maps to its own path; the directory tests then expect the copy at
    // targetDir plus the directory's last name.
    fileMap = ImmutableMap.of(sourceDir.getAbsolutePath(), sourceDir.getAbsolutePath());
  }

  @After
  public void after() {
    TestUtils.deleteDirectory(sourceDir);
    TestUtils.deleteDirectory(targetDir);
  }

  private void createBinFile(File dir) throws IOException {
    File binFile = new File(dir, "binary.gz");
    binary = new byte[BINSZ];
    // Reading /dev/urandom ties these tests to a Unix-like system, and the assertion below
    // requires this single read to fill all 8192 bytes.
    InputStream in = new BufferedInputStream(new FileInputStream("/dev/urandom"));
    int bytesread = in.read(binary);
    Assert.assertEquals((long)BINSZ, (long)bytesread);
    in.close();
    OutputStream os = new BufferedOutputStream(new FileOutputStream(binFile));
    os.write(binary);
    os.close();
  }

  private void checkBinFile(File binFile) throws IOException {
    byte[] checkBin = new byte[BINSZ];
    InputStream in = new BufferedInputStream(new FileInputStream(binFile));
    int bytesread = in.read(checkBin);
    Assert.assertEquals((long)BINSZ, (long)bytesread);
    in.close();
    Assert.assertArrayEquals(binary, checkBin);
  }
  
  private void checkFile(File f, boolean redact) throws IOException {
    Assert.assertTrue(f.isFile());
    String contents = FileUtils.readFileToString(f);
    // XOR with redact flips each check: without redaction Hello must be present and Goodbye
    // absent, with redaction Hello must be gone and Goodbye present.
    Assert.assertTrue(contents.contains("Hello") ^ redact);
    Assert.assertFalse(contents.contains("Goodbye") ^ redact);
  }

  private void checkFiles(boolean redact) throws IOException {
    File newSource = new File(targetDir, sourceDir.getName());
    Assert.assertTrue(newSource.isDirectory());
    checkFile(new File(newSource, "file1.txt"), redact);
    checkFile(new File(newSource, "file2.txt"), redact);
    checkBinFile(new File(newSource, "binary.gz"));
    File dir = new File(newSource, "dir");
    checkFile(new File(dir, "file3.txt"), redact);
    // Empty directories must be recreated too, not only those that hold files.
    Assert.assertTrue(new File(dir, "empty").isDirectory());
  }

  @Test
  public void testSimple() throws Exception {
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    FileArchiver fileArchiver = new FileArchiver(targetDir, sdp, fileMap, false);
    fileArchiver.archive();
    checkFiles(false);
  }

  @Test
  public void testMove() throws Exception {
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    FileArchiver fileArchiver = new FileArchiver(targetDir, sdp, fileMap, true);
    fileArchiver.archive();
    checkFiles(false);
    // With the move flag set, the source tree must no longer exist after archiving.
    Assert.assertTrue(!sourceDir.exists());
  }

  @Test
  public void testRedaction() throws Exception {
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    ScmParamTrackerStore spts = sdp.getScmParamTrackerStore();
    // The mocked store returns the Hello-to-Goodbye policy when asked for the diagnostic bundle
    // redaction parameter, which switches redaction on for this archive run.
    Mockito.when(spts.get((ParamSpec)ScmParams.DIAG_BUNDLE_REDACTION_POLICY)).thenReturn(REDACT_HELLO);

    FileArchiver fileArchiver = new FileArchiver(targetDir, sdp, fileMap, false);
    fileArchiver.archive();
    checkFiles(true);
  }

  @Test
  public void testOneRegularFile() throws Exception {
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    File file1 = new File(sourceDir, "file1.txt");
    String path = file1.getAbsolutePath();
    Map<String, String> map = ImmutableMap.of(path, path);
    FileArchiver fileArchiver = new FileArchiver(targetDir, sdp, map, false);
    fileArchiver.archive();
    // A single file lands at its full absolute path re-rooted under targetDir, unlike the
    // directory case, which keeps only the directory's last name.
    checkFile(new File(targetDir, file1.getAbsolutePath()), false);
  }

  @Test
  public void testOneRegularRedactedFile() throws Exception {
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    ScmParamTrackerStore spts = sdp.getScmParamTrackerStore();
    Mockito.when(spts.get((ParamSpec)ScmParams.DIAG_BUNDLE_REDACTION_POLICY)).thenReturn(REDACT_HELLO);

    File file1 = new File(sourceDir, "file1.txt");
    String path = file1.getAbsolutePath();
    Map<String, String> map = ImmutableMap.of(path, path);
    FileArchiver fileArchiver = new FileArchiver(targetDir, sdp, map, false);
    fileArchiver.archive();
    checkFile(new File(targetDir, file1.getAbsolutePath()), true);
  }

  @Test
  public void testOneBinaryFile() throws Exception {
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    File binFile = new File(sourceDir, "binary.gz");
    String path = binFile.getAbsolutePath();
    Map<String, String> map = ImmutableMap.of(path, path);
    FileArchiver fileArchiver = new FileArchiver(targetDir, sdp, map, false);
    fileArchiver.archive();
    checkBinFile(new File(targetDir, binFile.getAbsolutePath()));
  }

  @Test
  public void testOneBinaryFileRedaction() throws Exception {
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    ScmParamTrackerStore spts = sdp.getScmParamTrackerStore();
    Mockito.when(spts.get((ParamSpec)ScmParams.DIAG_BUNDLE_REDACTION_POLICY)).thenReturn(REDACT_HELLO);

    File binFile = new File(sourceDir, "binary.gz");
    String path = binFile.getAbsolutePath();
    Map<String, String> map = ImmutableMap.of(path, path);
    FileArchiver fileArchiver = new FileArchiver(targetDir, sdp, map, false);
    fileArchiver.archive();
    // Even with the policy active, the binary must come through byte for byte unchanged.
    checkBinFile(new File(targetDir, binFile.getAbsolutePath()));
  }
  
}
