package com.wellerix.server.cmf;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.HibernateUtils;
import com.wellerix.cmf.command.CmdExecException;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.YammerMetricExtractor;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.components.CmServerInstanceState;
import com.wellerix.server.cmf.components.LeaseLockFactory;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically call update on all active commands.
 * <pre>
 * Details:
 * - The command timeout will be determined by the CommandHandler
 *   for a command.
 *
 * - If the timeout is exceeded, then it will invoke the 'abort'
 *   method of the CommandHandler.
 * </pre>
 **/
public class CommandPusherThread extends Thread {
  private static final AtomicInteger COUNTER = new AtomicInteger();

  private static final Logger LOG =
    LoggerFactory.getLogger(CommandPusherThread.class);

  /**
   * Threshhold for emitting slow command update messages.
   */
  private static final long PUSH_THRESHHOLD = 10000L;

  public static final LeaseLockFactory NOOP_LEASE_LOCK_FACTORY =
      new LeaseLockFactory() {
    @Override
    public void cleanup(String lockId) {
    }

    @Override
    public Optional<? extends LeaseLock> acquire(String lockId,
        String holderName) {
      return Optional.of(new LeaseLockFactory.LeaseLock() {
        @Override
        public void releaseIfPossible() {
        }

        @Override
        public boolean isReleased() {
          // The no-op lock always reports itself released and never expires.
          return true;
        }

        @Override
        public void flushAndRelease() {
        }
      });
    }
  };

  public static final CmServerInstanceState FOR_TESTING_STATE_PROVIDER =
      new CmServerInstanceState() {

    @Override
    public String getHostName() {
      return "TEST";
    }

    @Override
    public UUID getCmServerId() {
      // Each call returns a new id, so the holder name and the server id read by the constructor
      // differ.
      return UUID.randomUUID();
    }
  };

  @VisibleForTesting
  static final int COMMAND_UPDATE_RETRIES = Integer.getInteger(
      "com.wellerix.cmf.command.update.retries", 5);

  private final EntityManagerFactory entityManagerFactory;
  private final ServiceHandlerRegistry serviceHandlerRegistry;
  private final Semaphore commandRequests;
  private final SupportedLocale locale;
  private final EventPublishClientFactory eventClientFactory;
  private final OperationsManager operationsManager;
  private final CommandStorage commandStorage;

  public static final String ACTIVE_COMMANDS_GAUGE_NAME =
      "commands_active";
  public static final String FAILED_BATCH_COMMANDS_COUNTER_NAME =
      "commands_failed_in_batch";
  public static final String RETRIED_COMMANDS_COUNTER_NAME =
      "commands_retried";
  public static final String HARD_STOPPED_COMMANDS_COUNTER_NAME =
      "commands_hard_stopped";
  private static final Counter RETRIED_COMMANDS = Metrics.newCounter(CommandPusherThread.class,
      RETRIED_COMMANDS_COUNTER_NAME);
  private static final Counter FAILED_BATCH_COMMANDS = Metrics.newCounter(CommandPusherThread.class,
      FAILED_BATCH_COMMANDS_COUNTER_NAME);
  private static final Counter HARD_STOPPED_COMMANDS = Metrics.newCounter(CommandPusherThread.class,
      HARD_STOPPED_COMMANDS_COUNTER_NAME);
  private static final Histogram commandHandleDuration = Metrics.newHistogram(CommandPusherThread.class, "commandHandle", true);
  private Long lastActiveCommandsNumber = 0L;

  private final LeaseLockFactory leaseLockFactory;
  private final String leaseLockHolderName;
  private final Random random;
  private final UUID cmServerId;

  /**
   * Construct.
   *
   * @param entityManagerFactory the entity manager
   * @param serviceHandlerRegistry the service handler registry
   * @param commandRequests the command requests
   * @param locale the locale
   * @param eventClientFactory the event factory
   * @param operationsManager the operations manager
   */
  @VisibleForTesting
  protected CommandPusherThread(EntityManagerFactory entityManagerFactory,
      ServiceHandlerRegistry serviceHandlerRegistry,
      Semaphore commandRequests, SupportedLocale locale,
      EventPublishClientFactory eventClientFactory,
      OperationsManager operationsManager,
      CommandStorage commandStorage) {
    this(entityManagerFactory, serviceHandlerRegistry, commandRequests, locale,
        eventClientFactory, operationsManager, commandStorage,
        NOOP_LEASE_LOCK_FACTORY, FOR_TESTING_STATE_PROVIDER);
  }

