package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbLock;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.BaseTest;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.hibernate.Session;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests lock acquire, release and lease expiry. Expiry is forced by shifting Joda time ahead one
 * day.
 */
public class SharedLeaseLockFactoryTest extends BaseTest {
  private static final Logger LOG = LoggerFactory.getLogger(SharedLeaseLockFactoryTest.class);

  private static final long OFFSET_BY_ONE_DAY_MS = TimeUnit.DAYS.toMillis(1);
  private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

  /**
   * A 3-hour lease, so renewal does not interfere with the single-threaded tests.
   */
  SharedLeaseLockFactory llf = createLeaseLockFactory();

  @Before
  public void beforeSharedLeaseLockFactoryTest() {
    // Create the table
    createTestTable();
  }

  @After
  public void afterSharedLeaseLockFactoryTest() {
    llf.shutdown();
    cleanDatabase();
    dropTestTable();
  }

  /**
   * Verifies that after calling flushAndRelease(), the changes are committed and the lock is
   * released.
   */
  @Test
  public void testBasicAcquireAndRelease() {
    // An empty owner string is accepted here and used as the owner.
    Optional<? extends LeaseLockFactory.LeaseLock> llo = llf.acquire("lock1", "");
    assertTrue(llo.isPresent());
    LeaseLockFactory.LeaseLock ll = llo.get();
    assertFalse(ll.isReleased());
    try {
      // DB operation
      runInTransaction(cmf -> {
        setKeyValue(cmf, "key1", 1);
        // Called inside the transaction so the lock row update commits together with key1.
        ll.flushAndRelease();
      });
    } finally {
      // Release the lock - may emit a log message
      ll.releaseIfPossible();
    }

    // Now verify some things
    assertEquals(Integer.valueOf(1), fetchKeyValue("key1"));
    assertStateInDbLockIsReleased("lock1");
  }

  /**
   * Verifies that after calling releaseIfPossible() in certain circumstances, outstanding db
   * transactions are rolled back.
   */
  @Test
  public void testReleaseIfPossible() {
    Optional<? extends LeaseLockFactory.LeaseLock> llo = llf.acquire("lock1", "");
    assertTrue(llo.isPresent());
    LeaseLockFactory.LeaseLock ll = llo.get();
    assertFalse(ll.isReleased());
    try {
      // DB operation
      runInTransaction(cmf -> {
        setKeyValue(cmf, "key1", 2);
        // Simulate an expired lease
        throw new LeaseLockFactory.LeaseExpiredException("for testing");
      });
    } catch (LeaseLockFactory.LeaseExpiredException ignored) {
    } finally {
      // Release the lock - may take some time and emit a log message
      ll.releaseIfPossible();
    }
    // The exception rolled back the transaction, so key1 was never stored.
    assertNull(fetchKeyValue("key1"));
    assertStateInDbLockIsReleased("lock1");
  }

