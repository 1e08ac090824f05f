package com.wellerix.cmf.license;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the dates of the installed licence. Once a day, at local midnight, and whenever
 * {@link #checkLicenseEffectiveness()} is called, it tells the listeners how many days are left,
 * that the expiration date has passed, or that the deactivation date has passed. Each expiry is
 * reported once per installed licence.
 */
public class LicenseExpirationWatcher {
  private static final Logger LOG = LoggerFactory.getLogger(LicenseExpirationWatcher.class);
  private static final ThreadFactory TF = new ThreadFactoryBuilder()
      .setNameFormat("LicenseExpirationWatcher-%d").setDaemon(true).build();

  private final Object lock = new Object();
  // copy-on-write, replaced on every addListener
  private volatile List<LicenseEventListener> listeners = ImmutableList.of();
  private License license;
  private boolean expiredReported;
  private boolean hardExpiredReported;
  private ScheduledExecutorService execSvc;
  private ScheduledFuture<?> checkTask;

  public void addListener(LicenseEventListener listener) {
    synchronized (lock) {
      listeners = ImmutableList.<LicenseEventListener>builder()
          .addAll(listeners).add(listener).build();
    }
  }

  /** Starts watching the licence, replacing the one watched so far. */
  public void licenseInstalled(License installed) {
    synchronized (lock) {
      cancelCheck();
      license = installed;
      expiredReported = false;
      hardExpiredReported = false;
      if (execSvc == null) {
        execSvc = Executors.newSingleThreadScheduledExecutor(TF);
      }
      long untilMidnight =
          new DateTime().withTimeAtStartOfDay().plusDays(1).getMillis() - new DateTime().getMillis();
      checkTask = execSvc.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          checkLicenseEffectiveness();
        }
      }, untilMidnight, TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
    }
  }

  /** Stops watching; nothing is reported until a licence is installed again. */
  public void licenseUninstalled() {
    synchronized (lock) {
      cancelCheck();
      license = null;
    }
  }

  private void cancelCheck() {
    if (checkTask != null) {
      checkTask.cancel(false);
      checkTask = null;
    }
  }

  /** Checks the dates of the watched licence against today and tells the listeners. */
  public void checkLicenseEffectiveness() {
    DateTime today = new DateTime().withTimeAtStartOfDay();
    int remainingDays = -1;
    boolean expired = false;
    boolean hardExpired = false;
    synchronized (lock) {
      if (license == null) {
        return;
      }
      DateTime expiration = license.getExpirationDate();
      DateTime deactivation = license.getDeactivationDate();
      if (deactivation != null && today.isAfter(deactivation.withTimeAtStartOfDay())) {
        hardExpired = !hardExpiredReported;
        hardExpiredReported = true;
      } else if (expiration != null && today.isAfter(expiration.withTimeAtStartOfDay())) {
        expired = !expiredReported;
        expiredReported = true;
      } else if (expiration != null) {
        remainingDays = Days.daysBetween(today, expiration.withTimeAtStartOfDay()).getDays();
      }
    }
    for (LicenseEventListener listener : listeners) {
      try {
        if (hardExpired) {
          listener.licenseHardExpired();
        } else if (expired) {
          listener.licenseExpired();
        } else if (remainingDays >= 0) {
          listener.licenseDurationReduced(remainingDays);
        }
      } catch (RuntimeException e) {
        LOG.warn("Unexpected exception invoking listener", e);
      }
    }
  }
}
