/*
 * Tests when the HBaseStop service command adds a second child command after its first child
 * finishes. Both tests mark master1 RUNNING, execute the command over all hbase1 roles, mark the
 * single child as successfully finished, call update, and pass the command to check. The only
 * difference is whether master1 is set back to STOPPED before update. When it is still running, a
 * second child named "Stop" appears and is the only active child.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class HBaseStopServiceCommandTest extends AbstractServiceTest {

  @BeforeClass
  public static void createService() {
    // This runs once for the class because of @BeforeClass, and each test then does its work
    // inside runInRollbackTransaction. master1 is on foo and gateway1 is on bar; the tests never
    // change gateway1's status.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice zk1 ZOOKEEPER cluster1",
        "createrole zks1 zk1 foo SERVER",
        "createservice hbase1 HBASE cluster1",
        "createrole master1 hbase1 foo MASTER",
        "createrole gateway1 hbase1 bar GATEWAY",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zk1 hbase1"));
  }

  @Test
  public void testAbruptShutdownNotCalledForGateways() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hbase = cmfEM.findServiceByName("hbase1");

        // Set the role status as if it actually started.
        DbRole master = cmfEM.findRoleByName("master1");
        master.setConfiguredStatusEnum(RoleState.RUNNING);

        // The command is fetched by the name "HBaseStop" from the service handler in shr and cast
        // to HBaseStopServiceCommand.
        HBaseStopServiceCommand ch = (HBaseStopServiceCommand)shr.get(hbase).
            getServiceCommand("HBaseStop");
        // Start the command.
        DbCommand command = ch.execute(hbase, SvcCmdArgs.of(hbase.getRoles()), null);
        // getOnlyElement throws unless execute created exactly one child command.
        DbCommand child = Iterables.getOnlyElement(command.getChildren());

        // Make it like the child command succeeded.
        master.setConfiguredStatusEnum(RoleState.STOPPED);
        // By this point master1 is STOPPED again, so when update runs only gateway1 is left in its
        // original state.
        child.finish(Enums.CommandState.FINISHED, true, "success");
        // update runs after the child finishes. check is then given false and true, the reverse of
        // the running-master case below.
        ch.update(cmfEM, command);
        check(command, false, true);
      }
    });
  }

  @Test
  public void testAbruptShutdownCalledIfRolesRunning() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hbase = cmfEM.findServiceByName("hbase1");

        // Set the role status as if it actually started.
        DbRole master = cmfEM.findRoleByName("master1");
        master.setConfiguredStatusEnum(RoleState.RUNNING);

        HBaseStopServiceCommand ch = (HBaseStopServiceCommand) shr.get(hbase).
            getServiceCommand("HBaseStop");

        // Start the command.
        DbCommand command = ch.execute(hbase, SvcCmdArgs.of(hbase.getRoles()), null);
        DbCommand child = Iterables.getOnlyElement(command.getChildren());

        // Make it like the child command succeeded.
        child.finish(Enums.CommandState.FINISHED, true, "success");
        ch.update(cmfEM, command);
        // master1 is still RUNNING here, so update is expected to add a second child, and check is
        // given true and false.
        check(command, true, false);

        // Check that we now have two children
        Assert.assertEquals(2, command.getChildren().size());

        // Check that we have the abrupt shutdown one
        boolean bringDownFound = false;
        // Exactly one child may be active, and it must be named "Stop". The assertFalse fails if a
        // second active child turns up.
        for (DbCommand c : command.getChildren()) {
          if (c.isActive()) {
            Assert.assertFalse(bringDownFound);
            Assert.assertEquals("Stop", c.getName());
            bringDownFound = true;
          }
        }
      }
    });
  }
}