  /**
   * This is the case when a transaction ("Tx1") encounters LeaseExpiredException in flushAndRelease
   * because another transaction ("Tx2") owns the lock. In this case, Tx1 will explicitly clean up
   * the lock entry from the DbLock table.
   */
  @Test
  public void testFlushAndReleaseWhenOtherTxOwnsLock() throws Exception {
    try {
      // Stages the three threads
      Phaser phaser1 = new Phaser(2);

      Future<?> future1 = submitTask(phaser1, () -> {
        LeaseLockFactory.LeaseLock ll = llf.acquire("lock1", "").get();
        phaser1.arriveAndAwaitAdvance(); // #1
        // 1. In this region, get lease and do db operations
        // 2. Wait for the lease of the lock to expire
        // 3. Then, after #2, this will encounter an exception as the lease has expired
        runInTransaction(cmf -> {
          setKeyValue(cmf, "key1", 1);
          setKeyValue(cmf, "key2", 2);
          // Blocks here until Tx2 has acquired the expired lock, so Tx1's flushAndRelease sees
          // another owner.
          phaser1.arriveAndAwaitAdvance(); // #2
          ll.flushAndRelease();
        });
      });

      // Force lease of Tx1 to expire
      phaser1.arriveAndAwaitAdvance(); // #1
      // Moves Joda time ahead one day so Tx1's lease is past expiry without waiting.
      DateTimeUtils.setCurrentMillisOffset(OFFSET_BY_ONE_DAY_MS);

      // Stages the two threads
      Phaser phaser2 = new Phaser(2);

      Future<?> future2 = submitTask(phaser2, () -> {
        // This should be possible now as Tx1 has expired its lease
        LeaseLockFactory.LeaseLock ll = llf.acquire("lock1", "").get();
        phaser2.arriveAndAwaitAdvance(); // #1

        runInTransaction(cmf -> {
          setKeyValue(cmf, "key1", 11);
          setKeyValue(cmf, "key2", 22);
          ll.flushAndRelease();
        });
      });
      phaser2.arriveAndAwaitAdvance(); // #1

      // Now, Tx1 should run the last checkpoint
      phaser1.arriveAndAwaitAdvance(); // #2

      // Verifies that Tx1 should see an exception.
      try {
        future1.get();
        fail();
      } catch (Exception ee) {
        // The cause is read because Future.get wraps task failures in ExecutionException.
        assertTrue(ee.getCause() instanceof LeaseLockFactory.LeaseExpiredException);
      }

      future2.get();
    } finally {
      // Restores real time even when an assert fails, so later tests are not affected.
      DateTimeUtils.setCurrentMillisSystem();
    }

    // Verifies the table state
    assertEquals(Integer.valueOf(11), fetchKeyValue("key1"));
    assertEquals(Integer.valueOf(22), fetchKeyValue("key2"));
    assertStateInDbLockIsReleased("lock1");
  }

  /**
   * This is the case when a transaction ("Tx1") calls releaseIfPossible() after its lease has
   * expired and another transaction ("Tx2") has taken over the lock.
   */
  @Test
  public void testReleaseIfPossibleWhenOtherTxOwnsLock() throws Exception {
    try {
      // Stages two threads
      Phaser phaser1 = new Phaser(2);
      Future<?> future1 = submitTask(phaser1, () -> {
        LeaseLockFactory.LeaseLock ll = llf.acquire("lock1", "").get();
        phaser1.arriveAndAwaitAdvance(); // #1
        phaser1.arriveAndAwaitAdvance(); // #2

        ll.releaseIfPossible();
      });

      // Force lease of Tx1 to expire
      phaser1.arriveAndAwaitAdvance(); // #1
      DateTimeUtils.setCurrentMillisOffset(OFFSET_BY_ONE_DAY_MS);

      // Stages two threads
      Phaser phaser2 = new Phaser(2);
      // This is submitted with phaser1, which it deregisters from when done; it waits on phaser2.
      Future<?> future2 = submitTask(phaser1, () -> {
        LeaseLockFactory.LeaseLock ll = llf.acquire("lock1", "").get();
        phaser2.arriveAndAwaitAdvance(); // #1

        runInTransaction(cmf -> {
          setKeyValue(cmf, "key1", 111);
          setKeyValue(cmf, "key2", 222);
          ll.flushAndRelease();
        });
      });
      phaser2.arriveAndAwaitAdvance(); // #1

      phaser1.arriveAndAwaitAdvance(); // #2

      future1.get();
      future2.get();
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
    }

    // Verifies the table state
    assertEquals(Integer.valueOf(111), fetchKeyValue("key1"));
    assertEquals(Integer.valueOf(222), fetchKeyValue("key2"));
    assertStateInDbLockIsReleased("lock1");
  }

  @Test
  public void testConcurrentAcquireRequest_1() throws Exception {
    internalTestConcurrentAcquireRequest();
  }

