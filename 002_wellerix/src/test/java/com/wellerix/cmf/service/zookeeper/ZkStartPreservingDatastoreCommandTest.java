/*
 * Checks how the ZooKeeper start command splits a requested set of server roles into start steps.
 * Setup builds a cluster with three servers, and some tests add two more for five. Each test
 * changes roles inside a rolled-back transaction by marking them as started before, starting them,
 * or making their config stale. It then calls getSteps with the service's roles and the roles to
 * start, and checks the step count and the role ids in each step. Two other tests run every i18n
 * key through a helper and check the process start timeout set by execute with bring-up arguments.
 */
package com.wellerix.cmf.service.zookeeper;

import static com.wellerix.cmf.service.TestUtils.interpretCli;
import static com.wellerix.cmf.service.TestUtils.startAllHosts;
import static com.wellerix.cmf.service.TestUtils.startRoleWithRealConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.BringUpCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.AbstractBaseTest.RunnableWithCmfEM;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Every test starts from the three-server cluster built in setupCluster, and cleanup wipes the
 * database afterwards, including rows committed outside a rolled-back transaction.
 */
public class ZkStartPreservingDatastoreCommandTest extends AbstractServiceTest {

  /**
   * Looked up fresh before each test and shared by every getSteps call; the cast in setup fails
   * with ClassCastException if the registry returns another command type for START.
   */
  private ZkStartPreservingDatastoreCommand cmd;

  @Before
  public void setupCluster() {
    // Each CLI line creates one entity: the cluster, three hosts, the zk1 service, and one SERVER
    // role per host, so zk1 starts with three roles.
    interpretCli(sdp,
        Lists.newArrayList(
            "createcluster cluster1 5",
            "createhost host1 host1 1.1.1.1 /default",
            "createhost host2 host2 1.1.1.2 /default",
            "createhost host3 host3 1.1.1.3 /default",
            "createservice zk1 ZOOKEEPER",
            "createrole s1 zk1 host1 SERVER",
            "createrole s2 zk1 host2 SERVER",
            "createrole s3 zk1 host3 SERVER"
        ));
    // The command comes from the handler registered for ZOOKEEPER at CDH 5.0.0, asked for its
    // START purpose command.
    cmd = (ZkStartPreservingDatastoreCommand) shr
        .get("ZOOKEEPER", CdhReleases.CDH5_0_0)
        .getServiceCommand(CommandPurpose.START);
  }

  @After
  public void cleanup() {
    // The CLI setup and the committed transaction in testWithFalseFreshFlag persist data, so the
    // database is wiped to leave the next test only its own setup.
    cleanDatabase();
  }

  /**
   * Collects the ids of the roles one step will start, reading them through the step's scatter
   * work and each child's id-based role getter.
   */
  private Set<Long> getRoleIds(CmdStep step) {
    // A set, so a role listed twice in one step counts once; tests compare its size with role
    // counts.
    Set<Long> roleIds = Sets.newHashSet();
    // Assumes the step's work is a ScatterCmdWork whose children are all ExecRoleCmdWork; any
    // other shape throws ClassCastException and fails the test.
    List<CmdWork> works = ((ScatterCmdWork) step.getWork()).getWorks();
    for (CmdWork work : works) {
      ExecRoleCmdWork roleWork = (ExecRoleCmdWork) work;
      roleIds.add(
          ((CmdWorkRoleGetterById) roleWork.getRoleGetter()).getRoleId());
    }
    return roleIds;
  }

