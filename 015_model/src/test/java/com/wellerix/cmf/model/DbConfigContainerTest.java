/*
 * Checks how DbConfigContainer is stored, reloaded and tracked, using the entity managers,
 * transaction helpers and shared all-hosts container that DbBaseTest supplies. Most tests open
 * their own EntityManager and transaction. They commit on success, or roll back an active
 * transaction and rethrow on failure, and they close the manager in finally. The others pass a
 * RunnableWithEM to runInTransaction or runInRollbackTransaction. The tests cover the type enum
 * conversion, lookups by host scope versus the whole container, optimistic version checks on
 * merge, rejection of a duplicate add, a round trip through a JPQL query, and when the
 * cache-busting id changes.
 */
package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collection;
import java.util.Iterator;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.OptimisticLockException;
import javax.persistence.Query;

import org.junit.Test;

import com.wellerix.cmf.model.Enums.ConfigContainerType;

public class DbConfigContainerTest extends DbBaseTest {
  /**
   * The test passes only if the last getConfigTypeEnum call throws IllegalArgumentException, after
   * the stored type string is replaced by "INVALID", which names no ConfigContainerType constant.
   * The first two asserts check that the enum and its string form agree before that.
   */
  @Test(expected=IllegalArgumentException.class)
  public void testTypeEnum() {
    DbConfigContainer container = new DbConfigContainer(ConfigContainerType.ALL_HOSTS);
    assertEquals(container.getConfigTypeEnum(), ConfigContainerType.ALL_HOSTS);
    assertEquals(container.getConfigType(), ConfigContainerType.ALL_HOSTS.toString());
    container.setConfigType("INVALID");
    container.getConfigTypeEnum();
  }

  @Test
  public void testGetConfigs() throws Exception {
    final String allHostsAttr = "allHostsAttr";
    final String allHostsVal = "allHostsVal";
    final String host1Attr = "host1attr";
    final String host1Val = "host1val";
    final DbHost host1 = new DbHost("host1", "myHost1", "1.2.3.4", "/default");
    final DbHost host2 = new DbHost("host2", "myHost2", "1.2.3.6", "/default");

    // This transaction commits, so the rollback transaction below reads persisted state.
    // hostSpecificConfig is bound to host1 rather than to the container, while allHostsConfig
    // belongs to the container itself.
    runInTransaction(new RunnableWithEM() {
      public void run(EntityManager em) {
        DbConfigContainer hostsConfigContainer = getOrCreateAllHostsConfigContainer(em);
        hostsConfigContainer.addScope(host1);
        hostsConfigContainer.addScope(host2);
        em.persist(host1);
        em.persist(host2);
        DbConfig hostSpecificConfig = new DbConfig(host1, host1Attr, host1Val);
        DbConfig allHostsConfig = new DbConfig(hostsConfigContainer, allHostsAttr, allHostsVal);
        hostsConfigContainer.addConfig(allHostsConfig);
        hostsConfigContainer.addConfig(hostSpecificConfig);
        em.persist(hostsConfigContainer);
      }
    });

    // The attribute stored on the container must be visible through each host. The host1 attribute
    // must be found only with the host1 scope, and not with no scope or with host2. The rollback
    // leaves the data unchanged.
    runInRollbackTransaction(new RunnableWithEM() {
      public void run(EntityManager em) {
        DbConfigContainer hostsConfigContainer = getOrCreateAllHostsConfigContainer(em);
        assertEquals(allHostsVal,
            hostsConfigContainer.getConfigContainerConfig(allHostsAttr).getValue());
        assertEquals(host1.getConfigValue(allHostsAttr),
            hostsConfigContainer.getConfigContainerConfig(allHostsAttr).getValue());
        assertEquals(host2.getConfigValue(allHostsAttr),
            hostsConfigContainer.getConfigContainerConfig(allHostsAttr).getValue());
        assertEquals(host1Val, hostsConfigContainer.getConfigContainerConfig(host1, host1Attr).getValue());
        assertEquals(host1Val, host1.getConfigValue(host1Attr));
        assertNull(hostsConfigContainer.getConfigContainerConfig(host1Attr));
        assertNull(hostsConfigContainer.getConfigContainerConfig(host2, host1Attr));
      }
    });
  }

  @Test
  public void testOptimisticConcurrency() throws Exception {
    EntityManager em1 = null;
    EntityTransaction etx1 = null;

    DbConfigContainer hostsConfigContainer = null;
    try {
      em1 = getEntityManager();
      etx1 = em1.getTransaction();
      etx1.begin();

      // After this commit and the close in finally, hostsConfigContainer is detached and keeps the
      // version it was loaded with.
      hostsConfigContainer = getOrCreateAllHostsConfigContainer(em1);
      etx1.commit();
    } catch (Exception ex) {
      if (etx1.isActive()) {
        etx1.rollback();
      }
      throw ex;
    } finally {
      em1.close();
    }
    long initialVersion = hostsConfigContainer.getOptimisticLockVersion();

    // Replace actual config container with a detached one
    DbConfigContainer versionZeroDetached = hostsConfigContainer;

    // Merging the detached object with a changed type returns a managed copy. The commit then
    // raises the stored version by one.
    try {
      em1 = getEntityManager();
      etx1 = em1.getTransaction();
      etx1.begin();
      versionZeroDetached.setConfigType("default2");
      hostsConfigContainer = em1.merge(versionZeroDetached);
      em1.persist(hostsConfigContainer);
      etx1.commit();
    } catch (Exception ex) {
      if (etx1.isActive()) {
        etx1.rollback();
      }
      throw ex;
    } finally {
      em1.close();
    }
    // For example, if initialVersion is 0, the merged copy must now hold 1.
    assertEquals(Long.valueOf(initialVersion + 1), hostsConfigContainer.getOptimisticLockVersion());

    try {
      em1 = getEntityManager();
      etx1 = em1.getTransaction();
      etx1.begin();
      hostsConfigContainer.setConfigType("default3");
      // versionZeroDetached still carries initialVersion, which is older than the stored row, so
      // the merge is expected to throw. Reaching fail means no version check took place.
      try {
        em1.merge(versionZeroDetached);
        fail("Should have caught OptimisticLockException");
      } catch (OptimisticLockException e) {
        // Do nothing
      }
      // The rollback discards the "default3" change made to the already-committed copy.
      etx1.rollback();
    } catch (Exception ex) {
      if (etx1.isActive()) {
        etx1.rollback();
      }
      throw ex;
    } finally {
      em1.close();
    }

  }

