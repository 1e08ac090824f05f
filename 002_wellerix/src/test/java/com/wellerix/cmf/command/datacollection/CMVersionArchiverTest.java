/*
 * Checks that CMVersionArchiver writes cm_version.json with the version, guid and last update
 * timestamp taken from the CM_VERSION table. Both tests return early on HSQL; otherwise one puts a
 * row in the table and the other leaves it empty. The table is reset and filled through the same
 * CmfEntityManager that the archiver subclass then uses to read the timestamp, all inside
 * runInRollbackTransaction.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.google.common.io.Files;

import java.io.File;
import java.util.Map;

import javax.persistence.Query;

import org.apache.commons.io.FileUtils;
import org.jadira.usertype.dateandtime.joda.columnmapper.LongColumnInstantMapper;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class CMVersionArchiverTest extends AbstractServiceTest {

  @Test
  public void testArchive() throws Exception {
    if(DbType.getDatabaseType(emf).isHSQL()) {
      return;
    }
    // An instant 500 ms after the epoch is inserted and expected back as the Instant's string
    // form.
    runArchiverTest(true, "GUID", new Instant(500L));
  }

  @Test
  public void testHandlesNulls() throws Exception {
    if (DbType.getDatabaseType(emf).isHSQL()) {
      return;
    }
    // With no row, the guid is expected as an empty string and the timestamp as the literal string
    // null.
    runArchiverTest(false, "", null);
  }

  private void runArchiverTest(
      final boolean insertData,
      final String guid,
      final Instant lastUpdated) {
    File archiveDir = Files.createTempDir();
    try {
      runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          String version = VersionData.getVersion();
          try {
            // First clear any existing entries in the schema version table
            Query delete = cmfEM.createNativeQuery("DELETE FROM CM_VERSION");
            delete.executeUpdate();

            // Optionally leave the table empty to test missing data
            if (insertData) {
              // Insert a row corresponding to this Cloudera Manager
              Query q = cmfEM.createNativeQuery("INSERT INTO CM_VERSION" +
                  "(VERSION, GUID, LAST_UPDATE_INSTANT) VALUES(:version, :guid, :update)");
              q.setParameter("version", version);
              q.setParameter("guid", guid);
              // Only reached when insertData is true, which both callers pair with a non-null
              // Instant; the mapper turns it into the long column value.
              q.setParameter("update", new LongColumnInstantMapper().toNonNullValue(lastUpdated));
              q.executeUpdate();
            }

            ScmDbValueStore scmDbValueStore = new ScmDbValueStore(emf);
            scmDbValueStore.initialize(cmfEM);

            // Run the archiver
            CMVersionArchiver archiver = new CMVersionArchiver(archiveDir, sdp, emf, scmDbValueStore) {
              // Reading the timestamp through cmfEM lets the archiver see the row written in this
              // still open transaction.
              @Override
              protected String getLastUpdated() {
                return getLastUpdated(cmfEM);
              }
            };
            archiver.archive();

            // Check the output file
            File outputFile = new File(archiveDir, "cm_version.json");
            Assert.assertTrue(outputFile.exists());
            String content = FileUtils.readFileToString(outputFile);
            Map<String, String> results = JsonUtil.jsonStringToMap(content);
            Assert.assertEquals(guid, results.get("guid"));
            Assert.assertEquals(version, results.get("version"));
            if (lastUpdated != null) {
              Assert.assertEquals(lastUpdated.toString(), results.get("last_update_timestamp"));
            } else {
              Assert.assertEquals("null", results.get("last_update_timestamp"));
            }
          } catch (Exception e) {
            // Checked exceptions such as the file read's IOException cannot leave this run method,
            // so they are rethrown unchecked to fail the test.
            throw new RuntimeException(e);
          }
        }
      });
    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }
}
