/*
 * Runs the version DAO against the version table inside one transaction that is rolled back at the
 * end. A test subclass adds creating the table, emptying it, seeding one row and counting rows.
 * The test starts from an empty table, seeds one row and then updates the version and the active
 * host. It checks the row count stays at one throughout.
 */
package com.wellerix.cmf.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.VersionData;

import java.math.BigInteger;
import java.util.UUID;

import org.joda.time.Instant;
import org.junit.Test;

public class DbVersionDaoTest extends DbBaseTest {

  /**
   * Test access to the CM_VERSION table beyond what the server does: making it where no schema
   * script does, emptying it and seeding its one row.
   */
  public static class TestDbVersionDao extends DbVersionDao {

    public TestDbVersionDao(DbVersionDao dao) {
      // Shares the given DAO's entity manager, so these native queries run in the transaction the
      // test began.
      super(dao.em);
    }

    public void createTable() {
      em.createNativeQuery("CREATE TABLE IF NOT EXISTS " + TABLE + " (VERSION VARCHAR(256),"
          + " GUID VARCHAR(36), LAST_UPDATE_INSTANT BIGINT, TS BIGINT, HOSTNAME VARCHAR(256),"
          + " LAST_ACTIVE_TIMESTAMP TIMESTAMP)").executeUpdate();
    }

    public int deleteAllRows() {
      return em.createNativeQuery("DELETE FROM " + TABLE).executeUpdate();
    }

    /**
     * One row with this build's version and a new GUID.
     */
    public void insertOneRowLatestVersion() {
      em.createNativeQuery("INSERT INTO " + TABLE + "(VERSION, GUID, LAST_UPDATE_INSTANT)"
          + " VALUES(?1, ?2, ?3)")
          .setParameter(1, VersionData.getVersion())
          .setParameter(2, UUID.randomUUID().toString())
          .setParameter(3, System.currentTimeMillis())
          .executeUpdate();
    }

    public long countRows() {
      Object n = em.createNativeQuery("SELECT COUNT(*) FROM " + TABLE).getSingleResult();
      // The count may come back as a BigInteger or as another Number; either is narrowed to a
      // long.
      return n instanceof BigInteger ? ((BigInteger) n).longValue() : ((Number) n).longValue();
    }
  }

  @Test
  public void testVersionAndActiveHost() {
    CmfEntityManager em = new CmfEntityManager(getEntityManagerFactory());
    try {
      em.begin();
      TestDbVersionDao dao = new TestDbVersionDao(em.getVersionDao());
      dao.createTable();
      // With the table emptied, both getters must return null.
      dao.deleteAllRows();
      assertNull(dao.getVersion());
      assertNull(dao.getLastUpdated());

      dao.insertOneRowLatestVersion();
      assertEquals(1L, dao.countRows());
      assertEquals(VersionData.getVersion(), dao.getVersion());

      // One millisecond back, so a stamp taken in this same millisecond still counts as after it.
      Instant before = new Instant(System.currentTimeMillis() - 1);
      dao.updateVersion("1.2.3");
      assertEquals("1.2.3", dao.getVersion());
      assertTrue(dao.getLastUpdated().isAfter(before));

      dao.markCmActive("host1");
      assertEquals("host1", dao.getHostname());
      assertTrue(dao.getLastActiveTime().isAfter(before.minus(1000)));
      // Marking the host active updates the seeded row instead of adding a second one.
      assertEquals(1L, dao.countRows());
    } finally {
      // Rollback in finally discards the rows the test wrote, whether or not an assertion failed.
      em.rollback();
      em.close();
    }
  }
}