  @Test
  public void testConcurrentAcquireRequest_2() throws Exception {
    // Add a db entry and then do the same test
    addLockEntryInDb("lock1");
    internalTestConcurrentAcquireRequest();
  }

  private void internalTestConcurrentAcquireRequest() throws Exception {
    // Stages the two threads
    Phaser phaser1 = new Phaser(2);
    Phaser phaser2 = new Phaser(2);

    // The Phaser supplier lets each factory pause at its own checkpoints inside acquire, so the
    // test can interleave the two calls step by step.
    SharedLeaseLockFactory llf1 = new SharedLeaseLockFactory(emf, () -> phaser1);
    SharedLeaseLockFactory llf2 = new SharedLeaseLockFactory(emf, () -> phaser2);

    try {
      Future<LeaseLockFactory.LeaseLock> f1 = submitTask(null, () -> {
        return llf1.acquire("lock1", "client1").orElse(null);
      });
      Future<LeaseLockFactory.LeaseLock> f2 = submitTask(null, () -> {
        return llf2.acquire("lock1", "client2").orElse(null);
      });

      // Synchronize both to be in the acquire code and then let them run
      phaser1.arriveAndAwaitAdvance(); // #1
      phaser2.arriveAndAwaitAdvance(); // #1
      // Now, llf1 will be the one to get it.
      phaser1.arriveAndAwaitAdvance(); // #2
      // inserted in the db. llf2 won't insert
      phaser2.arriveAndAwaitAdvance(); // #2

      // Signal llf1 to run the 2nd stage
      phaser1.arriveAndAwaitAdvance(); // #3

      LeaseLockFactory.LeaseLock ll1 = f1.get();
      assertNotNull(ll1);
      assertFalse(ll1.isReleased());
      DbLock db = fetchDbLockRef("lock1");
      assertEquals("client1", db.getOwner());

      // Signal llf2 to run the 3rd stage and bail
      phaser2.arriveAndAwaitAdvance(); // #3

      LeaseLockFactory.LeaseLock ll2 = f2.get();
      // client2 runs its last stage after client1 owns the row, so it gets an empty result.
      assertNull(ll2);
    } finally {
      llf1.shutdown();
      llf2.shutdown();
    }
  }

  /**
   * Tests that the acquire returns not-available when the lock is already not available.
   */
  @Test
  public void testAcquireWhenAlreadyNotAvailable() throws Exception {
    LeaseLockFactory.LeaseLock ll1 = llf.acquire("lock1", "").orElse(null);
    assertNotNull(ll1);
    try {
      // A call to acquire should not succeed.
      LeaseLockFactory.LeaseLock ll2 = llf.acquire("lock1", "").orElse(null);
      assertNull(ll2);
    } finally {
      ll1.releaseIfPossible();
    }
  }

  /**
   * Tests that the lock is granted if the lease on the exisiting lock is expired.
   */
  @Test
  public void testAcquireWhenLeaseOnExistingLockAsExpired() throws Exception {
    // Disable the lease renewal
    SharedLeaseLockFactory lockFactory = new SharedLeaseLockFactory(emf) {
      protected boolean leaseRenewalEnabled() {
        return false;
      }
    };
    try {
      LeaseLockFactory.LeaseLock ll1 = lockFactory.acquire("lock1", "client1").orElse(null);
      assertNotNull(ll1);
      DbLock db = fetchDbLockRef("lock1");
      assertEquals("client1", db.getOwner());

      DateTimeUtils.setCurrentMillisOffset(OFFSET_BY_ONE_DAY_MS);

      // A call to acquire should succeed as the other lease has expired.
      LeaseLockFactory.LeaseLock ll2 = lockFactory.acquire("lock1", "client2").orElse(null);
      assertNotNull(ll2);
      db = fetchDbLockRef("lock1");
      assertEquals("client2", db.getOwner());
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
      lockFactory.shutdown();
    }
  }

