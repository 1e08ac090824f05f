/*
 * Checks that DbConfigContainerDAO2 finds the all-hosts and SCM config containers through a plain
 * JPA entity manager and transaction. The containers come from DbBaseTest, which resets them after
 * the factory is created and after each test, so this test adds no data.
 */
package com.wellerix.cmf.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.Enums;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.junit.Test;

public class DbConfigContainerDAO2Test extends DbBaseTest {

  /**
   * Fails on a null container before checking the type, so a missing container fails the assertion
   * instead of throwing a NullPointerException.
   */
  private void assertConfigProvider(DbConfigContainer cc, Enums.ConfigContainerType type) {
    assertNotNull(cc);
    assertEquals(type, cc.getConfigTypeEnum());
  }

  @Test
  public void testGetConfigProviders() {
    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = getEntityManager();
      etx = em.getTransaction();

      etx.begin();

      // The DAO uses the caller's manager, so its lookups run inside the transaction begun above.
      DbConfigContainerDAO2 configContainerDAO2 = new DbConfigContainerDAO2(em);
      assertConfigProvider(configContainerDAO2.getHostsConfigContainer(), Enums.ConfigContainerType.ALL_HOSTS);
      assertConfigProvider(configContainerDAO2.getScmConfigContainer(), Enums.ConfigContainerType.SCM);

    } finally {
      // need this in case the test fails in the middle of the transaction
      if (etx != null && etx.isActive()) {
        etx.rollback();
      }

      em.close();
    }
  }
}
