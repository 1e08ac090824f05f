package com.wellerix.cmf.command.components;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks all eligible clusters for staleness.
 */
@Component
public class StalenessChecker {

  private static final Logger LOG = LoggerFactory.getLogger(StalenessChecker.class);
  // Name of the global command that performs the staleness check.
  private static final String COMMAND_NAME = "ProcessStalenessCheckCommand";

  private final ServiceHandlerRegistry shr;
  private final DatabaseExecutor executor;

  /**
   * The executor used to schedule staleness checks.
   */
  private final ScheduledExecutorService scheduledExecutorService;

  /**
   * An AtomicReference holding the reason of the currently scheduled staleness check
   * or null if no check has been scheduled.
   */
  @VisibleForTesting
  final AtomicReference<String> checkScheduled = new AtomicReference<String>();

  /**
   * Command task implementation
   */
  @VisibleForTesting
  class StalenessCommandTask implements DatabaseTask<DbCommand> {
    private final String reason;

    StalenessCommandTask(String reason) {
      this.reason = reason;
    }

    @Override
    public DbCommand run(CmfEntityManager cmfEntityManager) throws Exception {
      return shr.executeGlobalCommand(COMMAND_NAME,
          BasicCmdArgs.of("First reason why: " + reason));
    }
  }

  @Autowired
  public StalenessChecker(ServiceHandlerRegistry shr,
      DatabaseExecutor executor) {
    this(shr, executor, Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder()
            .setNameFormat("ScheduledStalenessChecker")
            .setDaemon(true)
            .build()));
  }

  public StalenessChecker(ServiceHandlerRegistry shr,
      DatabaseExecutor executor, ScheduledExecutorService scheduledExecutorService) {
    this.shr = shr;
    this.executor = executor;
    this.scheduledExecutorService = scheduledExecutorService;
  }

  /**
   * Make the staleness check now.
   *
   * @param reason - The user-friendly reason describing why the staleness check was triggered.
   * We should annotate different staleness checks so that we know what triggered them.
   */
  public void runNow(String reason) {
    try {
      // Errors are logged and swallowed so callers, including the scheduled task, never see them.
      executor.execReadWriteTask(new StalenessCommandTask(reason));
    } catch (Exception e) {
      LOG.error("Unable to trigger staleness check.", e);
    }
  }

  /**
   * Schedules a staleness check unless one is already scheduled.
   *
   * @param delayInSeconds delay from now in which to schedule the check
   * @param reason user friendly description of the reason for the check
   */
  public void scheduleCheckIfNotScheduled(long delayInSeconds, final String reason) {
    LOG.debug("Attempting to schedule a staleness check in {} seconds", delayInSeconds);
    // Only one check is pending at a time; later calls are dropped until the scheduled task clears
    // the reference.
    if (checkScheduled.compareAndSet(null, reason)) {
      LOG.info("No staleness check scheduled, scheduling one in {} seconds", delayInSeconds);
      try {
        scheduledExecutorService.schedule(new Runnable() {
          @Override
          public void run() {
            // Cleared before running, so requests made during the check schedule a new one.
            String reason = Preconditions.checkNotNull(checkScheduled.getAndSet(null));
            runNow(reason);
          }
        }, delayInSeconds, TimeUnit.SECONDS);
      } catch (Exception e) {
        // If scheduling fails, for example because the executor has shut down, the flag is reset
        // so later calls can try again.
        checkScheduled.set(null);
      }
    }
  }
}
