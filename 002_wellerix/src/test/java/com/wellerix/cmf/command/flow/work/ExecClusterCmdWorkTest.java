/*
 * Tests ExecClusterCmdWork with a mocked CmdWorkCtx from MockUtil. doWork is expected to resolve
 * the cluster by id, add it as context, start the named cluster command and return an output that
 * is waiting. A later update() reads the command back through the entity manager and reports
 * success once it has finished. Other tests cover a missing cluster, a JSON round trip of the
 * work, and aborting through the cluster's command handler.
 */
package com.wellerix.cmf.command.flow.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums.CommandScope;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil2;

import org.junit.Before;
import org.junit.Test;

public class ExecClusterCmdWorkTest {
  private final String cmdName = "BLAH";
  private final CmdArgs args = BasicCmdArgs.of("a", "b", "c");
  private final DbCluster cluster = MockUtil.mockCluster();
  private final DbCommand activeCmd = MockUtil.mockCmd(true, false);
  /**
   * finishedCmd carries activeCmd's id, so findCommand on that id can return it in place of the
   * running command.
   */
  private final DbCommand finishedCmd = MockUtil.mockCmd(false, true, activeCmd.getId());
  private final CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();

  @Before
  public void before() {
    // The work looks the cluster up again by id; testFailureNoCluster overrides this to return
    // null.
    when(ctx.getCmfEM().findCluster(cluster.getId())).thenReturn(cluster);

    CommandHandler ch = mock(CommandHandler.class);
    when(ch.getDisplayName()).thenReturn("Mock Command Display Name");

    ServiceHandlerRegistry shr = ctx.getServiceDataProvider()
        .getServiceHandlerRegistry();
    // Any command gets a handler with a display name, so code that resolves a handler for the
    // started command receives a usable one.
    when(shr.getCommandHandler(any(DbCommand.class)))
        .thenReturn(ch);
  }


  @Test
  public void testWait() {
    testDoWork(false);
  }

  @Test
  public void testWaitWithSerialization() {
    testDoWork(true);
  }

  private void testDoWork(boolean serialize) {
    ExecClusterCmdWork work = ExecClusterCmdWork.of(cluster, cmdName, args);
    // The serialized run checks that cluster, command name and args survive a JSON round trip well
    // enough to start the same command.
    if (serialize) {
      String json = JsonUtil2.valueAsString(work);
      ExecClusterCmdWork desWork = JsonUtil2.valueFromString(ExecClusterCmdWork.class, json);
      work = desWork;
    }
    when(ctx.execClusterCmd(cluster, cmdName, args)).thenReturn(activeCmd);
    WorkOutput out = work.doWork(ctx);
    verify(ctx, times(1)).addContext(cluster);
    verify(ctx, times(1)).execClusterCmd(cluster, cmdName, args);
    assertTrue(out.inWait());

    // Swapping the lookup to finishedCmd is what lets update() see the command as done and leave
    // the wait.
    when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(finishedCmd);
    out.update(ctx);
    assertFalse(out.inWait());
    assertEquals(WorkOutputType.SUCCESS, out.getType());
  }

  @Test
  public void testFailureNoCluster() {
    when(ctx.getCmfEM().findCluster(cluster.getId())).thenReturn(null);
    ExecClusterCmdWork work = ExecClusterCmdWork.of(cluster, cmdName, args);
    WorkOutput rs = work.doWork(ctx);
    assertEquals(WorkOutputType.FAILURE, rs.getType());
    // With no cluster found the work fails before any command is started.
    verify(ctx, never()).execClusterCmd(cluster, cmdName, args);
  }

  @Test
  public void testOnAbort() {
    when(ctx.execClusterCmd(cluster, cmdName, args)).thenReturn(activeCmd);
    // findCommand keeps returning the active command, so the output is still waiting when onAbort
    // runs.
    when(ctx.getCmfEM().findCommand(activeCmd.getId())).thenReturn(activeCmd);

    when(activeCmd.getName()).thenReturn(cmdName);
    when(activeCmd.getCommandScope()).thenReturn(CommandScope.CLUSTER);
    when(activeCmd.getCluster()).thenReturn(cluster);

    ClusterHandler mockClh = mock(ClusterHandler.class);
    ClusterCommandHandler mockCH = mock(ClusterCommandHandler.class);
    // Abort is expected to follow registry.get(cluster) to the cluster handler, then
    // getClusterCommand(cmdName) to the command handler.
    when(mockClh.getClusterCommand(cmdName))
      .thenReturn(mockCH);
    when(ctx.getServiceDataProvider().getServiceHandlerRegistry().get(cluster))
       .thenReturn(mockClh);

    ExecClusterCmdWork work = ExecClusterCmdWork.of(cluster, cmdName, args);
    WorkOutput out = work.doWork(ctx);
    assertTrue(out.inWait());
    out.onAbort(ctx);
    // abort on the mock handler does nothing, so the CANCELLED finish must come from the work's
    // output itself.
    verify(mockCH, times(1)).abort(activeCmd);
    // If mockCH.abort() does not explicitly abort the command, then the work
    // should.
    verify(activeCmd, times(1)).finish(eq(CommandState.CANCELLED), eq(false), any(String.class));
  }
}