  public CommandPusherThread(EntityManagerFactory entityManagerFactory,
      ServiceHandlerRegistry serviceHandlerRegistry,
      Semaphore commandRequests, SupportedLocale locale,
      EventPublishClientFactory eventClientFactory,
      OperationsManager operationsManager,
      CommandStorage commandStorage,
      LeaseLockFactory leaseLockFactory,
      CmServerInstanceState cmServerInstanceState) {
    // The shared counter gives each thread a distinct name.
    super("CommandPusher-" + COUNTER.incrementAndGet());
    setDaemon(true);

    this.entityManagerFactory = entityManagerFactory;
    this.serviceHandlerRegistry = serviceHandlerRegistry;
    this.commandRequests = commandRequests;
    this.locale = locale;
    this.eventClientFactory = eventClientFactory;
    this.operationsManager = operationsManager;
    this.commandStorage = commandStorage;
    this.leaseLockFactory = leaseLockFactory;
    this.leaseLockHolderName = String.format("<hostname:%s,id:%s,class:%s>",
        cmServerInstanceState.getHostName(), cmServerInstanceState.getCmServerId(),
        CommandPusherThread.class.getSimpleName());
    this.cmServerId = cmServerInstanceState.getCmServerId();
    this.random = new Random(System.currentTimeMillis());

    Gauge<Long> gauge = YammerMetricExtractor.lookupMetric(Gauge.class, CommandPusherThread.class, ACTIVE_COMMANDS_GAUGE_NAME);
    // The gauge is registered once per process; later instances leave the existing gauge, which
    // reads the value from the first instance.
    if (gauge == null) {
      Metrics.newGauge(CommandPusherThread.class, ACTIVE_COMMANDS_GAUGE_NAME, new Gauge<Long>() {
        @Override
        public Long value() {
          return lastActiveCommandsNumber;
        }
      });
    }
  }

  /**
   * Constructs a new {@link CmfEntityManager}.
   *
   * This is to make mocking easier.
   *
   * @return a new {@link CmfEntityManager}
   */
  @VisibleForTesting
  CmfEntityManager createCmfEntityManager(EntityManagerFactory emf) {
    return new CmfEntityManager(emf);
  }

  private void doSleep() throws InterruptedException {
    if (commandRequests != null) {
      // A command request ends the wait early; the permits are drained so a burst of requests
      // causes one pass rather than one per permit.
      if (commandRequests.tryAcquire(5L, TimeUnit.SECONDS)) {
        // Drain all the permits: so we do not execute this forever.
        commandRequests.drainPermits();
      }
    } else {
      // Without a request semaphore the wait is a random 3 to 7 seconds, which staggers passes
      // across threads.
      int sleepTime = random.nextInt(5) + 3;
      TimeUnit.SECONDS.sleep(sleepTime);
    }
  }

  @Override
  public void run() {
    I18n.setLocale(locale.getLocale());
    // An InterruptedException clears the interrupt flag, so after it is caught this loop keeps
    // running unless the flag is set again.
    while (!isInterrupted()) {
      try {
        doSleep();
        innerLoop();
      } catch (InterruptedException e1) {
        LOG.error("Interrupted Exception. Closing.");
        interrupt();
      } catch (Exception e) {
        LOG.warn("Failed to update command", e);
      } catch (java.lang.Error e2) {
        LOG.error("JVM error in command updater thread.  A server restart is likely necessary.", e2);
      }
    }
  }

  protected int innerLoop() {
    int handled = 0;
    CmfEntityManager cmfEM = new CmfEntityManager(entityManagerFactory);
    Map<String, Collection<DbCommand>> commandClusters = null;
    try {
      cmfEM.beginForRollbackAndReadonly();
      List<DbCommand> commands;
      if (Constants.SCM_HA_MODE) {
        commands = cmfEM.getCommandDao().getActiveCommands(cmServerId.toString());
      } else {
        commands = cmfEM.getCommandDao().getActiveCommands();
      }
      // The gauge keeps its previous value when the lookup returns null.
      if (commands != null) {
        lastActiveCommandsNumber = Long.valueOf(commands.size());
      }
      // A null list would throw here and skip this whole pass.
      commandClusters = computeCommandClusters(commands);
    } finally {
      cmfEM.close();
    }

    // Shuffle the command clusters so that they are not processed in the same
    // order on every loop.
    ArrayList<Map.Entry<String, Collection<DbCommand>>> shuffled =
        Lists.newArrayList(commandClusters.entrySet());
    shuffle(shuffled);
    for (Map.Entry<String, Collection<DbCommand>> entry : shuffled) {
      handled += handleCommandBatched(entry.getKey(), entry.getValue());
    }
    return handled;
  }

