/*
 * Drives a First Run command through abort and retry against the database-backed service layer. A
 * CLI script builds one HDFS cluster, and a global First Run command is submitted and persisted,
 * then aborted in its own transaction. Its retry is pushed forward by repeatedly calling the
 * command pusher's inner loop. The pusher is static and built once per class from the base test's
 * factories, while the database is wiped after each test. Between pusher iterations the test marks
 * every running process as exited with code 0 through a built heartbeat, so no real process has to
 * run.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.CommandPusherThread;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.Util;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Aborts a First Run command and checks that its retry runs to completion.
 */
public class FirstRunCommandRetryTest extends AbstractServiceTest {

  final String COMMAND_NAME = "First Run";

  private static TestCpt cpt;

  @BeforeClass
  public static void beforeClass() {
    LocaleTestBase.beforeClass();
    // Takes emf, shr and om from the base test; the event client factory hands the pusher the base
    // test's mock publisher.
    cpt = new TestCpt(emf, shr, null, SupportedLocale.ENGLISH,
        createMockEventPubClientFactory(evPub), om, null);
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  @After
  public void cleanup() {
    // Wiping the database keeps cluster "cdh", its hosts and its commands from reaching the next
    // test, since setupCluster creates them under fixed names.
    cleanDatabase();
  }

  /**
   * Builds cluster "cdh" at the release's major version, with one HDFS service whose NameNode,
   * SecondaryNameNode and DataNode roles are all placed on host foo, each given a directory
   * config; host bar gets no roles.
   */
  public void setupCluster(Release version) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cdh " + version.major(),
        "createservice hdfs1 HDFS cdh",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 nn1",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createconfig fs_checkpoint_dir_list /foo hdfs1 snn1",
        "createrole dn1 hdfs1 foo DATANODE",
        "createconfig dfs_data_dir_list /bar hdfs1 dn1"));
  }

  @Test
  public void testCDH4FirstRun() throws Exception {
    setupCluster(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);

    final long cmdId = submitFirstRun();

    // No pusher iteration has run yet, so the freshly submitted command is expected to be active
    // and not successful.
    runInRollbackAndReadOnlyTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(cmdId);
        Assert.assertNotNull(cmd);

        Assert.assertFalse(cmd.isSuccess());
        Assert.assertTrue(cmd.isActive());
      }
    });

    // The abort commits in its own transaction before the next transaction reads the command to
    // retry it.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(cmdId);
        Assert.assertNotNull(cmd);

        shr.abortCommand(cmd);
      }
    });

    // Carries the retry's id out of the anonymous class, which can only capture final locals.
    final AtomicLong retryCmd = new AtomicLong();

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(cmdId);
        Assert.assertNotNull(cmd);

        retryCmd.set(shr.retryCmd(cmd).getId());
      }
    });

    runToCompletion(retryCmd.get());

    runInRollbackAndReadOnlyTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(retryCmd.get());
        Assert.assertNotNull(cmd);

        Assert.assertFalse(cmd.isActive());
      }
    });
  }

  /**
   * Passes the cluster's services, in dependency order, as the command's argument list. The
   * command is persisted, flushed and re-read by id so the assertion confirms it is visible in
   * this transaction. The id leaves the anonymous class through an AtomicLong.
   */
  private long submitFirstRun() {
    final AtomicLong cmdId = new AtomicLong();

    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cdh");
        Assert.assertNotNull(cluster);

        List<DbService> orderedServices =
            DependencyUtils
                .getDependencyOrderedServices(
                    em.findServicesInCluster(cluster), shr, em);
        DbCommand cmd =
            shr.executeGlobalCommand(COMMAND_NAME,
                BasicCmdArgs.of(Lists.newArrayList(
                    Util.toServiceNames(orderedServices))));

        em.persistCommand(cmd);
        em.flush();
        cmd = em.findCommand(cmd.getId());
        Assert.assertNotNull(cmd);
        cmdId.set(cmd.getId());
      }
    });
    return cmdId.get();
  }

  /**
   * Alternates one pusher iteration with a transaction that reads the command and, while it is
   * still active, marks each running process as exited. There is no iteration limit: the loop ends
   * only when the command reports inactive.
   */
  private void runToCompletion(final long commandId) {
    final AtomicBoolean done = new AtomicBoolean();
    while (!done.get()) {
      cpt.innerLoop();

      // Notice when the command has completed:
      runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbCommand command = em.findCommand(commandId);
          Assert.assertNotNull(command);
          done.set(!command.isActive());
          if (done.get()) {
            return;
          }

          // If there are any running processes, mark them as exited:
          for (DbProcess p : em.getProcessDao().findAll()) {
            if (!p.isRunning()) {
              continue;
            }

            // The heartbeat reports status EXITED with exit code 0; setRunning(false) keeps the
            // process out of later passes, and the remaining fields are constants.
            DbProcessHeartbeat hb = new DbProcessHeartbeat();
            hb.setProcessId(p.getId());
            hb.setStatus(ProcessStatus
                .newBuilder()
                .setStatus("EXITED")
                .setExitCode(0)
                .setName("abc")
                .setStdoutTail("--------tail------------")
                .setStderrTail("--------tail------------")
                .setRunGeneration(0L)
                .setPid(123)
                .setCmStatusCode("").build());
            p.setProcessHeartbeat(hb);
            p.setRunning(false);
          }
        }
      });
    }
  }

  /**
   * Returns a factory whose getPublishAPI hands back the same given publisher on every call.
   */
  private static EventPublishClientFactory createMockEventPubClientFactory(
      final MockEventPublisher evPub) {
    return new EventPublishClientFactory() {
      @Override
      public EventStorePublishAPI getPublishAPI() {
        return evPub;
      }
    };
  }

  /**
   * CommandPusherThread is in another package, so its protected innerLoop cannot be called from
   * this test class directly. Overriding it in this nested subclass lets the enclosing test call
   * cpt.innerLoop().
   */
  private static class TestCpt extends CommandPusherThread {
    public TestCpt(EntityManagerFactory entityManagerFactory,
        ServiceHandlerRegistry serviceHandlerRegistry,
        Semaphore commandRequests, SupportedLocale locale,
        EventPublishClientFactory eventClientFactory,
        OperationsManager operationsManager, CommandStorage commandStorage) {
      super(entityManagerFactory, serviceHandlerRegistry, commandRequests,
          locale, eventClientFactory, operationsManager, commandStorage);
    }

    @Override
    protected int innerLoop() {
      return super.innerLoop();
    }
  }
}
