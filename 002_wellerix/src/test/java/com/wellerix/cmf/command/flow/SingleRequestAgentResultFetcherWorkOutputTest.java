/*
 * Tests SingleRequestAgentResultFetcherWorkOutput with a child output that ends without success,
 * once as FAILURE and once as ABORTED. In each case the wrapper must mirror the child's wait
 * state, type and message, keep a null file and a non-null fetcher key, and never call the agent
 * result fetcher's enqueue. Each test covers two paths: a child that has already finished when the
 * wrapper is built, and a child that waits at first and then finishes through update. The two
 * tests are the same except for the child's type and message.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AgentResultFetcher;
import com.wellerix.enterprise.MessageWithArgs;

import org.junit.Test;

public class SingleRequestAgentResultFetcherWorkOutputTest {

  @Test
  public void testChildFailure() throws Exception {
    final MessageWithArgs message = MessageWithArgs.of("__FAILURE__");
    // update returns the same mock, so the wrapper keeps seeing this child after its inWait stub
    // is changed below.
    WorkOutput child = mock(WorkOutput.class);
    when(child.inWait()).thenReturn(false);
    when(child.getMessage()).thenReturn(message);
    when(child.update(any(CmdWorkCtx.class))).thenReturn(child);
    when(child.getType()).thenReturn(WorkOutputType.FAILURE);
    CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
    // The process, its host with no heartbeat, and the fetcher are wired into the context, so any
    // enqueue attempt would reach the fetcher mock checked by the final verify.
    DbProcess proc = MockUtil.mockProc("EXITED", 0);
    DbHost host = mock(DbHost.class);
    when(proc.getHost()).thenReturn(host);
    when(host.getHeartbeat()).thenReturn(null);
    when(ctx.getCmfEM().findProcess(proc.getId())).thenReturn(proc);
    AgentResultFetcher fetcher = mock(AgentResultFetcher.class);
    when(ctx.getServiceDataProvider().getAgentResultFetcher()).thenReturn(fetcher);

    // The child is not waiting when the wrapper is built, so the wrapper must report the child's
    // result immediately, without any update.
    SingleRequestAgentResultFetcherWorkOutput workOutput = new SingleRequestAgentResultFetcherWorkOutput(
        child, "foo/bar", true);
    assertFalse(workOutput.inWait());
    assertEquals(WorkOutputType.FAILURE, workOutput.getType());
    assertEquals(message, workOutput.getMessage());
    assertNull(workOutput.getFile());
    assertNotNull(workOutput.getFetcherKey());

    // A new wrapper is built after re-stubbing, so it sees a waiting child at construction.
    when(child.inWait()).thenReturn(true);
    workOutput = new SingleRequestAgentResultFetcherWorkOutput(
        child, "foo/bar", true);
    assertTrue(workOutput.inWait());
    // Calling update while the child still waits must leave the wrapper waiting.
    workOutput.update(ctx);
    assertTrue(workOutput.inWait());

    when(child.inWait()).thenReturn(false);
    // Once the child stops waiting, update must take on its FAILURE type and message.
    workOutput.update(ctx);
    assertFalse(workOutput.inWait());
    assertEquals(WorkOutputType.FAILURE, workOutput.getType());
    assertEquals(message, workOutput.getMessage());
    assertNull(workOutput.getFile());
    assertNotNull(workOutput.getFetcherKey());

    // The agent results fetcher is not called because the child work output
    // is not in success.
    verify(fetcher, times(0)).enqueue(any(CmfEntityManager.class),
        any(DbCommand.class), any(String.class), any(String.class), any(DbHostHeartbeat.class));
  }

  @Test
  public void testChildAborted() throws Exception {
    // Same sequence as testChildFailure, but the child ends as ABORTED.
    final MessageWithArgs message = MessageWithArgs.of("__ABORTED__");
    WorkOutput child = mock(WorkOutput.class);
    when(child.inWait()).thenReturn(false);
    when(child.getMessage()).thenReturn(message);
    when(child.update(any(CmdWorkCtx.class))).thenReturn(child);
    when(child.getType()).thenReturn(WorkOutputType.ABORTED);
    CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
    DbProcess proc = MockUtil.mockProc("EXITED", 0);
    DbHost host = mock(DbHost.class);
    when(proc.getHost()).thenReturn(host);
    when(host.getHeartbeat()).thenReturn(null);
    when(ctx.getCmfEM().findProcess(proc.getId())).thenReturn(proc);
    AgentResultFetcher fetcher = mock(AgentResultFetcher.class);
    when(ctx.getServiceDataProvider().getAgentResultFetcher()).thenReturn(fetcher);

    // The finished child's ABORTED type and message must pass through unchanged.
    SingleRequestAgentResultFetcherWorkOutput workOutput = new SingleRequestAgentResultFetcherWorkOutput(
        child, "foo/bar", true);
    assertFalse(workOutput.inWait());
    assertEquals(WorkOutputType.ABORTED, workOutput.getType());
    assertEquals(message, workOutput.getMessage());
    assertNull(workOutput.getFile());
    assertNotNull(workOutput.getFetcherKey());

    when(child.inWait()).thenReturn(true);
    workOutput = new SingleRequestAgentResultFetcherWorkOutput(
        child, "foo/bar", true);
    assertTrue(workOutput.inWait());
    workOutput.update(ctx);
    assertTrue(workOutput.inWait());

    when(child.inWait()).thenReturn(false);
    // update must carry the ABORTED result through just as it does for a failure.
    workOutput.update(ctx);
    assertFalse(workOutput.inWait());
    assertEquals(WorkOutputType.ABORTED, workOutput.getType());
    assertEquals(message, workOutput.getMessage());
    assertNull(workOutput.getFile());
    assertNotNull(workOutput.getFetcherKey());

    // The agent results fetcher is not called because the child work output
    // is not in success.
    verify(fetcher, times(0)).enqueue(any(CmfEntityManager.class),
        any(DbCommand.class), any(String.class), any(String.class), any(DbHostHeartbeat.class));
  }
}
