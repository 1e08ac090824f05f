/*
 * Drives one audited entity type through create, optional modify and delete, each in its own
 * committed transaction. It then reads the Hibernate Envers revision history in a transaction that
 * is rolled back. Callers supply an Ops implementation that builds, changes and checks the entity,
 * and ImmutableOps serves types that cannot be modified. The created entity's id is kept in a
 * field shared by all the transaction callbacks.
 */
package com.wellerix.cmf.model;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManager;

import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.junit.Assert;

/**
 * To test envers.
 *
 * @param <T> the type parameter for the audited class.
 */
public class EnversTestRunner<T extends DbBase> {
  private final DbBaseTest baseTest;

  EnversTestRunner(DbBaseTest baseTest) {
    this.baseTest = baseTest;
  }

  /**
   * Holds the id of the entity persisted in the first transaction, because the later anonymous
   * callbacks cannot assign a captured local variable.
   */
  private final AtomicLong id = new AtomicLong();

  static abstract class ImmutableOps<T extends DbBase> implements Ops<T> {
    @Override
    public boolean supportsModify() {
      return false;
    }

    @Override
    public final void modify(EntityManager em, T t) {
      throw new UnsupportedOperationException("All audited fields are immutable");
    }

    @Override
    public final void testModify(EntityManager em, T t) {
      throw new UnsupportedOperationException("All audited fields are immutable");
    }
  }

  /**
   * add returns a new instance that runHistoryTest persists itself; testAdd and testModify assert
   * on a revision snapshot; postDelete runs in the delete transaction after em.remove.
   */
  interface Ops<T extends DbBase> {
    Class<T> getModelClass();
    boolean supportsModify();
    T add(EntityManager em);
    void testAdd(EntityManager em, T t);
    void modify(EntityManager em, T t);
    void testModify(EntityManager em, T t);
    void postDelete(EntityManager em, T t);
  }

  void runHistoryTest(final Ops<T> ops) {
    baseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        T t = ops.add(em);
        em.persist(t);
        // The id is read after em.persist so that an id assigned on persist is recorded.
        EnversTestRunner.this.id.set(t.getId());
      }
    });

    // Skipping this step changes both the expected revision count and the row indices checked
    // below.
    if (ops.supportsModify()) {
      baseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
        @Override
        public void run(EntityManager em) {
          T t = em.find(ops.getModelClass(), EnversTestRunner.this.id.get());
          ops.modify(em, t);
        }
      });
    }

    baseTest.runInTransaction(new DbBaseTest.RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        T t = em.find(ops.getModelClass(), EnversTestRunner.this.id.get());
        Assert.assertNotNull(t);
        em.remove(t);
        ops.postDelete(em, t);
      }
    });

    baseTest.runInRollbackTransaction(new DbBaseTest.RunnableWithEM() {
      @SuppressWarnings("unchecked")
      @Override
      public void run(EntityManager em) {
        Assert.assertNull(
            em.find(ops.getModelClass(), EnversTestRunner.this.id.get()));
        AuditReader reader = AuditReaderFactory.get(em);
        // With selectEntitiesOnly false, each row is [entity, revision entity, RevisionType];
        // selectDeletedEntities true adds the delete revision.
        List<Object[]> results =
            reader
                .createQuery()
                .forRevisionsOfEntity(ops.getModelClass(), false, true)
                .getResultList();
        // With modify there are 3 rows (ADD, MOD, DEL), and without it 2 rows (ADD, DEL); rows are
        // read as ordered by revision.
        int expectedRevisions = 2 + (ops.supportsModify() ? 1 : 0);
        Assert.assertEquals(expectedRevisions,
            results.size());
        Object[] row = results.get(0);
        T t = (T) row[0];
        ops.testAdd(em, t);
        Assert.assertEquals(RevisionType.ADD, row[2]);

        // Check modify
        if (ops.supportsModify()) {
          row = results.get(1);
          t = (T) row[0];
          ops.testModify(em, t);
          Assert.assertEquals(RevisionType.MOD, row[2]);
        }

        // Check delete
        int delIndex = (ops.supportsModify() ? 2 : 1);
        // The delete snapshot is checked against the last state written: testModify if a modify
        // ran, else testAdd.
        row = results.get(delIndex);
        t = (T) row[0];
        if (ops.supportsModify()) {
          ops.testModify(em, t);
        } else {
          ops.testAdd(em, t);
        }
        Assert.assertEquals(RevisionType.DEL, row[2]);
      }
    });
  }
}
