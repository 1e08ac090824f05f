package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.DummyCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Unit test for the {@link CmdWorkCommand} class.
 */
@RunWith(MockitoJUnitRunner.class)
public class CmdWorkCommandTest {

  /**
   * The target is a plain object rather than a mock because execute works on a real cluster.
   */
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
    // The entity manager is installed before initMocks runs, so this call receives the em mock
    // created by the runner.
    CmfEntityManager.setCurrentCmfEntityManager(em);
    MockitoAnnotations.initMocks(this);
    // Every execute call in these tests receives null args, so commands must tolerate a missing
    // CmdArgs.
    this.args = null;
  }

  @After
  public void after() {
    // The current entity manager is cleared after each test so the mock does not reach later
    // tests.
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  /**
   * Shared stub for the test commands; the null event code and message infix are enough for these
   * paths.
   */
  private static abstract class TestCmdWorkCommand
      extends CmdWorkCommand<DbCluster, CmdArgs> {
    TestCmdWorkCommand(ServiceDataProvider sdp) {
      super(sdp);
    }

    @Override
    public String getName() {
      return "test";
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return null;
    }

    @Override
    protected String getMsgKeyInfix() {
      return null;
    }
  }

  /**
   * A simple implementation of {@link CmdWorkCommand} for the purposes of
   * testing no-op scenarios.
   */
  private static class NoopCmdWorkCommand extends TestCmdWorkCommand {

    private boolean propagate;

    NoopCmdWorkCommand(ServiceDataProvider sdp, boolean propagate) {
      super(sdp);
      this.propagate = propagate;
    }

    @Override
    public CmdWork constructWork(DbCluster target, CmdArgs args)
        throws CmdNoopException {
      // The propagate flag chooses which noop exception is thrown, so one class covers both the
      // swallowed and the rethrown case.
      if (propagate) {
        throw new CmdNoopPropagateException(MessageWithArgs.of("noop"));
      } else {
        throw new CmdNoopException(MessageWithArgs.of("noop"));
      }
    }
  }

  /**
   * A simple implementation of {@link CmdWorkCommand} for the purposes of
   * testing work creation failure scenarios.
   */
  private static class FailedWorkCommand extends TestCmdWorkCommand {

    FailedWorkCommand(ServiceDataProvider sdp) {
      super(sdp);
    }

    @Override
    public CmdWork constructWork(DbCluster target, CmdArgs args)
        throws CmdWorkCreationException {
      // Two messages are given so the test can check that they are joined with a newline in the
      // result message.
      throw new CmdWorkCreationException(ImmutableList.of(
          MessageWithArgs.of("failure1"), MessageWithArgs.of("failure2")));
    }
  }

  /**
   * Ensure that a {@link CmdNoopException} returns an inactive but successful
   * command, and that a {@link CmdNoopPropagateException} is propagated.
   */
  @Test
  public void testNoop() {
    NoopCmdWorkCommand cmd = new NoopCmdWorkCommand(sdp, false);
    // A plain CmdNoopException is swallowed and becomes a finished, successful command.
    DbCommand dbCmd = cmd.execute(target, args, parent);
    Assert.assertFalse(dbCmd.isActive());
    Assert.assertTrue(dbCmd.isSuccess());

    cmd = new NoopCmdWorkCommand(sdp, true);
    try {
      // A CmdNoopPropagateException must escape execute instead of being recorded.
      cmd.execute(target, args, parent);
      Assert.fail("Expected CmdNoopPropagateException.");
    } catch (CmdNoopPropagateException e) {
      // Expected
    }
  }

  /**
   * Ensure that a work creation failure generates the proper error in
   * the {@link DbCommand}.
   */
  @Test
  public void testCmdWorkCreationFail() {
    FailedWorkCommand cmd = new FailedWorkCommand(sdp);
    DbCommand dbCmd = cmd.execute(target, args, parent);
    Assert.assertFalse(dbCmd.isActive());
    Assert.assertFalse(dbCmd.isSuccess());
    // The result message is expected to list the failure messages in order, one per line.
    Assert.assertEquals(dbCmd.getResultMessage(), "failure1\nfailure2");
  }

  /**
   * NOTE: Does not check whether active commands are really
   * running against the same services. It simply reports that there
   * are some commands running.
   * <p/>
   * A simple implementation of {@link CmdWorkCommand} which returns true from
   * {@link #hasActiveCommands}. This should cause the {@link #execute} call
   * in the test to fail.
   */
  private static class ExclusiveCmdWorkCommand extends TestCmdWorkCommand {

    ExclusiveCmdWorkCommand(ServiceDataProvider sdp) {
      super(sdp);
    }

    @Override
    protected boolean hasActiveCommands(DbCluster target, CmdArgs args,
        DbCommand parent) {
      // Reporting active commands is expected to stop execute before any work is constructed, so
      // the dummy work never runs.
      return true;
    }

    @Override
    public CmdWork constructWork(DbCluster target, CmdArgs args)
        throws CmdNoopException {
      return new DummyCmdWork();
    }
  }

  @Test
  public void testExclusive() {
    ExclusiveCmdWorkCommand cmd = new ExclusiveCmdWorkCommand(sdp);
    DbCommand dbCmd = cmd.execute(target, args, parent);
    // A blocked command ends inactive and unsuccessful rather than throwing.
    Assert.assertFalse(dbCmd.isActive());
    Assert.assertFalse(dbCmd.isSuccess());
  }

  /**
   * A simple implementation of {@link CmdWorkCommand} used for testing
   * running.
   */
  private static class NormalCmdWorkCommand extends TestCmdWorkCommand {
    private DummyCmdWork work;

    NormalCmdWorkCommand(ServiceDataProvider sdp, DummyCmdWork work) {
      super(sdp);
      this.work = work;
    }

    @Override
    public CmdWork constructWork(DbCluster target, CmdArgs args)
        throws CmdNoopException {
      return work;
    }
  }

  /**
   * Ensure that a {@link CmdWork} which immediately completes successfully
   * results in a non-active and success {@link DbCommand}.
   */
  @Test
  public void testNormalWork() {
    NormalCmdWorkCommand cmd =
        new NormalCmdWorkCommand(sdp, new DummyCmdWork());
    DbCommand dbCmd = cmd.execute(target, args, parent);
    Assert.assertFalse(dbCmd.isActive());
    Assert.assertTrue(dbCmd.isSuccess());
  }

  /**
   * Ensure that a {@link CmdWork} which waits results in an active and
   * not yet successful {@link DbCommand}.
   */
  @Test
  public void testWaitWork() {
    NormalCmdWorkCommand cmd =
        new NormalCmdWorkCommand(sdp, new DummyCmdWork("dummy", true));
    DbCommand dbCmd = cmd.execute(target, args, parent);
    Assert.assertTrue(dbCmd.isActive());
    Assert.assertFalse(dbCmd.isSuccess());
  }

  /**
   * Ensure that a {@link CmdWork} which immediately fails
   * results in a non-active and failed {@link DbCommand}.
   */
  @Test
  public void testFailWork() {
    NormalCmdWorkCommand cmd = new NormalCmdWorkCommand(sdp,
        new DummyCmdWork("dummy", false, false));
    DbCommand dbCmd = cmd.execute(target, args, parent);
    Assert.assertFalse(dbCmd.isActive());
    Assert.assertFalse(dbCmd.isSuccess());
  }

}
