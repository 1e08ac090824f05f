/*
 * Uses mocks to check RegenerateKeytabCommand.constructWork for every RoleState of the single
 * target role. For STOPPED and NA, the work must be a two-step sequence: first a scatter holding
 * exactly one DeleteKeytabCmdWork, then a global "GenerateCredentials" command. Any other state
 * must throw CmdWorkCreationException.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class RegenerateKeytabCommandTest {
  @Test
  public void testConstructWork() {
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    // The handler reports that credentials are required for any entity manager and service.
    Mockito.when(sh.requiresCredentials(Mockito.any(CmfEntityManager.class), Mockito.any(DbService.class)))
        .thenReturn(true);
    DbService service = Mockito.mock(DbService.class);
    DbRole role = Mockito.mock(DbRole.class);
    SvcCmdArgs args = SvcCmdArgs.ofRoles(role);
    RegenerateKeytabCommand ch = new RegenerateKeytabCommand(sh, Mockito.mock(ServiceDataProvider.class));

    Set<RoleState> goodStates = ImmutableSet.of(RoleState.STOPPED, RoleState.NA);

    // Every enum value is tried, so a newly added RoleState is expected to fail unless it is added
    // to goodStates.
    for (RoleState rs : RoleState.values()) {
      Mockito.when(role.getConfiguredStatusEnum()).thenReturn(rs);
      if (goodStates.contains(rs)) {
        SeqCmdWork seq = (SeqCmdWork) ch.constructWork(service, args);
        Assert.assertEquals(2, seq.getSteps().size());
        ScatterCmdWork delWork = (ScatterCmdWork) seq.getSteps().get(0).getWork();
        Assert.assertTrue(Iterables.getOnlyElement(delWork.getWorks()) instanceof DeleteKeytabCmdWork);
        ExecGlobalCmdWork genWork = (ExecGlobalCmdWork) seq.getSteps().get(1).getWork();
        Assert.assertEquals("GenerateCredentials", genWork.getCommandName());
      } else {
        try {
          ch.constructWork(service, args);
          // Reaching this line means no exception was thrown for a state outside goodStates, so
          // the test fails.
          Assert.fail("Command was created even when role was in " + rs + " state");
        } catch (CmdWorkCreationException ce) {
          // success
        }
      }
    }
  }
}
