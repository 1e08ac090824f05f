/*
 * Checks the command work that runs a one-off rollEdits process on a NameNode role. The setup
 * builds hosts foo and bar, a cluster and an HDFS service through CLI strings: nn1 and snn1 go on
 * foo, dn1 goes on bar, and nn1 gets a name-dir config. after() wipes the database. testDoWork
 * starts nn1, creates the work and optionally round-trips it through JSON. It runs doWork, expects
 * a second, running, one-off process with -rollEdits and a BUSY role, then calls onFinish and
 * expects RUNNING. testNotNN expects of() to reject a datanode.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.Iterator;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NameNodeRollEditsCmdWorkTest extends BaseTest {

  @Before
  public void before() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default", "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1", "createrole nn1 hdfs1 foo NAMENODE",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_name_dir_list /data hdfs1 nn1"));
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testWithoutSerialization() {
    testDoWork(false);
  }

  @Test
  public void testWithSerialization() {
    testDoWork(true);
  }

  /**
   * With serialize true, the rest of the test runs on the deserialized copy, so it also checks
   * that JSON round-tripping keeps everything doWork and onFinish need.
   */
  private void testDoWork(final boolean serialize) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Starting nn1 first gives it exactly one process, which the count of 1 before doWork
        // depends on.
        TestUtils.startRole(cmfEM, "nn1", shr);
        DbRole role1 = cmfEM.findRoleByName("nn1");
        NameNodeRollEditsCmdWork work = NameNodeRollEditsCmdWork.of(role1);
        if (serialize) {
          String json = JsonUtil2.valueAsString(work);
          NameNodeRollEditsCmdWork desWork =
              JsonUtil2.valueFromString(NameNodeRollEditsCmdWork.class, json);
          work = desWork;
        }
        assertEquals(1, role1.getImmutableProcesses().size());
        // "FOO" is only a command name used to build the context around this test's service
        // provider and entity manager.
        CmdWorkCtx ctx = CmdWorkCtx.of(CommandUtils.createCommand("FOO"), sdp, cmfEM);
        WorkOutput output = work.doWork(ctx);
        // Make sure we have an additional process.
        assertEquals(2, role1.getImmutableProcesses().size());
        Iterator<DbProcess> itr = role1.getImmutableProcesses().iterator();
        // They could be in any order.
        DbProcess rollEditsProc = itr.next();
        // With exactly two processes, if the first is not the rollEdits process then the second
        // must be; otherwise the assertions below fail.
        if (!rollEditsProc.getName().equals("hdfs-NAMENODE-rollEdits")) {
          rollEditsProc = itr.next();
        }
        Assert.assertNotNull(rollEditsProc);
        assertTrue(rollEditsProc.isRunning());
        assertTrue(rollEditsProc.isOneOff());
        assertTrue(rollEditsProc.getArguments().contains("-rollEdits"));
        // Make sure the role is marked busy
        assertEquals(RoleState.BUSY, role1.getConfiguredStatusEnum());
        // Now, onFinish and make sure role is marked running again.
        work.onFinish(output, ctx);
        assertEquals(RoleState.RUNNING, role1.getConfiguredStatusEnum());
      }
    });
  }

  @Test(expected = IllegalArgumentException.class)
  public void testNotNN() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("dn1");
        // The call alone must throw IllegalArgumentException, because dn1 is a DATANODE role.
        NameNodeRollEditsCmdWork.of(role);
      }
    });
  }

}
