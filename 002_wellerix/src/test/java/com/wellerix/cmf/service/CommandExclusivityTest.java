/*
 * Verifies that the lock helpers in CommandUtils make two concurrent transactions on the same
 * roles, service or cluster conflict. runConcurrently runs the same task in two threads, each in
 * its own transaction. A Phaser holds both threads after the task but before either commits, so
 * both read the same database state. The first thread then commits, and only after it has finished
 * is the second released. The test requires the first to succeed and the second to fail with an
 * OptimisticLockException somewhere in its cause chain.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Phaser;
import java.util.function.Consumer;

import javax.persistence.OptimisticLockException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.python.google.common.collect.Maps;

public class CommandExclusivityTest extends BaseTest {

  @BeforeClass
  public static void setupClusterForTesting() {
    TestUtils.interpretCli(
        sdp, Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_data_dir_list /data hdfs1 DATANODE"));
  }

  @Test
  public void testExclusiveLockRoles() throws Exception {
    runConcurrently(new Consumer<CmfEntityManager>() {
      @Override
      public void accept(CmfEntityManager cmfEM) {
        DbRole nn = cmfEM.findRoleByName("nn1");
        DbRole dn = cmfEM.findRoleByName("dn1");
        CommandUtils.hasActiveCommands(nn.getService(), Sets.newHashSet(nn, dn), null);
      }
    });
  }

  @Test
  public void testExclusiveLockSevice() throws Exception {
    runConcurrently(new Consumer<CmfEntityManager>() {
      @Override
      public void accept(CmfEntityManager cmfEM) {
        CommandUtils.hasActiveCommands(cmfEM.findServiceByName("hdfs1"), Collections.<DbRole>emptySet(), null);
      }
    });
  }

  @Test
  public void testExclusiveLockCluster() throws Exception {
    runConcurrently(new Consumer<CmfEntityManager>() {
      @Override
      public void accept(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        CommandUtils.exclusiveLockVersionBump(cluster);
      }
    });
  }

  private void runConcurrently(final Consumer<CmfEntityManager> task) throws Exception {
    // Three parties: the two worker threads and the test thread itself.
    final Phaser phaser = new Phaser(3);
    try {
      final AbstractBaseTest.RunnableWithCmfEM process1 = new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          task.accept(cmfEM);
          // The arrival at phase 0 completes only once both workers and the main thread arrive.
          // After that process1 deregisters, so phase 1 needs only process2 and main, and its
          // transaction is free to commit when run returns.
          phaser.arriveAndAwaitAdvance();
          phaser.arriveAndDeregister();
        }
      };

      final AbstractBaseTest.RunnableWithCmfEM process2 = new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          task.accept(cmfEM);
          // This arrival completes the shared phase 0 barrier; process2 then blocks in the next
          // call until main releases phase 1, which main does only after th1 has finished.
          phaser.arriveAndAwaitAdvance();
          // don't deregister phase1, this process will fail on phase1
          phaser.arriveAndAwaitAdvance();
        }
      };

      // Maps each thread to the exception that ended it. The map compares keys by identity and is
      // synchronized because the handler runs on the worker threads.
      Map<Thread, Throwable> exceptions = Collections.synchronizedMap(
          Maps.<Thread, Throwable>newIdentityHashMap());
      final Thread.UncaughtExceptionHandler exHandler =
          (th, e) -> exceptions.put(th, e);

      // we have a barrier between beginning and commit of transaction. We will check
      // that the tasks are executed concurrently.
      Thread th1 = new Thread(() -> runInTransaction(process1));
      th1.setDaemon(true);
      th1.setUncaughtExceptionHandler(exHandler);
      th1.start();

      Thread th2 = new Thread(() -> runInTransaction(process2));
      th2.setDaemon(true);
      th2.setUncaughtExceptionHandler(exHandler);
      th2.start();

      // Main's arrival completes phase 0 only after both tasks have run, which shows that neither
      // transaction had committed at that point; the phase number is then 1.
      phaser.arriveAndAwaitAdvance();
      Assert.assertEquals(
          "Running task concurrently before commiting."
              + "They will read the same value from database",
          1, phaser.getPhase());
      // Waiting for th1 first guarantees that process1 has committed before main's arrival
      // releases process2 to commit.
      th1.join();
      phaser.arriveAndAwaitAdvance();
      th2.join();
      Assert.assertNull(exceptions.get(th1));
      Throwable ex = exceptions.get(th2);
      Assert.assertNotNull(ex);

      // The lock exception may arrive wrapped by the transaction layers, so the whole cause chain
      // is searched; the first match passes the test, and no match reaches Assert.fail.
      for (Throwable t : Throwables.getCausalChain(ex)) {
        if (t instanceof OptimisticLockException) {
          return;
        }
      }
      Assert.fail();
    } finally {
      // forceTermination releases any worker still waiting on the phaser if an assertion fails
      // early, so no thread stays blocked.
      phaser.forceTermination();
    }
  }
}
