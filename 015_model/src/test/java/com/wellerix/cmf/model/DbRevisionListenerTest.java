package com.wellerix.cmf.model;

import static org.junit.Assert.assertEquals;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManager;

import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Test class for {@link DbRevisionListener}.
 */
public class DbRevisionListenerTest extends DbBaseTest {
  // Used to generate arbitrary unique clusters in this test.
  private final AtomicLong clusterCount = new AtomicLong();

  // Incremented every time the registered runnable is run - testing only.
  private final AtomicLong runnableCount = new AtomicLong();

  /**
   * Each call persists a new cluster whose name comes from an atomic counter ("1", "2", ...), so
   * every transaction writes a distinct row and produces a fresh revision.
   */
  private void createRevision() {
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        em.persist(new DbCluster(String.valueOf(clusterCount.incrementAndGet()),
            -1L));
      }
    });
  }

  @Test
  public void testRegistration() {
    assertEquals(0, runnableCount.get());

    // Creating a revision without registering should have no effect
    createRevision();
    assertEquals(0, runnableCount.get());

    // The runnable fires on the next revision only, as the asserts after the following two
    // createRevision calls show: the count goes to 1 and then stays at 1.
    DbRevisionListener.setRunnable(new DbRevisionListener.RunnableWithDbRevision() {
      @Override
      public void run(DbRevision revision) {
        runnableCount.incrementAndGet();
      }
    });

    // This time, we have a runnable.
    createRevision();
    assertEquals(1, runnableCount.get());

    // A further revision does not run the runnable again.
    createRevision();
    assertEquals(1, runnableCount.get());

    // The id is set by hand so the revision's user id can be checked against a known value (5)
    // without persisting the user.
    final DbUser user = new DbUser("me", "pass", 83l);
    user.setId(5L);
    DbRevisionListener.setMessage("testing");
    DbRevisionListener.setUser(user);
    DbRevisionListener.setRunnable(new DbRevisionListener.RunnableWithDbRevision() {
      @Override
      public void run(DbRevision revision) {
        assertEquals("testing", revision.getMessage());
        assertEquals(user.getId(), revision.getUserId());
        runnableCount.incrementAndGet();
      }
    });

    // This time, we have a non-null message...
    createRevision();
    assertEquals(2, runnableCount.get());

    // This time, we don't have a message...
    DbRevisionListener.setRunnable(new DbRevisionListener.RunnableWithDbRevision() {
      @Override
      public void run(DbRevision revision) {
        assertEquals(null, revision.getMessage());
        assertEquals(null, revision.getUserId());
        runnableCount.incrementAndGet();
      }
    });
    createRevision();
    assertEquals(3, runnableCount.get());

    // Set a fixed time and check it is honored.
    DateTimeUtils.setCurrentMillisFixed(1000L);
    // The finally block restores the system clock so the fixed time of 1000 ms cannot leak into
    // later tests.
    try {
      DbRevisionListener.setRunnable(new DbRevisionListener.RunnableWithDbRevision() {
        @Override
        public void run(DbRevision revision) {
          assertEquals(new Instant(1000L), revision.getCreatedInstant());
          runnableCount.incrementAndGet();
        }
      });
      createRevision();
      assertEquals(4, runnableCount.get());
    } finally {
      DateTimeUtils.setCurrentMillisSystem();
    }
  }

  @Test
  public void testThreadSafety() throws Exception {
    assertEquals(0, runnableCount.get());

    // Two threads, matching the barrier's party count of 2, so both callables run at once rather
    // than one after the other.
    ListeningExecutorService es =
        MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));
    try {
      // For signalling to the other Threads that it is time to create our
      // revision.
      final CyclicBarrier barrier = new CyclicBarrier(2);

      // Each thread sets its own message and runnable and then creates a revision; the runnable's
      // assert checks that one thread's settings never reach the other thread's revision.
      class ThreadSafetyCallable implements Callable<Void> {
        private final CyclicBarrier barrier;
        private final String message;

        ThreadSafetyCallable(CyclicBarrier barrier, String message) {
          this.barrier = barrier;
          this.message = message;
        }

        @Override
        public Void call() throws Exception {
          DbRevisionListener.setMessage(message);
          DbRevisionListener.setRunnable(new DbRevisionListener.RunnableWithDbRevision() {
            @Override
            public void run(DbRevision revision) {
              assertEquals(message, revision.getMessage());
              runnableCount.incrementAndGet();
            }
          });
          // Both threads register before either creates a revision, so the listener state of both
          // threads exists at the same time.
          barrier.await();
          createRevision();
          return null;
        }
      }

      ListenableFuture<Void> f1 =
          es.submit(new ThreadSafetyCallable(barrier, "abc"));
      ListenableFuture<Void> f2 =
          es.submit(new ThreadSafetyCallable(barrier, "def"));

      // allAsList fails if either future fails, so get() rethrows an error from either thread.
      ListenableFuture<List<Void>> all =
          Futures.allAsList(f1, f2);

      // Surface any unexpected exceptions.
      all.get();

      // A failed assertion in a runnable skips its increment.
      assertEquals(2, runnableCount.get());
    } finally {
      es.shutdown();
    }
  }
}
