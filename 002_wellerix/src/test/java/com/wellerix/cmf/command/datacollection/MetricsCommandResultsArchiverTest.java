/*
 * Tests that MetricsCommandResultsArchiver copies a child command's result file into an archive
 * directory. setupTest builds a parent holding an inactive, successful child with id 2 and mocks
 * the entity manager to return that child by id. The test writes a temporary file, sets it as the
 * child's result path, runs internalArchive with the mock, and expects exactly one archived file
 * with identical content.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.io.Files;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsCommandResultsArchiverTest extends BaseTest {
  private static final Logger LOG = LoggerFactory
      .getLogger(MetricsCommandResultsArchiverTest.class);

  /**
   * Static, but setupTest reassigns both before each test.
   */
  private static DbCommand parent;
  private static DbCommand child;

  private CmfEntityManager em;

  @Before
  public void setupTest() {
    child = CommandUtils.createCommand("child");
    child.setActive(false);
    child.setSuccess(true);
    child.setId(2L);
    parent = CommandUtils.createCommand("parent");
    parent.addChild(child);
    em = mock(CmfEntityManager.class);
    // Only findCommand(2) returns the child; any other id gets Mockito's default null.
    when(em.findCommand(eq(child.getId()))).thenReturn(child);
  }

  @Test
  public void testMetricsCommandResultsArchiver() throws Exception {
    File archiveDir = null;
    File inFile = null;
    try {
      // Create a temporary file to represent our command result
      inFile = File.createTempFile("tst", ".txt");
      Files.write("This is the test input.\n".getBytes(), inFile);
      // The archiver reads the result from this path, so it must point at the temporary file
      // written above.
      child.setResultDataPath(inFile.toString());

      // Create the archive directory
      archiveDir = Files.createTempDir();

      // Create a MetricsCommandResultsArchiver and archive the "command" we created
      MetricsCommandResultsArchiver archiver =
          new MetricsCommandResultsArchiver(archiveDir, sdp, parent, "child");

      // Runs against the mocked entity manager, so the child is found through the stubbed
      // findCommand; sdp comes from BaseTest.
      archiver.internalArchive(em);

      // Check the archive
      assertTrue(archiveDir.exists());

      File[] filesInArchiveDir = archiveDir.listFiles();
      assertNotNull(filesInArchiveDir);
      assertEquals(1, filesInArchiveDir.length);
      // Files.equal compares byte content, so the archived copy must match the input exactly.
      assertTrue(Files.equal(inFile, filesInArchiveDir[0]));
    } finally {
      inFile.delete();
      TestUtils.deleteDirectory(archiveDir);
    }
  }

}
