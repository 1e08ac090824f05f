/*
 * Checks that a decommission command finishes unsuccessfully with the no-masters-running message
 * when it finds no running master roles. The current step is either a refresh step or a
 * monitor-decommission step. Both tests share one helper that builds the command against mocks and
 * overrides the master and slave role lookups to return empty sets. The helper also feeds the
 * command a saved state whose only step is the given one. The answer installed on cmd.finish
 * checks the arguments, and the final verify requires finish to be called exactly once.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class DecommissionCommandMockTest {

  /**
   * Make sure that if no master roles are running, the command finishes unsuccessfully
   * with the correct message.
   */
  @Test
  public void testEmptyStoppedMasterRolesOnRefresh() {
    testStoppedMasterRoles(DecommissionCommand.StepDesc.REFRESH);
  }

  @Test
  public void testEmptyStoppedMasterRolesOnMonitorDecommission() {
    testStoppedMasterRoles(DecommissionCommand.StepDesc.MONITOR_DECOMMISSION);
  }

  private void testStoppedMasterRoles(DecommissionCommand.StepDesc stepDesc) {
    DecommissionableServiceHandler testSh = Mockito.mock(DecommissionableServiceHandler.class);
    DecommissionMetadata md = new DecommissionMetadata();
    Mockito.when(testSh.getDecommissionMetadata()).thenReturn(md);
    final CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    final DbCommand cmd = Mockito.mock(DbCommand.class);

    // The anonymous subclass replaces both role lookups, so reaching the no-masters case needs no
    // cluster data or entity manager stubbing.
    DecommissionCommand dc =
        new DecommissionCommand(
            testSh, Mockito.mock(ServiceDataProvider.class), "test") {
          @Override
          protected Set<DbRole> getRunningMasters(DbService service) {
            return ImmutableSet.of();
          }

          @Override
          protected Set<DbRole> getSlaveRoles(CmfEntityManager em, State state) {
            return ImmutableSet.of();
          }
        };

    // The state starts at index 0 of a one-step list, so update works on exactly the step passed
    // in. The mocked command returns this object for any type reference it is asked to parse with.
    DecommissionCommand.State state = new DecommissionCommand.State();
    state.currentStep = 0;
    state.steps = Lists.newArrayList(new DecommissionCommand.Step(stepDesc));
    Mockito.when(cmd.getInternalStateFromJson(Matchers.<org.codehaus.jackson.type.TypeReference<DecommissionCommand.State>>any())).thenReturn(state);

    // The expected message is built from this service's name through cmd.getService(), so it
    // matches whatever name the constructor stores.
    final DbService svc = new DbService(null, "test");
    Mockito.when(cmd.getService()).thenReturn(svc);

    // The checks sit inside the answer because finish returns nothing. They expect state FINISHED,
    // a success flag of false, and the localized no-masters message for the service name, and they
    // run when update calls finish.
    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        Assert.assertEquals(invocation.getArguments()[0], Enums.CommandState.FINISHED);
        Assert.assertEquals(invocation.getArguments()[1], false);
        Assert.assertEquals(invocation.getArguments()[2], I18n.t(
            "message.decommission.error.noMastersRunning", cmd.getService().getName()));
        return null;
      }
    }).when(cmd).finish(Mockito.any(Enums.CommandState.class), Mockito.anyBoolean(), Mockito.anyString());

    dc.update(em, cmd);
    // times(1) fails both when finish is never reached and when it is called twice; the argument
    // checks happen in the answer above.
    Mockito.verify(cmd, Mockito.times(1))
        .finish(Mockito.any(Enums.CommandState.class), Mockito.anyBoolean(), Mockito.anyString());
  }
}
