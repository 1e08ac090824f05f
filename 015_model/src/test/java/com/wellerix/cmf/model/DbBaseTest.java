package com.wellerix.cmf.model;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.io.Resources;

import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;

import org.junit.Before;

/**
 * The model tests' base: the persistence tests' database set-up, plus running work in a
 * transaction that commits or one that always rolls back.
 */
public abstract class DbBaseTest extends com.wellerix.cmf.persist.DbBaseTest {
  protected static EntityManagerFactory emf;

  /**
   * Work to run with an entity manager inside a transaction.
   */
  public interface RunnableWithEM {
    void run(EntityManager em);
  }

  @Before
  public void rememberEntityManagerFactory() {
    emf = getEntityManagerFactory();
  }

  /**
   * Runs the work in a new transaction and commits it; rolls back and rethrows on failure.
   */
  public static void runInTransaction(RunnableWithEM runnable) {
    run(runnable, true);
  }

  /**
   * Runs the work in a new transaction that is always rolled back.
   */
  public static void runInRollbackTransaction(RunnableWithEM runnable) {
    run(runnable, false);
  }

  /**
   * Runs the work in a new transaction of the given entity manager, commits it and closes the
   * manager.
   */
  public static void runInTransaction(RunnableWithEM runnable, EntityManager em) {
    run(runnable, em, true);
  }

  public static void runInRollbackTransaction(RunnableWithEM runnable, EntityManager em) {
    run(runnable, em, false);
  }

  private static void run(RunnableWithEM runnable, boolean commit) {
    run(runnable, emf.createEntityManager(), commit);
  }

  private static void run(RunnableWithEM runnable, EntityManager em, boolean commit) {
    EntityTransaction tx = em.getTransaction();
    try {
      tx.begin();
      runnable.run(em);
      if (commit) {
        tx.commit();
      }
    } finally {
      if (tx.isActive()) {
        tx.rollback();
      }
      em.close();
    }
  }

  /**
   * Persists the entity with the entity manager, or in a transaction of its own when em is null.
   */
  protected static void addEntity(final Object entity, EntityManager em) {
    if (em != null) {
      em.persist(entity);
      return;
    }
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        em.persist(entity);
      }
    });
  }

  /**
   * The all-hosts config container, made when missing.
   */
  protected static DbConfigContainer getOrCreateAllHostsConfigContainer(EntityManager em) {
    return getOrCreateConfigContainer(em, Enums.ConfigContainerType.ALL_HOSTS);
  }

  /**
   * The config container of the type, made when missing.
   */
  protected static DbConfigContainer getOrCreateConfigContainer(EntityManager em,
      Enums.ConfigContainerType type) {
    TypedQuery<DbConfigContainer> q = em.createQuery(
        "SELECT cc FROM " + DbConfigContainer.class.getName() + " cc"
            + " WHERE cc.configType = :configType", DbConfigContainer.class);
    q.setParameter("configType", type.toString());
    List<DbConfigContainer> found = q.getResultList();
    if (!found.isEmpty()) {
      return found.get(0);
    }
    DbConfigContainer cc = new DbConfigContainer(type);
    em.persist(cc);
    return cc;
  }

  /**
   * The text of a class path resource.
   */
  public static String getStringFromResource(String path) {
    try {
      return Resources.toString(DbBaseTest.class.getResource(path), Charsets.UTF_8);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }
}
