/*
 * Drives ServiceWaitCommand through makeState and update, using mocked handler, DAO and entity
 * manager. makeState turns the command arguments into the set of command names to wait for, and
 * makeCmd stores that state as JSON on a new DbCommand. update then reads the service's active
 * commands from the DAO and ends the wait command once nothing it waits on is still active. Tests
 * change the DAO's stubbed list between update calls to simulate other commands finishing.
 */
package com.wellerix.cmf.service;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbCommandDao2;
import com.wellerix.cmf.service.ServiceWaitCommand.State;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.joda.time.DateTimeUtils;
import org.junit.Assert;
import org.junit.Test;

public class ServiceWaitCommandTest {

  private final ServiceHandler sh = mock(ServiceHandler.class);
  /**
   * One wait command instance with a mocked handler is shared by every test. Per-command state
   * lives in the DbCommand JSON, not in this object.
   */
  private final ServiceWaitCommand waitCmd =
    new ServiceWaitCommand(sh, MockUtil.mockSdp());

  private final DbService svc = mock(DbService.class);

  @Test
  public void testMakeCommandNoArgs() {
    List<String> arg = null;
    // A null argument list yields an empty wait set, the same as an empty list.
    State state = waitCmd.makeState(svc, SvcCmdArgs.of(arg));
    Assert.assertTrue(state.getServiceCmdsToWaitFor().isEmpty());
  }

  @Test
  public void testMakeCommandWithArgs() {
    List<String> arg = ImmutableList.of("foo", "bar");
    State state = waitCmd.makeState(svc, SvcCmdArgs.of(arg));
    Assert.assertEquals(ImmutableSet.of("foo", "bar"), state.getServiceCmdsToWaitFor());
  }

  private DbCommand makeCmd(State state) {
    // Builds a real command for the mocked service under the wait command's own name, so it starts
    // out active until update ends it.
    DbCommand cmd = CommandUtils.createCommand(svc, waitCmd.getName());
    cmd.setInternalStateToJson(state);
    return cmd;
  }

  @Test
  public void testUpdateNoOtherCommands() {
    List<String> arg = ImmutableList.of();
    // No names to wait for, and the active list holds only this command and its own ancestors.
    DbCommand cmd = makeCmd(waitCmd.makeState(svc, SvcCmdArgs.of(arg)));

    DbCommand p1 = mock(DbCommand.class);
    cmd.setParent(p1);

    // We need to mock things up such that given p1 we have p2 (level above) and that
    // given p2 we have no one.
    DbCommand p2 = mock(DbCommand.class);
    // The parent chain here is cmd, then p1, then p2, then null.
    when(p1.getParent()).thenReturn(p2);
    when(p2.getParent()).thenReturn(null);

    Assert.assertTrue(cmd.isActive());

    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    DbCommandDao2 dao = mock(DbCommandDao2.class);
    when(cmfEM.getCommandDao()).thenReturn(dao);
    // The only other active commands are cmd's parent and grandparent; update still ends cmd, so a
    // command's own ancestors do not count as commands to wait on.
    when(dao.getActiveServiceCommands(svc)).thenReturn(ImmutableList.of(cmd, p1, p2));

    waitCmd.update(cmfEM, cmd);
    Assert.assertFalse(cmd.isActive());
  }

  @Test
  public void testUpdateNoArgs() {
    List<String> arg = ImmutableList.of();

    DbCommand cmd = makeCmd(waitCmd.makeState(svc, SvcCmdArgs.of(arg)));
    Assert.assertTrue(cmd.isActive());

    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    DbCommandDao2 dao = mock(DbCommandDao2.class);
    when(cmfEM.getCommandDao()).thenReturn(dao);
    DbCommand other = mock(DbCommand.class);
    when(other.getName()).thenReturn("foo");
    // With an empty wait set, any other active command blocks, here the one named "foo".
    when(dao.getActiveServiceCommands(svc)).thenReturn(ImmutableList.of(cmd, other));

    waitCmd.update(cmfEM, cmd);

    Assert.assertTrue(cmd.isActive());

    // Now "other" is inactive
    when(dao.getActiveServiceCommands(svc)).thenReturn(ImmutableList.of(cmd));
    // Once "foo" drops out of the active list, the same update call ends the wait.
    waitCmd.update(cmfEM, cmd);
    Assert.assertFalse(cmd.isActive());
  }

  @Test
  public void testUpdateForSpecificCommands() {
    List<String> arg = ImmutableList.of("bar");

    DbCommand cmd = makeCmd(waitCmd.makeState(svc, SvcCmdArgs.of(arg)));
    Assert.assertTrue(cmd.isActive());

    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    DbCommandDao2 dao = mock(DbCommandDao2.class);
    when(cmfEM.getCommandDao()).thenReturn(dao);

    DbCommand foo = mock(DbCommand.class);
    when(foo.getName()).thenReturn("foo");
    DbCommand bar = mock(DbCommand.class);
    when(bar.getName()).thenReturn("bar");

    // The wait set is {"bar"}, so only a command named "bar" keeps cmd active, and "foo" is
    // ignored.
    when(dao.getActiveServiceCommands(svc)).thenReturn(ImmutableList.of(cmd, foo, bar));

    waitCmd.update(cmfEM, cmd);

    Assert.assertTrue(cmd.isActive());

    // "bar" is gone and "foo" remains, so the next update ends cmd.
    when(dao.getActiveServiceCommands(svc)).thenReturn(ImmutableList.of(cmd, foo));

    waitCmd.update(cmfEM, cmd);
    Assert.assertFalse(cmd.isActive());
  }

  /**
   * Two wait commands with no args: wait2 waits for wait1, wait1 ignores wait2. Once
   * wait1 completes, wait2 completes too.
   */
  @Test
  public void testTwoWaitCommandsNoDeadlock() {
    // Two wait commands on the same service, each with no names, made distinct by id and by
    // creation time.
    DbCommand wait1 = makeDistinctCmd(1);
    DbCommand wait2 = makeDistinctCmd(2);

    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    DbCommandDao2 dao = mock(DbCommandDao2.class);
    when(cmfEM.getCommandDao()).thenReturn(dao);

    when(dao.getActiveServiceCommands(svc)).thenReturn(ImmutableList.of(wait1, wait2));

    Assert.assertTrue(wait1.isActive());
    Assert.assertTrue(wait2.isActive());

    waitCmd.update(cmfEM, wait2);
    Assert.assertTrue(wait2.isActive());

    waitCmd.update(cmfEM, wait1);
    // wait1 finishes even though wait2 is still listed as active, so the wait does not become
    // circular.
    Assert.assertFalse(wait1.isActive());

    when(dao.getActiveServiceCommands(svc)).thenReturn(ImmutableList.of(wait2));

    waitCmd.update(cmfEM, wait2);
    Assert.assertFalse(wait2.isActive());
  }

  private DbCommand makeDistinctCmd(long id) {
    DbCommand cmd;
    try {
      // Fixes the Joda clock at id milliseconds so each command gets a different creation time,
      // for example 1 ms and 2 ms.
      DateTimeUtils.setCurrentMillisFixed(id);
      cmd = makeCmd(waitCmd.makeState(svc, SvcCmdArgs.of(new String[0])));
    } finally {
      // Restoring the system clock in finally keeps the fixed time from leaking into later tests,
      // even if creation throws.
      DateTimeUtils.setCurrentMillisSystem();
    }
    cmd.setId(id);
    return cmd;
  }
}
