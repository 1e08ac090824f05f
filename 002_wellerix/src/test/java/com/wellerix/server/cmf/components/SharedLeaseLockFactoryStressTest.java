/*
 * Stress-tests SharedLeaseLockFactory by having several clients, each with its own factory, work
 * one shared task queue, and then checking that every task was applied exactly once. stressTest
 * fills the queue, pre-inserts about half the keys with value 0, and starts all clients together
 * through a Phaser. A Client keeps taking the head task and hands it to a Processor. The Processor
 * takes the lease on the task key, then writes the value and a done marker in one transaction,
 * flushing and releasing the lock before commit. The run ends by checking every lock row is
 * released and every key holds 1.
 */
package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertEquals;

import com.beust.jcommander.internal.Maps;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Phaser;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedLeaseLockFactoryStressTest extends BaseTest {
  private static final AtomicInteger COUNTER = new AtomicInteger();
  private static final Logger LOG = LoggerFactory.getLogger(SharedLeaseLockFactoryStressTest.class);
  private final static Random RANDOM = new Random(System.currentTimeMillis());

  private final static int RANGE = 200;
  private final static int MIN = 100;

  private final static int TOTAL = 1000;
  private final static int TOTAL_CLIENTS = 5;

  /**
   * Volatile because the JUnit thread sets it in teardown while client threads read it in their
   * loops.
   */
  private volatile boolean done;

  @Before
  public void beforeSharedLeaseLockFactoryStressTest() {
    // Create the table
    SharedLeaseLockFactoryTest.createTestTable();
  }

  @After
  public void afterSharedLeaseLockFactoryStressTest() {
    done = true;
    cleanDatabase();
    SharedLeaseLockFactoryTest.dropTestTable();
  }

  @Test
  public void stressTest() {
    // A key for a task
    String keyFmt = "Key-%s";
    // A key that can be used to see if the task is done
    String keyDoneFmt = "KeyDone-%s";

    BlockingQueue<Task> queue = new LinkedBlockingQueue<>();
    List<String> tasksList = Lists.newArrayList();
    for (int i = 0; i < TOTAL; i++) {
      String task = String.format(keyFmt, i);
      queue.add(new Task(task, String.format(keyDoneFmt, i)));
      tasksList.add(task);

      // Simulate that some tasks are already present in the db
      if (RANDOM.nextBoolean()) {
        runInTransaction(cmf -> {
          Session sess = cmf.getEntityManager().unwrap(Session.class);
          sess.doWork(conn -> {
            conn.createStatement().execute(String.format(
                "INSERT INTO TEST_TABLE (KEY_NAME, VALUE) VALUES ('%1$s', 0)", task));
          });
        });
      }
    }

    // The party count of 1 is the main thread; each Client registers itself in its constructor,
    // and submitTask deregisters it when its thread ends.
    Phaser phaser = new Phaser(1);
    Map<String, Future<?>> futures = Maps.newHashMap();
    for (int i = 0; i < TOTAL_CLIENTS; i++) {
      Client client = new Client(phaser, queue);
      Future<?> f = SharedLeaseLockFactoryTest.submitTask(phaser, client);
      futures.put(client.clientId, f);
    }
    // So that all clients start at about the same time
    phaser.arriveAndAwaitAdvance();

    for (Map.Entry<String, Future<?>> e : futures.entrySet()) {
      try {
        // Client failures are only logged; the assertions below still catch any task left undone
        // or applied twice.
        e.getValue().get(30, TimeUnit.MINUTES);
      } catch (Exception ex) {
        LOG.warn(String.format("Client %s exited with error", e.getKey()), ex);
      }
    }

    for (String task : tasksList) {
      SharedLeaseLockFactoryTest.assertStateInDbLockIsReleased(task);
    }
    for (String task : tasksList) {
      runInTransaction(cmf -> {
        Integer value = SharedLeaseLockFactoryTest.getKeyValue(cmf, task);
        assertEquals(Integer.valueOf(1), value);
      });
    }
  }

  private class Client implements Runnable {
    private final String clientId;
    private final SharedLeaseLockFactory lf;
    private final BlockingQueue<Task> taskQueue;
    private final Processor processor;
    private final Phaser phaser;


    public Client(Phaser phaser, BlockingQueue<Task> taskQueue) {
      this.clientId = "Client-" + COUNTER.incrementAndGet();
      // A 100 ms lease is shorter than any randomSleep (100–299 ms), so every held lease outlasts
      // at least one full timeout during the work.
      this.lf = new SharedLeaseLockFactory(SharedLeaseLockFactoryStressTest.emf) {
        protected long getLeaseTimeoutInMs() {
          return 100;
        }
      };
      this.taskQueue = taskQueue;
      this.processor = new Processor(clientId, lf);
      this.phaser = phaser;
      this.phaser.register();
    }

    @Override
    public void run() {
      phaser.arriveAndAwaitAdvance();
      try {
        while (!done) {
          // Peeks without removing, so several clients can race for the same head task and the
          // lease decides which one runs it.
          Iterator<Task> iter = taskQueue.iterator();
          if (!iter.hasNext()) {
            return;
          }

          Task task = iter.next();
          try {
            // A refused lease leaves the task queued, and the loop retries the current head.
            if (!processor.apply(task)) {
              continue;
            }
            // Removed only after a committed or already-done run; a task whose processing throws
            // stays queued and is retried.
            taskQueue.remove(task);
          } catch (Throwable t) {
            LOG.info(String.format("Failed to process task %s", task), t);
          }
        }
      } finally {
        // Stops this client's factory however the loop ends.
        lf.shutdown();
      }
    }
  }

  private static class Processor implements Function<Task, Boolean> {
    private final String taskId;
    private final SharedLeaseLockFactory lf;

    /**
     * Receives the client id, which becomes the lock owner passed to acquire.
     */
    public Processor(String taskId, SharedLeaseLockFactory lf) {
      this.taskId = taskId;
      this.lf = lf;
    }

    @Override
    public Boolean apply(Task task) {
      Optional<? extends LeaseLockFactory.LeaseLock> llo = lf.acquire(task.key, taskId);
      if (!llo.isPresent()) {
        return false;
      }
      CmfEntityManager cmf = new CmfEntityManager(SharedLeaseLockFactoryStressTest.emf);
      try {
        cmf.begin();
        dbOperation(task, cmf);
        // Releasing inside the transaction means a failure here goes to the catch and rolls back
        // the data changes too.
        llo.get().flushAndRelease();
        cmf.commit();
        return true;
      } catch (Exception e) {
        cmf.rollback();
        throw Throwables.propagate(e);
      } finally {
        cmf.close();
        // Runs on every path, including after a successful flushAndRelease.
        llo.get().releaseIfPossible();
      }
    }

    private void dbOperation(Task task, CmfEntityManager cmf) {
      // The done marker makes a repeat harmless: a client that wins the lease after another
      // committed skips the write and still returns true.
      Integer done = SharedLeaseLockFactoryTest.getKeyValue(cmf, task.doneKey);
      if (done != null && done == 1) {
        return;
      }
      Integer existing = SharedLeaseLockFactoryTest.getKeyValue(cmf, task.key);
      // The pause between read and write widens the window in which two concurrent holders would
      // corrupt the count.
      randomSleep();
      Session sess = cmf.getEntityManager().unwrap(Session.class);
      if (existing != null) {
        sess.doWork(conn -> {
          conn.createStatement().execute(String.format(
              "UPDATE TEST_TABLE SET VALUE=VALUE+1 WHERE KEY_NAME='%1$s'", task.key));
        });
      } else {
        sess.doWork(conn -> {
          conn.createStatement().execute(String.format(
              "INSERT INTO TEST_TABLE (KEY_NAME, VALUE) VALUES ('%1$s', 1)", task.key));
        });
      }
      // Written in the same transaction as the value, so the marker and the increment commit or
      // roll back together.
      sess.doWork(conn -> {
        conn.createStatement().execute(String.format(
            "INSERT INTO TEST_TABLE (KEY_NAME, VALUE) VALUES ('%1$s', 1)", task.doneKey));
      });
    }
  }

  private static class Task {
    final String key;
    final String doneKey;

    Task(String key, String doneKey) {
      this.key = key;
      this.doneKey = doneKey;
    }
  }

  private static void randomSleep() {
    try {
      // nextInt(200) gives 0–199, so the pause is 100–299 ms.
      Thread.sleep(RANDOM.nextInt(RANGE) + MIN);
    } catch (InterruptedException ignored) {
    }
  }
}
