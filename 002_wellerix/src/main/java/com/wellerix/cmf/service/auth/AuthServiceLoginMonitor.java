/*
 * Runs one background daemon thread that, once a minute, opens a Keycloak client for the single
 * AUTH service to check that login works and how long it takes. Results go into four static
 * counters: attempts, total milliseconds, logins over 2000 ms, and failures, so total time divided
 * by attempts gives an average. start and stop control the thread through shouldRun plus an
 * interrupt. The thread also clears loginThread on exit, so the monitor can be started again.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterators;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class periodically verifies the ability for the clients to login to the auth service
 * and records the time it takes to login. Login time is captured in a counter incremented
 * by login time for time based charts. Each login is also tracked in a count statistic to
 * provide an average login time.
 */
public class AuthServiceLoginMonitor {
  public static AuthServiceLoginMonitor getSingleton(EntityManagerFactory emf) {
    // Created on the first call; later calls return the same instance and ignore their emf
    // argument.
    if (singleton == null) {
      singleton = new AuthServiceLoginMonitor(emf);
    }

    return singleton;
  }

  private AuthServiceLoginMonitor(EntityManagerFactory emf) {
    this.emf = emf;
  }

  public void start() {
    if (loginThread != null) {
      THROTTLED_LOG.info("Auth Service Login Monitor thread already started");
      return;
    }

    shouldRun = true;
    THROTTLED_LOG.info("Starting the auth service login monitor");
    loginThread = new Thread(new Monitor());
    loginThread.setName(AuthServiceLoginMonitor.class.getSimpleName());
    loginThread.setDaemon(true);
    loginThread.start();
  }

  public void stop() {
    if (loginThread == null) {
      THROTTLED_LOG.info("Auth Service Login Monitor thread has not been started");
      return;
    }

    shouldRun = false;
    THROTTLED_LOG.info("Stopping the auth service login monitor");
    // The interrupt wakes the thread from its sleep, and join waits until it has finished any
    // check in progress.
    loginThread.interrupt();
    try {
      loginThread.join();
    } catch (InterruptedException ie) {
      // Restores the caller's interrupt flag instead of swallowing it.
      Thread.currentThread().interrupt();
    }
    loginThread = null;
  }

  private class Monitor implements Runnable {
    @Override
    public void run() {
      Stopwatch sw = Stopwatch.createUnstarted();
      while (shouldRun) {
        try {
          // Because the loop sleeps first, the first check happens one full interval, 60 seconds,
          // after start.
          Thread.sleep(SLEEP_INTERVAL_MS);
        } catch (InterruptedException ie) {
          break;
        }

        CmfEntityManager cmfEM = new CmfEntityManager(emf);
        try {
          cmfEM.beginForRollbackAndReadonly();
          List<DbService> services = cmfEM.findServicesByType(AuthServiceHandler.SERVICE_TYPE);
          // The continue statements still pass through the finally block, so the entity manager is
          // rolled back and closed on every iteration.
          if(services == null || services.isEmpty()) {
            // The auth service is not installed
            continue;
          }
          // With more than one AUTH service, getOnlyElement throws IllegalArgumentException, and
          // the RuntimeException branch counts that as a failure.
          DbService authService = Iterators.getOnlyElement(services.iterator());
          if (!authService.hasRunningRoles()) {
            continue;
          }

          LOGIN_TOTAL_COUNTER.inc();
          // Timing covers only the creation of the Keycloak client, where the login happens.
          sw.reset().start();

          KeycloakClient kc = AuthServiceUtil.getKeycloakClient(cmfEM, authService, false);
          // Only the login is of interest here; the client itself is not used,
          // so close it right away.
          kc.close();

          long loginTime = sw.elapsed(TimeUnit.MILLISECONDS);
          LOGIN_TIME_COUNTER.inc(loginTime);
          // A 2500 ms login adds 2500 to the time counter and one to the slow counter, while a
          // login of exactly 2000 ms is not counted as slow.
          if (loginTime > SLOW_THRESHOLD_MS) {
            LOGIN_SLOW_COUNTER.inc();
            THROTTLED_LOG.warn("Authentication Service login took more than "
                + SLOW_THRESHOLD_MS + " milliseconds");
          }
        } catch (KeycloakClientException kce) {
          LOGIN_FAILURE_COUNTER.inc();
          // Warnings go through a logger throttled to 15 minutes, so a service that keeps failing
          // does not log every minute.
          THROTTLED_LOG.warn("Unable to log into authentication service: " + kce);
        } catch (RuntimeException re) {
          LOGIN_FAILURE_COUNTER.inc();
          THROTTLED_LOG.warn("Unable to log into authentication service: " + re);
        } finally {
          // The transaction was opened read-only for rollback, so it is always rolled back and
          // never committed.
          cmfEM.rollback();
          cmfEM.close();
        }
      }

      shouldRun = false;
      // Clearing loginThread here lets start() launch a fresh thread after the loop ends.
      loginThread = null;
    }
  }

  private Thread loginThread;
  /**
   * Volatile so that a false written by stop() is seen by the monitor thread.
   */
  private volatile boolean shouldRun = true;
  private EntityManagerFactory emf;

  private static final Logger THROTTLED_LOG = new ThrottlingLogger(
      LoggerFactory.getLogger(AuthServiceLoginMonitor.class),
      Duration.standardMinutes(15));

  private static final long SLEEP_INTERVAL_MS = 60000;
  private static final long SLOW_THRESHOLD_MS = 2000; // 2 seconds

  public static final String loginTotalCounterName = "loginCounter";
  public static final String loginTimeMsCounterName = "loginTimeMs";
  public static final String loginSlowCounterName = "loginSlow";
  public static final String loginFailureCounterName = "loginFailure";

  private static final Counter LOGIN_TOTAL_COUNTER = Metrics.newCounter(AuthServiceLoginMonitor.class, loginTotalCounterName);
  private static final Counter LOGIN_TIME_COUNTER = Metrics.newCounter(AuthServiceLoginMonitor.class, loginTimeMsCounterName);
  private static final Counter LOGIN_SLOW_COUNTER = Metrics.newCounter(AuthServiceLoginMonitor.class, loginSlowCounterName);
  private static final Counter LOGIN_FAILURE_COUNTER = Metrics.newCounter(AuthServiceLoginMonitor.class, loginFailureCounterName);

  private static AuthServiceLoginMonitor singleton = null;
}
