/*
 * Integration test that ZooKeeper services are auto-initialized when server roles are added
 * through the object manager om. setup constructs a ZkServerInitListener with om and discards the
 * instance, so its effect comes only through om; teardown clears om's role update listeners. The
 * test creates three ZooKeeper services with no roles and checks that none has commands. It then
 * adds two servers to zk1 and one to zk2 in one transaction. Finally, it expects one ZkAutoInit
 * service command plus one ZkInit per new role, and nothing for zk3.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.zookeeper.components.ZkServerInitListener;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests that automatic initialization of ZooKeeper service works properly.
 */
public class ZkServerInitListenerTest extends AbstractBaseTest {

  private static final String SERVICE_CMD_NAME = "ZkAutoInit";

  @BeforeClass
  public static void setup() throws Exception {
    AbstractBaseTest.setup(false);
    // The listener must be built before any role is created, or the role creation below would
    // trigger no commands.
    new ZkServerInitListener(shr, om);
  }

  @AfterClass
  public static void teardown() {
    om.clearRoleUpdateListeners();
  }

  @Test
  public void testZkServerInitListener() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h1 h1.foo.com 1.1.1.1 /default",
        "createhost h2 h2.foo.com 2.2.2.2 /default",
        "createcluster cdh 5",
        "createservice zk1 ZOOKEEPER cdh",
        "createservice zk2 ZOOKEEPER cdh",
        "createservice zk3 ZOOKEEPER cdh"));

    // Baseline: services with no server roles must have no active commands, so the later commands
    // can only come from the role creation.
    checkZkInitCommand("zk1", ImmutableSet.<String>of());
    checkZkInitCommand("zk2", ImmutableSet.<String>of());
    checkZkInitCommand("zk3", ImmutableSet.<String>of());

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Roles are created inside a config work in one committed transaction; the rollback checks
        // then see the result.
        om.beginConfigWork(cmfEM, "test");
        om.createNamedRole(cmfEM, "zk1_1", "zk1", "h1", "h1.foo.com",
            "SERVER", false);
        om.createNamedRole(cmfEM, "zk1_2", "zk1", "h2", "h2.foo.com",
            "SERVER", false);
        om.createNamedRole(cmfEM, "zk2_1", "zk2", "h1", "h1.foo.com",
            "SERVER", false);
      }
    });

    // zk1 commands should be triggered.
    checkZkInitCommand("zk1", ImmutableSet.of("zk1_1", "zk1_2"));
    checkZkInitCommand("zk2", ImmutableSet.of("zk2_1"));
    checkZkInitCommand("zk3", ImmutableSet.<String>of());
  }

  /**
   * Checks the active init commands of a service in a rollback transaction.
   */
  private void checkZkInitCommand(final String serviceName, final Set<String> expectedRolesWithCmd) {
    // Checks run in a rollback transaction, so reading commands never changes the state seen by
    // later checks.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zkService = cmfEM.findServiceByName(serviceName);
        // Counts the service's ZkAutoInit commands separately from the active set, which holds
        // both service-level and role-level commands.
        List<DbCommand> serviceCmds = cmfEM.getCommandDao()
            .getServiceCommands(zkService, SERVICE_CMD_NAME, false, true);
        Set<DbCommand> cmds = zkService.getActiveCommands();

        // For zk1 with two expected roles, this needs exactly one ZkAutoInit and three active
        // commands in all.
        if (!expectedRolesWithCmd.isEmpty()) {
          // Just one service level command should be active.
          Assert.assertEquals(cmds.toString(), 1, serviceCmds.size());
          // One role command per expected role plus the service command.
          Assert.assertEquals(expectedRolesWithCmd.size() + 1, cmds.size());

          Set<String> actualRolesWithCmd = Sets.newHashSet();
          Set<String> actualServiceCommands = Sets.newHashSet();
          for (DbCommand cmd : cmds) {
            // A command with no role is service-level; each role-level command must be ZkInit.
            if (cmd.getRole() == null) {
              actualServiceCommands.add(cmd.getName());
            } else {
              Assert.assertEquals("ZkInit", cmd.getName());
              actualRolesWithCmd.add(cmd.getRole().getName());
            }
          }
          // The duplicate literal collapses to a one-element set, so every service-level active
          // command must be named ZkAutoInit.
          Assert.assertEquals(ImmutableSet.of("ZkAutoInit", "ZkAutoInit"),
              actualServiceCommands);
          Assert.assertEquals(expectedRolesWithCmd, actualRolesWithCmd);
        } else {
          // With no roles expected, neither a ZkAutoInit command nor any other active command may
          // exist.
          Assert.assertEquals(0, serviceCmds.size());
          Assert.assertTrue(cmds.isEmpty());
        }
      }
    });
  }
}
