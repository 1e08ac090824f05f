/*
 * Checks that ScmDbValueStore reads the GUID stored in the CM_VERSION table, by writing a known
 * row and comparing what the store returns after initialize.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.components.ScmDbValueStore;

import java.util.UUID;

import javax.persistence.Query;

import org.junit.Assert;
import org.junit.Test;

public class GUIDTest extends BaseTest {

  @Test
  public void testGetCMGUID() {
    // The test returns early and passes without checks on HSQL.
    if (DbType.getDatabaseType(emf).isHSQL()) {
      // Not run against the hsql database.
      return;
    }

    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Clear out the db first
        Query delete = cmfEM.createNativeQuery("DELETE FROM CM_VERSION");
        // Removing every row leaves the inserted one as the only row the store can read.
        delete.executeUpdate();

        // A random UUID cannot match leftover data, so equality proves the store read this row.
        String guid = UUID.randomUUID().toString();
        Query q = cmfEM
            .createNativeQuery("insert into CM_VERSION(GUID, VERSION) values(:guid, :version)");
        q.setParameter("guid", guid);
        q.setParameter("version", "versionX");
        q.executeUpdate();

        ScmDbValueStore scmDbValueStore = new ScmDbValueStore(emf);
        scmDbValueStore.initialize(cmfEM);
        Assert.assertEquals(guid, scmDbValueStore.getCMGUID());
      }
    });
  }
}
