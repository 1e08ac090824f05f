package com.wellerix.server.cmf.components;

import com.wellerix.cmf.model.DbLock;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.persistence.EntityManagerFactory;
import javax.persistence.LockTimeoutException;
import javax.persistence.OptimisticLockException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.LockAcquisitionException;
import org.joda.time.Instant;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for implementing cooperative locking. Client code must be try to {@link LeaseLockFactory.LeaseLock#flushAndRelease} lock.
 * However if thats not possible (e.g. exception occured), they may call {@link LeaseLockFactory.LeaseLock#releaseIfPossible()} which
 * will try its best to release the lease or fail silently.
 *
 * Upon acquisition, all lock holders are scheduled for renewal and retry in the background.
 *
 * Any lock leases that expire on their own will be picked up during normal acquire process.
 *
 * Client code must make and explicit decision to "Cleanup" locks using the {@link #cleanup} method.
 * Doing this at the wrong time can cause certain updates to the lock to be lost resulting in lock leases
 * that have expired to have no owners after the fact.
 */
public class SharedLeaseLockFactory implements LeaseLockFactory {

  private static Logger LOG = LoggerFactory.getLogger(SharedLeaseLockFactory.class);

  /**
   * The minimum lease timeout that can be set. Lease timeouts are a little more robust in that they can
   * come back and do more updates even when an active lock is in progress. They exist primarily to deal
   * with agents that are "gone" and to give clients another way to deal with "errors" as another mechanism
   * where they can abort their work andw]ait for the lease to expire to run again. Therefore its important
   * that client code retry operations based on unflushed state at least once.
   */
  private final static long MIN_LEASE_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(3);
  /**
   * Timeout after which all locks expire unless they are renewed. The factory will attempt to extend the lease
   * continously unless the lock is released. However none of the leases will be extended if they expire completely,
   * at which point other clients can pick it up.
   */
  public final static long LEASE_TIMEOUT_SECONDS = Math.max(MIN_LEASE_TIMEOUT_SECONDS, Long.getLong(
      "com.wellerix.server.cmf.leaselocks.LEASE_TIMEOUT_SECONDS", MIN_LEASE_TIMEOUT_SECONDS));

  /**
   * Number of daemon threads that take renewal tasks from the shared delay queue; zero means
   * leases are never renewed in the background.
   */
  private static final int LEASE_RENEWAL_THREAD_COUNT = Integer.getInteger(
      "com.wellerix.server.cmf.leaselocks.LEASE_RENEWAL_THREAD_COUNT", 1);
  /**
   * Base of the exponential retry backoff: 1000 ms gives retries after 1 s, 2 s, 4 s and so on,
   * capped at half the lease timeout.
   */
  private static final long RETRY_MIN_DELAY_MS = Long.getLong(
      "com.wellerix.server.cmf.leaselocks.RETRY_MIN_DELAY_MS", 1000);
  /**
   * Bounds releaseIfPossible so a persistently failing release gives up after this many tries,
   * sleeping the base retry delay between tries.
   */
  private static final int MAX_RETRY_ATTEMPTS_TO_RELEASE = Integer.getInteger(
      "com.wellerix.server.cmf.leaselocks.MAX_RETRY_ATTEMPTS_TO_RELEASE", 5);

  /**
   * Exceptions that can occur while trying to acquire a lock on another transaction is underway.
   * Not sure why Hibernate does not wrap this exception in LockAcquisitionException
   */
  private static final Class<?>[] POSSIBLE_CONFLICT_WHILE_ACQUIRING_LOCK =
      new Class<?>[] {OptimisticLockException.class, ConstraintViolationException.class,
          LockTimeoutException.class, LockAcquisitionException.class};

  /**
   * Exception that can occur if someone modifies lock state while it was being released
   */
  private static final Class<?>[] POSSIBLE_CONFLICT_WHILE_RELEASING_LOCK =
      new Class<?>[] {OptimisticLockException.class, ConstraintViolationException.class,};

  /**
   * Exception that can occur if someone modifies lock state while its lease was being extended
   */
  private static final Class<?>[] POSSIBLE_CONFLICT_WHILE_EXTENDING_LEASE =
      new Class<?>[] {OptimisticLockException.class, ConstraintViolationException.class,};

  private final EntityManagerFactory emf;
  private final Supplier<Phaser> phaserSupplier;
  /**
   * Holds one RenewalTask per live lease, each ordered by its next due time; a task leaves only
   * when taken, or when its lease is released.
   */
  private final DelayQueue<RenewalTask> renewalQueue;
  /**
   * Read by callers without the shutdown lock; it is only written while the write lock is held,
   * together with the dead letter being queued.
   */
  private boolean shutdown;
  private final ReadWriteLock shutdownLock = new ReentrantReadWriteLock();
  /**
   * Sentinel whose arrival tells a renewal thread to exit; its lease is null, so it must never
   * reach run().
   */
  private final RenewalTask deadLetter = new RenewalTask(null);

  public SharedLeaseLockFactory(EntityManagerFactory emf) {
    // A single-party phaser lets every arriveAndAwaitAdvance return at once, so the production
    // path never blocks between steps.
    this(emf, () -> new Phaser(1));
  }

  @VisibleForTesting
  SharedLeaseLockFactory(EntityManagerFactory emf, Supplier<Phaser> phaserSupplier) {
    this.emf = emf;
    this.phaserSupplier = phaserSupplier;

    this.renewalQueue = new DelayQueue<>();
    // Worker loop shared by all renewal threads: it keeps going until it takes the dead letter,
    // and it survives both interrupts and task failures.
    Runnable poolForTask = () -> {
      while (true) {
        RenewalTask task;
        try {
          task = renewalQueue.take();
        } catch (InterruptedException e) {
          LOG.info("Renewable thread is interrupted. Will continue regardless.");
          continue;
        }

        if (task == deadLetter) {
          LOG.info("Lease renewal thread exiting.");
          // Putting the sentinel back lets every other renewal thread also see it and exit, since
          // each take removes it.
          renewalQueue.add(task); // add the fake task back in case there are additional threads
          break;
        }

        try {
          task.run();
        } catch (Throwable t) {
          LOG.warn(String.format("Error occured extending lease on %s by owner %s",
                  task.ll.dbLock.getLockId(), task.ll.dbLock.getOwner()), t);
        }
      }
    };

    // The threads are daemons, so they don't keep the JVM alive if shutdown() is never called.
    for (int i = 0; i < LEASE_RENEWAL_THREAD_COUNT; i++) {
      Thread th = new Thread(poolForTask);
      th.setName(String.format("LEASE-RENEWAL-%s", i));
      th.setDaemon(true);
      th.start();
    }
  }

  /**
   * Acquire a lock on a table by creating an account for the lock if it doesn't exist. 
   * A lock is acquired if there is no owner, or the lease has just expired.
   * If another transaction goes through, this transaction will fail.
   * @return the acquired lock, or empty if the lock could not be acquired.
   */
  public Optional<? extends LeaseLock> acquire(String lockId, @Nullable String owner) {
    Preconditions.checkState(!shutdown);
    // Acquisition commits in its own transaction; doing it inside a caller's transaction would mix
    // the lock row into that unit of work.
    Preconditions.checkState(CmfEntityManager.currentCmfEntityManager() == null,
        "acquire() cannot be called from inside a transaction");
    Optional<LeaseLockImpl> result = internalAcquire(lockId, owner);
    // The first renewal runs at half the lease timeout, so the lease is extended well before it
    // lapses.
    if (result.isPresent() && leaseRenewalEnabled()) {
      new RenewalTask(result.get()).submit(getLeaseExtendDelayMs());
    }
    return result;
  }

  /**
   * Clean up b a locks that have expired. Note - this is really in inversion of control.
   * There are other process that depend on a certain lock and lock owners being cleaned up
   * at the specific moment. It is important to wait for the lock lease to have expired or
   * to be able to fail the process because another transaction has updated the state of
   * the lock.
   *
   * Behavior is undefined if we have an active lock during cleanup.
   */
  public void cleanup(String lockId) {
    Preconditions.checkState(!shutdown);
    CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();

    // Cleanup removes the row in the caller's transaction, so the removal only takes effect, and
    // can only fail on a conflict, when that caller commits.
    Preconditions.checkState(cmf != null, "cleanup() should be from inside a transaction");
    DbLock lock = cmf.getEntityManager().find(DbLock.class, lockId);
    if (lock == null) {
      return;
    }
    cmf.getEntityManager().remove(lock);
  }

  @VisibleForTesting
  protected long getLeaseTimeoutInMs() {
    return TimeUnit.SECONDS.toMillis(LEASE_TIMEOUT_SECONDS);
  }

  @VisibleForTesting
  protected boolean leaseRenewalEnabled() {
    return true;
  }

  private long getLeaseExtendDelayMs() {
    // Renewing at half the timeout leaves room for a failed attempt, e.g. a 180 s lease is renewed
    // every 90 s.
    return getLeaseTimeoutInMs() / 2;
  }

  @VisibleForTesting
  void shutdown() {
    shutdownLock.writeLock().lock();
    try {
      // Dropping pending tasks first means the dead letter is the next item any worker can take,
      // with no delay.
      renewalQueue.clear();
      renewalQueue.add(deadLetter);
      shutdown = true;
    } finally {
      shutdownLock.writeLock().unlock();
    }
  }

  /**
   * Note - this naive implementation can result in one process spinning on another taking the lease.
   */
  private Optional<LeaseLockImpl> internalAcquire(String lockId, String owner) {

    // Synchronization points between the steps below; the default phaser has a
    // single party and never blocks.
    Phaser phaser = phaserSupplier.get();
    CmfEntityManager cmf = new CmfEntityManager(emf);
    cmf.begin();
    try {
      phaser.arriveAndAwaitAdvance();

      DbLock lock = cmf.getEntityManager().find(DbLock.class, lockId);

      phaser.arriveAndAwaitAdvance();

      // no lock exists. Persist one which may fail if someone else does the same
      // with Optimistic Lock Exception
      if (lock == null) {
        lock = new DbLock(lockId);
        lock.setOwner(owner);
        setNewLeaseExpirtyTime(lock);
        // If another process inserts the same id at the same time, commit fails with a conflict,
        // and the catch below turns that into an empty result.
        cmf.getEntityManager().persist(lock);

        phaser.arriveAndAwaitAdvance();
        cmf.commit();

        return Optional.of(new LeaseLockImpl(lock));
      }

      // take over the lock if its lease is missing or has expired
      if (lock.getLeaseExpiry() == null || lock.getLeaseExpiry().isBeforeNow()) {
        lock.setOwner(owner);
        setNewLeaseExpirtyTime(lock);
        phaser.arriveAndAwaitAdvance();
        cmf.commit();
        return Optional.of(new LeaseLockImpl(lock));
      }

      LOG.info(String.format(
          "Cannot acquire lease lock. It is currently owned by %s and will expire in %s seconds",
          lock.getOwner(), Seconds.secondsBetween(Instant.now(), lock.getLeaseExpiry())));

      phaser.arriveAndAwaitAdvance();
      cmf.rollback();
    } catch (Exception e) {
      // contention with another acquirer means the lock is simply not acquired
      if (!checkCause(e, POSSIBLE_CONFLICT_WHILE_ACQUIRING_LOCK)) {
        throw Throwables.propagate(e);
      }
    } finally {
      cmf.close();
    }

    return Optional.empty();
  }

  private void setNewLeaseExpirtyTime(DbLock lock) {
    lock.setLeaseExpiry(Instant.now().plus(getLeaseTimeoutInMs()));
  }

  private class LeaseLockImpl implements LeaseLock {

    boolean released;
    volatile DbLock dbLock;
    /**
     * Serializes release against background renewal, so a lease is never extended after it has
     * been released.
     */
    final Lock lock;

    public LeaseLockImpl(DbLock dbLock) {
      this.dbLock = dbLock;
      this.lock = new ReentrantLock();
    }

    @Override
    public void flushAndRelease() {
      runWithLock(lock, () -> {
        if (released) {
          throw new IllegalStateException("Already released");
        }
        // Marked released before the database work, so even a failed release is never retried
        // through this handle, and renewal stops.
        released = true;

        SharedLeaseLockFactory.this.flushAndRelease(this);
      });

      // Done outside the per-lease lock; a renewal task already running skips its work once it
      // sees the released flag.
      removeFromExecutor();
    }

    @Override
    public void releaseIfPossible() {
      runWithLock(lock, () -> {
        if (released) {
          return;
        }
        released = true;

        SharedLeaseLockFactory.this.releaseIfPossible(this);
      });

      removeFromExecutor();
    }

    @Override
    public boolean isReleased() {
      return released;
    }

    private void removeFromExecutor() {
      Iterator<RenewalTask> iter = renewalQueue.iterator();
      while(iter.hasNext()) {
        RenewalTask task = iter.next();
        if (task.ll == this) {
          iter.remove();
        }
      }
    }
  }

  /**
   * In order to call release, the lock MUST be still within the lease expiry. This implies
   * that the caller should wait for other operations to fail before they check for 
   * the lease to have expired and try to attempt a "cleanup".
   */
  private void flushAndRelease(LeaseLockImpl lock) {
    CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();
    Preconditions.checkState(cmf != null,
        "LeaseLocks.commitAndRelease() can only be called from inside a transaction");
    // Clearing the lock in a rollback-only transaction would be discarded, leaving the lease held
    // until it expires.
    Preconditions.checkState(!cmf.getRollbackOnly(), "Readonly transaction is not supported");

    // Only flushed here; the cleared state becomes visible to others only when the caller commits
    // its transaction.
    lock.dbLock = clearDbLockState(cmf, lock.dbLock);
    cmf.flush();
  }

  private void releaseIfPossible(LeaseLockImpl lock) {
    Preconditions.checkState(CmfEntityManager.currentCmfEntityManager() == null,
        "LeaseLocks.releaseIfPossible() cannot be called from inside a transaction");
    for (int i = 0; i < MAX_RETRY_ATTEMPTS_TO_RELEASE; i++) {
      CmfEntityManager cmf = new CmfEntityManager(emf);
      cmf.begin();
      try {
        lock.dbLock = clearDbLockState(cmf, lock.dbLock);
        cmf.commit();
        return;
      } catch (LeaseExpiredException e) {
        LOG.info("Lease expired on lock {}", lock.dbLock.getLockId());
        return;
      } catch (Exception e) {
        LOG.warn(String.format("Unknown error occured. Could not release lock on %s", lock.dbLock.getLockId()), e);
      } finally {
        cmf.close();
      }

      try {
        Thread.sleep(RETRY_MIN_DELAY_MS);
      } catch (InterruptedException e) {
        // ignore
      }
    }
  }

  private boolean extendLeaseIfPossible(LeaseLockImpl lock) {
    CmfEntityManager cmf = new CmfEntityManager(emf);
    cmf.begin();
    try {
      // The entity is detached from the earlier transaction; merging it brings in its version, so
      // a concurrent takeover shows up as a conflict at commit.
      lock.dbLock = cmf.getEntityManager().merge(lock.dbLock);
      setNewLeaseExpirtyTime(lock.dbLock);
      cmf.getEntityManager().persist(lock.dbLock);
      cmf.commit();
      LOG.info("Extended lease on lock {}", lock.dbLock.getLockId());
      return true;
    } catch (Exception pe) {
      if (!checkCause(pe, POSSIBLE_CONFLICT_WHILE_EXTENDING_LEASE)) {
        throw Throwables.propagate(pe);
      }
      LOG.info(String.format("Could not extend lease on lock: %s", lock.dbLock.getLockId()), pe);
      return false;
    } finally {
      cmf.close();
    }
  }

  private DbLock clearDbLockState(CmfEntityManager cmf, DbLock dbLock) {
    try {
      // the lock must be "re-merged" to support detached lock objects.
      dbLock = cmf.getEntityManager().merge(dbLock);
      dbLock.reset();
      cmf.getEntityManager().persist(dbLock);
      return dbLock;
    } catch (Exception pe) {
      // A release conflict is reported as an expired lease, since another owner must have modified
      // the row.
      if (checkCause(pe, POSSIBLE_CONFLICT_WHILE_RELEASING_LOCK)) {
        throw new LeaseExpiredException(
            String.format("Lease on lock has expired on lock:%s", dbLock.getLockId()), pe);
      }
      throw Throwables.propagate(pe);
    }
  }

  private void runWithLock(Lock lock, Runnable task) {
    runWithLock(lock, () -> {
      task.run();
      return null;
    });
  }

  private <T> T runWithLock(Lock lock, Supplier<T> task) {
    lock.lock();
    try {
      return task.get();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Walks the whole cause chain, because the persistence layer wraps the underlying exceptions;
   * subclasses of any listed type match too.
   */
  public static boolean checkCause(Throwable realCause, Class<?>... checkFor) {
    List<Throwable> causes = ExceptionUtils.getThrowableList(realCause);

    for (Throwable cause : causes) {
      for (Class<?> cls : checkFor) {
        if (cls.isAssignableFrom(cause.getClass())) {
          return true;
        }
      }
    }

    return false;
  }

  class RenewalTask implements Runnable, Delayed {

    /**
     * Grows by one on each failed attempt and resets after a successful extension, so backoff
     * restarts after a success.
     */
    int retryCounter = 0;
    final LeaseLockImpl ll;
    volatile long delay;

    public RenewalTask(LeaseLockImpl ll) {
      this.ll = ll;
    }

    @Override
    public void run() {
      // The read lock keeps shutdown() from clearing the queue while a renewal runs, so a task
      // cannot re-add itself after shutdown.
      shutdownLock.readLock().lock();
      try {
        runInternal();
      } catch (Throwable e) {
        LOG.warn(String.format("Unknown error occured while extending lease on lock %s",
            ll.dbLock.getLockId()), e);
        // Any unexpected failure reschedules the task with backoff, so renewal continues after a
        // transient error.
        submit(nextRetryDelayInMs());
      } finally {
        shutdownLock.readLock().unlock();
      }
    }

    private void runInternal() {
      if (shutdown) {
        return;
      }

      // if the lock is taken, very unlikely another process is trying to release it
      if (!ll.lock.tryLock()) {
        submit(nextRetryDelayInMs()); // reschedule
        // retry
        return;
      }
      try {
        // if someone released, then return
        if (ll.isReleased()) {
          return;
        }

        // A failed extension drops the task, so the lease is left to expire and is not renewed
        // again.
        if (!extendLeaseIfPossible(ll)) {
          return;
        }

        retryCounter = 0;
        submit(getLeaseExtendDelayMs());
      } finally {
        ll.lock.unlock();
      }
    }

    long nextRetryDelayInMs() {
      // Doubling from the base: counter 0, 1, 2 gives 1000, 2000, 4000 ms. Large counters overflow
      // the int cast and take the fallback below.
      int retryDelay = (int) (RETRY_MIN_DELAY_MS * Math.pow(2, retryCounter++));
      if (retryDelay < 0 || retryDelay > Integer.MAX_VALUE) {
        return getLeaseExtendDelayMs();
      }

      return Math.min(getLeaseExtendDelayMs(), retryDelay);
    }

    void submit(long offset) {
      this.delay = System.currentTimeMillis() + offset;
      renewalQueue.add(this);
    }

    @Override
    public int compareTo(Delayed o) {
      // Compares remaining delay, so the DelayQueue takes the task that is due first.
      long diff = getDelay(TimeUnit.MILLISECONDS) - o.getDelay(TimeUnit.MILLISECONDS);
      if (diff == 0) {
        return 0;
      }
      return diff < 0 ? -1 : 1;
    }

    @Override
    public long getDelay(TimeUnit unit) {
      return unit.convert(delay - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }
  }

}
