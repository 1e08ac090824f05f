/*
 * Runs a background loop that keeps timing logins against an external server. start launches one
 * daemon thread. Every minute that thread calls init, which calls the subclass's
 * initLoginCredentials up to MAX_RETRY_NUMBER times, or it calls measure once initState is
 * READY_TO_MEASURE, a state nothing in this class sets. measureLoginTime lets subclasses time a
 * LoginModule login and store the milliseconds, or -1.0, in loginTime for getLoginTime callers.
 * The loop ends when shouldRun is cleared or the thread is interrupted, and its finally block
 * resets state and calls finalizeMonitoring.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExternalServerLoginMonitor {
  protected static final Logger LOGGER =
      LoggerFactory.getLogger(AbstractExternalServerLoginMonitor.class);
  /**
   * Messages logged each minute from the loop go through a logger wrapped with a ten-minute
   * throttle window.
   */
  protected static final Logger THROTTLED_LOGGER =
      new ThrottlingLogger(LOGGER, Duration.standardMinutes(10));
  private static final long SLEEP_INTERVAL_MS = 60 * 1000;
  protected static final int MAX_RETRY_NUMBER = 5;
  /**
   * Value stored in loginTime for a rejected or failed login. It cannot be confused with a
   * measured time, which is zero or more.
   */
  protected static final double LOGIN_FAILURE = -1.0;
  protected static final String TRUE = Boolean.TRUE.toString();
  protected static final String FALSE = Boolean.FALSE.toString();

  protected enum InitializationState {
    NOT_INITIALIZED,
    STOP_RUNNING,
    READY_TO_MEASURE
  }

  private Thread monitorThread;

  protected final FeatureManager featureManager;

  /**
   * Volatile because start, stop and the monitor thread each read or write it from different
   * threads.
   */
  protected volatile boolean shouldRun = true;
  protected String serverType;
  protected int retryCount = 0;
  protected InitializationState initState = InitializationState.NOT_INITIALIZED;

  /**
   * Null until the first measurement finishes. It is volatile so getLoginTime callers see the
   * monitor thread's latest value.
   */
  protected volatile Double loginTime = null;

  protected AbstractExternalServerLoginMonitor(FeatureManager featureManager, String serverType) {
    this.featureManager = featureManager;
    this.serverType = serverType;
  }

  @VisibleForTesting
  AbstractExternalServerLoginMonitor() {
    this.featureManager = null;
    this.serverType = "External";
  }

  @VisibleForTesting
  void init() {
    // retryCount starts at 0, so passes 1 to 5 each call initLoginCredentials. The sixth pass in
    // NOT_INITIALIZED finds retryCount equal to 5, moves to STOP_RUNNING and clears shouldRun,
    // which ends the loop.
    switch (initState) {
      case NOT_INITIALIZED:
        if (retryCount < MAX_RETRY_NUMBER) {
          retryCount++;
          initLoginCredentials();
        } else {
          initState = InitializationState.STOP_RUNNING;
          shouldRun = false;
          THROTTLED_LOGGER.info(String.format("%s Server Login Monitoring is not initialized "
              + "after %d tries. %s Server Login won't be monitored.", serverType, retryCount, serverType));
        }
        break;
      case STOP_RUNNING:
        // Clearing shouldRun makes the loop exit after this pass.
        shouldRun = false;
        THROTTLED_LOGGER.info(String.format("%s Server Login Monitoring is not initialized. "
            + "%s Server Login won't be monitored.", serverType, serverType));
        break;
      default:
        // READY_TO_MEASURE: nothing to initialize.
        break;
    }
  }

  protected abstract void initLoginCredentials();

  public void start() {
    try {
      // A non-null reference means a loop is still running. The reference is reset to null only in
      // the loop's finally block.
      if (this.monitorThread != null) {
        LOGGER.info(String.format("%s Server Login Monitor thread already started.", serverType));
        return;
      }
      // Set back to true because an earlier stop or exit leaves it false, and the new loop would
      // otherwise end at once.
      shouldRun = true;
      LOGGER.info(String.format("Starting %s Server Login Monitor thread.", serverType));
      monitorThread = new Thread(new Monitor());
      monitorThread.setName(String.format("%s Login Monitor thread", serverType));
      monitorThread.setDaemon(true);
      monitorThread.start();
    } catch (Throwable e) {
      LOGGER.error(String.format("Error occurred while starting %s Server "
          + "Login Monitor thread.", serverType), e);
    }
  }

  public void stop() {
    try {
      if (this.monitorThread == null) {
        LOGGER.info(String.format("%s Server Login Monitor thread has not been started.",
            serverType));
        return;
      }
      shouldRun = false;
      LOGGER.info(String.format("Stopping %s Server Login Monitor thread.", serverType));
      // The interrupt wakes the thread if it is in its minute-long sleep, so join does not wait
      // out the whole interval.
      monitorThread.interrupt();
      try {
        monitorThread.join();
      } catch (InterruptedException ie) {
        // Restore the interrupted status so that it is not lost for the caller.
        Thread.currentThread().interrupt();
      }
    } catch (Throwable e) {
      LOGGER.error(String.format("Error occurred while stopping "
          + "%s Server Login Monitor thread.", serverType), e);
    }
  }

  private class Monitor implements Runnable {
    @Override
    public void run() {
      try {
        while (shouldRun) {
          // The loop sleeps first, so the first init or measurement happens one interval after
          // start.
          Thread.sleep(SLEEP_INTERVAL_MS);
          if (InitializationState.READY_TO_MEASURE.equals(initState)) {
            measure();
          } else {
            init();
          }
        }
      } catch (InterruptedException ie) {
        // The thread gets terminated both in case of an exception, or if it is interrupted,
        // so the interrupted status does not need to be restored like in case of stop().
        return;
      } finally {
        // Runs on every exit path: the flag is cleared and the thread reference reset, so a later
        // start can launch a new thread.
        shouldRun = false;
        monitorThread = null;
        finalizeMonitoring();
      }
    }
  }

  protected void measureLoginTime(LoginModule loginModule) {
    try {
      Stopwatch stopwatch = Stopwatch.createUnstarted();
      // Only login() is timed. commit and logout fall outside the measured span.
      stopwatch.reset().start();
      loginModule.login();
      long measuredTime = stopwatch.elapsed(TimeUnit.MILLISECONDS);
      boolean successfulLogin = loginModule.commit();
      if (successfulLogin) {
        loginTime = (double) measuredTime;
        loginModule.logout();
      } else {
        loginTime = LOGIN_FAILURE; // Report login failure
        THROTTLED_LOGGER.debug(serverType + " Login attempt was unsuccessful.");
      }
    } catch (LoginException le) {
      loginTime = LOGIN_FAILURE;
      THROTTLED_LOGGER.debug(serverType + " Login failed: ", le);
    } catch (Exception e) {
      THROTTLED_LOGGER.error(String.format("Error during measuring %s server login time: ",
          serverType), e);
    }
  }

  public Double getLoginTime() {
    return loginTime;
  }

  protected abstract void measure();

  protected abstract void finalizeMonitoring();
}