  /**
   * Verifies that the lease is really maintained by a separate thread.
   */
  @Test
  public void testLeaseRenewal() throws Exception {
    int lockExpirySeconds = 10;
    SharedLeaseLockFactory lockFactory = new SharedLeaseLockFactory(emf) {
      protected long getLeaseTimeoutInMs() {
        return TimeUnit.SECONDS.toMillis(lockExpirySeconds);
      }
    };
    try {
      // Stages the two threads
      Phaser phaser = new Phaser(2);

      Future<?> f = submitTask(phaser, () -> {
        LeaseLockFactory.LeaseLock ll = lockFactory.acquire("lock1", "client1").get();
        phaser.arriveAndAwaitAdvance(); // #1

        // Wait for attempts from another thread
        phaser.arriveAndAwaitAdvance(); // #2

        ll.releaseIfPossible();
      });

      // Just to be sure, wait for the other thread to actually get the lock
      phaser.arriveAndAwaitAdvance(); // #1

      // client2 retries every lockExpirySeconds while the lease of client1 keeps getting
      // renewed in the background
      for (int i = 0; i < 5; i++) {
        Optional<? extends LeaseLockFactory.LeaseLock> llo = lockFactory.acquire("lock1", "client2");
        assertFalse(llo.isPresent());
        Thread.sleep(TimeUnit.SECONDS.toMillis(lockExpirySeconds));
      }

      // Just verify
      DbLock db = fetchDbLockRef("lock1");
      assertEquals("client1", db.getOwner());

      // Release the lock
      phaser.arriveAndAwaitAdvance(); // #2

      f.get(30, TimeUnit.MINUTES);
      assertStateInDbLockIsReleased("lock1");
    } finally {
      lockFactory.shutdown();
    }
  }

  /**
   * Test the cleanup method.
   */
  @Test
  public void testCleanup() throws Exception {
    // Add the entry
    addLockEntryInDb("lock1");
    DbLock lock = fetchDbLockRef("lock1");
    assertNotNull(lock);

    // Run the cleanup method
    runInTransaction(cmf -> {
      llf.cleanup("lock1");
    });

    lock = fetchDbLockRef("lock1");
    assertNull(lock);

    // Call the cleanup on a non-existing entry. This should not result in an error
    runInTransaction(cmf -> {
      llf.cleanup("lock1");
    });

    lock = fetchDbLockRef("lock1");
    assertNull(lock);
  }

  static DbLock fetchDbLockRef(String lockId) {
    AtomicReference<DbLock> dbRef = new AtomicReference<>();
    // Reads in a rolled-back transaction so the read commits nothing.
    runInRollbackTransaction(cmf -> {
      DbLock dbLock = cmf.getEntityManager().find(DbLock.class, lockId);
      dbRef.set(dbLock);
    });
    return dbRef.get();
  }

  private Integer fetchKeyValue(String key) {
    AtomicReference<Integer> ref = new AtomicReference<>();
    runInRollbackTransaction(cmf -> {
      ref.set(getKeyValue(cmf, key));
    });
    return ref.get();
  }

  private void setKeyValue(CmfEntityManager cmf, String key, int value) {
    Session sess = cmf.getEntityManager().unwrap(Session.class);
    Integer existing = getKeyValue(cmf, key);
    if (existing != null) {
      sess.doWork(conn -> {
        conn.createStatement().execute(String.format(
            "UPDATE TEST_TABLE SET VALUE=%2$s WHERE KEY_NAME='%1$s'",
             key, value));
      });
    } else {
      sess.doWork(conn -> {
        conn.createStatement().execute(String.format(
            "INSERT INTO TEST_TABLE (KEY_NAME, VALUE) VALUES ('%1$s', %2$s)", key, value));
      });
    }
  }

