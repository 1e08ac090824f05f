package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.CMURLEvaluator;
import com.google.common.io.Files;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for the CMServerLocationArchiver. Checking the archived URL against
 * the evaluated CM server URL is a simple test that covers the happy path.
 */
public class CMServerLocationArchiverTest extends ApiBaseTest {

  @Test
  public void testArchive() throws Exception {
    File archiveDir = Files.createTempDir();
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      CMServerLocationArchiver archiver = new CMServerLocationArchiver(archiveDir, sdp, emf);
      archiver.archive();

      // Opens a read-only transaction that is rolled back, so evaluating the URL cannot change the
      // database.
      em.beginForRollbackAndReadonly();
      File file = new File(archiveDir, "cm_url.txt");
      String result = Files.toString(file, Charset.forName("UTF-8"));
      URL u = CMURLEvaluator.getCmUrl(em);
      // Trailing whitespace such as a newline in the file is ignored.
      Assert.assertEquals(u.toString(), result.trim());
    } finally {
      em.close();
      TestUtils.deleteDirectory(archiveDir);
    }
  }

}
