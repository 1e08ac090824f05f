/*
 * Checks CmdWorkCtx, the context that CmdWorkCtx.of builds over a parent command, a service data
 * provider and an entity manager. Child commands run through the handler registry with the parent
 * passed along. An optional listener hears about new children and contexts until it is set to
 * null. The tests also cover result data written onto the command, the string bag, attaching
 * processes for heartbeats, and key-value results that survive rebuilding the context over the
 * same command.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class CmdWorkCtxTest {

  private final String cmdName = "BLAH";
  private final CmdArgs args = BasicCmdArgs.of("a", "b", "c");
  private final DbRole role = MockUtil.mockRole();
  private final ServiceDataProvider sdp = mock(ServiceDataProvider.class);
  private final ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
  private final HeartbeatRequester hbRequester = mock(HeartbeatRequester.class);
  private final DbProcess proc = mock(DbProcess.class);
  private final HostHandler hh = mock(HostHandler.class);
  private final DbHost host = mock(DbHost.class);
  /**
   * cmd1 is the parent the context is built on; cmd2 is what every stubbed execute call returns as
   * the child.
   */
  private final DbCommand cmd1 = MockUtil.mockCmd(true, false);
  private final DbCommand cmd2 = MockUtil.mockCmd(true, false);
  private final CmfEntityManager em = mock(CmfEntityManager.class);
  private final CmdWorkCtx.Listener listener = mock(CmdWorkCtx.Listener.class);

  private CmdWorkCtx ctx = null;

  /**
   * Wires the provider to the registry, heartbeat requester and host handler, and stubs the three
   * execute calls only for the exact arguments with cmd1 as parent, so a call with any other
   * parent would get null instead of cmd2.
   */
  @Before
  public void before() {
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    when(sdp.getHeartbeatRequester()).thenReturn(hbRequester);
    when(proc.getHost()).thenReturn(host);
    when(shr.getHostHandler()).thenReturn(hh);
    when(shr.executeRoleCommand(role, cmdName, args, cmd1)).thenReturn(cmd2);
    when(shr.executeHostCommand(hh, host, cmdName, args, cmd1)).thenReturn(cmd2);
    when(shr.executeGlobalCommand(cmdName, args, cmd1)).thenReturn(cmd2);
    when(em.findRole(role.getId())).thenReturn(role);
    ctx = CmdWorkCtx.of(cmd1, sdp, em);
  }

  @Test
  public void testExecRoleCmd() {
    assertEquals(cmd2, ctx.execRoleCmd(role, cmdName, args));
    // Returned command should be hooked up to the parent command
    verify(shr).executeRoleCommand(role, cmdName, args, cmd1);
    verify(cmd1, times(1)).getChildren();
  }

  @Test
  public void testExecHostCmd() {
    // Host commands go through the host handler taken from the registry, which is why before()
    // stubs getHostHandler.
    assertEquals(cmd2, ctx.execHostCmd(host, cmdName, args));
    // Returned command should be hooked up to the parent command
    verify(shr).executeHostCommand(hh, host, cmdName, args, cmd1);
    verify(cmd1).getChildren();
  }

  @Test
  public void testExecGlobalCmd() {
    assertEquals(cmd2, ctx.execGlobalCmd(cmdName, args));
    // Returned command should be hooked up to the parent command
    verify(shr).executeGlobalCommand(cmdName, args, cmd1);
    verify(cmd1, times(1)).getChildren();
  }

  @Test
  public void testSetResultData() {
    byte[] data = "bigdata".getBytes();
    String fileName = "blah.txt";
    String mimeType = "text/plain";

    // The bytes, file name and MIME type each go onto the parent command through their own setter.
    ctx.setResultData(data, fileName, mimeType);
    verify(cmd1).setResultData(data);
    verify(cmd1).setResultDataFilename(fileName);
    verify(cmd1).setResultDataMimeType(mimeType);
  }

  @Test(expected = IllegalStateException.class)
  public void testOverwriteResultData() {
    // Make sure that setting result data when it is already set raises an exception.
    when(cmd1.getResultData()).thenReturn("foobar".getBytes());
    byte[] data = "bigdata".getBytes();
    String fileName = "blah.txt";
    String mimeType = "text/plain";
    ctx.setResultData(data, fileName, mimeType);
  }

  @Test
  public void testListenerChildCmdAdded() {
    ctx.setListener(listener);
    ctx.execRoleCmd(role, cmdName, args);
    verify(listener, times(1)).childCmdAdded(cmd2);
    // No notification once the listener is cleared
    Mockito.reset(listener);
    ctx.setListener(null);
    ctx.execRoleCmd(role, cmdName, args);
    verify(listener, never()).childCmdAdded(cmd2);
  }

  @Test
  public void testListenerContextAdded() {
    ctx.setListener(listener);
    ctx.addContext(role);
    verify(listener, times(1)).contextAdded(role);
    // No notification once the listener is cleared
    Mockito.reset(listener);
    ctx.setListener(null);
    ctx.addContext(role);
    verify(listener, never()).contextAdded(role);
  }

  /**
   * putIntoBag returns the previous value, null for a new key, and populateBag adds entries beside
   * the existing ones: after "foo" and then "bar" the bag holds 2.
   */
  @Test
  public void testBag() {
    assertNull(ctx.getFromBag("foo"));
    assertNull(ctx.putIntoBag("foo", "bar"));
    assertEquals("bar", ctx.getFromBag("foo"));
    assertEquals(1, ctx.getBag().size());

    ctx.populateBag(ImmutableMap.of("bar", "baz"));
    assertEquals("baz", ctx.getFromBag("bar"));
    assertEquals(2, ctx.getBag().size());
  }

  @Test
  public void testAttachFail() {
    // When the command refuses the process, attach must not register it with the heartbeat
    // requester.
    when(cmd1.addProcess(proc)).thenReturn(false);
    ctx.attach(proc);
    // Check if we didn't register the process for hbs
    verify(hbRequester, never()).addProcess(em, proc);
    verify(cmd1).addProcess(proc);
  }

  /**
   * On success the process is reported to the listener as a new context and registered for
   * heartbeats with the same entity manager.
   */
  @Test
  public void testAttachSuccess() {
    ctx.setListener(listener);
    when(cmd1.addProcess(proc)).thenReturn(true);
    ctx.attach(proc);

    verify(listener, times(1)).contextAdded(proc);
    verify(hbRequester).addProcess(em, proc);
    verify(cmd1).addProcess(proc);
  }

  @Test
  public void testSetGetResult() {
    final String KEY1 = "key1";
    final String VAL1 = "val1";
    final String KEY2 = "key2";
    final String VAL2 = "val2";

    // A real command instead of a mock, so the result data written by setResult can be read back.
    DbCommand cmd = CommandUtils.createCommand("argCaptor");
    ctx = CmdWorkCtx.of(cmd, sdp, em);
    ctx.setResult(KEY1, VAL1);
    assertEquals(VAL1, ctx.getResult(KEY1));
    assertNull(ctx.getResult(KEY2));
    // getDeserializedResultData parses the command's stored result data into a map, and setResult
    // marks that data as application/json.
    Map<String, String> map = CmdWorkCtx.getDeserializedResultData(cmd);
    assertEquals(VAL1, map.get(KEY1));
    assertEquals("application/json", cmd.getResultDataMimeType());

    // Create the context again and see
    ctx = CmdWorkCtx.of(cmd, sdp, em);
    assertEquals(VAL1, ctx.getResult(KEY1));
    ctx.setResult(KEY2, VAL2);
    assertEquals(VAL2, ctx.getResult(KEY2));
    map = CmdWorkCtx.getDeserializedResultData(cmd);
    assertEquals(VAL1, map.get(KEY1));
    assertEquals(VAL2, map.get(KEY2));
    assertEquals("application/json", cmd.getResultDataMimeType());
  }
}