  Map<String, Collection<DbCommand>> computeCommandClusters(List<DbCommand> commands) {
    Map<String, Collection<DbCommand>> commandClusters = Maps.newHashMap();
    Map<Long, DbCommand> commandsById = Maps.newLinkedHashMap();
    for (DbCommand cmd : commands) {
      commandsById.put(cmd.getId(), cmd);
    }
    while (commandsById.size() != 0) {
      // The linked map keeps query order, so the seed of each family is the oldest remaining
      // command in that order; removing the whole family ensures each command lands in exactly one
      // cluster.
      DbCommand cmd = Iterables.getFirst(commandsById.values(), null);
      Collection<DbCommand> family = gatherFamily(cmd);
      for (DbCommand f : family) {
        commandsById.remove(f.getId());
      }
      String lockId = getCommandFamilyLockId(family);
      // Families sharing a root lock id are merged into one cluster, so they are handled together
      // under the same lease on this pass.
      commandClusters.computeIfAbsent(lockId, k -> new ArrayDeque<>()).addAll(family);
    }
    return commandClusters;
  }

  /**
   * Return the lock id of a command family. The lockId of a command family
   * is the lock id of the command family's root command with lowest id. This is
   * an arbitrary, though deterministic selection.
   * @param commands The command family.
   * @return The lock id.
   */
  @VisibleForTesting
  String getCommandFamilyLockId(Collection<DbCommand> commands) {
    List<DbCommand> roots = getAllRootCommands(commands);
    Preconditions.checkState(!roots.isEmpty(),
        "It is not possible to have a command family with no root command");
    // With roots 12 and 7 the family locks on command 7's lock id, so every server picks the same
    // lease for the same family.
    DbCommand min = roots.stream()
        .min((r1, r2) -> Long.compare(r1.getId(), r2.getId())).get();
    return min.getLockId();
  }

  private Collection<DbCommand> gatherFamily(DbCommand cmd) {
    // Only a command that is its own direct parent is rejected; a longer parent cycle would loop
    // forever in the climb below.
    Preconditions.checkState(cmd.getParent() != cmd);
    while (cmd.getParent() != null) {
      cmd = cmd.getParent();
    }
    Deque<DbCommand> ret = new ArrayDeque<>();
    addWithChildren(cmd, ret);
    return ret;
  }

  private void addWithChildren(DbCommand cmd, Deque<DbCommand> ret) {
    // Prepending while recursing puts every child ahead of its parent, so iterating the deque
    // handles descendants before their ancestors and the root last.
    ret.addFirst(cmd);

    for (DbCommand child : cmd.getChildren()) {
      addWithChildren(child, ret);
    }
  }

  /**
   * Handle commands in a single lease lock batch. If this fails, fall back to
   * handling each individually.
   * @param lockId The lockId.
   * @param cmds The commands.
   * @return The number handled.
   */
  @VisibleForTesting
  int handleCommandBatched(String lockId, Iterable<DbCommand> cmds) {
    Optional<? extends LeaseLockFactory.LeaseLock> leaseLock
      = acquireLeaseLock(lockId);
    if (!leaseLock.isPresent()) {
      return 0;
    }
    int handled = 0;
    RuntimeException ex = null;
    CmfEntityManager cmfEM = createCmfEntityManager(entityManagerFactory);
    try {
      cmfEM.begin();
      // Let's refresh the commands as things may have changed
      List<Long> cmdIds = extractIds(cmds);
      // Re-reading by id inside the new transaction picks up changes made since the read-only
      // scan; parents are loaded too so the family can be rebuilt from its roots.
      cmds = cmfEM.findCommandsWithParents(cmdIds);
      // Gather each family so that children are handled ahead of their
      // parents.
      List<DbCommand> roots = getAllRootCommands(cmds);
      List<DbCommand> sortedCommands = Lists.newArrayList();
      for (DbCommand root : roots) {
        sortedCommands.addAll(gatherFamily(root));
      }
      for (DbCommand c : sortedCommands) {
        if (handleCommandInternal(cmfEM, c)) {
          handled++;
        }
      }
      // Flush and release the lease before committing.
      leaseLock.get().flushAndRelease();
      cmfEM.commit();
    } catch (RuntimeException e) {
      LOG.info("Failed to update commands in batch mode.", e);
      // The manager is closed and nulled so the finally block does not close it a second time.
      cmfEM.rollback();
      cmfEM.close();
      cmfEM = null;
      FAILED_BATCH_COMMANDS.inc();
      ex = e;
    } finally {
      IOUtils.closeQuietly(cmfEM);
      leaseLock.get().releaseIfPossible();
    }

    if (ex == null) {
      return handled;
    }
    // Uses the pre-refresh commands, since the reloaded ones belong to a rolled-back session.
    return handleException(lockId, cmds, ex);
  }

