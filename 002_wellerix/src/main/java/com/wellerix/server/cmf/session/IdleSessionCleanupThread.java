/*
 * Runs a background daemon thread that, once a minute, asks an IdleSessionManager to expire
 * sessions idle past their timeout. A single shared instance is created lazily with double-checked
 * locking. getInstance does not start the thread, so callers must call start; an interrupt ends
 * the loop.
 */
package com.wellerix.server.cmf.session;

import com.wellerix.server.cmf.session.components.IdleSessionManager;
import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdleSessionCleanupThread extends Thread {

  private static final long SLEEP_INTERVAL_IN_MS = TimeUnit.MINUTES.toMillis(1L);
  private static Logger LOG = LoggerFactory.getLogger(IdleSessionCleanupThread.class);
  private final IdleSessionManager idleSessionMgr;
  /**
   * Volatile, so a thread that sees a non-null value in the unlocked check also sees a fully built
   * instance.
   */
  private static volatile IdleSessionCleanupThread singleton = null;

  private IdleSessionCleanupThread(IdleSessionManager idleSessionMgr) {
    super("IdleSessionCleanupThread");
    this.setDaemon(true);
    this.idleSessionMgr = idleSessionMgr;
  }

  /**
   * Only the first call's manager is used; later calls return that same instance whatever they
   * pass.
   */
  public static IdleSessionCleanupThread getInstance(IdleSessionManager idleSessionMgr) {
    if (singleton == null) {
      synchronized (IdleSessionCleanupThread.class) {
        if (singleton == null) {
          singleton = new IdleSessionCleanupThread(idleSessionMgr);
        }
      }
    }

    return singleton;
  }

  @Override
  public void run() {
    while (!isInterrupted()) {
      try {
        // Sleeping first means the first sweep runs one minute after start.
        Thread.sleep(SLEEP_INTERVAL_IN_MS);
        innerLoop();
      } catch (InterruptedException e1) {
        LOG.error("Interrupted Exception. Closing.");
        // sleep cleared the flag; restore it so the loop ends
        interrupt();
      } catch (Exception e) {
        // record the exception and keep going
        LOG.warn("Failed to clean up idle sessions", e);
      }
    }
  }

  private void innerLoop() {
    this.idleSessionMgr.expireInactiveSessions();
  }

  @VisibleForTesting
  public void runSingly() {
    innerLoop();
  }
}
