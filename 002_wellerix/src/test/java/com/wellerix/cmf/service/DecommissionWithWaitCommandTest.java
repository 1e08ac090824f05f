/*
 * Checks how a decommission-with-wait command builds its work for one role: a two-step sequence
 * that runs a wait command first and then the decommission command on that role. The service,
 * role, host and both command handlers are mocks. The recommission handler is reached only through
 * sh.getServiceCommand(RECOMMISSION), while the decommission handler is passed straight to the
 * constructor.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class DecommissionWithWaitCommandTest {

  @Test
  public void testConstructWork() {
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);

    ServiceCommandHandler recomCH = Mockito.mock(ServiceCommandHandler.class);
    Mockito.when(recomCH.getName()).thenReturn("MockRecommission");
    Mockito.when(sh.getServiceCommand(Mockito.eq(CommandPurpose.RECOMMISSION))).thenReturn(recomCH);

    ServiceCommandHandler decomCH = Mockito.mock(ServiceCommandHandler.class);
    Mockito.when(decomCH.getName()).thenReturn("MockDecommission");

    DecommissionWithWaitCommand cmd =
        new DecommissionWithWaitCommand(sh, MockUtil.mockSdp(), decomCH);

    DbService s = Mockito.mock(DbService.class);
    Mockito.when(s.getName()).thenReturn("s1");

    DbRole r = Mockito.mock(DbRole.class);
    Mockito.when(r.getName()).thenReturn("r1");

    DbHost h = Mockito.mock(DbHost.class);
    Mockito.when(h.getShortDisplayName()).thenReturn("fooHost");

    Mockito.when(r.getHost()).thenReturn(h);

    // The cast below fails the test with a ClassCastException if constructWork returns anything
    // other than a SeqCmdWork.
    CmdWork cmdWork = cmd.constructWork(s, SvcCmdArgs.ofRoles(r));
    List<CmdStep> steps = ((SeqCmdWork)cmdWork).getSteps();

    Assert.assertEquals(2, steps.size());

    // The wait step's arguments name the decommission command first and the recommission command
    // second, taken from the names stubbed on the two handlers.
    ExecSvcCmdWork waitWork = (ExecSvcCmdWork)steps.get(0).getWork();
    Assert.assertEquals("ServiceWaitCommand", waitWork.getCmdName());
    Assert.assertEquals(ImmutableList.of("MockDecommission", "MockRecommission"), waitWork.getArgs().args);

    // The second step must carry the same decommission handler name and target only role r1.
    ExecSvcCmdWork decomWork = (ExecSvcCmdWork)steps.get(1).getWork();
    Assert.assertEquals("MockDecommission", decomWork.getCmdName());
    Assert.assertEquals("r1", Iterables.getOnlyElement(decomWork.getArgs().targetRoles).getName());
  }

}
