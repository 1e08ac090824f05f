/*
 * Drives the HdfsFailover command on a two-NameNode HDFS service that is built through CLI
 * commands before each test and wiped afterward. makeCmd marks both NameNodes RUNNING and creates
 * the command. The tests then call the command handler's update again and again, finishing child
 * commands by hand between calls, and check the parent's state, result message and children. Two
 * tests cover argument checking, and testCommand covers the force and outcome combinations; a
 * forced run adds a NameNodeTransitionToActive child after the failover child.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HdfsFailOverCommandTest extends AbstractServiceTest {
  @Before
  public void createService() {
    // The nameservice config is set on the NAMENODE role type, so nn1 and nn2 both get ns1, which
    // later shows up as the second argument of the failover process.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cdh4 5",
            "createservice hdfs1 HDFS cdh4",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole nn2 hdfs1 bar NAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 NAMENODE",
            "createconfig dfs_name_dir_list /data hdfs1 NAMENODE"));
  }

  @After
  public void delete() {
    cleanDatabase();
  }

  private DbCommand makeCmd(CmfEntityManager em, List<String> args) {
    // Make sure all the namenodes are running.
    em.findRoleByName("nn1").setConfiguredStatusEnum(RoleState.RUNNING);
    em.findRoleByName("nn2").setConfiguredStatusEnum(RoleState.RUNNING);
    // Delegates to the base class's makeCmd for service hdfs1 and command HdfsFailover; the tests
    // pass the two NameNode names and the force flag as the argument list.
    return makeCmd(em, "hdfs1", "HdfsFailover", null, args);
  }

  @Test
  public void testCommandIncorrectNumberOfArgs() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Two arguments are one short of the three that testCommand supplies, so the command stops
        // at creation with MIN_ARGS_MSG and spawns no children.
        DbCommand cmd = makeCmd(cmfEM, ImmutableList.of("a", "b"));
        check(cmd, false, false);
        assertEquals(HdfsFailoverCommand.MIN_ARGS_MSG, cmd.getResultMessage());
      }
    });

  }

  @Test
  public void testCommandWrongArgs() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // nn1 exists but snn1 is no role of hdfs1, so the message names the second argument and
        // the service.
        DbCommand cmd = makeCmd(cmfEM, ImmutableList.of(
            "nn1", "snn1", "true"));
        check(cmd, false, false);
        assertEquals("snn1 is not a NameNode of service hdfs1", cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testForceFailoverNoFailover() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // No force and a successful failover: the parent should finish after its single failover
        // child.
        testCommand(cmfEM, false, true);
      }
    });
  }

  @Test
  public void testForceFailoverSuccessfulFailover() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testCommand(cmfEM, true, true);
      }
    });
  }

  @Test
  public void testForceFailoverFailedFailover() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testCommand(cmfEM, true, false);
      }
    });
  }

  private void testCommand(CmfEntityManager cmfEM, boolean force, boolean failoverSucceeds) {
    // The force flag goes in as its string form, and the fifth process argument of the child must
    // equal that same string, e.g. "true" for a forced run.
    DbCommand cmd = makeCmd(cmfEM, ImmutableList.of("nn1", "nn2",
        String.valueOf(force)));

    // Step 1: Create the job
    check(cmd, true, false);
    assertNull(cmd.getResultMessage());
    // Children appear only once the handler's update runs; creating the command alone leaves none.
    assertTrue(cmd.getChildren().isEmpty());

    CommandHandler ch = shr.getCommandHandler(cmd);
    ch.update(cmfEM, cmd);

    // A single failover child command should now exist
    check(cmd, true, false);
    assertEquals(1, cmd.getChildren().size());

    DbCommand child = Iterables.getOnlyElement(cmd.getChildren());
    assertEquals("NameNodesFailover", child.getName());
    // The failover runs as a process on the child's role; only its first process is read, and of
    // its five arguments the test pins the verb, the nameservice and the trailing force flag.
    DbProcess proc = child.getRole().getImmutableProcesses().iterator().next();
    List<String> procArgs = proc.getArgumentsAsList();
    assertEquals(5, procArgs.size());
    assertEquals("failover", procArgs.get(0));
    assertEquals("ns1", procArgs.get(1));
    assertEquals(String.valueOf(force), procArgs.get(4));

    // Validate the current state of the child
    check(child, true, false);
    // An update while the child is still active must leave the parent active without finishing it.
    ch.update(cmfEM, cmd);
    check(cmd, true, false);

    // Set the child as finished
    child.finish(Enums.CommandState.FINISHED, failoverSucceeds, null);
    check(child, false, failoverSucceeds);

    // nn2 is marked RUNNING again right before the update that reacts to the finished child.
    DbRole otherNn = cmfEM.findRoleByName("nn2");
    otherNn.setConfiguredStatusEnum(RoleState.RUNNING);
    ch.update(cmfEM, cmd);

    // Without force, a successful child ends the parent successfully with one child; without force
    // and with a failed child, no further assertions are made.
    if (!force && failoverSucceeds) {
      // No need to check anything more if failover already succeeded.
      check(cmd, false, true);
      assertEquals(1, cmd.getChildren().size());
    } else if (force) {
      check(cmd, true, false);
      // A forced run adds a second child after the failover finishes, whatever its outcome.
      assertEquals(2,  cmd.getChildren().size());

      for (DbCommand c : cmd.getChildren()) {
        if (c.getName().equals("NameNodeTransitionToActive")) {
          if (failoverSucceeds) {
            check(c, false, true);
            // need to skip the transition to active command, as the namenode
            // has already become active due to the failover
            assertEquals(I18n.t("message.transitionToActive.skipped"), c.getResultMessage());
          } else {
            // After a failed failover the transition child really runs, so the parent stays active
            // until the test finishes that child as successful.
            check(c, true, false);
            ch.update(cmfEM, cmd);
            check(cmd, true, false);

            // set the transition to active command to finished
            c.finish(Enums.CommandState.FINISHED, true, null);
            check(c, false, true);
          }
        }
      }
      // Once the transition child is done, whether skipped or finished by hand, one more update
      // must end the parent successfully.
      ch.update(cmfEM, cmd);
      check(cmd, false, true);
    }
  }

  @Test
  public void testHdfsFailoverI18nKeys() {
    // Passes every key of HdfsFailoverCommand.I18nKeys to I18nKeyTestHelper.t, so the test fails
    // if that call throws for any of them.
    for (I18nKey k : HdfsFailoverCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
