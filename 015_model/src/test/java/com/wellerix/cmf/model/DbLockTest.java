/*
 * Checks that DbLock rows, found by a string key, keep their lease expiry, owner and optimistic
 * lock version across separate runInTransaction blocks. Values pass between the lambdas through
 * AtomicReference holders, and each block reads what an earlier one wrote. The last test merges an
 * outdated copy after the row has been updated, which must fail with OptimisticLockException.
 */
package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;

import org.joda.time.Instant;
import org.junit.Test;

public class DbLockTest extends DbBaseTest {

  @Test
  public void testPersistence() {
    AtomicReference<DbLock> lockRef = new AtomicReference<>();
    runInTransaction(em -> {
      DbLock lock = new DbLock("key1");
      em.persist(lock);
      lockRef.set(lock);
    });

    // The expiry is 3000 ms past now, held in a reference so the read step compares against this
    // exact Instant.
    AtomicReference<Instant> expiry = new AtomicReference<>(Instant.now().plus(3000));

    // Update lease
    runInTransaction(em -> {
      // merge returns a managed copy of the detached lock; the reference is replaced with it so
      // the read step compares against the version produced by this update.
      DbLock lock = em.merge(lockRef.get());
      lock.setLeaseExpiry(expiry.get());
      em.persist(lock);
      lockRef.set(lock);
    });

    // Read the value
    runInTransaction(em -> {
      DbLock readValue = em.find(DbLock.class, "key1");
      assertEquals(lockRef.get().getLeaseExpiry(), readValue.getLeaseExpiry());
      assertEquals(expiry.get(), readValue.getLeaseExpiry());
      assertEquals(lockRef.get().getOptimisticLockVersion(), readValue.getOptimisticLockVersion());
      // A version above 0 shows that the lease update counted as a change to the row.
      assertTrue(readValue.getOptimisticLockVersion() > 0);
    });
  }

  @Test
  public void testDetach() {
    AtomicReference<DbLock> lockRef = new AtomicReference<>();
    runInTransaction(em -> {
      DbLock lock = new DbLock("key1");
      lock.setLeaseExpiry(Instant.now().plus(3000));
      em.persist(lock);
      lockRef.set(lock);
    });

    runInTransaction(em -> {
      DbLock readValue = em.find(DbLock.class, "key1");
      // Read back in a new transaction, the lease expiry and version match the object that was
      // persisted.
      assertEquals(lockRef.get().getLeaseExpiry(), readValue.getLeaseExpiry());
      assertEquals(lockRef.get().getOptimisticLockVersion(), readValue.getOptimisticLockVersion());
    });
  }

  @Test
  public void testReset() {
    runInTransaction(em -> {
      DbLock lock = new DbLock("key1", "owner1");
      em.persist(lock);
    });

    runInTransaction(em -> {
      DbLock lock = em.find(DbLock.class, "key1");
      assertEquals("owner1", lock.getOwner());
      // reset clears both the owner and the lease expiry, as the next block checks.
      lock.reset();
      em.persist(lock);
    });

    runInTransaction(em -> {
      DbLock readValue = em.find(DbLock.class, "key1");
      assertNull(readValue.getLeaseExpiry());
      assertNull(readValue.getOwner());
    });
  }

  @Test(expected = OptimisticLockException.class)
  public void testOptimisticLock() {
    AtomicReference<DbLock> lockRef = new AtomicReference<>();
    runInTransaction(em -> {
      DbLock lock = new DbLock("key1");
      em.persist(lock);
      lockRef.set(lock);
    });

    // Update lease with a newly read value
    runInTransaction(em -> {
      DbLock readValue = em.find(DbLock.class, "key1");
      readValue.setLeaseExpiry(Instant.now().plus(3000));
      em.persist(readValue);
    });

    // Merge with lockRef - should get stale version exception
    runInTransaction(em -> {
      // lockRef still holds the version from the insert, but the previous block raised the row's
      // version, so merging this stale copy throws the OptimisticLockException the test expects.
      DbLock lock = em.merge(lockRef.get());
      lock.setLeaseExpiry(Instant.now().plus(10000));
      em.persist(lock);
      lockRef.set(lock);
    });
  }
}
