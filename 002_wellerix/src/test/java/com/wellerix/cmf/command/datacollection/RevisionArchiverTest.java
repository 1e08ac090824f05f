/*
 * Pins the Joda clock to fixed millisecond values while creating, changing and deleting an HDFS
 * DataNode config and then adding an external account, so the revisions those steps record carry
 * known timestamps. The test runs RevisionArchiver into a temporary directory and compares each
 * pinned revision's JSON file with a classpath fixture of the same name.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTimeUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class RevisionArchiverTest extends BaseTest {
  /**
   * Classpath prefix for the expected revision JSON; it is joined with the REVISION_DIR path and a
   * timestamp file name.
   */
  private static final String RESOURCE_DIR = "fixtures/";
  /**
   * Each timestamp also names one revision file, for example 1001 gives 1001.json.
   */
  private static final long REVISION_TS_0 = 1000L;
  private static final long REVISION_TS_1 = 1001L;
  private static final long REVISION_TS_2 = 1002L;
  private static final long REVISION_TS_3 = 1003L;

  @BeforeClass
  public static void setupCluster() {
    // Runs once for the class; the outer finally restores the system clock even if a setup step
    // throws, so later tests do not see a frozen time.
    try {
      TestUtils.interpretCli(sdp, "Executed client API commands in bulk",
                             ImmutableList.of(
                                 "createhost h1-id h1 1.1.1.1",
                                 "createcluster cluster1 5",
                                 "createservice hdfs HDFS cluster1",
                                 "createrole dn1 hdfs h1-id DATANODE"));
      // The first batch ran on the system clock; from here each step runs with the clock pinned to
      // the value set just before it.
      DateTimeUtils.setCurrentMillisFixed(REVISION_TS_0);
      TestUtils.interpretCli(sdp, "Executed client API commands in bulk",
                             ImmutableList.of(
                                 "createconfig datanode_java_heapsize 100 hdfs DATANODE"));
      DateTimeUtils.setCurrentMillisFixed(REVISION_TS_1);
      TestUtils.interpretCli(sdp, "Executed client API commands in bulk",
                             ImmutableList.of(
                                 "setconfig datanode_java_heapsize 200 hdfs DATANODE"));
      DateTimeUtils.setCurrentMillisFixed(REVISION_TS_2);
      TestUtils.interpretCli(sdp, "Executed client API commands in bulk",
                             ImmutableList.of(
                                 "deleteconfig datanode_java_heapsize hdfs DATANODE"));
      // TS_3 is still in force when the external account is created below.
      DateTimeUtils.setCurrentMillisFixed(REVISION_TS_3);

      // Add an external account
      Map<ParamSpec<?>, String> configs = Maps.newHashMap();
      configs.put(ExternalAccountParams.AWS_ACCESS_KEY, "foobar123");
      CmfEntityManager cmfEM = new CmfEntityManager(emf);
      // The entity manager is closed whether or not begin, createExternalAccount or commit throws.
      try {
        cmfEM.begin();
        om.createExternalAccount(cmfEM, "foo", "testAccount",
                                 DbExternalAccountType.AWS_ACCESS_KEY_AUTH, configs);
        cmfEM.commit();
      } finally {
        cmfEM.close();
      }
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
    }
  }

  @Test
  public void testRevisionArchiver() throws Exception {
    File archiveDir = null;
    try {
      archiveDir = Files.createTempDir();
      RevisionArchiver archiver = new RevisionArchiver(archiveDir, sdp, shr, emf);
      archiver.archive();

      // check that archiver created correct archive
      File revisionDir = new File(archiveDir, DataCollectionConstants.REVISION_DIR.getPath());
      Assert.assertTrue(revisionDir.exists());
      File[] filesInRevisionDir = revisionDir.listFiles();
      Assert.assertNotNull(filesInRevisionDir);
      // Five entries are expected, but only the four pinned timestamps have predictable names, so
      // only those are compared below.
      Assert.assertEquals(5, filesInRevisionDir.length);

      assertRevisionsEqual(DataCollectionConstants.REVISION_DIR, revisionDir, REVISION_TS_0);
      assertRevisionsEqual(DataCollectionConstants.REVISION_DIR, revisionDir, REVISION_TS_1);
      assertRevisionsEqual(DataCollectionConstants.REVISION_DIR, revisionDir, REVISION_TS_2);
      assertRevisionsEqual(DataCollectionConstants.REVISION_DIR, revisionDir, REVISION_TS_3);
    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }

  /**
   * The same relative REVISION_DIR path locates both the fixture and the archived file; for
   * timestamp 1002 that is fixtures/<dir>/1002.json on the classpath against
   * <archive>/<dir>/1002.json.
   */
  private void assertRevisionsEqual(File fixtureDir, File revisionDir, long revisionTimestamp) throws IOException {
    String basename = revisionTimestamp + ".json";
    File expected = new File(fixtureDir, basename);
    File actual = new File(revisionDir, basename);
    String expectedRevision = readResourceAtPath(expected.getPath());
    String actualRevision = readFile(actual);
    Assert.assertEquals(expectedRevision, actualRevision);
  }

  private String readResourceAtPath(String relativePath) throws IOException {
    // FileUtils.toFile converts only file: URLs, so the fixtures must be on a directory classpath
    // rather than inside a jar.
    return FileUtils.readFileToString(
        FileUtils.toFile(RevisionArchiverTest.class.getResource(RESOURCE_DIR + relativePath)));
  }

  private String readFile(File file) throws IOException {
    // Reads with the platform default charset, the same as the fixture read, so both sides decode
    // alike before comparison.
    return FileUtils.readFileToString(file);
  }

}
