/*
 * Checks on MySQL that DbUtil.getMySQLTableEngineTypes groups table names by storage engine. It
 * creates one MyISAM table and one InnoDB table in a transaction, looks each up under its engine,
 * and drops both before commit.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.collect.Multimap;

import javax.persistence.EntityManager;

import org.junit.Assert;
import org.junit.Test;

public class MainTest extends AbstractServiceTest {
  @Test
  public void testGetMySQLTableEngineTypes() {
    // This test is only applicable for MySQL installations.
    if (!DbType.getDatabaseType(emf).isMySQL()) {
      // On any other database the test returns early and so passes without checking anything.
      return;
    }

    EntityManager em = null;
    try {
      em = emf.createEntityManager();
      em.getTransaction().begin();
      em.createNativeQuery("CREATE TABLE test_myisam (ID bigint) engine=MyISAM")
          .executeUpdate();
      em.createNativeQuery("CREATE TABLE test_innodb (ID bigint) engine=InnoDB")
          .executeUpdate();
      // Keys are engine names and values are table names, so each new table must appear under the
      // engine it was created with.
      Multimap<String, String> types = DbUtil.getMySQLTableEngineTypes(emf);
      Assert.assertTrue(types.get("MyISAM").contains("test_myisam"));
      Assert.assertTrue(types.get("InnoDB").contains("test_innodb"));

      em.createNativeQuery("DROP TABLE test_myisam").executeUpdate();
      em.createNativeQuery("DROP TABLE test_innodb").executeUpdate();
      em.getTransaction().commit();
    } finally {
      em.close();
    }
  }
}
