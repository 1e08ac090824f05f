package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector.StalenessCheckResult;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command work that waits for a "success" from the ProcessStalenessDetector.
 *
 * The wait succeeds when the detector reports a successful check since the
 * check number recorded at the time the work was started.
 */
public class ProcessStalenessSuccessWaitCmdWork extends AbstractCmdWork
    implements WorkOutput {
  /**
   * Logs the HA spin and the reasons the wait ends.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ProcessStalenessSuccessWaitCmdWork.class);

  /**
   * With 100 spins this bounds the HA wait in doWork() to about 10 seconds plus check calls.
   */
  private static final int SLEEP_INTERVAL_IN_SPIN_MSEC = 100;

  public enum I18nKeys implements I18nKey {
    NAME("message.command.configStalenessSuccessWait.name"),
    WAITING("message.command.configStalenessSuccessWait.waiting"),
    SUCCESS("message.command.configStalenessSuccessWait.success"),
    STATUS_CHECK_FAILED("message.command.configStalenessSuccessWait.failure.statusCheck"),
    /**
     * Takes two arguments: the initial and the current check number.
     */
    FAILURE_TIME_BACKWARDS("message.command.configStalenessSuccessWait.failure.timeBackwards", 2);

    I18nKeys(String key) {
      this(key, 0);
    }

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }

    private String key;
    private int argc;
  }

  // Mutable state, updated as the wait progresses
  private boolean waiting = true;
  private MessageWithArgs messageWithArgs = MessageWithArgs.of(I18nKeys.WAITING);
  @VisibleForTesting
  boolean success = false;
  @VisibleForTesting
  long initialStalenessCheckNumber;

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    ProcessStalenessDetector psd = ctx.getServiceDataProvider().getProcessStalenessDetector();

    // In HA mode, trigger a staleness check if this CM server has not done
    // one yet, then spin for a while waiting for a successful check status.

    initialStalenessCheckNumber = psd.getCurrentStalenessCheckNumber();
    if (Constants.SCM_HA_MODE) {
      boolean hasBeenChecked = psd.hasBeenChecked();
      Long commandId = ctx.getCommandId();
      // If this CM server has NOT done data update staleness check, need to wait
      if (!hasBeenChecked) {
        LOG.info("This CM server has not checked staleness.");
        // We need to trigger staleness check on this CM server.
        psd.getStalenessCheckResult(commandId);
      }
        // Wait for the staleness check, for a bounded number of spins.
        int numOfSpin = 100;
        while (psd.getLastCheckStatus() != StalenessCheckResult.Status.SUCCESS
            && numOfSpin-- > 0) {
          try {
            Thread.sleep(SLEEP_INTERVAL_IN_SPIN_MSEC);
          } catch (InterruptedException e) {
            // do nothing, keep on waiting
          }
        }
        // Settles waiting, success and messageWithArgs early when the spin already produced a
        // result.
        update(ctx);
        LOG.info("Last check status {}, current check number {}",
            psd.getLastCheckStatus() == null ? "NULL" : psd.getLastCheckStatus(),
            psd.getCurrentStalenessCheckNumber());
        if (!hasBeenChecked) {
          // Requested again with the same command id, so the result of the check triggered above
          // is fetched for this server.
          psd.getStalenessCheckResult(commandId);
        }
      LOG.info("Synchronous waiting result: {}, {}, {}",
          waiting, success, messageWithArgs);
    }
    // The call to doWork() returns immediately. The update() will do the
    // actual update.
    return this;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.NAME);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    LOG.info("Command {} finished waiting for staleness success", ctx.getCommandId());
  }

  @Override
  public WorkOutputType getType() {
    // While waiting there is no outcome yet.
    if (inWait()) {
      return null;
    }

    if (success) {
      return WorkOutputType.SUCCESS;
    }

    return WorkOutputType.FAILURE;
  }

  @Override
  public MessageWithArgs getMessage() {
    return messageWithArgs;
  }

  @Override
  public boolean inWait() {
    return waiting;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    ProcessStalenessDetector psd = ctx.getServiceDataProvider().getProcessStalenessDetector();

    // With no check pending, no newer check can arrive, so the last status decides at once.
    if (!psd.isStalenessCheckPending()) {
      // No check is pending: the outcome is decided by the status of the
      // last check.
      StalenessCheckResult.Status lastCheckStatus = psd.getLastCheckStatus();
      // A null status means no check has finished, which counts as failure.
      if (lastCheckStatus != null && lastCheckStatus.equals(StalenessCheckResult.Status.SUCCESS)) {
        LOG.info("Completed waiting for staleness check to finish, " +
            "and no status check was pending");
        messageWithArgs = MessageWithArgs.of(I18nKeys.SUCCESS);
        waiting = false;
        success = true;
      } else {
        LOG.warn("No staleness checks pending, and the last staleness check " +
            "has status: " + lastCheckStatus);
        messageWithArgs = MessageWithArgs.of(I18nKeys.STATUS_CHECK_FAILED);
        waiting = false;
        success = false;
      }
      return this;
    }
    // The current check number went below the initial one.
    else if (initialStalenessCheckNumber > psd.getCurrentStalenessCheckNumber()) {
      // In this case we can finish this command earlier and return FAILURE
      messageWithArgs = MessageWithArgs.of(I18nKeys.FAILURE_TIME_BACKWARDS,
          Long.toString(initialStalenessCheckNumber),
          Long.toString(psd.getCurrentStalenessCheckNumber()));
      waiting = false;
      success = false;
      return this;
    }

    if (psd.hadSuccessSince(initialStalenessCheckNumber)) {
      LOG.info("Completed waiting for staleness check to finish. last check: {}, " +
          "initial check: {}", psd.getCurrentStalenessCheckNumber(), initialStalenessCheckNumber);
      messageWithArgs = MessageWithArgs.of(I18nKeys.SUCCESS);
      waiting = false;
      success = true;
    } else {
      // Leaves waiting true so the framework calls update() again.
      LOG.debug("Still waiting for success from ProcessStalenessDetector; " +
          "last check time: {}, initial check time: {}",
          psd.getCurrentStalenessCheckNumber(), initialStalenessCheckNumber);
    }
    return this;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    // This work cannot be aborted.
    return false;
  }

  @Override
  public ProcessStalenessSuccessWaitCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return new ProcessStalenessSuccessWaitCmdWork();
  }
}
