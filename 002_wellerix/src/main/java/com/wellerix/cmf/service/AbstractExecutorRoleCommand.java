package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Asynchronous command which is implemented using an ExecutorService.
 */
public abstract class AbstractExecutorRoleCommand<A extends CmdArgs>
  extends AbstractRoleCommand<A> {

  /**
   * Concurrent map of running command ids mapped to their Futures.
   */
  protected final ConcurrentMap<Long, Future<Void>> runningCommands =
    Maps.newConcurrentMap();

  /**
   * The {@link ExecutorService} responsible for the execution of
   * this command.
   */
  protected final ExecutorService execService;

  /**
   * Constructor which uses the given service data provider.
   */
  protected AbstractExecutorRoleCommand(ServiceDataProvider sdp) {
    super(sdp);
    // Built during construction, so getName and any overriding createExecService run before the
    // subclass constructor has finished.
    execService = createExecService();
  }

  @VisibleForTesting
  protected ExecutorService createExecService() {
    // This threadfactory does the following:
    // 1) It gives each thread a name helpful for tracking the command
    // 2) It marks the threads as daemon threads.
    ThreadFactory tf = new ThreadFactoryBuilder()
      .setNameFormat(getName() + "-%d")
      .setDaemon(true)
      .build();
    // A cached pool starts a thread for each submission when none is idle, so concurrent commands
    // never wait in a queue; the daemon threads do not keep the JVM alive.
    return Executors.newCachedThreadPool(tf);
  }

  @VisibleForTesting
  protected ConcurrentMap<Long, Future<Void>> getRunningCommands() {
    return runningCommands;
  }

  /**
   * Implement this command for the target DbRole asynchronously.
   */
  protected abstract void executeAsyncImpl(DbRole role, A arguments)
    throws Exception;

  @Override
  protected void executeImpl(final DbCommand cmd, final DbRole role,
      final A arguments) {
    // Marked STARTED before submission, so the command is never seen as pending while its task is
    // running.
    cmd.setStateEnum(com.wellerix.cmf.model.Enums.CommandState.STARTED);
    Future<Void> future = execService.submit(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        executeAsyncImpl(role, arguments);
        return null;
      }
    });
    // The future is registered after submit, so a task that finishes very fast may already be done
    // when abort or update first look it up.
    runningCommands.put(cmd.getId(), future);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // Abort and update both touch runningCommands and the command, so they are serialized on this
    // handler.
    synchronized(this) {
      CommandHelpers.abortAsynchronousCommand(command, runningCommands,
        "message.command." + getName());
    }
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
    synchronized(this) {
      CommandHelpers.updateAsynchronousCommand(command, runningCommands,
        "message.command." + getName());
    }
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbRole target) {
    // Available only when the role is configured as RUNNING; a null result means available.
    if (target.getConfiguredStatusEnum() == RoleState.RUNNING) {
      return null;
    }
    return getUnavailableMessageForRoleState(RoleState.RUNNING, target);
  }

  @Override
  protected boolean isExclusive() {
    // Not exclusive: it may run alongside other commands on the same role.
    return false;
  }

  @Override
  public Set<com.wellerix.cmf.model.Enums.ConfigScope> getValidationScopes() {
    return Collections.emptySet();
  }
}
