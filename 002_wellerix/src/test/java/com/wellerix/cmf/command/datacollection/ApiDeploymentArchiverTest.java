/*
 * Runs ApiDeploymentArchiver with the sdp and emf from ApiBaseTest. It checks that
 * cm_deployment.json is written to a temp directory, deleted afterwards, and mentions
 * "versionInfo".
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertTrue;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Test;

public class ApiDeploymentArchiverTest extends ApiBaseTest{
  @Test
  public void testDeploymentArchiver() throws Exception {
    File archiveDir = null;
    try {
      archiveDir = Files.createTempDir();
      ApiDeploymentArchiver archiver = new ApiDeploymentArchiver(archiveDir, sdp, emf);
      archiver.archive();
      assertTrue(new File(archiveDir, "cm_deployment.json").exists());
      // Only a substring check: the JSON structure itself is not parsed.
      assertTrue(Files.toString(new File(archiveDir, "cm_deployment.json"), Charsets.UTF_8).contains("versionInfo"));
    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }
}
