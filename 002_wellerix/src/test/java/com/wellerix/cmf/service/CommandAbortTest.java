/*
 * Checks that aborting a command cancels it, once for each kind of command: global, host, role and
 * service. The hosts, cluster, HDFS service, roles and configs are created once per class through
 * CLI commands. Each test runs in a rollback transaction, starts a command through the service
 * handler and passes it to a shared helper. The helper forces the command into a started, active
 * state, aborts it, checks that it is cancelled and inactive, and then expects a second abort to
 * fail.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommandAbortTest extends BaseTest {
  @BeforeClass
  public static void setupEntities() {
    // Builds hosts foo and bar, plus an HDFS service with a namenode and a secondary namenode on
    // foo and a datanode on bar, along with the directory configs set for those roles.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost foo foo 1.1.1.1 /default",
      "createhost bar bar 2.2.2.2 /default",
      "createcluster cluster1 5",
      "createservice hdfs1 HDFS cluster1",
      "createrole nn1 hdfs1 foo NAMENODE",
      "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
      "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
      "createrole dn1 hdfs1 bar DATANODE",
      "createconfig fs_checkpoint_dir_list /data hdfs1 snn1",
      "createconfig dfs_data_dir_list /data hdfs1 DATANODE"));
  }

  @Test
  public void testGlobalCommandAbort() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = shr.executeGlobalCommand("Hello World", BasicCmdArgs.of());
        testCommandAbort(cmd);
      }
    });
  }

  @Test
  public void testHostCommandAbort() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHost host = cmfEM.findHostByHostId("foo");
        // The host command is looked up by the name hostInspector on the handler returned by
        // getHostHandler.
        DbCommand cmd = shr.executeHostCommand(shr.getHostHandler(), host, "hostInspector", BasicCmdArgs.of());
        testCommandAbort(cmd);
      }
    });
  }

  @Test
  public void testRoleCommandAbort() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("nn1");
        DbCommand cmd = shr.executeRoleCommand(role, "Start", BasicCmdArgs.of());
        testCommandAbort(cmd);
      }
    });
  }

  @Test
  public void testServiceCommandAbort() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");
        // The service Start command receives the service's roles through SvcCmdArgs.
        DbCommand cmd = shr.executeCommand(service, "Start", SvcCmdArgs.of(service.getRoles()));
        testCommandAbort(cmd);
      }
    });
  }

  private void testCommandAbort(DbCommand cmd) {
    // Set the state of the command to start and mark it active
    cmd.setActive(true);
    cmd.setStateEnum(CommandState.STARTED);
    // Abort the command
    shr.abortCommand(cmd);
    Assert.assertEquals(CommandState.CANCELLED, cmd.getStateEnum());
    Assert.assertEquals(false, cmd.isActive());
    // A second abort on the already cancelled, inactive command must throw CommandException. If it
    // returns normally, Assert.fail raises an AssertionError, which this catch does not swallow.
    try {
      shr.abortCommand(cmd);
      Assert.fail();
    } catch (CommandException e) {
    }

  }
}
