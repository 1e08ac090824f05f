/*
 * Tests the v11 commands endpoint's retry. A test command, whose single work step fails or
 * succeeds according to a shared static flag, is registered in the service handler registry. Each
 * test submits that command in a transaction and drives it to completion by calling the command
 * pusher's inner loop directly until the stored command is no longer active. The flag is set
 * before the first run and cleared before the retry, so the first run fails and the retry
 * succeeds. The database is cleaned after each test.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v11.CommandsResourceV11;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCommand;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.CommandPusherThread;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.RetryCmdWorkCommandTest;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManagerFactory;
import javax.ws.rs.ClientErrorException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the command retry functionality for Commands Resource V11.
 */
public class CommandsResourceV11RetryTest extends ApiBaseTest {
  /**
   * The name given both by TestRetryCmdWorkCommand.getName and by every submitCommand call, so the
   * registry lookup in executeGlobalCommand can reach the command registered in beforeClass.
   */
  private static final String TEST_RETRY_CMD_WORK_COMMAND = "UpgradeCluster";
  /**
   * Read by TestCmdWork.doWork at run time, where true makes the work return a failure output. It
   * is static because the command creates the work instances in constructWork and retry, and the
   * test never gets hold of them.
   */
  private static final AtomicBoolean FAIL = new AtomicBoolean();
  /**
   * The tests drive this pusher by calling innerLoop directly, so commands are processed on the
   * test thread instead of a running pusher thread.
   */
  private static CommandPusherThreadEx cpt;

