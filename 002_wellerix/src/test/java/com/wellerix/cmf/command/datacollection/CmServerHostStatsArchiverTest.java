/*
 * Runs CmServerHostStatsArchiver against a ServiceDataProvider from MockUtil instead of a
 * database-backed base class. It then checks that the scm-server-host-info subdirectory holds
 * exactly two files, one ending in cm_date.txt and one ending in cm_hostname.json.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class CmServerHostStatsArchiverTest {

  @Test
  public void testCmServerHostStats() throws Exception {
    File archiveDir = Files.createTempDir();
    // The provider is a mock, so this test needs no database setup and does not extend a service
    // test base class.
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    try {
      CmServerHostStatsArchiver cmServerHostStatsArchiver =
          new CmServerHostStatsArchiver(archiveDir, sdp);
      cmServerHostStatsArchiver.archive();

      verifyFiles(archiveDir);
    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }

  private void verifyFiles(File archiveDir) {
    File hostStatsDir = new File(archiveDir, "scm-server-host-info");
    // The isDirectory check is done first because listFiles returns null for a path that is not a
    // directory.
    Assert.assertTrue(hostStatsDir.isDirectory());
    File[] files = hostStatsDir.listFiles();
    // The exact count means any extra file in the directory fails the test, even when both
    // expected files are present.
    Assert.assertEquals(2L, files.length);

    // cm_hostname.json, cm_date.txt should be present in host stats dir.
    boolean foundDate = false;
    boolean foundHostname = false;
    for (File file : files) {
      // Names are matched by suffix, so a file name with a prefix in front of cm_date.txt or
      // cm_hostname.json still counts.
      if (file.getName().endsWith("cm_date.txt")) {
        foundDate = true;
      } else if (file.getName().endsWith("cm_hostname.json")) {
        foundHostname = true;
      }
    }
    Assert.assertTrue(foundDate);
    Assert.assertTrue(foundHostname);
  }

}
