/*
 * Checks that DiagnosticsDataUploadCmdArgsArchiver writes command arguments as JSON that matches a
 * stored fixture. Each test fills a GlobalCollectHostStatCmdArgs and calls verifyArgs. verifyArgs
 * archives into a fresh temporary directory, reads back arguments.json and compares its parsed
 * tree with the fixture's. The two cases differ only in whether a start time and estimation are
 * set.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class GlobalCollectHostStatCmdArgsArchiverTest {

  @Test
  public void testArchiveWithoutEstimation() throws Exception {
    final GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
    args.setPhoneHome(true);
    args.setLicenseKey("license-key");
    args.setEndTime(new Instant(1378992060L));
    args.setBundleSizeBytes(100000000L);
    args.setTicketNumber("22222");
    args.setComments("");
    args.setFree(false);
    args.setClusterName("Cluster 1 - CDH 4");

    verifyArgs(args,
        "fixtures/arguments/argsWithoutEstimation.json");
  }

  @Test
  public void testArchiveWithEstimation() throws Exception {
    final GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
    args.setPhoneHome(true);
    args.setLicenseKey("license-key");
    // The start time is 1000 ms before the end time set below (1378992060 - 1378991060).
    args.setStartTime(new Instant(1378991060L));
    args.setEnableEstimation(true);
    args.setEndTime(new Instant(1378992060L));
    args.setBundleSizeBytes(100000000L);
    args.setTicketNumber("22222");
    args.setComments("");
    args.setFree(false);
    args.setClusterName("Cluster 1 - CDH 4");

    verifyArgs(args,
        "fixtures/arguments/argsWithEstimation.json");
  }

  /**
   * Compares parsed JsonNode trees, so whitespace and field order in the files do not affect the
   * result; resourcePath is resolved relative to this class's package.
   */
  private void verifyArgs(GlobalCollectHostStatCmdArgs args,
                          String resourcePath) throws Exception {
    File archiveDir = Files.createTempDir();
    FileInputStream fis = null;
    FileInputStream fixtureIS = null;

    // The data provider mock is built with null and handed to the archiver along with the
    // directory and arguments.
    final ServiceDataProvider sdp = MockUtil.mockSdpWith(null);

    try {
      // archive() must write arguments.json into archiveDir before the file is opened on the next
      // lines.
      new DiagnosticsDataUploadCmdArgsArchiver(archiveDir, sdp, args).archive();
      ObjectMapper objectMapper = new ObjectMapper();
      fis = new FileInputStream(new File(archiveDir, "arguments.json"));
      final JsonNode generatedNode = objectMapper.readTree(fis);

      fixtureIS = new FileInputStream(
          FileUtils.toFile(GlobalCollectHostStatCmdArgsArchiverTest.class.getResource(resourcePath)));

      final JsonNode fixtureNode = objectMapper.readTree(fixtureIS);
      Assert.assertEquals(fixtureNode, generatedNode);
    } finally {
      // Runs even when an assertion fails; closeQuietly accepts a stream that is still null if
      // opening failed, and the temporary directory is removed afterwards.
      IOUtils.closeQuietly(fixtureIS);
      IOUtils.closeQuietly(fis);
      TestUtils.deleteDirectory(archiveDir);
    }
  }
}