  int handleException(String lockId, Iterable<DbCommand> cmds,
      RuntimeException e) {
    // An expired lease means another holder may own these commands now, so nothing is retried here
    // and no command is stopped.
    if (hasLeaseExpired(e)) {
      LOG.info(String.format("Lease has expired on lock %s", lockId), e);
      return 0;
    }

    DbCommand exclude = null;
    // If it was a retriable error, we let the single updates retry.
    // Otherwise we make sure we mark it as done.
    if (e instanceof CmdExecException) {
      CmdExecException cmdExecE = (CmdExecException)e;
      // A non-retriable failure tied to a known command is stopped at once and left out of the
      // single pass, so one bad command cannot keep failing the whole family on every loop.
      if (!HibernateUtils.retriableException(cmdExecE)) {
        // We need to mark this one as failed so we don't continue to try to
        // process it forever.
        hardStopCommand(cmdExecE.getCommand().getId(), e, e.getMessage());
        exclude = cmdExecE.getCommand();
      }
    }
    return handleCommandsSingly(lockId, toIds(cmds, exclude));
  }

  private List<DbCommand> getAllRootCommands(Iterable<DbCommand> cmds) {
    List<DbCommand> roots = Lists.newArrayList();
    for (DbCommand c : cmds) {
      if (c.getParent() == null) {
        roots.add(c);
      }
    }
    return roots;
  }

  private Iterable<Long> toIds(Iterable<DbCommand> cmds, DbCommand exclude) {
    Preconditions.checkNotNull(cmds);
    List<Long> rs = Lists.newArrayList();
    for (DbCommand cmd : cmds) {
      if (exclude != null && cmd.getId().equals(exclude.getId())) {
        continue;
      }
      rs.add(cmd.getId());
    }
    return rs;
  }

  /**
   * Handle commands commited to the database individually. This will
   * hardstop commands that continue to fail.
   * @param lockId The lock id for leases.
   * @param cmdIds The ids of the commands.
   * @return The number of commands handled.
   */
  @VisibleForTesting
  int handleCommandsSingly(String lockId, Iterable<Long> cmdIds) {
    int handled = 0;
    for (Long cmdId : cmdIds) {
      try {
        if (handleCommandWithRetry(lockId, cmdId)) {
          handled++;
        }
      } catch (RuntimeException e) {
        // Any command that still fails after retries is cancelled and counted as handled so the
        // loop does not pick it up again.
        hardStopCommand(cmdId, e, e.getMessage());
        // In the case we are not processing
        // that command anymore.
        handled++;
      }
    }
    return handled;
  }

  private void hardStopCommand(long cmdId, RuntimeException cause,
      String msg) {
    HARD_STOPPED_COMMANDS.inc();
    // Something weird happened. We need to cancel this command.
    CmfEntityManager em = createCmfEntityManager(entityManagerFactory);
    try {
      em.begin();
      DbCommand cmd = em.findCommand(cmdId);
      LOG.info(String.format("Hard stopping command %s.", cmd), cause);
      if (cause instanceof CmdExecException) {
        CmdExecException cmdWorkEx = (CmdExecException)cause;
        if (cmdWorkEx.getCmdWorkState() != null) {
          cmd.setInternalState(JsonUtil2.valueAsBytes(
              cmdWorkEx.getCmdWorkState()));
        }
      }
      // Cancellation is committed even when auditing throws, so a stopped command never stays
      // active.
      cmd.finish(Enums.CommandState.CANCELLED, false, msg);
      // If this throws, catch the exception but fully commit the command's
      // cancellation.
      try {
        auditFinish(cmd, em);
      } catch (RuntimeException auditE) {
        LOG.error("Swallowing exception while auditing hard stopped command {}",
            cmd.toString(), auditE);
      }
      em.commit();
    } catch (Exception eInner) {
      // This really shouldn't fail.
      em.rollback();
      LOG.error("Exception while trying to hard stop command {}", cmdId, eInner);
      return;
    } finally {
      IOUtils.closeQuietly(em);
    }
  }

