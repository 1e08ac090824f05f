/*
 * Checks that an exclusive cluster command refuses to start while another command is active on the
 * cluster, unless the caller passes that active command as its parent, and that a non-exclusive
 * command starts regardless. Two minimal subclasses differ only in what isExclusive returns, so
 * any difference in outcome comes from that flag. Before each test a mocked entity manager is
 * installed as the current one and cleared afterwards. Its persistCommand stub gives each new
 * command an id.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.DummyCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableSet;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class AbstractClusterCmdWorkCommandTest {

  private DbCluster target = new DbCluster("c", 1L);

  @Mock
  private ServiceDataProvider sdp;

  @Mock
  private CmdArgs args;

  @Mock
  private DbCommand parent;

  @Mock
  private CmfEntityManager em;

  @Before
  public void before() {
    MockitoAnnotations.initMocks(this);
    // Commands here run with null arguments; both subclasses' constructWork ignore args.
    args = null;
    // Code under test that looks up the current entity manager gets this mock, so persisted
    // commands pass through the stub below.
    CmfEntityManager.setCurrentCmfEntityManager(em);
    Mockito.when(parent.getId()).thenReturn(1L);
    // Assign ids to persisted commands that don't have one yet
    Mockito.doAnswer(new Answer<Void>() {
      // Counter shared by every persist call in a test: the first command without an id gets 101,
      // the next 102.
      long x = 100;
      public Void answer(InvocationOnMock invocation) throws Throwable {
        DbCommand command = (DbCommand)invocation.getArguments()[0];
        // Only commands that lack an id get one, so persisting the same command again keeps its
        // id.
        if (command.getId() == null) {
          command.setId(++x);
        }
        return null;
      }
    }).when(em).persistCommand(Matchers.any(DbCommand.class));
  }

  @After
  public void after() {
    // Clearing the current manager keeps the mock from leaking into later tests on the same
    // thread.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  /**
   * Returns true from isExclusive, so execute must check the cluster's active commands before
   * starting.
   */
  private static class ExclusiveCmdWorkCommand<A extends CmdArgs> extends AbstractClusterCmdWorkCommand<A> {
    ExclusiveCmdWorkCommand(ServiceDataProvider sdp) {
      super(sdp);
    }
    protected String getMsgKeyInfix() {
      return "foo";
    }
    public CmdWork constructWork(DbCluster target, CmdArgs args) throws CmdNoopException {
      return new DummyCmdWork("dummy", true);
    }
    public String getName() {
      return "exclusiveCmdWork";
    }
    public CommandEventCode getCommandEventCode() {
      return null;
    }
    public boolean isExclusive() {
      return true;
    }
  }

  /**
   * Same dummy work as the exclusive variant, but isExclusive returns false.
   */
  private static class NormalCmdWorkCommand<A extends CmdArgs> extends AbstractClusterCmdWorkCommand<A> {
    NormalCmdWorkCommand(ServiceDataProvider sdp) {
      super(sdp);
    }
    public CmdWork constructWork(DbCluster target, CmdArgs args)
        throws CmdNoopException {
      return new DummyCmdWork("dummy", true);
    }
    protected String getMsgKeyInfix() {
      return "foo";
    }
    public String getName() {
      return "normalCmdWork";
    }
    public CommandEventCode getCommandEventCode() {
      return null;
    }
    public boolean isExclusive() {
      return false;
    }
  }

  @Test
  public void testExclusive() {
    // can start if no other commands exist
    ExclusiveCmdWorkCommand cmd = new ExclusiveCmdWorkCommand(sdp);
    DbCommand dbCmd = cmd.execute(target, args, parent);
    Assert.assertTrue(dbCmd.isActive());
    Assert.assertFalse(dbCmd.isSuccess());
    // Makes dbCmd the cluster's only active command so the following executions see it.
    target.setActiveCommands(ImmutableSet.of(dbCmd));

    // exclusive command can start when the parent is the active command
    DbCommand dbCmd2 = cmd.execute(target, args, dbCmd);
    Assert.assertTrue(dbCmd2.isActive());
    Assert.assertFalse(dbCmd2.isSuccess());

    // exclusive command cannot start since there's already an active command
    DbCommand dbCmd3 = cmd.execute(target, args, null);
    // A rejected command still comes back, but inactive, unsuccessful and carrying the
    // pending-command message.
    Assert.assertFalse(dbCmd3.isActive());
    Assert.assertFalse(dbCmd3.isSuccess());
    Assert.assertTrue(
        dbCmd3.getResultMessage().contains(
          "There is already a pending command on this entity"));

    // non-exclusive command can start even with another active command
    NormalCmdWorkCommand cmd2 = new NormalCmdWorkCommand(sdp);
    DbCommand dbCmd4 = cmd2.execute(target, args, null);
    Assert.assertTrue(dbCmd4.isActive());
    Assert.assertFalse(dbCmd4.isSuccess());

    // Replaces the set, so only the non-exclusive dbCmd4 counts as active now.
    target.setActiveCommands(ImmutableSet.of(dbCmd4));

    // exclusive command cannot start when other commands are active
    DbCommand dbCmd5 = cmd.execute(target, args, null);
    Assert.assertFalse(dbCmd5.isActive());
    Assert.assertFalse(dbCmd5.isSuccess());
    Assert.assertTrue(
        dbCmd5.getResultMessage().contains(
          "There is already a pending command on this entity"));
  }
}