  /**
   * Test creation, saving and retrieval of a configContainer config attr.
   */
  @Test
  public void testSaveAndGetAttr() throws Exception {
    final String attr = "bar";
    final String val = "foo";

    EntityManager em1 = null;
    EntityTransaction etx1 = null;

    DbConfigContainer hostsConfigContainer = null;
    try {
      em1 = getEntityManager();
      etx1 = em1.getTransaction();
      etx1.begin();

      hostsConfigContainer = getOrCreateAllHostsConfigContainer(em1);
      DbConfig hostsConfigs = new DbConfig(hostsConfigContainer, attr, val);
      assertTrue(hostsConfigContainer.addConfig(hostsConfigs));
      assertFalse(hostsConfigContainer.addConfig(hostsConfigs));

      em1.persist(hostsConfigContainer);
      etx1.commit();
    } catch (Exception ex) {
      if (etx1.isActive()) {
        etx1.rollback();
      }
      throw ex;
    } finally {
      if (em1 != null) {
        em1.close();
      }
    }

    EntityManager em2 = null;
    EntityTransaction etx2 = null;
    try {
      em2 = getEntityManager();
      etx2 = em2.getTransaction();
      etx2.begin();
      // The query runs in a new EntityManager, so the values come from the database.
      // getSingleResult throws unless exactly one row has attr "bar".
      Query hostsConfigQuery = 
        em2.createQuery("SELECT c FROM " + DbConfig.class.getName() + " c WHERE c.attr = :attr");
      hostsConfigQuery.setParameter("attr", attr);
      DbConfig hostsConfig = (DbConfig) hostsConfigQuery.getSingleResult();

      assertEquals("Config container config attr not saved correctly", attr,
        hostsConfig.getAttr());
      assertEquals("Config container config value not saved correctly", val,
        hostsConfig.getValue());

      // Check that the config made it into the config container's set of configs.
      assertNotNull(hostsConfig.getConfigContainer());
      // The container is reloaded by the id from the config's back reference, which checks that
      // the relation was stored from both sides.
      DbConfigContainer configContainer = em2.find(DbConfigContainer.class, hostsConfig.getConfigContainer().getId());
      assertNotNull(configContainer);
      Collection<DbConfig> configContainerConfs = configContainer.getImmutableConfigs();
      assertTrue(Integer.toString(configContainerConfs.size()), configContainerConfs.size() == 1);

      // Counting matches, rather than only finding one, confirms the attribute appears exactly
      // once in the collection.
      int found = 0;
      for (DbConfig c : configContainerConfs) {
        if (c.getAttr().equals(attr)) {
          found++;
        }
      }
      assertTrue(found == 1);

      // Both the direct lookup and the map view must expose the saved attribute.
      assertNotNull(configContainer.getConfigContainerConfig(attr));
      assertTrue(configContainer.getConfigContainerConfigsMap().containsKey(attr));
      etx2.commit();
    } catch (Exception ex) {
      if (etx2.isActive()) {
        etx2.rollback();
      }
      throw ex;
    } finally {
      if (em2 != null) {
        em2.close();
      }
    }
  }

  @Test
  public void testCacheBustingIdAndSessions() {
    // The id starts at -1 and is set from the container after flush writes the insert inside the
    // first transaction.
    long id = -1;
    EntityManager em = getEntityManager();
    EntityTransaction et = em.getTransaction();
    et.begin();
    DbConfigContainer tmp = getOrCreateAllHostsConfigContainer(em);
    tmp.addConfig(new DbConfig(tmp, "key", "value"));
    em.persist(tmp);
    em.flush();
    id = tmp.getId();
    et.commit();
    em.close();

    em = getEntityManager();
    et = em.getTransaction();
    et.begin();
    DbConfigContainer tmp2 = em.find(DbConfigContainer.class, id);
    // Adding a config to the reloaded container in a second session must change its cache-busting
    // id. The rollback then discards the added config.
    long cacheId = tmp2.getCacheBustingId();
    tmp2.addConfig(new DbConfig(tmp, "key2", "value2"));
    assertNotSame(cacheId, tmp2.getCacheBustingId());
    et.rollback();
    em.close();
  }

  @Test
  public void testCacheBustingIdAndSetModifications() {
    // This test uses no persistence. Reading the immutable configs must leave the id unchanged,
    // while each add and remove must change it.
    DbConfigContainer s = new DbConfigContainer(ConfigContainerType.ALL_HOSTS);
    long id = s.getCacheBustingId();
    s.getImmutableConfigs();
    assertEquals(id, s.getCacheBustingId());
    s.addConfig(new DbConfig(s, "key", "value"));
    assertNotSame(id, s.getCacheBustingId());
    id = s.getCacheBustingId();
    // The iterator returns the only config, the one just added, so removing it empties the
    // container.
    Iterator<DbConfig> it = s.getImmutableConfigs().iterator();
    s.removeConfig(it.next());
    assertNotSame(id, s.getCacheBustingId());
  }
}
