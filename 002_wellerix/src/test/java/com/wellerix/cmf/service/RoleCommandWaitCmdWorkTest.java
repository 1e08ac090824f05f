/*
 * Tests RoleCommandWaitCmdWork using only mocks. The role with id 1 resolves back to the same mock
 * through the entity manager, the command DAO is mocked, and any command maps to a mock handler
 * with a display name. Each test makes the DAO report one running command for the role. The work,
 * built to wait on "wait1" and "wait2", should wait when that command's name is in the list and
 * succeed otherwise.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbCommandDao2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class RoleCommandWaitCmdWorkTest {
  private RoleCommandWaitCmdWork cmdWork;
  private DbRole r;
  private DbCommandDao2 dao;
  private CmdWorkCtx ctx;

  private static final List<String> WAIT_CMDS = ImmutableList.of("wait1", "wait2");

  @Before
  public void setup() {
    r = Mockito.mock(DbRole.class);
    Mockito.when(r.getId()).thenReturn(1L);
    ctx = MockUtil.mockCmdWorkCtx();
    CmfEntityManager cmfEM = ctx.getCmfEM();
    // Lookups by the id that r reports return r itself.
    Mockito.when(cmfEM.findRole(1L)).thenReturn(r);
    dao = Mockito.mock(DbCommandDao2.class);
    Mockito.when(cmfEM.getCommandDao()).thenReturn(dao);

    cmdWork = RoleCommandWaitCmdWork.of(r, WAIT_CMDS);

    // Mock handler
    CommandHandler ch = Mockito.mock(CommandHandler.class);
    Mockito.when(ch.getDisplayName()).thenReturn("Mock Command Display Name");

    ServiceHandlerRegistry shr = ctx.getServiceDataProvider().getServiceHandlerRegistry();
    // Any command resolves to this handler, so a display name is available whichever command is
    // active.
    Mockito.when(shr.getCommandHandler(Matchers.any(DbCommand.class))).thenReturn(ch);
  }

  private void createRunningCommand(String cmdName) {
    DbCommand cmd = Mockito.mock(DbCommand.class);
    Mockito.when(cmd.getName()).thenReturn(cmdName);
    Mockito.when(cmd.isActive()).thenReturn(true);
    // Each call replaces the earlier stub, so the role has exactly one active command.
    Mockito.when(dao.getActiveRoleCommands(r)).thenReturn(ImmutableList.of(cmd));
  }

  @Test
  public void testDoWorkWithWait() {
    // The last listed name, "wait2", is used, so the match is not limited to the first entry.
    createRunningCommand(Iterables.getLast(WAIT_CMDS));
    Assert.assertTrue(cmdWork.doWork(ctx).inWait());
  }

  @Test
  public void testDoWorkWithoutWait() {
    // "other" is not in WAIT_CMDS, so the work should finish with SUCCESS instead of waiting.
    createRunningCommand("other");
    Assert.assertEquals(WorkOutputType.SUCCESS, cmdWork.doWork(ctx).getType());
  }
}
