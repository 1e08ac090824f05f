/*
 * Unit tests for the static ZkAutoInitCommand.getCommandSteps, using Mockito mocks of the service,
 * role, entity manager and handler, with no database. When the handler reports no credentials are
 * needed, one step results: a scatter holding a single role command for r1 whose first argument is
 * "ignoreExists". When credentials are needed, a GlobalWait step on GenerateCredentials comes
 * before that same init step. The mocks are static and shared, and each test stubs
 * requiresCredentials itself, so the result does not depend on test order.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class ZkAutoInitCommandTest  {

  private static final DbService s = Mockito.mock(DbService.class);
  private static final DbRole r1 = Mockito.mock(DbRole.class);
  private static final CmfEntityManager cmfEM = Mockito.mock(CmfEntityManager.class);
  private static final ServiceHandler sh = Mockito.mock(ServiceHandler.class);

  @BeforeClass
  public static void setup() {
    // Ids are stubbed once for the whole class; checkZkInitStep expects the role work to target
    // r1's id, 2.
    Mockito.when(s.getId()).thenReturn(1L);
    Mockito.when(r1.getId()).thenReturn(2L);
  }

  @Test
  public void testCommandStepsUnSecure() {
    Mockito.when(sh.requiresCredentials(cmfEM, s)).thenReturn(false);
    List<CmdStep> steps = ZkAutoInitCommand.getCommandSteps(s,
        ImmutableSet.of(r1), cmfEM, sh);
    Assert.assertEquals(1, steps.size());
    checkZkInitStep(steps.get(0));
  }

  @Test
  public void testCommandStepsSecure() {
    Mockito.when(sh.requiresCredentials(cmfEM, s)).thenReturn(true);
    List<CmdStep> steps = ZkAutoInitCommand.getCommandSteps(s,
        ImmutableSet.of(r1), cmfEM, sh);
    Assert.assertEquals(2, steps.size());
    // verify the wait step
    ExecGlobalCmdWork waitWork = (ExecGlobalCmdWork) steps.get(0).getWork();
    Assert.assertEquals("GlobalWait", waitWork.getCommandName());
    Assert.assertEquals("GenerateCredentials",
        Iterables.getOnlyElement(waitWork.getArgs().getArgs()));
    // verify the init step
    checkZkInitStep(steps.get(1));
  }

  private void checkZkInitStep(CmdStep step) {
    ScatterCmdWork work = (ScatterCmdWork) step.getWork();
    ExecRoleCmdWork roleWork =
        (ExecRoleCmdWork) Iterables.getOnlyElement(work.getWorks());
    // The role getter must be the by-id kind, holding r1's id; any other getter type fails the
    // cast.
    Assert.assertEquals(r1.getId().longValue(),
        ((CmdWorkRoleGetterById)roleWork.getRoleGetter()).getRoleId());
    // fromNullable turns missing args into a failed assertion rather than a NullPointerException.
    Optional<CmdArgs> args = Optional.fromNullable(roleWork.getCmdArgs());
    Assert.assertTrue(args.isPresent());
    Optional<String> first =
        Optional.fromNullable(Iterables.getFirst(args.get().getArgs(), null));
    Assert.assertTrue(first.isPresent());
    Assert.assertEquals("ignoreExists", first.get());
  }
}
