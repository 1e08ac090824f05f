/*
 * Checks that persisting two clusters with the same name fails with a PersistenceException, inside
 * a rollback transaction.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;

import javax.persistence.PersistenceException;

import org.junit.Test;

public class DbClusterNamingTest extends BaseTest {

  @Test(expected=PersistenceException.class)
  public void testClusterNameConstraint() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster one = new DbCluster("uniqueName", 3L);
        em.persistCluster(one);
        em.flush();

        DbCluster two = new DbCluster("uniqueName", 3L);
        em.persistCluster(two);
        // The first flush stores a row, so this second flush is where the exception must arise.
        em.flush();

      }
    });
  }
}
