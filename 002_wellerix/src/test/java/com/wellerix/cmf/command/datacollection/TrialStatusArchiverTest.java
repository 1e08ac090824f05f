/*
 * Checks TrialStatusArchiver by mocking a TrialManager that reports an active, already tried trial
 * with 5 days left and a fixed expiration date. The mock is served through a mocked
 * ServiceDataProvider. The archiver writes trial_status.json into a temporary directory. That
 * output is parsed and compared with a JSON fixture on the classpath.
 */
package com.wellerix.cmf.command.datacollection;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.TrialManager;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test suite for the TrialStatusArchiver class.
 */
public class TrialStatusArchiverTest {

  @Test
  public void testArchive() throws Exception {
    final int DAYS_LEFT = 5;
    // Midnight of a fixed day, so the expected expiration in the fixture does not depend on when
    // the test runs.
    final DateTime EXPIRATION_DATE =
        new DateTime(2013, 5, 24, 0, 0, 0).withTimeAtStartOfDay();

    TrialManager trialMgr = mock(TrialManager.class);
    when(trialMgr.isOn()).thenReturn(true);
    when(trialMgr.getDaysLeft()).thenReturn(DAYS_LEFT);
    when(trialMgr.getExpirationDate()).thenReturn(EXPIRATION_DATE);
    when(trialMgr.hasTried()).thenReturn(true);

    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    when(sdp.getTrialManager()).thenReturn(trialMgr);

    File archiveDir = Files.createTempDir();

    FileInputStream fis = null;
    FileInputStream fixtureIS = null;
    try {
      (new TrialStatusArchiver(archiveDir, sdp)).archive();

      ObjectMapper objectMapper = new ObjectMapper();
      fis = new FileInputStream(new File(archiveDir, "trial_status.json"));

      JsonNode generatedNode = objectMapper.readTree(fis);

      fixtureIS = new FileInputStream(
          FileUtils.toFile(
              TrialStatusArchiverTest.class.getResource("fixtures/trial-status/trial-status.json")));
      JsonNode fixtureNode = objectMapper.readTree(fixtureIS);

      // Comparing parsed trees rather than raw text makes the check ignore whitespace and
      // formatting differences.
      Assert.assertEquals(fixtureNode, generatedNode);

    } finally {
      // closeQuietly tolerates a null stream, which covers a stream that an earlier failure left
      // unopened.
      IOUtils.closeQuietly(fixtureIS);
      IOUtils.closeQuietly(fis);
      TestUtils.deleteDirectory(archiveDir);
    }
  }

}
