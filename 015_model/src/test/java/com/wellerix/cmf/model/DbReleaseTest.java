/*
 * Checks DbRelease equality, the database uniqueness of product plus version, and its audit
 * history through EnversTestRunner.
 */
package com.wellerix.cmf.model;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

import org.junit.Assert;
import org.junit.Test;

public class DbReleaseTest extends DbBaseTest {

  /**
   * Test equals on DbRelease.
   */
  @Test
  public void testEquals() {
    DbRelease p1 = new DbRelease("CDH", "4.0.1");
    DbRelease p2 = new DbRelease("CDH", "4.0.1");
    Assert.assertEquals(p1, p2);

    DbRelease p3 = new DbRelease("CDH", "4.0.2");
    Assert.assertFalse(p1.equals(p3));
    // Differing only in version must change both equals and hashCode.
    Assert.assertFalse(p1.hashCode() == p3.hashCode());
  }

  /**
   * Test that the unique constraint on product and version holds.
   */
  @Test
  public void testUnique() {
    EntityManager em = getEntityManager();
    EntityTransaction et = em.getTransaction();
    et.begin();
    DbRelease r = new DbRelease("CDH", "4.0.1");
    em.persist(r);
    et.commit();
    et = em.getTransaction();
    et.begin();
    // A second release with the same product and version must make the commit throw
    // PersistenceException; the catch rolls back the failed transaction, and finally closes the
    // entity manager in every case.
    DbRelease same = new DbRelease(r.getProduct(), r.getVersion());
    try {
      em.persist(same);
      et.commit();
      Assert.fail("Unique constraint on product+version should fire.");
    } catch (PersistenceException e) {
      et.rollback();
    } finally {
      em.close();
    }

  }

  @Test
  public void testHistory() {
    EnversTestRunner<DbRelease> utils = new EnversTestRunner<DbRelease>(this);
    // add returns an unsaved release for the runner to handle, postDelete needs no cleanup, and
    // testAdd checks the product and version that add set.
    utils.runHistoryTest(new EnversTestRunner.ImmutableOps<DbRelease>() {

      @Override
      public Class<DbRelease> getModelClass() {
        return DbRelease.class;
      }

      @Override
      public DbRelease add(EntityManager em) {
        return new DbRelease("foo", "1.0");
      }

      @Override
      public void postDelete(EntityManager em, DbRelease r) {
      }

      @Override
      public void testAdd(EntityManager em, DbRelease r) {
        Assert.assertEquals("foo", r.getProduct());
        Assert.assertEquals("1.0", r.getVersion());
      }
    });
  }
}
