package com.wellerix.server.cmf.components;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Periodically checks that this CM instance is the owner of the database and
 * marks it active there. When another instance owns the database, the
 * registered listeners are notified of the failure.
 */
@Component
public class ScmActive implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(ScmActive.class);
  /**
   * Repeated INFO messages (such as each successful run) reach the log at most once per 30
   * minutes; errors go through LOG and are never throttled.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private static final long DELAY_SECONDS = 15;
  // Whether the listeners are notified when Cloudera Manager fails to mark itself active
  // or is found to be a spurious instance.
  private static final boolean SCM_ACTIVE_KILL_ON_ERROR = Boolean.parseBoolean(System.getProperty("com.wellerix.server.cmf.components.scmActive.killOnError", "true"));
  /**
   * The takeover grace in checkScmActive is two of these periods: 2 * 15 s = 30 s without an
   * update from the recorded owner.
   */
  public static final long SCM_ACTIVE_PERIOD_SECS = DELAY_SECONDS;

  /**
   * Plain ArrayList. Listeners added while run() iterates on the scheduler thread are not guarded
   * against concurrent modification.
   */
  private List<ScmActiveListener> listeners = Lists.newArrayList();
  private final EntityManagerFactory emf;

  private ScheduledExecutorService executor;
  private final CmServerStateSynchronizer cmServerState;

  @VisibleForTesting
  protected ScheduledFuture<?> future;

  @Autowired
  public ScmActive(EntityManagerFactory emf, CmServerStateSynchronizer cmServerState) {
    this.emf = emf;
    this.cmServerState = cmServerState;
  }

  @PostConstruct
  public void scmActiveInit() {
    // Start the cmserver state machine.
    cmServerState.start();

    if (Constants.SCM_HA_MODE) {
      // In SCM HA mode the instance is not marked active in the database.
      LOG.info("SCM is running in HA mode. Skipping the step to mark SCM active "
          + "in database");
      return;
    }

    // Nothing to check for the embedded HSQL database.
    if (DbType.getDatabaseType(emf).isHSQL()) {
      return;
    }

    // A daemon thread, so the check never keeps the JVM alive on its own; a single thread means
    // runs never overlap.
    executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().
        setDaemon(true).
        setNameFormat("ScmActive-%d").build());
    // With a fixed delay, the next run starts 15 s after the previous one ends, so a slow database
    // stretches the interval. An exception escaping run() suppresses all later runs.
    future = executor.scheduleWithFixedDelay(this, DELAY_SECONDS, DELAY_SECONDS,
        TimeUnit.SECONDS);
    LOG.info("ScmActive started.");
  }

  @Override
  public void run() {
    // A new entity manager each run; markScmActive closes it on every path through its finally
    // block.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    boolean markedScmActive = false;
    try {
      // Outside bootup, only a hostname or IP match with the recorded owner passes. The 30 s
      // takeover grace applies only when bootup is true.
      if (markScmActive(cmfEM, false)) {
        THROTTLED_LOG.info("ScmActive completed successfully.");
        markedScmActive = true;
      } else {
        LOG.error("ScmActive failed to validate CM identity.");
      }
    } catch (UnknownHostException e) {
      LOG.error("ScmActive could not get local host info", e);
      LOG.error("ScmActive was not able to access CM identity to validate it.");
      LOG.error("ScmActive is deferring the validation to the next run in 15" +
        "seconds.");
    } catch (ScmActiveException e) {
      // Another instance has been positively identified as the owner of the database.
      throw new ScmActiveException("ScmActive detected spurious CM.");
    } catch (Throwable s) {
      LOG.error("ScmActive could not get local host info", s);
      LOG.error("ScmActive deferring identity validation to the next run");
      return;
    }

    // markScmActive returns false only when another owner was positively identified. An
    // UnknownHostException lands here too, with markedScmActive false, so it also notifies the
    // listeners.
    if (!markedScmActive && SCM_ACTIVE_KILL_ON_ERROR) {
      for (ScmActiveListener listener : listeners) {
        // Each listener is isolated, so one failing listener doesn't stop the rest; the exception
        // itself is not logged.
        try {
          listener.onScmActiveFailure();
        }  catch (Exception e) {
          LOG.error("ScmActive caught exception while running shutdown listeners.");
        }
      }
    } else if (!SCM_ACTIVE_KILL_ON_ERROR) {
      THROTTLED_LOG.warn("com.wellerix.server.cmf.components." +
          "scmActive.killOnError is set to false. Hence not killing spurious" +
          "instance of Cloudera Manager");
    }
  }

  /**
   * Given a host1 and host2 return true if they match the same IP address,
   * else return false.
   */
  @VisibleForTesting
  public static boolean matchIp(String host1, String host2) {
    if (host1.contains("/") && host2.contains("/")) {
      if (host1.split("/")[1].equals(host2.split("/")[1])) {
        return true;
      } else {
        LOG.error("ScmActive IP address validation failed for {}, {}", host1, host2);
        return false;
      }
    } else {
      LOG.error("ScmActive IP address validation failed for {}, {}", host1, host2);
      LOG.error("ScmActive IP address not parseable");
      return false;
    }
  }

  /**
   * Checks the identity of this CM server against the owner recorded in the database.
   * The check succeeds if the hostnames are equal, one contains the other, or both
   * resolve to the same IP address. Otherwise, on bootup, it also succeeds when the
   * owner has not been active for more than two periods.
   *
   * @param localHostname The hostname of the local host
   * @param lastActive The time the owner was last marked active
   * @param hostname The host name written to the DB
   * @param bootup If the call to this function is made at bootup
   * @return true if the check succeeds, other wise false.
   */
  @VisibleForTesting
  public static boolean checkScmActive(String localHostname, Instant lastActive, String hostname,
      boolean bootup) {
    if (localHostname == null || hostname == null) {
      return false;
    }
    if ((hostname.equals(localHostname)) || hostname.contains(localHostname)
        || localHostname.contains(hostname) || matchIp(hostname,localHostname)) {
      //SUCCESS: The local address is current owner
      LOG.debug("ScmActive Identity check successful for hostnames {}, {}", hostname,
          localHostname);
      return true;
    }
    // Outside bootup a different owner fails the check.
    if (!bootup) {
      return false;
    }
    // On bootup, take over if the owner hasn't been active
    // for more than two periods.
    Instant now = Instant.now();
    // lastActive must be non-null here, or this throws a NullPointerException.
    long ms = now.getMillis() - lastActive.getMillis();
    if (ms > 2 * TimeUnit.SECONDS.toMillis(DELAY_SECONDS)) {
      return true;
    }
    return false;
  }

  /**
   * Returns false only when another owner is confirmed. It returns true both on success and when
   * the check could not be made (a loopback address or any caught error), so that callers defer
   * the decision.
   */
  public static boolean markScmActive(CmfEntityManager cmfEM, boolean bootup) throws UnknownHostException {
    // Holds InetAddress.toString(), "name/address". This same form is what gets written to the
    // database and compared.
    String hostname = null;
    boolean markedActive = false;
    boolean ableToCheck = false;

    // If we encounter a problem retrieving the host address, ableToCheck remains false.
    // If it's analyzed and declared that we are not the owner, then ableToCheck is
    // true, and markedActive false.
    try {
      // The transaction is committed only after the check passes. Every other path ends in
      // rollback or close, not commit.
      cmfEM.begin();
      InetAddress localhost;
      try {
          localhost = InetAddress.getLocalHost();
          hostname = localhost.toString();
          // The wildcard and loopback addresses are the same on every machine, so they cannot tell
          // instances apart.
          if (!(localhost.isAnyLocalAddress() || localhost.isLoopbackAddress())) {
              if (!checkScmActive(hostname, cmfEM.getVersionDao().getLastActiveTime(), cmfEM.getVersionDao().getHostname().toString(), bootup)) {
                   // Stop further processing by throwing an exception;
                  // The catch(Throwable t) will catch this for reporting.
                   // The finally block will close the database connection properly.
                   markedActive = false;
                   // Set before the throw so the finally block rolls back and returns false. The
                   // inner catch swallows the exception, so it never reaches the caller.
                   ableToCheck = true;
                   LOG.warn("ScmActive detected spurious CM : hostname=" + hostname+" ,bootup "+bootup);
                   LOG.warn("ScmActive: The database is owned by "+ cmfEM.getVersionDao().getHostname());
                   throw new ScmActiveException("ScmActive detected spurious CM.");
              }
              // The local host is the owner; mark it active.
              cmfEM.getVersionDao().markCmActive(hostname);
              // The commit comes after markCmActive so the active time and hostname become visible
              // together.
              cmfEM.commit();
              markedActive = true;
              ableToCheck = true;
          } else {
            // A local or loopback address can't identify this instance,
            // so ableToCheck stays false.
            LOG.error("ScmActive: Unable to retrieve non-local non-loopback IP address. Seeing address: {}. ", hostname);
         }

      } catch (Throwable t) {
        // This catches the spurious-CM exception above as well as database errors. The outcome is
        // decided by the flags, not by the exception.
        LOG.error("ScmActive: ", t);
      }

    } catch (Throwable t) {
      LOG.error("ScmActive: ", t);
      // A return in finally overrides this return, and the finally block below always ends in a
      // return on the false path.
      return true;
    }
    finally {
      // A return inside finally discards any pending exception or return value.
      if (markedActive == false && ableToCheck == true) {
          cmfEM.rollback();
          cmfEM.close();
          // Report: The identity of the running process is no longer this process's.
          return false;
      } else if (ableToCheck == false) {
          LOG.error("ScmActive failed. Bootup = " + bootup);
          LOG.error("ScmActive was not able to access CM identity to validate it.");
          LOG.error("ScmActive is deferring the validation to the next run in 15 seconds.");
          // Defer the decision to the next time the thread runs.
      }
      // Also reached on success. On the false path close() runs first inside the branch, and the
      // method returns before reaching this line.
      cmfEM.close();
    } // finally
    // SUCCESS: The local address is current owner
    return true;
}

  public void addListener(ScmActiveListener listener) {
    listeners.add(listener);
  }

  public void clearListeners() {
    listeners.clear();
  }

  @PreDestroy
  public void close() {
    cmServerState.shutdown();
    if (future != null) {
      // false lets an in-progress check finish rather than interrupting its database work.
      future.cancel(false);
    }

    LOG.info("ScmActive shutting down.");
    if (executor != null) {
      executor.shutdown();
    }
  }

}
