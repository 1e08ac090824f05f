package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for StopServiceCmdWork: it fails with no roles or busy roles, runs a stop process, then
 * waits for the daemons to exit before marking roles STOPPED.
 */
@RunWith(MockitoJUnitRunner.class)
public class StopServiceCmdWorkTest extends BaseTest {

  @Mock
  private DbCommand cmd;

  /**
   * This fixed runner gives the stop process whose program, args and environment are checked
   * later.
   */
  private RunnerDescriptor runner = new RunnerDescriptor() {

    @Override
    public String getProgram() {
      return "foo.sh";
    }

    @Override
    public Map<String, String> getEnvironmentVariables() {
      return ImmutableMap.of("foo", "bar");
    }

    public Map<String, String> getReferencedEnvironmentVariables() {
      return ImmutableMap.of();
    }

    @Override
    public List<String> getArgs() {
      return ImmutableList.of("a", "b", "c");
    }

    @Override
    public Set<Integer> getExpectedExitCodes() {
      // Null here means no expected exit codes are set by this runner.
      return null;
    }
  };

  @BeforeClass
  public static void setupTest() {
    // The process factory is registered once for the class so that work can create CSD processes.
    appCtxUtil.addBean(RunnerDescriptorProcessFactory.class,
                       CsdTestUtils.createRunnerDescriptorProcessFactory(sdp));
  }