  @VisibleForTesting
  void auditFinish(DbCommand cmd, CmfEntityManager em) {
   CommandAuditUtils.addCmdFinishAuditInfo(em, cmd,
        operationsManager.getCmUser(), null, locale,
        eventClientFactory.getPublishAPI(), serviceHandlerRegistry,
        false);
  }

  List<Long> extractIds(Iterable<DbCommand> cmds) {
    List<Long> cmdIds = Lists.newArrayList();
    for (DbCommand cmd : cmds) {
      cmdIds.add(cmd.getId());
    }
    return cmdIds;
  }

  /**
   * Handle a particular command only. Retry single command a few times
   * if possible.
   * @param lockId The lock id for leases.
   * @param cmdId The command id.
   * @return True if the command was successfully handled
   *         by this lock owner.
   */
  private boolean handleCommandWithRetry(String lockId, long cmdId) {
    // We retry this multiple times on retriable persistence exceptions since
    // each retry involves a new commit.
    int tries = 0;
    while (true) {
      // A fresh lease and entity manager are taken for every attempt, since each attempt is its
      // own commit.
      Optional<? extends LeaseLockFactory.LeaseLock> leaseLock = acquireLeaseLock(lockId);
      if (!leaseLock.isPresent()) {
        return false;
      }
      CmfEntityManager cmfEM = createCmfEntityManager(entityManagerFactory);
      boolean result;
      try {
        cmfEM.begin();
        DbCommand cmd = cmfEM.findCommand(cmdId);

        result = handleCommandInternal(cmfEM, cmd);
        leaseLock.get().flushAndRelease();
        cmfEM.commit();
        return result;
      } catch (PersistenceException e) {
        cmfEM.rollback();
        // With the default of 5 retries a command is tried at most six times before the exception
        // propagates to the caller for a hard stop.
        if (HibernateUtils.retriableException(e) &&
            tries < COMMAND_UPDATE_RETRIES) {
          // We can retry
          LOG.warn(String.format("Could not commit command (%d) on attempt %d",
              cmdId, tries + 1), e);
          RETRIED_COMMANDS.inc();
        } else {
          throw e;
        }
      } catch (RuntimeException e) {
        cmfEM.rollback();
        throw e;
      } finally {
        IOUtils.closeQuietly(cmfEM);
        leaseLock.get().releaseIfPossible();
      }
      tries++;
    }
  }

  private Optional<? extends LeaseLockFactory.LeaseLock> acquireLeaseLock(String lockId) {
    Optional<? extends LeaseLockFactory.LeaseLock> result = Optional.empty();
    try {
      result = leaseLockFactory.acquire(lockId, leaseLockHolderName);
      if (result.isPresent()) {
        LOG.info(String.format("Acquired lease lock on %s", lockId));
      } else {
        LOG.info(String.format("Failed to acquire lease lock on %s", lockId));
      }
    } catch (Exception e) {
      LOG.info(String.format(
          "No need to panic this is expected. Error occured acquiring lease lock on %s",
          lockId), e);
    }
    return result;
  }