  static Integer getKeyValue(CmfEntityManager cmf, String key) {
    Session sess = cmf.getEntityManager().unwrap(Session.class);
    // The key is formatted straight into the SQL, so keys must not contain quotes.
    List<?> list = sess.createNativeQuery(String.format(
        "SELECT VALUE FROM TEST_TABLE WHERE KEY_NAME='%s'", key)).getResultList();
    if (list.isEmpty()) {
      return null;
    }
    Object obj = list.get(0);
    // Some databases return a NUMERIC column as BigDecimal rather than Integer.
    if (obj instanceof BigDecimal) {
      return ((BigDecimal) obj).intValue();
    }
    // Only the first row is used; a duplicated key's other rows are ignored.
    return (Integer) obj;
  }

  /**
   * Failures are only logged, so a missing table does not fail teardown.
   */
  static void dropTestTable() {
    try {
      runInTransaction(cmf -> {
        Session sess = cmf.getEntityManager().unwrap(Session.class);
        sess.doWork(conn -> {
          conn.createStatement().execute("DROP TABLE TEST_TABLE");
        });
      });
    } catch (Throwable t) {
      LOG.warn("Failed to drop TEST_TABLE", t);
    }
  }

  static void createTestTable() {
    runInTransaction(cmf -> {
      Session sess = cmf.getEntityManager().unwrap(Session.class);
      sess.doWork(conn -> {
        // On Oracle, VARCHAR means "Is given in bytes". So use something
        // like "VARCHAR(100 CHAR)" if need to support multi-bytes.
        if (DbType.ORACLE == DbType.getDatabaseType(emf)) {
          conn.createStatement().execute(
              "CREATE TABLE TEST_TABLE (KEY_NAME VARCHAR2(255 CHAR), VALUE INT)");
        } else {
          conn.createStatement().execute(
              "CREATE TABLE TEST_TABLE (KEY_NAME VARCHAR(255), VALUE INT);");
        }
      });
    });
  }

  static Future<?> submitTask(Phaser phaser, Runnable task) {
    // Wraps the Runnable as a Supplier that returns null.
    return submitTask(phaser, () -> {
      task.run();
      return null;
    });
  }

  static <T> Future<T> submitTask(Phaser phaser, Supplier<T> task) {
    // The FutureTask keeps the result or exception for get(); the finally then deregisters from
    // the phaser even when the task fails, so the other parties are not left waiting.
    FutureTask<T> f = new FutureTask<>(() -> {
      T r = task.get();
      return r;
    });

    Thread th = new Thread(() -> {
      try {
        f.run();
      } finally {
        if (phaser != null) {
          phaser.arriveAndDeregister();
        }
      }
    });
    th.setName("LEASELOCK_TEST_THREAD_" + THREAD_COUNTER.getAndIncrement());
    // Daemon, so a hung task does not keep the JVM running.
    th.setDaemon(true);
    th.start();

    return f;
  }

  /**
   * A released lock keeps its row, with owner and expiry cleared to null.
   */
  static void assertStateInDbLockIsReleased(String lockId) {
    DbLock db = fetchDbLockRef(lockId);
    assertNotNull(db);
    assertNull(db.getLeaseExpiry());
    assertNull(db.getOwner());
  }

  private void addLockEntryInDb(String lockId) {
    // A separate factory whose acquire and release leave the row in the released state. This
    // factory is never shut down.
    SharedLeaseLockFactory llf = createLeaseLockFactory();
    Optional<? extends LeaseLockFactory.LeaseLock> acquire = llf.acquire(lockId, "");
    acquire.get().releaseIfPossible();
  }

  private SharedLeaseLockFactory createLeaseLockFactory() {
    // We will set a long expiry so that the unit tests don't use lease renewal...
    SharedLeaseLockFactory lf = new SharedLeaseLockFactory(emf) {
      protected long getLeaseTimeoutInMs() {
        return TimeUnit.HOURS.toMillis(3);
      }
    };
    return lf;
  }

  public void runInTx(Phaser phaser, Consumer<CmfEntityManager> func) {
    try {
      runInTransaction(func::accept);
    } finally {
      phaser.arriveAndDeregister();
    }
  }
}
