/*
 * Checks that the entity manager's database read latency metric yields a non-negative Duration
 * when the version table holds one row with the latest version. The test returns early on database
 * types whose handler does not support schema versions. It runs inside a transaction that is
 * rolled back and closed in finally, so its row changes are not committed.
 */
package com.wellerix.cmf.persist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.dbutil.DbType;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.junit.Test;

public class DbReadLatencyTest extends DbBaseTest {
  @Test
  public void testDbReadLatencyMetric() throws Exception {
    EntityManagerFactory emf = getEntityManagerFactory();
    if (!DbType.getDatabaseType(emf).getDbHandler().supportsSchemaVersions()) {
      return;
    }

    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {
      cmfEM.begin();

      DbVersionDaoTest.TestDbVersionDao versionDao =
          new DbVersionDaoTest.TestDbVersionDao(cmfEM.getVersionDao());

      // Start from a single row holding the latest version.
      versionDao.deleteAllRows();
      versionDao.insertOneRowLatestVersion();

      // Get the db read latency metric.
      DbReadLatency dbReadLatency = cmfEM.getDbReadLatencyMetric();

      // Call the underlying method.
      Duration duration = dbReadLatency.getDbReadLatencyMetric();
      assertNotNull(duration);
      assertTrue(duration.getMillis() >= 0);

      versionDao.deleteAllRows();
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
