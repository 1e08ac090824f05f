/*
 * Runs the AgentConfigRefresh role command on one Flume agent twice: once with the agent not
 * running and once with it configured as RUNNING. The two expected outcomes differ only in the
 * last flag passed to check. setupCluster builds the one-host cluster once for both tests, and
 * each test runs in a rolled-back transaction so the status change does not carry over.
 */
package com.wellerix.cmf.service.flume;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgentConfigRefreshCommandTest extends AbstractServiceTest {
  @BeforeClass
  public static void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster testcluster 5",
        "createservice flume1 FLUME testcluster",
        "createhost host1 host1 127.0.0.1 /default",
        "createrole agent1 flume1 host1 AGENT"));
  }

  @Test
  public void testAgentNotRunning() {
    // Flume Agent not running
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("agent1");
        // Both tests create a process for the role before running the command, so only the
        // configured status separates them.
        DbTestUtils.makeProcess(role, "flume-AGENT");
        DbCommand cmd = shr.executeRoleCommand(role, "AgentConfigRefresh", BasicCmdArgs.of());
        check(cmd, false, false);
      }
    });
  }

  @Test
  public void testSuccess() {
    // Flume Agent running
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("agent1");
        DbTestUtils.makeProcess(role, "flume-AGENT");
        // This line is the only difference from testAgentNotRunning.
        role.setConfiguredStatusEnum(RoleState.RUNNING);
        DbCommand cmd = shr.executeRoleCommand(role, "AgentConfigRefresh", BasicCmdArgs.of());
        check(cmd, false, true);
      }
    });
  }
}