  /**
   * Handle a particular command. Assumes that the database has been started
   * and will be maintained by the caller.
   * @param cmfEM The entity manager
   * @param cmd The command.
   * @return whether the command was handled.
   */
  boolean handleCommandInternal(CmfEntityManager cmfEM, DbCommand cmd) throws CmdExecException {
    // This may have changed (such as due to timeout).
    if (!cmd.isActive()) {
      return false;
    }

    CommandHandler cmdHandler =
      Preconditions.checkNotNull(getCommandHandler(cmd), cmd);
    // The timing covers update, timeout check and auditing, and is recorded even when the update
    // throws.
    long start = System.currentTimeMillis();
    try {
      // Set the first updated time for the commands.
      if (cmd.getFirstUpdatedInstant() == null) {
        cmd.setFirstUpdatedInstant(new Instant());
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Pushing command id {} ({}).", cmd.getId(), cmd.getName());
      }
      cmdHandler.update(cmfEM, cmd);
      // Runs after update so a command the handler has just finished is not aborted for timing
      // out.
      timeoutCommandIfNecessary(cmdHandler, cmd);
      if (!cmd.isActive()) {
        if (LOG.isDebugEnabled()) {
          long duration = System.currentTimeMillis() -
              cmd.getFirstUpdatedInstant().getMillis();
          LOG.debug("Command id {} ({}) completed in {} millis.",
              cmd.getId(), cmd.getName(), duration);
        }
        if (commandStorage != null) {
          commandStorage.deleteTempFiles(cmfEM, cmd);
        }
      }
    } catch (CmdExecException e) {
      throw e;
    } catch (RuntimeException e) {
      // Wrapping ties the failure to this command so the caller can stop just this one if it is
      // not retriable.
      throw new CmdExecException(e, cmd, null);
    } finally {
      // Auditing runs in finally so a command that became inactive is audited even when a later
      // step throws.
      if (!cmd.isActive()) {
        auditFinish(cmd, cmfEM);
      }

      long duration = System.currentTimeMillis() - start;
      commandHandleDuration.update(duration);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Command id {} ({}) pushed in {} millis.",
            cmd.getId(), cmd.getName(), duration);
      }
      if (duration > PUSH_THRESHHOLD) {
        LOG.warn("Command id {} ({}) push took {} millis which exceeds " +
            "threshold of {}.",
            cmd.getId(), cmd.getName(), duration, PUSH_THRESHHOLD);
      }
    }
    return true;
  }

  private void abortCommand(CommandHandler cmdHandler,
      DbCommand c,
      String message) {
    try {
      cmdHandler.abort(c);
      // Now it should be aborted.
      c.setResultMessage("Command aborted because of exception: " +
          message);
    } catch (Exception e) {
      // Let's cancel it.
      c.finish(
          Enums.CommandState.CANCELLED,
          false,
          String.format(
              "Command finished forcefully (during abort).... " +
              "Original: %s Exception: %s",
              message,
              e.getMessage()));
    }
  }

  /**
   * Times out the command if it exceeds the operation timeout.
   *
   * @param cmdHandler the handler
   * @param c          the command
   */
  void timeoutCommandIfNecessary(CommandHandler cmdHandler, DbCommand c) {
    Preconditions.checkNotNull(cmdHandler);
    Preconditions.checkNotNull(c);
    Preconditions.checkNotNull(c.getFirstUpdatedInstant());

    if (!c.isActive()) {
      return;
    }
    long cmdTimeout = cmdHandler.getTimeoutInSeconds(c);
    // A timeout of 0 means the command never times out.
    if (cmdTimeout == 0) {
      return;
    }
    // A timeout of 90 seconds gives a limit of 90000 ms, measured from the first update rather
    // than from creation.
    Duration limit = new Duration(1000L*cmdTimeout);
    Duration elapsed = new Duration(c.getFirstUpdatedInstant(), new  Instant());
    if (elapsed.isLongerThan(limit)) {
      // Timed out.
      abortCommand(cmdHandler, c, String.format(
          "Command timed-out after %d seconds",
          cmdTimeout));
    }
  }

  /**
   * Wrapper around a call to the service handler registry to make mocking
   * easier.
   * @param c the command
   * @return the command handler.
   */
  @VisibleForTesting
  CommandHandler getCommandHandler(DbCommand c) {
    return serviceHandlerRegistry.getCommandHandler(c);
  }

  boolean hasLeaseExpired(Throwable e) {
    // The whole cause chain is searched because the expiry may be wrapped by persistence or
    // command exceptions.
    List<Throwable> causes = ExceptionUtils.getThrowableList(e);
    for (Throwable cause : causes) {
      if (cause instanceof LeaseLockFactory.LeaseExpiredException) {
        return true;
      }
    }
    return false;
  }

  /**
   * Shuffles the list in place using this thread's random generator.
   * @param list the list to shuffle
   */
  @VisibleForTesting
  <T> void shuffle(ArrayList<T> list) {
    // Each position i-1 swaps with a random index in [0, i-1], giving an unbiased in-place
    // shuffle; empty and single-element lists are left as is.
    for (int i = list.size(); i > 0; i--) {
      int idx = random.nextInt(i);
      // swap idx and i-1
      T tmp = list.get(i-1);
      list.set(i-1, list.get(idx));
      list.set(idx, tmp);
    }
  }
}
