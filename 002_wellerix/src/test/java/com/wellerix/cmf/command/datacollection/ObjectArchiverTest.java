/*
 * Checks that ObjectArchiver writes a given string into a named file under an archive directory.
 * It covers the content as given and the content after the redaction policy from the provider's
 * SCM parameter store has been applied. Each test gets its own temporary directory, created in
 * before and removed in after.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.io.Files;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ObjectArchiverTest {
  private File archiveDir = null;

  @Before
  public void before() throws Exception {
    archiveDir = Files.createTempDir();
  }

  @After
  public void after() {
    TestUtils.deleteDirectory(archiveDir);
  }

  @Test
  public void testSimple() throws Exception {
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);

    // Given a file name of hello.txt and content of Hello, the test expects archive() to create
    // archiveDir/hello.txt containing Hello.
    ObjectArchiver objectArchiver = new ObjectArchiver(archiveDir, sdp, "hello.txt", "Hello");
    objectArchiver.archive();

    File createdFile = new File(archiveDir, "hello.txt");

    String createdContents = FileUtils.readFileToString(createdFile);

    assertTrue(createdContents.contains("Hello"));
  }

  @Test
  public void testRedaction() throws Exception {
    // A redaction policy with a single rule replacing Hello by Goodbye; returning it for
    // DIAG_BUNDLE_REDACTION_POLICY makes the archiver rewrite the content before writing it.
    String redactHello = "{\"version\": \"1\", " +
        " \"rules\": [ { " +
        "     \"search\": \"Hello\", " +
        "     \"replace\": \"Goodbye\" " +
        "   } ] " +
        "}";

    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);
    ScmParamTrackerStore spts = sdp.getScmParamTrackerStore();
    when(spts.get(ScmParams.DIAG_BUNDLE_REDACTION_POLICY))
        .thenReturn(redactHello);

    ObjectArchiver objectArchiver = new ObjectArchiver(archiveDir, sdp, "hello.txt", "Hello");
    objectArchiver.archive();

    File createdFile = new File(archiveDir, "hello.txt");

    String createdContents = FileUtils.readFileToString(createdFile);

    // Both checks are needed: the absence of Hello shows the rule fired, and the presence of
    // Goodbye shows that the replacement was written rather than the text simply removed.
    assertFalse(createdContents.contains("Hello"));
    assertTrue(createdContents.contains("Goodbye"));
  }
}
