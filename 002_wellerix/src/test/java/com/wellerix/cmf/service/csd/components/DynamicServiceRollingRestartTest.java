/*
 * Checks the work tree that the ECHO dynamic handler builds for a rolling restart. Setup creates a
 * CDH 5 cluster with service echo1 holding one master on h1 and three web servers spread over h1,
 * h2 and h3. The test asks for work with a worker batch size of 2. It expects the master to be
 * handled first, one role command at a time, followed by a step whose batches each run the same
 * service commands against their set of worker roles. The helper methods cast each step to the
 * expected work class and compare role ids and command names.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.FailThreshSeqCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.FileNotFoundException;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DynamicServiceRollingRestartTest extends MockBaseTest {

  private static DynamicServiceHandler sh;

  @Before
  public void setupCluster() throws FileNotFoundException {
    long cdhVersion = 5;
    sh = CsdTestUtils.createServiceFullServiceHandler(shr, sdp, cdhVersion);
    DbCluster cluster = createCluster(1L, "cluster1", cdhVersion);
    DbService echo1 = createService(1L, "echo1", "ECHO", cluster);
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    DbHost h2 = createHost(2L, "h2", "h2", cluster);
    DbHost h3 = createHost(3L, "h3", "h3", cluster);
    createRole(1L, "m1", "ECHO_MASTER_SERVER", h1, echo1);
    createRole(11L, "w1", "ECHO_WEBSERVER", h1, echo1);
    createRole(12L, "w2", "ECHO_WEBSERVER", h2, echo1);
    createRole(13L, "w3", "ECHO_WEBSERVER", h3, echo1);
  }

  @Test
  public void testRollingRestartSteps() {
    GenericRollingRestartCommand ch =
        (GenericRollingRestartCommand) sh.getServiceCommand(CommandPurpose.ROLLING_RESTART);
    DbService s = em.findServiceByName("echo1");
    RollingRestartCmdArgs rrArgs = new RollingRestartCmdArgs();
    // Three web servers with a batch size of 2 give ceil(3/2) = 2 batches: {w1, w2} then {w3}.
    rrArgs.setSlaveBatchSize(2);
    DbRole master = em.findRoleByName("m1");
    SeqCmdWork seq = (SeqCmdWork) ch.constructWork(s, rrArgs);
    // Three master steps (Stop, Start, role_cmd2) come first, then one step holding all worker
    // batches, for four in total.
    Assert.assertEquals(4, seq.getSteps().size());
    checkExecRoleCmdWork(seq.getSteps().get(0).getWork(), master.getId(), "Stop");
    checkExecRoleCmdWork(seq.getSteps().get(1).getWork(), master.getId(), "Start");
    checkExecRoleCmdWork(seq.getSteps().get(2).getWork(), master.getId(), "role_cmd2");
    FailThreshSeqCmdWork slaveWork = (FailThreshSeqCmdWork) seq.getSteps().get(3)
        .getWork();
    Assert.assertEquals(2, slaveWork.getSteps().size());
    checkSlaveBatch(slaveWork.getSteps().get(0).getWork(),
        ImmutableSet.of(em.findRoleByName("w1").getId(), em.findRoleByName("w2").getId()));
    checkSlaveBatch(slaveWork.getSteps().get(1).getWork(),
        ImmutableSet.of(em.findRoleByName("w3").getId()));
  }

  /**
   * Each cast throws ClassCastException if the step holds a different kind of work, which fails
   * the test as a structural mismatch.
   */
  private void checkExecRoleCmdWork(CmdWork work, long expectedRoleId, String
      expectedCommandName) {
    ExecRoleCmdWork rcWork = (ExecRoleCmdWork) work;
    CmdWorkRoleGetterById getter = (CmdWorkRoleGetterById) rcWork.getRoleGetter();
    Assert.assertEquals(expectedRoleId, getter.getRoleId());
    Assert.assertEquals(expectedCommandName, rcWork.getCmdName());
  }

  private void checkSlaveBatch(CmdWork work, Set<Long> roleIds) {
    SeqCmdWork batch = (SeqCmdWork) work;
    // Every batch runs service_cmd1, then Stop, then Start, each aimed at all roles in that batch
    // at once.
    Assert.assertEquals(3, batch.getSteps().size());
    checkExecSvcCmdWork(batch.getSteps().get(0).getWork(), roleIds, "service_cmd1");
    checkExecSvcCmdWork(batch.getSteps().get(1).getWork(), roleIds, "Stop");
    checkExecSvcCmdWork(batch.getSteps().get(2).getWork(), roleIds, "Start");
  }

  private void checkExecSvcCmdWork(CmdWork work, Set<Long> expectedRoleIds, String
      expectedCommandName) {
    ExecSvcCmdWork svcWork = (ExecSvcCmdWork) work;
    // Target ids are copied into a HashSet, so their order inside the work does not matter and
    // duplicates would collapse.
    Assert.assertEquals(expectedRoleIds, Sets.newHashSet(svcWork.getTargetRoleIds()));
    Assert.assertEquals(expectedCommandName, svcWork.getCmdName());

  }


}
