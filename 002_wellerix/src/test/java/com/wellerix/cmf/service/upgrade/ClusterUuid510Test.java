/*
 * Tests the ClusterUuid510 upgrade step against a real database. It first persists two clusters
 * whose UUIDs have been cleared, then runs the upgrader in an upgrade transaction. A final
 * transaction checks that every stored cluster now has a UUID and that no UUID repeats.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class ClusterUuid510Test extends BaseTest {
  @After
  public void cleanDb() {
    // The database is wiped after each test so that persisted clusters do not leak into other
    // tests.
    cleanDatabase();
  }

  @Test
  public void testUpgrade() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cdh50cluster = new DbCluster("c5.0", CdhReleases.CDH5_0_0);
        // The UUID is cleared before persisting to reproduce clusters that have no UUID.
        cdh50cluster.clearUuid();
        cmfEM.persistCluster(cdh50cluster);
        DbCluster cdh55cluster = new DbCluster("c5.5", CdhReleases.CDH5_5_0);
        cdh55cluster.clearUuid();
        cmfEM.persistCluster(cdh55cluster);
      }
    });

    runInTransaction(true, new RunnableWithUpgradeCmfEM() {
      @Override
      public void run(UpgradeCmfEntityManager cmfEM) {
        ClusterUuid510 upgrader = new ClusterUuid510();
        upgrader.upgrade(cmfEM, sdp);
      }
    });

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Set<String> seenUuids = Sets.newHashSet();
        for (DbCluster cluster : cmfEM.findAllClusters()) {
          assertNotNull(cluster.getUuid());
          // A HashSet of UUIDs already seen catches duplicates, so the two clusters must get two
          // distinct values.
          assertFalse(seenUuids.contains(cluster.getUuid()));
          seenUuids.add(cluster.getUuid());
        }
      }
    });
  }
}
