/*
 * Checks that ServiceDiagnosticsArchiver places a role's diagnostics under
 * service-diagnostics/<service key> in the target directory. Each test creates small text files in
 * a source directory, packs them into a tar whose path it records in fileMap, and wraps that map
 * in a ServiceDiagnosticsResult marked as success or failure. After archive(), checkFiles confirms
 * the folder layout. It then either unpacks the archived tar and compares each entry with its
 * source file, or compares the written error log with a locally built file holding the expected
 * text.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ServiceDiagnosticsArchiverTest {

  private static final String DEFAULT_TAR_FILE_NAME = "role-diagnostics.tar.gz";
  private static final String DEFAULT_ERROR_FILE_NAME = "role-diagnostics.tar.gz.error.log";
  private static final String ECHO_SERVICE_KEY = "cluster1-echo-1";

  private File sourceDir = null;
  private File targetDir = null;
  // Maps the given filename to an absolute local path.
  private Map<String, String> fileMap = Maps.newHashMap();

  @Before
  public void before() throws Exception {
    sourceDir = Files.createTempDir();
    targetDir = Files.createTempDir();
  }

  @After
  public void after() {
    TestUtils.deleteDirectory(sourceDir);
    TestUtils.deleteDirectory(targetDir);
  }

  private String createTarFile(File dir, String name, Map<String, File> filesToTar)
      throws IOException {
    File tarFile = new File(dir, name);

    // The output is a plain tar with no compression stream around it. finish() writes the
    // end-of-archive records before close.
    TarArchiveOutputStream taos = new TarArchiveOutputStream(new FileOutputStream(tarFile));
    try {
      addFileToTar(taos, filesToTar);
      taos.finish();
      taos.flush();
    } finally {
      taos.close();
    }

    return tarFile.getAbsolutePath();
  }

  private void addFileToTar(TarArchiveOutputStream taos, Map<String, File> filesToTar)
      throws IOException {
    for (File file : filesToTar.values()) {
      // Entries are named by the file's base name only, and checkTarFiles looks up that name in
      // the expected map. The map keys must therefore equal those names, such as file1.txt and
      // file2.txt. The size must be set before putArchiveEntry because the tar header carries it.
      TarArchiveEntry tae = new TarArchiveEntry(file.getName());
      tae.setSize(file.length());
      taos.putArchiveEntry(tae);

      FileInputStream fis = new FileInputStream(file);
      try {
        IOUtils.copy(fis, taos);
      } finally {
        taos.closeArchiveEntry();
      }
    }
  }

  private File createTextFile(File dir, String name, String content) throws IOException {
    String fileName = name;
    // Blank content means a default file: '.txt' is appended to the name and 'Hello' is used, so
    // 'file1' becomes file1.txt holding 'Hello\n'. Any other content keeps the name as given, and
    // a newline is appended in both cases.
    if (StringUtils.isBlank(content)) {
      fileName = name + ".txt";
      content = "Hello";
    }
    File file = new File(dir, fileName);
    FileUtils.writeStringToFile(file, content + "\n");
    return file;
  }

  private void checkFiles(Map<String, File> expectedTarFiles, Map<String, File> expectedErrorFiles)
      throws IOException {
    File parentDir = new File(targetDir, "service-diagnostics");
    Assert.assertTrue(parentDir.exists());
    // Check parent dir
    Assert.assertEquals(parentDir.getName(), "service-diagnostics");

    File serviceDir = new File(parentDir, ECHO_SERVICE_KEY);
    Assert.assertTrue(serviceDir.exists());
    // Check service dir
    Assert.assertEquals(serviceDir.getName(), ECHO_SERVICE_KEY);

    checkTarFiles(serviceDir, expectedTarFiles);
    checkErrorFiles(serviceDir, expectedErrorFiles);
  }

  private void checkErrorFiles(File dir, Map<String, File> expectedErrorFiles) throws IOException {
    // An empty expected map skips this check entirely, which the success test uses to ignore error
    // logs.
    if (expectedErrorFiles.isEmpty()) {
      return;
    }

    File expectedFile = expectedErrorFiles.get(DEFAULT_ERROR_FILE_NAME);
    Assert.assertTrue(expectedFile != null);

    File actualFile = new File(dir, DEFAULT_ERROR_FILE_NAME);
    Assert.assertTrue(actualFile.exists());

    // contentEquals compares bytes, so the expected file's text and the trailing newline from
    // createTextFile must match the archived log exactly.
    Assert.assertTrue(FileUtils.contentEquals(expectedFile, actualFile));
  }

  private void checkTarFiles(File serviceDir, Map<String, File> expectedTarFiles) throws IOException {
    if (expectedTarFiles.isEmpty()) {
      return;
    }

    // The archived tar is read back from the service folder, not from sourceDir.
    File tarFile = new File(serviceDir, DEFAULT_TAR_FILE_NAME);

    InputStream is = new FileInputStream(tarFile);
    TarArchiveInputStream tais = new TarArchiveInputStream(is);
    TarArchiveEntry entry = tais.getNextTarEntry();
    while (entry != null) {
      // Check contents of tar
      File expectedFile = expectedTarFiles.get(entry.getName());
      Assert.assertTrue(expectedFile != null);

      File actualFile = new File(serviceDir, entry.getName());
      OutputStream os = new FileOutputStream(actualFile);
      try {
        // TarArchiveInputStream reads only to the end of the current entry, so the copy stops
        // there and getNextTarEntry moves on to the next one.
        IOUtils.copy(tais, os);
        Assert.assertTrue(FileUtils.contentEquals(expectedFile, actualFile));
        entry = tais.getNextTarEntry();
      } finally {
        os.close();
      }
    }
  }

  @Test
  public void testSimpleSuccess() throws Exception {
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);

    //Create a tar via some src files
    Map<String, File> filesInTar = Maps.newHashMap();
    filesInTar.put("file1.txt", createTextFile(sourceDir, "file1", null));
    filesInTar.put("file2.txt", createTextFile(sourceDir, "file2", null));
    String tarPath = createTarFile(sourceDir, DEFAULT_TAR_FILE_NAME, filesInTar);
    fileMap.put(DEFAULT_TAR_FILE_NAME, tarPath);

    ServiceDiagnosticsArchiver serviceDiagnosticsArchiver = new ServiceDiagnosticsArchiver(
        targetDir,
        sdp,
        ECHO_SERVICE_KEY,
        new ServiceDiagnosticsCommand.ServiceDiagnosticsResult(true, fileMap));
    serviceDiagnosticsArchiver.archive();
    checkFiles(filesInTar, ImmutableMap.<String, File>of());
  }

  @Test
  public void testSimpleFailure() throws Exception {
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);

    //Create a tar via some src files
    Map<String, File> filesInTar = Maps.newHashMap();
    filesInTar.put("file1.txt", createTextFile(sourceDir, "file1", null));
    filesInTar.put("file2.txt", createTextFile(sourceDir, "file2", null));
    String tarPath = createTarFile(sourceDir, DEFAULT_TAR_FILE_NAME, filesInTar);
    fileMap.put(DEFAULT_TAR_FILE_NAME, tarPath);

    ServiceDiagnosticsArchiver serviceDiagnosticsArchiver = new ServiceDiagnosticsArchiver(
        targetDir,
        sdp,
        ECHO_SERVICE_KEY,
        new ServiceDiagnosticsCommand.ServiceDiagnosticsResult(false, fileMap));
    serviceDiagnosticsArchiver.archive();
    // Error files and the error file's content should match
    Map<String, File> errorFiles = Maps.newHashMap();
    // The content is not blank, so createTextFile keeps the name as given and writes the message
    // followed by a newline.
    File errorFile = createTextFile(
        sourceDir,
        DEFAULT_ERROR_FILE_NAME,
        "Error collecting diagnostics. See Cloudera Manager Server and Agent logs for more " +
            "details.");
    errorFiles.put(DEFAULT_ERROR_FILE_NAME, errorFile);

    checkFiles(ImmutableMap.<String, File>of(), errorFiles);
  }
}
