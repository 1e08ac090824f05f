/*
 * Checks that the service handler maps a started command back to the handler class that produced
 * it, for global, host, role and service commands. Hosts, a cluster, an HDFS service and two roles
 * are created once per class through CLI commands. Each test runs in a rollback transaction,
 * executes a command, asks getCommandHandler for that command and asserts that the handler is
 * non-null and of the expected class.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.inspector.HostInspectorCommand;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommandLookupTest extends BaseTest {
  @BeforeClass
  public static void setupEntities() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost foo foo 1.1.1.1 /default",
      "createhost bar bar 2.2.2.2 /default",
      "createcluster cluster1 5",
      "createservice hdfs1 HDFS",
      "createrole nn1 hdfs1 foo NAMENODE",
      "createrole dn1 hdfs1 bar DATANODE"));
  }

  @Test
  public void testGlobalCommandLookup() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The global command named Hello World should resolve to HelloWorldCommand.
        DbCommand cmd = shr.executeGlobalCommand("Hello World", BasicCmdArgs.of());
        CommandHandler ch = shr.getCommandHandler(cmd);
        Assert.assertNotNull(ch);
        Assert.assertTrue(ch instanceof HelloWorldCommand);
      }
    });
  }

  @Test
  public void testHostCommandLookup() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbHost host = cmfEM.findHostByHostId("foo");
        // The hostInspector command on host foo should resolve to HostInspectorCommand.
        DbCommand cmd = shr.executeHostCommand(shr.getHostHandler(), host, "hostInspector", BasicCmdArgs.of());
        CommandHandler ch = shr.getCommandHandler(cmd);
        Assert.assertNotNull(ch);
        Assert.assertTrue(ch instanceof HostInspectorCommand);
      }
    });
  }

  @Test
  public void testRoleCommandLookup() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("nn1");
        // A role-level Start on the namenode should resolve to GenericBringUpRoleCommand.
        DbCommand cmd = shr.executeRoleCommand(role, "Start", BasicCmdArgs.of());
        CommandHandler ch = shr.getCommandHandler(cmd);
        Assert.assertNotNull(ch);
        Assert.assertTrue(ch instanceof GenericBringUpRoleCommand);
      }
    });
  }

  @Test
  public void testServiceCommandLookup() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");
        // A service-level Start over all of the service's roles should resolve to the nested
        // GenericBringUpServiceCommand class, not to the role-level handler.
        DbCommand cmd = shr.executeCommand(service, "Start", SvcCmdArgs.of(service.getRoles()));
        CommandHandler ch = shr.getCommandHandler(cmd);
        Assert.assertNotNull(ch);
        Assert.assertTrue(ch instanceof AbstractBringUpBringDownCommands.GenericBringUpServiceCommand);
      }
    });
  }
}
