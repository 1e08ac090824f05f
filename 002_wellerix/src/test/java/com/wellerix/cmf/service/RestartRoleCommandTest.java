/*
 * Tests the role "Restart" command on one ZooKeeper server role. The host, cluster, service and
 * role are built once for the class through CLI commands, then the host is initialized and the
 * service started in one committed transaction. Each test runs in a callback that is given an
 * entity manager. The test starts the command through shr, then moves it forward by calling the
 * handler's update, finishing or failing child commands by hand between calls. In the success
 * path, a second child appears only after the first one finishes and the role is stopped. In the
 * failure path, one failed child ends the parent unsuccessfully.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class RestartRoleCommandTest extends AbstractServiceTest {

  @BeforeClass
  public static void setupTest() {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createhost host1 host1 1.1.1.1 /default",
                           "createcluster cdh4 5",
                           "createservice zk1 ZOOKEEPER cdh4",
                           // Create a role
                           "createrole zks1 zk1 host1 SERVER"));

    // The entity manager is built from the shared factory so the host and service state written
    // here is committed before any test runs.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    try {
      TestUtils.initHost(cmfEM, "host1", com.wellerix.cmf.model.Enums.HostCDHVersion.CDH4);
      TestUtils.startService(cmfEM, "zk1", shr);
      cmfEM.commit();
    } finally {
      // The close runs even when initialization throws, and in that case the commit is never
      // reached.
      cmfEM.close();
    }
  }

  /**
   * Test restart role command.
   */
  @Test
  public void testBasic() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbRole role = cmfEM.findRoleByName("zks1");

          DbCommand cmd = shr.executeRoleCommand(role, "Restart",
              BasicCmdArgs.of());
          Assert.assertTrue(cmd.isActive());
          verifyChildren(cmd, 1);
          RoleCommandHandler<?> ch = shr.getRoleHandler(role).getRoleCommand("Restart");

          // Update the command handler, no change
          ch.update(cmfEM, cmd);
          Assert.assertTrue(cmd.isActive());
          verifyChildren(cmd, 1);

          // Finish the first child command
          TestUtils.finishChildCommands(cmd);

          // The role is marked stopped before the next update, which is the state in which the
          // handler is expected to add the second child.
          TestUtils.stopRole(role);

          // Update the command handler, we should now have a second child command.
          ch.update(cmfEM, cmd);
          Assert.assertTrue(cmd.isActive());
          verifyChildren(cmd, 2);

          TestUtils.finishChildCommands(cmd);

          // Update the command handler, we should be done now.
          ch.update(cmfEM, cmd);
          Assert.assertFalse(cmd.isActive());
          Assert.assertTrue(cmd.isSuccess());
        }
      });
  }

  /**
   * Checks the child count and that every child points back to cmd as its parent.
   */
  private void verifyChildren(DbCommand cmd, int num) {
    Assert.assertEquals(num, cmd.getChildren().size());
    for (DbCommand child : cmd.getChildren()) {
      Assert.assertEquals(cmd, child.getParent());
    }
  }

  /**
   * Test restart role command with a failed command.
   */
  @Test
  public void testChildCmdFailed() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          DbRole role = cmfEM.findRoleByName("zks1");

          DbCommand cmd = shr.executeRoleCommand(role, "Restart",
              BasicCmdArgs.of());
          Assert.assertTrue(cmd.isActive());
          verifyChildren(cmd, 1);
          RoleCommandHandler<?> ch = shr.getRoleHandler(role).getRoleCommand("Restart");

          // Fail a child command
          DbCommand childCmd = cmd.getChildren().iterator().next();
          CommandHelpers.failCmd(childCmd, "bleh");

          // Update the command handler, we should fail.
          ch.update(cmfEM, cmd);
          Assert.assertFalse(cmd.isActive());
          Assert.assertFalse(cmd.isSuccess());
        }
      });
  }
}
