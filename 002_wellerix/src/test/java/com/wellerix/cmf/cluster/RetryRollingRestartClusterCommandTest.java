package com.wellerix.cmf.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CommandPusherThread;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RetryRollingRestartClusterCommandTest extends
    BaseTest {

  /**
   * Command pusher whose loop interior can be called directly from the test
   * thread, for control.
   */
  private static class CommandPusherThreadEx extends CommandPusherThread {

    public CommandPusherThreadEx(EntityManagerFactory emf,
        ServiceHandlerRegistry shr, Semaphore commandRequests,
        SupportedLocale locale, EventPublishClientFactory evPubFactory,
        OperationsManager om, CommandStorage commandStorage) {
      super(emf, shr, commandRequests, locale, evPubFactory, om, commandStorage);
    }

    /**
     * Tests are expected to control command execution -- commands are to be
     * started from test thread (or a random thread). This is a blocking call
     * for a particular command to complete; after five attempts the command
     * is aborted and treated as failed. Then the test itself checks what
     * has changed in the database and validates results.
     */
    public boolean waitForCompletion(long commandId) {
      // Both flags are written from inside the transaction callbacks, so holders are needed; an
      // anonymous class cannot assign the enclosing method's locals.
      final AtomicBoolean successful = new AtomicBoolean();
      final AtomicBoolean done = new AtomicBoolean();
      int attempts = 0;
      while (!done.get()) {
        // Runs one pass of the pusher loop on the test thread, so each attempt advances the
        // command by one step.
        innerLoop();
        // A read-only, rolled-back transaction only observes state; done and successful are
        // refreshed from the database after every pass.
        runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
          public void run(CmfEntityManager em) {
            DbCommand command = em.findCommand(commandId);
            assertNotNull(command);
            done.set(!command.isActive());
            successful.set(command.isSuccess());
          }
        });
        ++attempts;
        // The cap of five passes keeps a command that never finishes from hanging the test; it
        // must be checked before the next iteration tests done.
        if (attempts == 5) {
          runInTransaction(new RunnableWithCmfEM() {
            public void run(CmfEntityManager em) {
              // Aborting leaves the command inactive and unsuccessful, which the asserts below
              // confirm before the loop is ended.
              om.abortCmd(em, commandId);
              DbCommand command = em.findCommand(commandId);
              assertNotNull(command);
              assertFalse(command.isActive());
              assertFalse(command.isSuccess());
              // Instead of looping until the command is done, just break
              // from the start loop
              done.set(true);
              successful.set(false);
            }
          });
        }
      }
      // True only if the command went inactive with success within four passes; the fifth pass
      // always aborts and reports false.
      return successful.get();
    }
  };

  private static EventPublishClientFactory createMockEventPubClientFactory(
      final MockEventPublisher evPub) {
    return new EventPublishClientFactory() {
      public EventStorePublishAPI getPublishAPI() {
        return evPub;
      }
    };
  }

  private CommandPusherThreadEx cpt;

  
  /**
   * Configure an hdfs cluster with two namenodes
   */
  @Before
  public void beforeTest() {
    // The semaphore and command storage are passed as null because the test drives innerLoop
    // itself rather than starting the thread.
    cpt =
        new CommandPusherThreadEx(
            emf,
            shr,
            null,
            SupportedLocale.ENGLISH,
            createMockEventPubClientFactory(evPub),
            om,
            null);

    // create two hosts, an hdfs service with two namenodes and a mapreduce
    // service
    List<String> lines =
        Lists.newArrayList(new String[] { "createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default", "createcluster cdh5 5",
            "createservice hdfs1 HDFS cdh5", "createrole nn1 hdfs1 foo NAMENODE",
            "createrole sbn1 hdfs1 bar NAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_name_dir_list /data hdfs1 nn1",
            "createconfig dfs_name_dir_list /data hdfs1 sbn1",
            "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
            "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn1",
            "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 sbn1",
            "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 nn1",
            "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 sbn1",

            "createservice mapred1 MAPREDUCE cdh5",
            "createconfig hdfs_service hdfs1 mapred1",
            "createrole jt1 mapred1 foo JOBTRACKER",
            "createrole tt1 mapred1 bar TASKTRACKER",
            "createconfig jobtracker_mapred_local_dir_list /data mapred1 JOBTRACKER",
            "createconfig tasktracker_mapred_local_dir_list /data mapred1 TASKTRACKER" });

    // execute CLI script
    TestUtils.interpretCli(sdp, lines);
  }

  @After
  public void afterTest() {
    cleanDatabase();
  }


  /**
   * Tests the retry command for the rolling restart cluster command.
   */
  @Test
  public void testRetry() {

    runInTransaction(new RunnableWithCmfEM() {

      public void run(CmfEntityManager em) {
        // Hosts and both services must be started first so the rolling restart has running roles
        // to act on.
        TestUtils.startAllHosts(em, CdhReleases.CDH5_0_0);
        TestUtils.startService(em, "hdfs1", shr);
        TestUtils.startService(em, "mapred1", shr);
      }
    });

    // Holder for the id, since the anonymous callback cannot assign a local of this method.
    AtomicLong rrCmdId = new AtomicLong();

    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cdh5");
  
        // Default arguments for the RR cluster command
        RollingRestartClusterCmdArgs args =
            ClusterRollingRestartHelpers.makeDefaultRRArgs(em, shr, cluster);
  
        // overwrite the default target roles with all roles
        args.setRolesToInclude(RollingRestartClusterCmdArgs.RolesToInclude.ALL_ROLES);
  
        // batch size set to 2
        args.setSlaveBatchSize(2);
  
        // sleep time set to 30 secs
        args.setSleepSeconds(30);
  
        // slave failure count threshold set to 1
        args.setSlaveFailCountThreshold(1);
  
        // do not redeploy client configs in this test
        args.setRedeployClientConfigs(false);
  
        // Only creates and persists the command; it makes no progress until cpt drives it.
        DbCommand command =
            om.executeClusterCmd(em, cluster, "RollingRestart", args);
        rrCmdId.set(command.getId());
      }
    });

    // Wait for the command to complete; it is expected to fail.
    assertFalse(cpt.waitForCompletion(rrCmdId.get()));

    // Verify that the command has finished and failed
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        DbCommand command = em.findCommand(rrCmdId.get());
        assertNotNull(command);
        assertFalse(command.isActive());
        // An inactive command may not stay in STARTED, so a later retry cannot be mistaken for the
        // first run.
        assertNotEquals(Enums.CommandState.STARTED, command.getStateEnum());
        assertFalse(command.isSuccess());
      }
    });

    // retry the command, and verify that it worked.
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        DbCommand cmd = em.findCommand(rrCmdId.get());
        // The retry is a new command, so it must be active, STARTED and not yet successful even
        // though the original failed.
        DbCommand retryCmd = shr.retryCmd(cmd);
        assertNotNull(retryCmd);
        assertTrue(retryCmd.isActive());
        assertEquals(Enums.CommandState.STARTED, retryCmd.getStateEnum());
        assertFalse(retryCmd.isSuccess());
      }
    });
  }

}
