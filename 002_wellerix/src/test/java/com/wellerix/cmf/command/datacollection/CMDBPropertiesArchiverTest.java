/*
 * Runs CMDBPropertiesArchiver against a temporary directory and parses the cm_db_info.json it
 * writes into a string map to check which keys and values appear. Some tests use the real entity
 * manager factory, optionally after persisting an audit row, while others wrap it in a Mockito spy
 * whose entity managers hand back the shared query mock, so the table stats rows, or an exception,
 * can be chosen per test. The read latency test instead injects a spied CmfEntityManager through
 * the four-argument constructor. Each test removes its temporary directory after its checks.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.persist.DbReadLatency;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class CMDBPropertiesArchiverTest extends ApiBaseTest {
  // declare a mock query whose results are stubbed by each test, so the
  // archiver can be run against a desired table stats output.
  public Query qMock = Mockito.mock(Query.class);

  /**
   * An empty result set; the test using it expects no CM_DB_TABLE_STATS key.
   */
  public static final List<Object[]> EMPTY_LIST =
      ImmutableList.of();

  /**
   * One row with a non-null first column and a null second column; the test using it expects
   * CM_DB_TABLE_STATS to be present.
   */
  public static final List<Object[]> VALID_LIST =
      ImmutableList.of(new Object[]{"temp", null});

  /**
   * One row with both columns null; the test using it expects the table stats key to be left out.
   */
  public static final List<Object[]> NULL_LIST =
      ImmutableList.of(new Object[]{null, null});

  public EntityManagerFactory setupEmf() {

    // the following arrangement of emf, em and q Mocks allow a null-less
    // call chain of the form:
    // 1) emfMock.createEntityManager().createNativeQuery(...)
    EntityManager em = Mockito.mock(EntityManager.class);
    // Spying keeps the real factory's other behaviour, such as getProperties, while only entity
    // manager creation is redirected to the mock; any native query string then yields qMock, so
    // the archiver's stats query returns whatever the test stubbed.
    EntityManagerFactory emfMock = Mockito.spy(emf);
    Mockito.when(emfMock.createEntityManager()).thenReturn(em);
    Mockito.when(em.createNativeQuery(Mockito.any())).thenReturn(qMock);
    return emfMock;
  }

  @Test
  public void testArchive() throws Exception {
    File archiveDir = Files.createTempDir();
    try {
      // run the archiver.
      CMDBPropertiesArchiver archiver = new CMDBPropertiesArchiver(
          archiveDir, sdp, emf);
      archiver.archive();
      File f = new File(archiveDir, "cm_db_info.json");
      Map<String, String> generatedMap = JsonUtil2.jsonStringToMap(Files.toString(
          f, Charset.forName("UTF-8")));
      // The written database type must match the one detected from the same factory, and the
      // embedded-database flag is expected as the string false.
      Assert.assertEquals(DbType.getDatabaseType(emf).getDbPropertiesValue(), generatedMap.get("CLOUDERA_DB_TYPE"));

      Assert.assertEquals(generatedMap.get("CM_USING_EMBEDDED_DB"), "false");

      boolean sawPass = false;
      boolean sawUrl = false;

      // Every factory property must appear in the output as its value's string form; the two flags
      // confirm that the password and connection URL keys were among them.
      for (Map.Entry<String, Object> e : emf.getProperties().entrySet()) {
        Assert.assertEquals(e.getValue().toString(), generatedMap.get(e.getKey()));
        if (e.getKey().equals("hibernate.connection.password")) {
          Assert.assertEquals("****", generatedMap.get(e.getKey()));
          sawPass = true;
        } else if (e.getKey().equals("hibernate.connection.url")) {
          // Lowercasing makes the check for inline password parameters case-insensitive, and an
          // Oracle URL must use the thin driver's @// form.
          String value = generatedMap.get(e.getKey()).toLowerCase();

          Assert.assertFalse(value.contains("password="));
          Assert.assertFalse(value.contains("pwd="));

          if (value.startsWith("jdbc:oracle")) {
            Assert.assertTrue(value.startsWith("jdbc:oracle:thin:@//"));
          }

          sawUrl = true;
        }
      }
      Assert.assertTrue(sawPass);
      Assert.assertTrue(sawUrl);
    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }

  @Test
  public void testDbTableInfoStatsIncl() throws Exception {
    // persist some audit metadata
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // persist some data
      DbAudit audit =
          DbAuditDao.auditCreated(new DbUser("User 1", "asdfasdfa", 23423L),
              "1.2.3.4", new DbService("Service 1", "HDFS"));
      audit.setRoleId(1L);
      audit.setCommandId(2L);
      audit.setHostId(3L);
      audit.setMessage("Message 1");
      audit.setCreatedInstant(new Instant(0));
      cmfEM.persistAudit(audit);

      // commit
      cmfEM.commit();
    } catch (Exception e) {
      Assert.fail();
    } finally {
      cmfEM.close();
    }

    // run the archiver
    File archiveDir = Files.createTempDir();
    CMDBPropertiesArchiver archiver = new CMDBPropertiesArchiver(
        archiveDir, sdp, emf);
    archiver.archive();

    // get the output of the archiver
    File f = new File(archiveDir, "cm_db_info.json");
    Map<String, String> generatedMap = JsonUtil2.jsonStringToMap(Files.toString(
        f, Charset.forName("UTF-8")));
    // With real data present the archiver writes a table stats entry.
    Assert.assertTrue(generatedMap.get("CM_DB_TABLE_STATS") != null);
    TestUtils.deleteDirectory(archiveDir);
  }

  @Test
  public void testDbTableInfoEmptyStatsExcl() throws Exception {
    // setup the Mocks
    EntityManagerFactory emfMock = setupEmf();
    // return an empty result set to trigger the test condition
    Mockito.when(qMock.getResultList()).thenReturn(EMPTY_LIST);
    File archiveDir = Files.createTempDir();
    CMDBPropertiesArchiver archiver = new CMDBPropertiesArchiver(
        archiveDir, sdp, emfMock);
    archiver.archive();
    File f = new File(archiveDir,
        "cm_db_info.json");
    Map<String, String> generatedMap = JsonUtil2.jsonStringToMap(Files.toString(
        f, Charset.forName("UTF-8")));
    // An empty result from the stats query means the key is omitted rather than written empty.
    Assert.assertTrue(generatedMap.get("CM_DB_TABLE_STATS") == null);
    TestUtils.deleteDirectory(archiveDir);
  }

  @Test
  public void testDbTableInfoStatsNullRowValsExcl() throws Exception {
    // setup the Mocks
    EntityManagerFactory emfMock = setupEmf();
    // A row whose first value is set but second is null still yields a stats entry.
    Mockito.when(qMock.getResultList()).thenReturn(VALID_LIST);
    File archiveDir = Files.createTempDir();
    CMDBPropertiesArchiver archiver = new CMDBPropertiesArchiver(
        archiveDir, sdp, emfMock);
    archiver.archive();
    File f = new File(archiveDir,
        "cm_db_info.json");
    Map<String, String> generatedMap = JsonUtil2.jsonStringToMap(Files.toString(
        f, Charset.forName("UTF-8")));
    Assert.assertTrue(generatedMap.get("CM_DB_TABLE_STATS") != null);
    TestUtils.deleteDirectory(archiveDir);
  }

  @Test
  public void testDbTableInfoStatsNullValsExcl() throws Exception {
    // setup the Mocks
    EntityManagerFactory emfMock = setupEmf();
    // A row holding only nulls produces no stats entry.
    Mockito.when(qMock.getResultList()).thenReturn(NULL_LIST);
    File archiveDir = Files.createTempDir();
    CMDBPropertiesArchiver archiver = new CMDBPropertiesArchiver(
        archiveDir, sdp, emfMock);
    archiver.archive();
    File f = new File(archiveDir,
        "cm_db_info.json");
    Map<String, String> generatedMap = JsonUtil2.jsonStringToMap(Files.toString(
        f, Charset.forName("UTF-8")));
    Assert.assertTrue(generatedMap.get("CM_DB_TABLE_STATS") == null);
    TestUtils.deleteDirectory(archiveDir);
  }

  @Test
  public void testDbTableInfoStatsException() {
    EntityManagerFactory emfMock = setupEmf();
    // Makes the stats query fail with a PersistenceException to check that the archiver absorbs it
    // instead of propagating it.
    Mockito.doThrow(new PersistenceException("Deliberate persistence exception")).when(qMock).getResultList();
    File archiveDir = Files.createTempDir();
    CMDBPropertiesArchiver archiver = null;
    File f = null;
    Map<String, String> generatedMap = null;
    try {
      archiver = new CMDBPropertiesArchiver(
          archiveDir, sdp, emfMock);
      archiver.archive();
      f = new File(archiveDir,
          "cm_db_info.json");
      generatedMap = JsonUtil2.jsonStringToMap(Files.toString(
          f, Charset.forName("UTF-8")));
    } catch (Exception e) {
      // this should not throw an exception even in an error case
      Assert.fail();
    }
    // Reaching this point means archiving and parsing succeeded, since Assert.fail in the catch
    // throws; the file must exist yet lack the table stats key.
    Assert.assertTrue(f.exists());
    Assert.assertTrue(generatedMap.get("CM_DB_TABLE_STATS") == null);
    TestUtils.deleteDirectory(archiveDir);
  }

  @Test
  public void testCoalescingStatsPresent() throws Exception {
    // persist some audit metadata
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // persist some data
      DbAudit audit =
          DbAuditDao.auditCreated(new DbUser("User 1", "asdfasdfa", 23423L),
              "1.2.3.4", new DbService("Service 1", "HDFS"));
      audit.setRoleId(1L);
      audit.setCommandId(2L);
      audit.setHostId(3L);
      audit.setMessage("Message 1");
      audit.setCreatedInstant(new Instant(0));
      cmfEM.persistAudit(audit);

      // commit
      cmfEM.commit();
    } catch (Exception e) {
      Assert.fail();
    } finally {
      cmfEM.close();
    }

    // run the archiver
    File archiveDir = Files.createTempDir();
    CMDBPropertiesArchiver archiver = new CMDBPropertiesArchiver(
        archiveDir, sdp, emf);
    archiver.archive();

    // get the output of the archiver
    File f = new File(archiveDir, "cm_db_info.json");
    Map<String, String> generatedMap = JsonUtil2.jsonStringToMap(Files.toString(
        f, Charset.forName("UTF-8")));
    // The coalescer's stats are keyed by the simple class name CMEventCoalescer rather than a
    // fixed string.
    Assert.assertTrue(generatedMap.get(CMEventCoalescer.class.getSimpleName()) != null);
    TestUtils.deleteDirectory(archiveDir);
  }

  @Test
  public void testDbLatencyStatsPresent() throws Exception {
    // run the archiver
    File archiveDir = Files.createTempDir();
    CMDBPropertiesArchiver archiver = new CMDBPropertiesArchiver(
        archiveDir, sdp, emf);
    archiver.archive();

    // get the output of the archiver
    File f = new File(archiveDir, "cm_db_info.json");
    Map<String, String> generatedMap = JsonUtil2.jsonStringToMap(Files.toString(
        f, Charset.forName("UTF-8")));
    // Only the presence of the read latency key is checked here; its value is checked with a
    // stubbed duration in the next test.
    Assert.assertTrue(generatedMap.get("CM_DB_READ_LATENCY_STAT")
        != null);
    TestUtils.deleteDirectory(archiveDir);
  }

  @Test
  /*
    Mock getDbReadLatencyMetric to get desired value and test for the expected value.
   */
  public void testDbReadLatencyVariedStats() throws Exception {
    EntityManagerFactory emfMock = Mockito.spy(emf);
    // create the mocks to spy on the DbReadLatency class
    DbReadLatency dbReadLatencyMock = Mockito.mock(DbReadLatency.class);

    // The spy wraps a real CmfEntityManager over the spied factory, and only
    // getDbReadLatencyMetric is stubbed, returning the DbReadLatency mock.
    CmfEntityManager cmfMock = Mockito.spy(new CmfEntityManager(emfMock));
    Mockito.when(cmfMock.getDbReadLatencyMetric()).thenReturn(dbReadLatencyMock);

    // setup the testing metadata and mock return object
    int testDurationValue = 20;
    // With 20 this gives 20ms; new Duration(20) is 20 milliseconds, so the archiver is expected to
    // print the duration as its millisecond count followed by ms.
    String testString = String.format("%sms", testDurationValue);
    Duration durationMock = new Duration(testDurationValue);

    Mockito.when(dbReadLatencyMock.getDbReadLatencyMetric()).thenReturn(durationMock);

    // run the CMDBPropertyArchiver with all of the mocked objects
    File archiveDir = Files.createTempDir();
    CMDBPropertiesArchiver archiver = new CMDBPropertiesArchiver(
        archiveDir, sdp, emfMock, cmfMock);
    archiver.archive();

    File f = new File(archiveDir, "cm_db_info.json");
    Map<String, String> generatedMap = JsonUtil2.jsonStringToMap(Files.toString(
        f, Charset.forName("UTF-8")));

    // check that the generated output contains the expected latency value
    Assert.assertTrue(generatedMap.get("CM_DB_READ_LATENCY_STAT")
        .contentEquals(testString));
    TestUtils.deleteDirectory(archiveDir);
  }
}