  @Test
  public void testSimpleStartAllNewRoles() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // All new roles.
        DbService zk = cmfEM.findServiceByName("zk1");
        // No role has ever started and all three are requested, so the result is a single step
        // holding all three.
        List<CmdStep> steps = cmd.getSteps(shr, zk.getRoles(), zk.getRoles());
        assertEquals(1, steps.size());
        Set<Long> roleIds = getRoleIds(Iterables.getOnlyElement(steps));
        assertEquals(zk.getRoles().size(), roleIds.size());
      }
    });
  }

  @Test
  public void testSimpleStartAllExistingRoles() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // All existing roles.
        DbService zk = cmfEM.findServiceByName("zk1");
        Set<DbRole> roles = zk.getRoles();
        for (DbRole role : roles) {
          // Marking every role as started before makes all three existing roles; they still come
          // back in one step.
          role.setHasEverStarted(true);
        }
        List<CmdStep> steps = cmd.getSteps(shr, roles, roles);
        assertEquals(1, steps.size());
        Set<Long> roleIds = getRoleIds(Iterables.getOnlyElement(steps));
        assertEquals(zk.getRoles().size(), roleIds.size());
      }
    });
  }

  @Test
  public void testSimpleStartRunningRolesFormQuorum() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // N - 1 running roles, start existing role.
        DbService zk = cmfEM.findServiceByName("zk1");
        startAllHosts(cmfEM, zk.getServiceVersion());
        Set<DbRole> roles = zk.getRoles();
        // Iterables.get on a set picks by the set's iteration order, which stays fixed here
        // because the set is not changed between lookups.
        DbRole r0 = Iterables.get(roles, 0);
        r0.setHasEverStarted(true);
        startRoleWithRealConfig(cmfEM, r0, shr);
        DbRole r1 = Iterables.get(roles, 1);
        r1.setHasEverStarted(true);
        startRoleWithRealConfig(cmfEM, r1, shr);
        // Two of three are running and only the remaining role is requested, so the step holds
        // just that role.
        List<CmdStep> steps = cmd.getSteps(shr, roles,
            Sets.newHashSet(Iterables.getLast(roles)));
        assertEquals(1, steps.size());
        Set<Long> roleIds = getRoleIds(Iterables.getOnlyElement(steps));
        assertEquals(1, roleIds.size());
        assertTrue(roleIds.contains(Iterables.get(roles, 2).getId()));
        // Asking again with a running role added still gives one step holding only the non-running
        // role, so already-running roles are left out of the batch.
        steps = cmd.getSteps(shr, roles, Sets.newHashSet(Iterables.get(roles, 1),
            Iterables.getLast(roles)));
        assertEquals(1, steps.size());
        roleIds = getRoleIds(Iterables.getOnlyElement(steps));
        assertEquals(1, roleIds.size());
        assertTrue(roleIds.contains(Iterables.getLast(roles).getId()));
      }
    });
  }

  /**
   * Five servers, three marked as started before: 3 of 5 existing roles are requested together,
   * and all five come back in one step.
   */
  @Test
  public void testSimpleStartExistingRolesFormQuorum() {
    interpretCli(sdp,
        Lists.newArrayList(
            "createhost host4 host4 1.1.1.4 /default",
            "createhost host5 host5 1.1.1.5 /default",
            "createrole s4 zk1 host4 SERVER",
            "createrole s5 zk1 host5 SERVER"
        ));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");
        Set<DbRole> roles = zk.getRoles();
        Iterables.get(roles, 0).setHasEverStarted(true);
        Iterables.get(roles, 1).setHasEverStarted(true);
        Iterables.get(roles, 2).setHasEverStarted(true);
        List<CmdStep> steps = cmd.getSteps(shr, roles, roles);
        assertEquals(1, steps.size());
        assertEquals(roles.size(),
            getRoleIds(Iterables.getOnlyElement(steps)).size());
      }
    });
  }

  /**
   * Five servers: one running and two more existing, so 1 + 2 = 3 of 5. The four non-running roles
   * are expected in one step.
   */
  @Test
  public void testSimpleStartRunningAndExistingRolesFormQuorum() {
    interpretCli(sdp,
        Lists.newArrayList(
            "createhost host4 host4 1.1.1.4 /default",
            "createhost host5 host5 1.1.1.5 /default",
            "createrole s4 zk1 host4 SERVER",
            "createrole s5 zk1 host5 SERVER"
        ));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");
        startAllHosts(cmfEM, zk.getServiceVersion());
        Set<DbRole> roles = zk.getRoles();
        DbRole r0 = Iterables.get(roles, 0);
        r0.setHasEverStarted(true);
        startRoleWithRealConfig(cmfEM, r0, shr);
        Iterables.get(roles, 1).setHasEverStarted(true);
        Iterables.get(roles, 2).setHasEverStarted(true);
        // A copy is made so that removing the running role does not change the service's own role
        // set.
        Set<DbRole> rolesToStart = Sets.newHashSet(roles);
        rolesToStart.remove(r0);
        List<CmdStep> steps = cmd.getSteps(shr, roles, rolesToStart);
        assertEquals(1, steps.size());
        Set<Long> roleIds = getRoleIds(Iterables.getOnlyElement(steps));
        assertEquals(rolesToStart.size(), roleIds.size());
        for (DbRole role : rolesToStart) {
          assertTrue(roleIds.contains(role.getId()));
        }
      }
    });
  }

  /**
   * Five servers: one running and only one other existing, so 1 + 1 = 2 of 5. The start is split
   * into two steps.
   */
  @Test
  public void testStartRunningAndExistingRolesDoNotFormQuorum() {
    interpretCli(sdp,
        Lists.newArrayList(
            "createhost host4 host4 1.1.1.4 /default",
            "createhost host5 host5 1.1.1.5 /default",
            "createrole s4 zk1 host4 SERVER",
            "createrole s5 zk1 host5 SERVER"
        ));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");
        startAllHosts(cmfEM, zk.getServiceVersion());
        Set<DbRole> roles = zk.getRoles();
        DbRole r0 = Iterables.get(roles, 0);
        r0.setHasEverStarted(true);
        startRoleWithRealConfig(cmfEM, r0, shr);
        DbRole r1 = Iterables.get(roles, 1);
        r1.setHasEverStarted(true);
        Set<DbRole> rolesToStart = Sets.newHashSet(roles);
        rolesToStart.remove(r0);
        List<CmdStep> steps = cmd.getSteps(shr, roles, rolesToStart);
        // The first batch of 2 contains the existing role r1; with the running r0 that gives 3 of
        // 5, and the other two new roles follow in the second batch.
        assertEquals(2, steps.size());
        Set<Long> firstBatch = getRoleIds(Iterables.get(steps, 0));
        assertEquals(2, firstBatch.size());
        assertTrue(firstBatch.contains(r1.getId()));
        Set<Long> secondBatch = getRoleIds(Iterables.get(steps, 1));
        assertEquals(2, secondBatch.size());
        checkRoles(rolesToStart, firstBatch, secondBatch);
      }
    });
  }

  /**
   * Asserts each requested role is in one of the two batches. Together with the callers' size
   * checks (2 + 2 = 4 requested roles), this means the batches split the roles with no overlap.
   */
  private void checkRoles(Set<DbRole> rolesToStart, Set<Long> firstBatch,
      Set<Long> secondBatch) {
    for (DbRole role : rolesToStart) {
      assertTrue(
          secondBatch.contains(role.getId()) || firstBatch
              .contains(role.getId()));
    }
  }

  /**
   * Three servers, only r0 has started before, all requested: the first batch of 2 holds r0 and
   * one new role, and the remaining new role is in the second batch of 1.
   */
  @Test
  public void testStartNewRoles() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Existing role.
        DbService zk = cmfEM.findServiceByName("zk1");
        Set<DbRole> roles = zk.getRoles();
        DbRole r0 = Iterables.get(roles, 0);
        r0.setHasEverStarted(true);
        List<CmdStep> steps = cmd.getSteps(shr, roles, roles);
        assertEquals(2, steps.size());
        Set<Long> firstBatch = getRoleIds(Iterables.get(steps, 0));
        assertEquals(2, firstBatch.size());
        assertTrue(firstBatch.contains(r0.getId()));
        Set<Long> secondBatch = getRoleIds(Iterables.get(steps, 1));
        assertEquals(1, secondBatch.size());
        checkRoles(roles, firstBatch, secondBatch);
      }
    });
  }

  /**
   * Five servers, only r0 has started before: the first batch of 3 holds r0 and two new roles, and
   * the last two new roles are in the second batch.
   */
  @Test
  public void testStartManyNewRoles() {
    interpretCli(sdp,
        Lists.newArrayList(
            "createhost host4 host4 1.1.1.4 /default",
            "createhost host5 host5 1.1.1.5 /default",
            "createrole s4 zk1 host4 SERVER",
            "createrole s5 zk1 host5 SERVER"
        ));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Existing role.
        DbService zk = cmfEM.findServiceByName("zk1");
        Set<DbRole> roles = zk.getRoles();
        DbRole r0 = Iterables.get(roles, 0);
        r0.setHasEverStarted(true);
        List<CmdStep> steps = cmd.getSteps(shr, roles, roles);
        assertEquals(2, steps.size());
        Set<Long> firstBatch = getRoleIds(Iterables.get(steps, 0));
        assertEquals(3, firstBatch.size());
        assertTrue(firstBatch.contains(r0.getId()));
        Set<Long> secondBatch = getRoleIds(Iterables.get(steps, 1));
        assertEquals(2, secondBatch.size());
        checkRoles(roles, firstBatch, secondBatch);
      }
    });
  }

  /**
   * Five servers, r0 running and no other role ever started, r0 not requested: the first batch of
   * 2 holds only new roles (1 running + 2 = 3 of 5), and the other 2 follow.
   */
  @Test
  public void testStartRunningRoles() {
    interpretCli(sdp,
        Lists.newArrayList(
            "createhost host4 host4 1.1.1.4 /default",
            "createhost host5 host5 1.1.1.5 /default",
            "createrole s4 zk1 host4 SERVER",
            "createrole s5 zk1 host5 SERVER"
        ));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");
        startAllHosts(cmfEM, zk.getServiceVersion());
        Set<DbRole> roles = zk.getRoles();
        DbRole r0 = Iterables.get(roles, 0);
        r0.setHasEverStarted(true);
        startRoleWithRealConfig(cmfEM, r0, shr);
        Set<DbRole> rolesToStart = Sets.newHashSet(roles);
        rolesToStart.remove(r0);
        List<CmdStep> steps = cmd.getSteps(shr, roles, rolesToStart);
        assertEquals(2, steps.size());
        Set<Long> firstBatch = getRoleIds(Iterables.get(steps, 0));
        assertEquals(2, firstBatch.size());
        // The running role was not requested, so it must not show up in either batch.
        assertFalse(firstBatch.contains(r0.getId()));
        Set<Long> secondBatch = getRoleIds(Iterables.get(steps, 1));
        assertEquals(2, secondBatch.size());
        checkRoles(rolesToStart, firstBatch, secondBatch);
      }
    });
  }

  /**
   * Two of three roles are running, but r0's config is marked stale; requesting all roles yields
   * no steps at all.
   */
  @Test
  public void testFailStaleExistingRoles() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");
        startAllHosts(cmfEM, zk.getServiceVersion());
        Set<DbRole> roles = zk.getRoles();
        DbRole r0 = Iterables.get(roles, 0);
        r0.setHasEverStarted(true);
        startRoleWithRealConfig(cmfEM, r0, shr);
        r0.setConfigStalenessStatus(ConfigStalenessStatus.STALE);
        DbRole r1 = Iterables.get(roles, 1);
        r1.setHasEverStarted(true);
        startRoleWithRealConfig(cmfEM, r1, shr);
        List<CmdStep> steps = cmd.getSteps(shr, roles, roles);
        assertTrue(steps.isEmpty());
      }
    });
  }

  /**
   * The only role that has started before is left out of the request, and the result is an empty
   * step list instead of starting the two new roles.
   */
  @Test
  public void testFailExistingRolesNotSelected() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");
        Set<DbRole> roles = zk.getRoles();
        DbRole r0 = Iterables.get(roles, 0);
        r0.setHasEverStarted(true);
        Set<DbRole> rolesToStart = Sets.newHashSet(roles);
        rolesToStart.remove(r0);
        List<CmdStep> steps = cmd.getSteps(shr, roles, rolesToStart);
        assertTrue(steps.isEmpty());
      }
    });
  }

  /**
   * r0 is new, stopped and stale, r1 is configured running and stale, and r2 has started before.
   * Requesting only r0 yields no steps.
   */
  @Test
  public void testStartExistingRolesWithStaleConfigs() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");
        Set<DbRole> roles = zk.getRoles();
        DbRole r0 = Iterables.get(roles, 0);
        r0.setHasEverStarted(false);
        r0.setConfigStalenessStatus(ConfigStalenessStatus.STALE);
        r0.setConfiguredStatusEnum(RoleState.STOPPED);
        DbRole r1 = Iterables.get(roles, 1);
        r1.setConfiguredStatusEnum(RoleState.RUNNING);
        r1.setConfigStalenessStatus(ConfigStalenessStatus.STALE);
        r1.setHasEverStarted(true);
        DbRole r2 = Iterables.get(roles, 2);
        r2.setHasEverStarted(true);
        List<CmdStep> steps = cmd.getSteps(shr, roles, ImmutableSet.of(r0));
        assertTrue(steps.isEmpty());
        // With r0 marked as started before and every other state left the same, the same request
        // gives exactly one step.
        r0.setHasEverStarted(true);
        steps = cmd.getSteps(shr, roles, ImmutableSet.of(r0));
        assertEquals(steps.size(), 1);
      }
    });
  }

  @Test
  public void testI18nKeys() {
    // Covers every constant of the command's key enum, so a newly added key is checked as well.
    ZkStartPreservingDatastoreCommand.I18nKeys[] keyss =
        ZkStartPreservingDatastoreCommand.I18nKeys.values();
    for (I18nKey k : keyss) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testWithFalseFreshFlag() {
    // This transaction commits, so the three original roles stay started when the later
    // transaction reads them.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");
        startAllHosts(cmfEM, zk.getServiceVersion());
        for (DbRole r : zk.getRoles()) {
          startRoleWithRealConfig(cmfEM, r, shr);
        }
      }
    });

    // Add new roles
    interpretCli(sdp,
        Lists.newArrayList(
            "createhost host4 host4 1.1.1.4 /default",
            "createhost host5 host5 1.1.1.5 /default",
            "createrole s4 zk1 host4 SERVER",
            "createrole s5 zk1 host5 SERVER"));


    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");

        int running = 0;
        // Counts roles whose configured status is RUNNING; it must be the three started above,
        // each with FRESH config staleness.
        for (DbRole r : zk.getRoles()) {
          // Make sure that the config staleness status has been FIXED
          if (r.getConfiguredStatusEnum() == RoleState.RUNNING) {
            running++;
            assertEquals(ConfigStalenessStatus.FRESH, r.getConfigStalenessStatus());
          }
        }
        assertEquals(3, running);

        Set<DbRole> newRoles = ImmutableSet.of(cmfEM.findRoleByName("s4"),
            cmfEM.findRoleByName("s5"));
        // Even though three running roles are a majority of five, asking for only the two new
        // roles gives no steps.
        assertTrue(cmd.getSteps(shr, zk.getRoles(), newRoles).isEmpty());
      }
    });
  }

  @Test
  public void testStartWithBringUpCmdArgs() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService zk = cmfEM.findServiceByName("zk1");
        // This takes the command from the handler for this service instead of the shared field,
        // then runs execute with bring-up arguments that wrap all of zk1's roles.
        ServiceHandler zksh = shr.get(zk);
        ZkStartPreservingDatastoreCommand zkcmd = (ZkStartPreservingDatastoreCommand)zksh.getServiceCommand(CommandPurpose.START);
        DbCommand command = zkcmd.execute(zk, BringUpCmdArgs.of(13, SvcCmdArgs.of(zk.getRoles())), null);
        assertNotNull(command);
        // Flushing writes the new command and its work to the database before it is read back by
        // id.
        cmfEM.flush();
        command = cmfEM.findCommand(command.getId());
        // One process is expected per role, so the count of processes across all roles must equal
        // the role count, three here.
        int expectedCount = zk.getRoles().size();
        int count = 0;
        for (DbRole role : zk.getRoles()) {
          for (DbProcess proc : role.getImmutableProcesses()) {
            count++;
            // Each created process must carry a start timeout of exactly 20 seconds.
            assertEquals("StartSecs should be 20", 20, proc.getStartTimeoutSeconds().intValue());
          }
        }
        assertEquals("Should have started " + String.valueOf(expectedCount) + " processes", expectedCount, count);
      }
    });
  }
}
