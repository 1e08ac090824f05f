package com.wellerix.server.cmf.node.components;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.node.HeartbeatChecker;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Help utility method for checking heartbeat of hosts.
 */
@Component
public class HeartbeatCheckerImpl implements HeartbeatChecker{
  private final static Logger LOG = LoggerFactory
      .getLogger(HeartbeatChecker.class);

  /**
   * We assume that there is an {@link CmfEntityManager}
   */
  private final ApplicationContext appCtx;

  /**
   * Create an instance related to the specified {@link ApplicationContext}
   *
   * @param   appContext    the {@link ApplicationContext} which contains and
   *                        {@link CmfEntityManager} bean
   */
  @Autowired
  public HeartbeatCheckerImpl(ApplicationContext appContext) {
    appCtx = appContext;
  }

  /**
   * Check if a given host has ever heartbeated after the given time.
   * <p/>
   * We use the Instant class for "since" parameter so that users of this method
   * can call this at the beginning of a transaction, take note of that
   * Instant begin time, then wait for the host to heartbeat.
   *
   * @param   hostname      the host name
   * @param   isAddress     indicate whether the given "hostname" should be used as
   *                        host's address
   * @param   since         the time after which a heartbeat counts
   * @return                {@code true} if the given host has heartbeated ever since
   *                        the {@code since}, {@code false} otherwise
   */
  private boolean hasHeartbeated(String hostname, boolean isAddress, Instant since) {
    if (!isAddress) {
      return hasHeartbeated(hostname, since);
    }

    return hasHeartbeatedByAddress(hostname, since);
  }

  /**
   * Check whether a given host has heartbeated recently and report the
   * result to callback as the check goes on (if needed).
   *
   * The '<code>hostname</code>' can be either address or host name which is
   * indicated by the "isAddress" parameter.
   *
   * @param   hostname      the host name
   * @param   isAddress     indicate whether the given "hostname" should be used as
   *                        host's address
   * @param   since         the time after which a heartbeat counts
   * @param   waitInterval  the interval (ms) between checking heartbeat
   * @param   waitCount     the number of times when checking heartbeat
   * @param   cb            the callback w.r.t check heartbeat. The callback
   *                        result can be used to indicate whether the checking
   *                        should be aborted
   * @return                {@code true} if the given host has heartbeated ever
   *                        since the {@code since}, {@code false}
   *                        otherwise (i.e. either timeout or aborted by callback)
   */
  @Override
  public boolean check(String hostname,
                       boolean isAddress,
                       Instant since,
                       final long waitInterval,
                       final long waitCount,
                       HeartbeatCheckerCallback cb) {
    Preconditions.checkArgument(waitInterval >= 0);
    Preconditions.checkArgument(waitCount >= 0);

    // waitedCount means the number of times of checking heartbeat
    // which will be used in callback to indicate the progress of checking.
    int waitedCount = 0;
    // The heartbeat is tested before any sleep, so a host that already heartbeated returns true at
    // once, and with waitCount 0 the method makes exactly one check and never sleeps.
    while (!hasHeartbeated(hostname, isAddress, since)) {
      // Because waitCount is 0 or more and waitedCount rises by one per sleep, equality is always
      // reached; with waitCount 3 there are four checks and three sleeps before giving up.
      if (waitedCount == waitCount) {
        return false;
      }

      try {
        sleep(waitInterval);
        waitedCount++;

        // Callback can be null.
        //
        // It should be used when the caller is interested in
        // the progress of checking heartbeat.
        if (cb != null && cb.callback(waitedCount)) {
          // callback result indicates that the checking should stop
          return false;
        }
      } catch (InterruptedException e) {
        // The interrupt flag is restored so callers further up can still see the interruption
        // after this method returns false.
        Thread.currentThread().interrupt();
        return false;
      }
    }

    return true;
  }

  /**
   * Kept as a separate package-private method so tests can replace the real sleep.
   */
  @VisibleForTesting
  void sleep(long waitInterval) throws InterruptedException {
    Thread.sleep(waitInterval);
  }

  private boolean hasHostHeartbeated(DbHost host, Instant since) {
    // If there's no heartbeat, there's no way it has heartbeat-ed since a specified time!
    DbHostHeartbeat hb = host.getHeartbeat();
    if (hb == null) {
      return false;
    }

    LOG.debug("Host heartbeat last seen at " + hb.getLastSeen() + " since " + since);
    // The comparison is strict, so a heartbeat stamped exactly at since does not count.
    return hb.getLastSeen().isAfter(since);
  }

  @VisibleForTesting
  boolean hasHeartbeated(String hostname, Instant since) {
    // The entity manager is fetched from the context on every call rather than held in a field,
    // and each call opens and closes its own read-only transaction.
    final CmfEntityManager em = this.appCtx.getBean(CmfEntityManager.class);
    try {
      em.beginForRollbackAndReadonly();
      DbHost host = em.findHostByHostName(hostname);
      if (host == null) {
        return false;
      }
      return hasHostHeartbeated(host, since);
    } finally {
      // Closing in finally releases the entity manager on the early null return as well as on
      // exceptions.
      em.close();
    }
  }

  @VisibleForTesting
  boolean hasHeartbeatedByAddress(String address, Instant since) {
    final CmfEntityManager em = this.appCtx.getBean(CmfEntityManager.class);
    try {
      em.beginForRollbackAndReadonly();
      List<DbHost> hosts =
          em.findHostsByAddresses(ImmutableList.of(address));
      if (hosts != null && hosts.size() > 0) {
        // Several hosts may share one address; a heartbeat from any of them is enough.
        for (DbHost host : hosts) {
          if (hasHostHeartbeated(host, since)) {
            return true;
          }
        }
      }
      return false;
    } finally {
      em.close();
    }
  }

}
