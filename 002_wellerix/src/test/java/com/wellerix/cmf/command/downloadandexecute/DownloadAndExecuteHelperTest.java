/*
 * Tests the file and URL handling of DownloadAndExecuteHelper: deriving local file and unpacked
 * directory names from URLs, building manifest URLs, reading the tarball path and version from a
 * manifest, downloading into a directory, and reading back manifest, YAML and log files. The
 * helper is a Mockito spy, so download tests stub downloadUrlAsInputStream to return streams over
 * local files instead of fetching remotely. Each test gets fresh temporary directories holding a
 * manifest and a dummy tarball, created before it and deleted after it.
 */
package com.wellerix.cmf.command.downloadandexecute;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.io.Files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadAndExecuteHelperTest extends BaseTest {

  /**
   * A spy keeps the real helper behaviour while letting single methods such as
   * downloadUrlAsInputStream be stubbed.
   */
  DownloadAndExecuteHelper helper
    = spy(new DownloadAndExecuteHelper());

  /**
   * The download tests expect fetching this URL to end in CommandException.
   */
  private static final String FAKE_REPO
    = CDHResources.BASE_ARCHIVE_URL + "/fake-cdp-private/1.0.0/cdp-private-1.0.0.tgz";

  private static final String TARBALL_FILE_NAME
          = "cdp-private-1.0.0.tgz";

  private static final String MERGED_YAML_FILE_NAME
          = "values.yaml.merged";

  private static final String dummyManifestContent = "{\n" +
          "  \"path\": \"cdp-private-1.0.0.tgz\",\n" +
          "  \"version\": \"1.0.0\"\n" +
          "}";
  private static final String dummyTarballContent = "some dummy content";


  private static final String dummyYamlContent = "Services:\n" +
          " common:\n" +
          "  Config:\n" +
          "    database:\n" +
          "      host: example-1.domain.com\n" +
          "      username: foo\n" +
          "      password: REDACTED\n" +
          "      port: 1234";

  private static final String dummyLogContent = "LOGS DATA";

  /**
   * These static fields are reassigned in setupTest before every test, so no test sees another's
   * files.
   */
  private static File localDir;
  private static File manifestFile;
  private static File tarballFile;
  private static File testFilesDir;

  @Before
  public void setupTest() throws IOException {
    localDir = Files.createTempDir();
    testFilesDir = Files.createTempDir();

    manifestFile = new File(testFilesDir, "manifest.json");
    BufferedWriter writer = new BufferedWriter(
      new FileWriter(manifestFile.getAbsoluteFile()));
    writer.write(dummyManifestContent);
    writer.close();

    // The tarball holds plain text, not a real archive; the tests only compare the bytes copied by
    // download.
    tarballFile = new File(testFilesDir, TARBALL_FILE_NAME);
    writer = new BufferedWriter(new FileWriter(tarballFile.getAbsoluteFile()));
    writer.write(dummyTarballContent);
    writer.close();
  }

  @After
  public void tearDown() throws IOException {
    // Removes both temporary directories and everything written into them, including downloaded
    // files.
    FileUtils.deleteDirectory(localDir);
    FileUtils.deleteDirectory(testFilesDir);
  }

  @Test
  public void testFileNameExtraction() {
    String remoteTarballUrl = "http://example.com/myFileName.tar.gz";
    // The local file name is the last path segment; the unpacked directory name also drops the
    // ".tar.gz" suffix.
    assertEquals("myFileName.tar.gz", helper.getLocalFileName(remoteTarballUrl));
    assertEquals("myFileName", helper.getUnpackedDirectoryName(remoteTarballUrl));
  }

  @Test
  public void testGetManifestUrl() {
    String remoteRepoUrl = "http://example.com/temp/foo";
    String manifestUrl1 = helper.getManifestUrlFromPath(remoteRepoUrl);
    assertEquals(remoteRepoUrl + "/manifest.json", manifestUrl1);

    // A trailing slash on the base path must not produce a double slash, so both calls give
    // ".../foo/manifest.json".
    String manifestUrl2 = helper.getManifestUrlFromPath(remoteRepoUrl + "/");
    assertEquals(remoteRepoUrl + "/manifest.json", manifestUrl2);
  }

  @Test
  public void testUnpackedDirectoryName() {
    String tarballUrl = "http://example.com/mySoftware/mytar-1.0.0.tar.gz";
    String unpackedDirName = helper.getUnpackedDirectoryName(tarballUrl);
    assertEquals("mytar-1.0.0", unpackedDirName);
  }

  @Test
  public void testRetrieveTarballUrl() throws IOException {
    // This local directory and manifest shadow the static fields set up in setupTest.
    File localDir = Files.createTempDir();

    File manifestFile = new File(localDir, "manifest.json");
    BufferedWriter writer = new BufferedWriter(
            new FileWriter(manifestFile.getAbsoluteFile()));
    String dummyManifestContent = "{\n" +
            "  \"path\": \"cdp-private-1.0.0.tgz\",\n" +
            "  \"version\": \"1.0.0\"\n" +
            "}";
    writer.write(dummyManifestContent);
    writer.close();

    String tarballUrl = "http://example.com/mySoftware/";
    String url = helper.retrieveTarballUrl(tarballUrl, localDir.getAbsolutePath() + "/");
    assertEquals(tarballUrl + TARBALL_FILE_NAME, url);
  }

  @Test
  public void testGetVersionFromManifest() throws IOException {
    File localDir = Files.createTempDir();
    File manifestFile = new File(localDir, "manifest.json");

    BufferedWriter writer = new BufferedWriter(
            new FileWriter(manifestFile.getAbsoluteFile()));
    String dummyManifestContent = "{\n" +
            "  \"path\": \"cdp-private-1.0.1.tgz\",\n" +
            "  \"version\": \"1.0.1\"\n" +
            "}";
    writer.write(dummyManifestContent);
    writer.close();

    // The directory path is passed with a trailing "/", and the manifest's "version" field,
    // "1.0.1", is expected back.
    String version = helper.getVersionFromManifest(
      localDir.getAbsolutePath() + "/");

    assertEquals("1.0.1", version);
  }

  @Test
  public void testDownloadManifest() throws IOException {
    InputStream is = new FileInputStream(manifestFile.getAbsoluteFile());
    final CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    // doReturn is used instead of when() because stubbing a spy with when() would call the real
    // download method.
    doReturn(is).when(helper).downloadUrlAsInputStream(manifestFile.getAbsolutePath(), cmfEM);

    // The copy lands in localDir under the source file's name, which is why the result is read
    // back from localDir/manifest.json.
    helper.download(manifestFile.getAbsolutePath(), localDir.getAbsolutePath(), cmfEM);
    String content = helper.readContentFromFile(localDir.getAbsolutePath() + "/" + "manifest.json") ;
    assertEquals(dummyManifestContent, content);
    cmfEM.close();
  }

  @Test
  public void testDownloadTarball() throws IOException {
    InputStream is = new FileInputStream(tarballFile.getAbsoluteFile());
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    doReturn(is).when(helper).downloadUrlAsInputStream(tarballFile.getAbsolutePath(), cmfEM);

    helper.download(tarballFile.getAbsolutePath(), localDir.getAbsolutePath(), cmfEM);
    String content = helper
      .readContentFromFile(localDir.getAbsolutePath() + "/" + TARBALL_FILE_NAME);
    assertEquals(dummyTarballContent, content);
    cmfEM.close();
  }


  /**
   * The test passes only if download throws CommandException.
   */
  @Test (expected = CommandException.class)
  public void testDownloadTarballInvalidUrl() {
    final CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();

    try {
      helper.download(FAKE_REPO, localDir.getAbsolutePath(), cmfEM);
    } catch (Exception ex) {
      cmfEM.close();
      throw ex;
    }
  }

  @Test
  public void testReadContentFromManifest() throws IOException {
    final InputStream is = new FileInputStream(manifestFile.getAbsoluteFile());
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.beginForRollbackAndReadonly();
    doReturn(is).when(helper).downloadUrlAsInputStream(manifestFile.getAbsolutePath(), cmfEM);

    helper.download(manifestFile.getAbsolutePath(), localDir.getAbsolutePath(), cmfEM);
    // readContentFromManifest takes the directory without a trailing slash and finds manifest.json
    // inside it.
    String content = helper.readContentFromManifest(localDir.getAbsolutePath());
    assertEquals(dummyManifestContent, content);
  }

  @Test
  public void testReadContentFromValuesYaml() throws IOException {

    File maskedValuesYaml = new File(localDir, MERGED_YAML_FILE_NAME);
    BufferedWriter writer = new BufferedWriter(
            new FileWriter(maskedValuesYaml.getAbsoluteFile()));
    writer.write(dummyYamlContent);
    writer.close();

    // concatFilenameToPath joins the directory and file name into the path that
    // readContentFromValuesYaml reads.
    String content = helper.readContentFromValuesYaml(
            DownloadAndExecuteHelper.concatFilenameToPath(
                    localDir.getAbsolutePath(),  MERGED_YAML_FILE_NAME));
    assertEquals(dummyYamlContent, content);
  }

  @Test
  public void testReadContentFromValuesYamlNullPath() {
    // A null path gives null content rather than an exception.
    String content = helper.readContentFromValuesYaml(null);
    assertEquals(null, content);
  }

  @Test
  public void testReadContentFromLogFile() throws IOException {
    File logsFile = new File(localDir, "install-cdp.log");
    BufferedWriter writer = new BufferedWriter(
            new FileWriter(logsFile.getAbsoluteFile()));
    writer.write(dummyLogContent);
    writer.close();

    String content = helper.readContentFromLogFile(
            DownloadAndExecuteHelper.concatFilenameToPath(localDir.getAbsolutePath(),
                    "install-cdp.log"));
    assertEquals(dummyLogContent, content);
  }
}