  @Before
  public void before() {
    // Two hosts with two NAMENODEs (h0 and h1) are needed by the multi-master test, and the
    // GATEWAY role by the no-daemon test.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost h0 h0 1.1.1.1 /default",
      "createhost h1 h1 1.1.1.2 /default",
      "createcluster cluster1 5",
      "createservice hdfs1 HDFS cluster1",
      "createrole nn1 hdfs1 h0 NAMENODE",
      "createrole nn2 hdfs1 h1 NAMENODE",
      "createrole snn1 hdfs1 h0 SECONDARYNAMENODE",
      "createrole dn1 hdfs1 h1 DATANODE",
      "createconfig dfs_name_dir_list /tmp/hadoopNN1 hdfs1 NAMENODE",
      "createconfig fs_checkpoint_dir_list /tmp/hadoopSNN1 hdfs1 SECONDARYNAMENODE",
      "createconfig dfs_data_dir_list /tmp/hadoopDN1 hdfs1 DATANODE",
      "createrole gw1 hdfs1 h0 GATEWAY"
    ));

    // Set the roles to RUNNING state
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        for (DbRole role : em.findServiceByName("hdfs1").getRoles()) {
          // Roles in NA, such as the gateway, cannot be started, so they are skipped.
          if (role.getConfiguredStatusEnum() == RoleState.NA) {
            continue;
          }
          TestUtils.startRole(em, role, shr, RoleState.RUNNING);
        }
      }
    });
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testNoRoles() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        // remove all roles
        for (DbRole role : Sets.newHashSet(hdfs1.getRoles())) {
          hdfs1.removeRole(role);
        }
        StopServiceCmdWork work = StopServiceCmdWork.of(hdfs1, "foobar", runner);
        CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);
        WorkOutput out = work.doWork(ctx);
        Assert.assertFalse(out.inWait());
        // With no roles there is nothing to run the stop on, so the work fails at once without
        // waiting.
        Assert.assertEquals(WorkOutputType.FAILURE, out.getType());
      }
    });
  }

  @Test
  public void testSomeRolesBusy() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // One BUSY role is enough to make the whole stop fail before any process starts.
        cmfEM.findRoleByName("dn1").setConfiguredStatusEnum(RoleState.BUSY);
        StopServiceCmdWork work = StopServiceCmdWork.of(
            cmfEM.findServiceByName("hdfs1"),
            "foobar",
            runner);
        CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);
        WorkOutput out = work.doWork(ctx);
        Assert.assertFalse(out.inWait());
        Assert.assertEquals(WorkOutputType.FAILURE, out.getType());
      }
    });
  }

  @Test
  public void testNoDaemonRole() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        // remove all roles except the gateway
        for (DbRole role : Sets.newHashSet(hdfs1.getRoles())) {
          // Only the gateway is kept: it has no daemon process to host the stop script, so the
          // work must fail.
          if (!role.getRoleType().equals("GATEWAY")) {
            hdfs1.removeRole(role);
          }
        }
        StopServiceCmdWork work = StopServiceCmdWork.of(hdfs1, "foobar", runner);
        CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);
        WorkOutput out = work.doWork(ctx);
        Assert.assertFalse(out.getMessage().toString(), out.inWait());
        Assert.assertEquals(WorkOutputType.FAILURE, out.getType());
      }
    });
  }

  @Test
  public void testSuccess() {
    testSuccess(false);
  }

  @Test
  public void testSuccessWithSerialization() {
    testSuccess(true);
  }

  /**
   * Full successful shutdown of a service.
   */
  private void testSuccess(final boolean serialize) {
    final String PROC_NAME = "foobar";

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");
        StopServiceCmdWork work = StopServiceCmdWork.of(service, "foobar", runner);
        if (serialize) {
          // A JSON round trip checks that the work keeps its state when serialized between steps.
          String json = JsonUtil2.valueAsString(work);
          work = JsonUtil2.valueFromString(StopServiceCmdWork.class, json);
        }
        CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);

        // Start the shutdown
        WorkOutput out = work.doWork(ctx);
        // After the first step the work waits on the stop process, and every non-NA role is BUSY.
        Assert.assertTrue(out.inWait());
        for (DbRole role : service.getRoles()) {
          if (role.getConfiguredStatusEnum() == RoleState.NA) {
            // A role state of NA is the default state for GATEWAY type roles, for which
            // we do not modify the role state
            continue;
          }
          Assert.assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());
        }

        // Should be a process running named foobar on one host
        StopServiceCmdWork stopOut = (StopServiceCmdWork) out;
        DbRole roleWithStop = cmfEM.findRole(stopOut.getColocatedRoleId());
        DbProcess stopProc = DbProcess.getNamedProcess(roleWithStop.getImmutableProcesses(), "foobar");
        Assert.assertNotNull(stopProc);
        // The runner's program is wrapped by the CSD launcher and passed to it through
        // CM_CSD_SCRIPT.
        Assert.assertEquals("csd/csd.sh", stopProc.getProgram());
        Assert.assertEquals(JsonUtil.listToJsonString(runner.getArgs()), stopProc.getArguments());
        Assert.assertTrue(stopProc.getEnvironment().entrySet()
                   .containsAll(runner.getEnvironmentVariables().entrySet()));
        Assert.assertEquals(runner.getProgram(), stopProc.getEnvironment().get("CM_CSD_SCRIPT"));

        // Tell the command that the shutdown process has succeeded
        stopProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(
            stopProc, ProcessState.EXITED, 0));

        // The stop process should have completed
        if (serialize) {
          String json = JsonUtil2.valueAsString(work);
          // Serializing again mid-flow checks that the colocated role id and phase survive
          // persistence.
          out = JsonUtil2.valueFromString(StopServiceCmdWork.class, json);
        }
        // The first update sees the stop script exit with code 0 but still waits for the role
        // daemons.
        out = out.update(ctx);
        Assert.assertTrue(out.inWait());
        for (DbRole role : service.getRoles()) {
          // Roles should still be in BUSY state.
          role.setConfigStalenessStatus(ConfigStalenessStatus.STALE);

          if (role.getConfiguredStatusEnum() == RoleState.BUSY) {
            // Mock a successful shutdown like host monitor would have done.
            String processName = ((DaemonRoleHandler) ctx
                .getServiceDataProvider().getServiceHandlerRegistry()
                .getRoleHandler(role)).makeProcessName(role);
            DbProcess toBeStoppedProc = DbProcess.getNamedProcess(
                role.getImmutableProcesses(), processName);
            toBeStoppedProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(
                toBeStoppedProc, ProcessState.EXITED, 0));
          }
        }

        // The roles should be marked as STOPPED now.
        out = out.update(ctx);
        // Once every daemon heartbeat reports EXITED, the work stops waiting.
        Assert.assertFalse(out.inWait());
        work.onFinish(out, ctx);
        for (DbRole role : service.getRoles()) {
          if (role.getConfiguredStatusEnum() == RoleState.NA) {
            continue;
          }
          Assert.assertEquals(RoleState.STOPPED, role.getConfiguredStatusEnum());
          // Successful stoppage results in fresh configuration.
          Assert.assertEquals(ConfigStalenessStatus.FRESH, role.getConfigStalenessStatus());
        }
      }
    });
  }

  /**
   * Tests an attempt to stop a list of relevant role types only. Will result in
   * only roles in those role types to change state to STOPPED.
   */
  @Test
  public void testSuccessWithRelevantRoleTypes() {
    final String PROC_NAME = "foobar";
    final String RELEVANT_RT = "SECONDARYNAMENODE";
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");
        // Only SECONDARYNAMENODE roles are stopped; the null means no master role type is given.
        StopServiceCmdWork work = StopServiceCmdWork.of(service, "foobar", runner,
            ImmutableList.of("SECONDARYNAMENODE"), null);
        CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);

        // Start the shutdown
        WorkOutput out = work.doWork(ctx);
        Assert.assertTrue(out.inWait());
        for (DbRole role : service.getRoles()) {
          // Roles should be set to 'BUSY', but only for RELEVANT_RT.
          if (role.getRoleType().equals(RELEVANT_RT)) {
            Assert.assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());
          } else {
            // A role state of NA is the default state for GATEWAY type roles, for which
            // we do not modify the role state
            if (role.getConfiguredStatusEnum() != RoleState.NA) {
              Assert.assertEquals(RoleState.RUNNING, role.getConfiguredStatusEnum());
            }
          }
        }

        // Should be a process running named foobar on one host
        StopServiceCmdWork stopOut = (StopServiceCmdWork) out;
        DbRole roleWithStop = cmfEM.findRole(stopOut.getColocatedRoleId());
        DbProcess stopProc = DbProcess.getNamedProcess(roleWithStop.getImmutableProcesses(), "foobar");

        // Tell the command that the shutdown process has succeeded
        stopProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(
            stopProc, ProcessState.EXITED, 0));

        // Finish the stop operation by updating it
        out = out.update(ctx);
        Assert.assertTrue(out.inWait());
        // Only the roles of the relevant type need exit heartbeats, since no others were put into
        // BUSY.
        for (DbRole role : service.getRolesWithType(RELEVANT_RT)) {
          // Roles should still be in BUSY state.
          Assert.assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());

          String processName = ((DaemonRoleHandler) ctx
              .getServiceDataProvider().getServiceHandlerRegistry()
              .getRoleHandler(role)).makeProcessName(role);
          DbProcess toBeStoppedProc = DbProcess.getNamedProcess(
              role.getImmutableProcesses(), processName);
          toBeStoppedProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(
              toBeStoppedProc, ProcessState.EXITED, 0));
        }

        out = out.update(ctx);
        Assert.assertFalse(out.inWait());
        work.onFinish(out, ctx);
        for (DbRole role : service.getRoles()) {
          // The RELEVANT_RT roles should be stopped and the ones that we didn't
          // attempt to stop should still be running.
          if (role.getRoleType().equals(RELEVANT_RT)) {
            Assert.assertEquals(RoleState.STOPPED, role.getConfiguredStatusEnum());
          } else if (role.getConfiguredStatusEnum() != RoleState.NA) {
            Assert.assertEquals(RoleState.RUNNING, role.getConfiguredStatusEnum());
          }
        }
      }
    });
  }

  /**
   * Test successful shutdown of a service with a multiple master role type.
   */
  @Test
  public void testSuccessWithMultiMaster() {
    final String PROC_NAME = "foobar";
    final String RELEVANT_RT = "NAMENODE";
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");
        // Passing NAMENODE as the master role type means only one NAMENODE instance is expected to
        // be stopped.
        StopServiceCmdWork work = StopServiceCmdWork.of(service, "foobar", runner,
            ImmutableList.of("NAMENODE"), "NAMENODE");
        CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);

        // Start the shutdown
        WorkOutput out = work.doWork(ctx);
        Assert.assertTrue(out.inWait());
        for (DbRole role : service.getRoles()) {
          // Roles should be set to 'BUSY', but only for RELEVANT_RT.
          if (role.getRoleType().equals(RELEVANT_RT)) {
            Assert.assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());
          } else {
            // A role state of NA is the default state for GATEWAY type roles, for which
            // we do not modify the role state
            if (role.getConfiguredStatusEnum() != RoleState.NA) {
              Assert.assertEquals(RoleState.RUNNING, role.getConfiguredStatusEnum());
            }
          }
        }

        // Should be a process running named foobar on one host
        StopServiceCmdWork stopOut = (StopServiceCmdWork) out;
        DbRole roleWithStop = cmfEM.findRole(stopOut.getColocatedRoleId());
        DbProcess stopProc = DbProcess.getNamedProcess(roleWithStop.getImmutableProcesses(), "foobar");

        // Tell the command that the shutdown process has succeeded
        stopProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(
            stopProc, ProcessState.EXITED, 0));

        // Finish the stop operation by updating it
        out = out.update(ctx);
        Assert.assertTrue(out.inWait());
        // NAMENODE is the master role in which we will only stop the first one in the list.
        for (DbRole role : service.getRolesWithType(RELEVANT_RT)) {
          // Roles should still be in BUSY state.
          Assert.assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());

          String processName = ((DaemonRoleHandler) ctx
              .getServiceDataProvider().getServiceHandlerRegistry()
              .getRoleHandler(role)).makeProcessName(role);
          DbProcess toBeStoppedProc = DbProcess.getNamedProcess(
              role.getImmutableProcesses(), processName);
          toBeStoppedProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(
              toBeStoppedProc, ProcessState.EXITED, 0));
          // Only the first NAMENODE gets an exit heartbeat; the work should still finish, which
          // shows it waits on a single master.
          break;
        }

        out = out.update(ctx);
        Assert.assertFalse(out.inWait());
        work.onFinish(out, ctx);
        int stopped = 0;
        int running = 0;
        for (DbRole r : service.getRoles()) {
          // The NAMENODE role should be in both RUNNING and STOPPED as we
          // are only stopping one instance of it and the other ones should be still running.
          if (r.getRoleType().equals("NAMENODE")) {
            stopped += (RoleState.STOPPED == r.getConfiguredStatusEnum()) ? 1 : 0;
            running += (RoleState.RUNNING == r.getConfiguredStatusEnum()) ? 1 : 0;
            continue;
          }
          // Other roles must be either running or NA (GATEWAY role)
          if (r.getConfiguredStatusEnum() != RoleState.NA) {
            Assert.assertEquals(RoleState.RUNNING, r.getConfiguredStatusEnum());
          }
        }

        // Of the two NAMENODEs on h0 and h1, one ends STOPPED and the other stays RUNNING.
        Assert.assertEquals(1, stopped);
        Assert.assertEquals(1, running);
      }
    });
  }


  /**
   * Failure tests. We notice that one of the stop processes has failed. The workflow
   * will leave the roles as RUNNING.
   */
  @Test
  public void testFailure() {
    final String PROC_NAME = "foobar";
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("hdfs1");
        StopServiceCmdWork work = StopServiceCmdWork.of(service, "foobar", runner);
        CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);

        // Start the shutdown
        WorkOutput out = work.doWork(ctx);
        StopServiceCmdWork stopOut = (StopServiceCmdWork) out;
        DbRole roleWithStop = cmfEM.findRole(stopOut.getColocatedRoleId());
        DbProcess stopProc = DbProcess.getNamedProcess(roleWithStop.getImmutableProcesses(), "foobar");
        Assert.assertNotNull(stopProc);

        // Tell the command that the shutdown process has failed
        stopProc.setProcessHeartbeat(TestUtils.makeProcessHeartbeat(
            stopProc, ProcessState.EXITED, 1));

        // Update the workflow
        out = out.update(ctx);
        // A failed stop script ends the work straight away, without waiting on the role daemons.
        Assert.assertFalse(out.inWait());
        work.onFinish(out, ctx);
        for (DbRole role : service.getRoles()) {
          if (role.getConfiguredStatusEnum() == RoleState.NA) {
            continue;
          }
          // After a failure, onFinish puts the roles back to RUNNING rather than leaving them
          // BUSY.
          Assert.assertEquals(RoleState.RUNNING, role.getConfiguredStatusEnum());
        }
      }
    });
  }
}