  @BeforeClass
  public static void beforeClass() {
    LocaleTestBase.beforeClass();
    // Built with a null semaphore and null command storage. Events go to the shared mock publisher
    // through the adapter factory.
    cpt = new CommandPusherThreadEx(emf, shr, null, SupportedLocale.ENGLISH,
        createMockEventPubClientFactory(evPub), om, null);
    // Registers the test command and the leaf command so the registry can resolve them when
    // commands are submitted.
    shr.add(new TestRetryCmdWorkCommand());
    shr.add(new RetryCmdWorkCommandTest.LeafCmd());
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  private CommandsResourceV11 getProxy() {
    return getRootProxy().getRootV11().getCommandsResource();
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testRetry() throws IOException {
    // Must be set before submitting, because submitCommand already runs the work through
    // waitForCompletion and the work reads the flag at that point.
    FAIL.set(true);
    long cmdId = submitCommand(BasicCmdArgs.of(), TEST_RETRY_CMD_WORK_COMMAND);
    Assert.assertFalse(commandSucceeded(cmdId));
    FAIL.set(false);
    // Retry returns a separate command, so the test waits on that command's id and checks its
    // outcome rather than the original cmdId.
    ApiCommand retryCmd = getProxy().retry(cmdId);
    waitForCompletion(retryCmd.getId());
    Assert.assertTrue(commandSucceeded(retryCmd.getId()));
  }

  @Test(expected = ClientErrorException.class)
  public void testRetryNotAuthorized() {
    FAIL.set(true);
    long cmdId = submitCommand(BasicCmdArgs.of(), TEST_RETRY_CMD_WORK_COMMAND);
    Assert.assertFalse(commandSucceeded(cmdId));
    // Saves one of the current roles so the finally block can restore it, which keeps later tests
    // from running under the cluster-admin role.
    UserRole role = currentUserMgr.getRoles().iterator().next();
    try {
      currentUserMgr.setUserRole(UserRole.ROLE_CLUSTER_ADMIN);
      // The test expects this call to be rejected with ClientErrorException under the
      // cluster-admin role. The try block does not catch the exception, so it propagates to the
      // expected-exception check.
      getProxy().retry(cmdId);
    } finally {
      currentUserMgr.setUserRole(role);
    }
  }

  // Test to ensure the canRetry property is properly set in the API.
  @Test
  public void testCanRetryProperty() throws IOException {
    FAIL.set(true);
    long cmdId = submitCommand(BasicCmdArgs.of(), TEST_RETRY_CMD_WORK_COMMAND);
    ApiCommand apiCmd = getProxy().readCommand(cmdId);
    // A failed command is expected to report canRetry as true through both getters.
    Assert.assertTrue(apiCmd.getCanRetry());
    Assert.assertTrue(apiCmd.isCanRetry());
    FAIL.set(false);
    ApiCommand retryCmd = getProxy().retry(cmdId);
    waitForCompletion(retryCmd.getId());

    apiCmd = getProxy().readCommand(retryCmd.getId());
    // The retry command succeeded, so it is expected to report canRetry as false.
    Assert.assertFalse(apiCmd.getCanRetry());
    Assert.assertFalse(apiCmd.isCanRetry());

    // Now retrieve the command object using the old V10 API to ensure
    // that it returns null.
    ApiCommand oldApiCmd = getRootProxy().getRootV10().getCommandsResource().readCommand(
        retryCmd.getId());
    Assert.assertTrue(oldApiCmd.getCanRetry() == null);
    Assert.assertTrue(oldApiCmd.isCanRetry() == null);
  }

  /**
   * Reads the command in a rollback, read-only transaction and asserts that it exists and has
   * finished. The AtomicBoolean carries the success value out of the anonymous class, because a
   * local variable assigned inside it would have to be effectively final.
   */
  private boolean commandSucceeded(final long commandId) {
    final AtomicBoolean success = new AtomicBoolean(false);
    runInRollbackAndReadOnlyTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand c = em.findCommand(commandId);
        Assert.assertNotNull(c);
        Assert.assertFalse(c.isActive());
        success.set(c.isSuccess());
      }
    });
    return success.get();
  }

  /**
   * The command is created inside runInTransaction. The wait starts only after that call returns,
   * so the pusher loop runs outside the creating transaction. The AtomicLong carries the new id
   * out of the anonymous class.
   */
  private long submitCommand(final BasicCmdArgs arg, final String cmdName) {
    // Reusing an existing command name but substituting with a custom one.
    final AtomicLong commandId = new AtomicLong();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCommand command = shr.executeGlobalCommand(cmdName, arg);
        commandId.set(command.getId());
      }
    });
    waitForCompletion(commandId.get());
    return commandId.get();
  }

  /*
   * Waits for the given command to end.
   */
  private void waitForCompletion(final long commandId) {
    // Each pass runs one pusher iteration and then checks whether the command is still active. The
    // loop has no timeout, so a command that never finishes keeps the test spinning.
    final AtomicBoolean done = new AtomicBoolean();
    while (!done.get()) {
      cpt.innerLoop();
      runInRollbackAndReadOnlyTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbCommand c = em.findCommand(commandId);
          Assert.assertNotNull(c);
          done.set(!c.isActive());
        }
      });
    }
  }

  /**
   * Adapts the mock publisher to the factory interface the pusher constructor takes, so published
   * events reach the test's mock.
   */
  private static EventPublishClientFactory createMockEventPubClientFactory(
      final MockEventPublisher evPub) {
    return new EventPublishClientFactory() {
      @Override
      public EventStorePublishAPI getPublishAPI() {
        return evPub;
      }
    };
  }

  /**
   * Overrides innerLoop only to declare it again in this package. That lets the test class call
   * the otherwise protected method directly.
   */
  private static class CommandPusherThreadEx extends CommandPusherThread {
    public CommandPusherThreadEx(EntityManagerFactory entityManagerFactory,
        ServiceHandlerRegistry serviceHandlerRegistry,
        Semaphore commandRequests,
        SupportedLocale locale,
        EventPublishClientFactory eventClientFactory,
        OperationsManager operationsManager,
        CommandStorage commandStorage) {
      super(entityManagerFactory, serviceHandlerRegistry, commandRequests, locale,
          eventClientFactory, operationsManager, commandStorage);
    }

    @Override
    protected int innerLoop() {
      return super.innerLoop();
    }
  }

  /**
   * Custom CmdWorkCommand implemented for testing command retry.
   */
  public static class TestRetryCmdWorkCommand extends
      CmdWorkCommand<DbNull, CmdArgs> implements
      GlobalCommandHandler<CmdArgs> {

    public TestRetryCmdWorkCommand() {
      super(CommandsResourceV11RetryTest.sdp);
    }

    @Override
    public String getName() {
      // Reusing one of our existing commands.
      return TEST_RETRY_CMD_WORK_COMMAND;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return null;
    }

    @Override
    public CmdWork constructWork(DbNull target, CmdArgs args) throws CmdNoopException {
      // Each construction returns a fresh work step. Its outcome depends only on FAIL at the
      // moment it runs.
      return new TestCmdWork();
    }

    protected String getMsgKeyInfix() {
      return null;
    }

    @Override
    public boolean isAvailable(DbNull target) {
      return true;
    }

    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      // Passes the retry request and the dryRun flag to advancedRetry unchanged.
      return advancedRetry(cmd, dryRun);
    }

    public String getAuthority() {
      return "AUTH_KEY_ADMIN";
    }
  }

  /**
   * Custom CmdWork for testing command retry.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class TestCmdWork extends AbstractCmdWork {
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // The flag is checked when the pusher executes the work, not when the work is built. Tests
      // can therefore flip it between the failed run and the retry.
      if (CommandsResourceV11RetryTest.FAIL.get()) {
        return WorkOutputs.failure(ctx.getCommandId(), "");
      }
      return WorkOutputs.success("");
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("ApiRetryCmdWorkCommandTest.TestCmdWork");
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // The retry builds a new work step with no carried state, so the retried run checks FAIL
      // again.
      return new TestCmdWork();
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // Do nothing
    }
  }
}
