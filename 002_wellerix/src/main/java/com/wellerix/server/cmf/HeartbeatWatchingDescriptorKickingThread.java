/*
 * Background daemon thread that repeatedly computes each known host's health from the shared
 * heartbeat store and bumps the descriptor fragments cache generation whenever any host's health
 * differs from the previous pass. run loops over doWork, sleeping between passes for the time
 * doWork returns. That time is the soonest moment any host's health is expected to change, or the
 * default duration when no host reports one. The health map from the previous pass is the only
 * state carried between passes, and stopThread ends the loop.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background thread that scans the heartbeat statuses of all the hosts and
 * invalidates the descriptor when host health changes.
 */
public class HeartbeatWatchingDescriptorKickingThread extends Thread {

  private static final Logger LOG =
      LoggerFactory.getLogger(HeartbeatWatchingDescriptorKickingThread.class);

  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  private static final HeartbeatStore store = HeartbeatStore.getInstance();

  private final HostHandler hostHandler;

  private final ScmParamTrackerStore scmParamTrackerStore;

  private final DescriptorFactory descriptorFactory;

  private final EntityManagerFactory emf;

  /**
   * Health per host id from the previous pass, replaced as a whole by doWork and read only by this
   * thread.
   */
  private Map<Long, Enums.ScmHealth> hostId2Health = Maps.newHashMap();

  private final Duration defaultSleepDuration;

  /**
   * Volatile so the flag set by stopThread on another thread is seen by the run loop.
   */
  protected volatile boolean shouldStop = false;

  public HeartbeatWatchingDescriptorKickingThread(
      ServiceHandlerRegistry shr,
      EntityManagerFactory emf,
      ScmParamTrackerStore scmParamTrackerStore,
      DescriptorFactory descriptorFactory) {
    this(shr,
         emf,
         Duration.standardSeconds(30),
         scmParamTrackerStore,
         descriptorFactory);
  }

  public HeartbeatWatchingDescriptorKickingThread(
      ServiceHandlerRegistry shr,
      EntityManagerFactory emf,
      Duration defaultSleepDuration,
      ScmParamTrackerStore scmParamTrackerStore,
      DescriptorFactory descriptorFactory) {
    super("HeartbeatWatcher");
    Preconditions.checkNotNull(shr);
    Preconditions.checkNotNull(emf);
    Preconditions.checkNotNull(defaultSleepDuration);
    Preconditions.checkNotNull(descriptorFactory);
    this.defaultSleepDuration = defaultSleepDuration;
    this.emf = emf;
    this.hostHandler = shr.getHostHandler();
    this.scmParamTrackerStore = scmParamTrackerStore;
    this.descriptorFactory = descriptorFactory;
    // Daemon, so this thread alone does not keep the JVM running.
    setDaemon(true);
  }


  @Override
  public void run() {
    // Null on entry so the first pass runs without sleeping.
    Long sleepTime = null;
    while (!shouldStop) {
      try {
        if (null != sleepTime) {
          Thread.sleep(sleepTime);
        }
        sleepTime = doWork();
      } catch (InterruptedException e1) {
        LOG.error("Interrupted Exception. Closing.");
      } catch (Exception e) {
        LOG.warn("Exception while doing work", e);
        // After a failed pass, the default duration keeps a repeating failure from spinning
        // without a pause.
        sleepTime = defaultSleepDuration.getMillis();
      }
    }
  }

  /**
   * Returns milliseconds to sleep before the next pass.
   */
  @VisibleForTesting
  protected long doWork() {
    Long sleepTime = null;
    boolean clearDescriptor = false;
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // Only hosts that exist in the db are considered; the heartbeat store may
    // contain heartbeats of other hosts.
    Set<Long> hostIds;
    // The host ids come from a short read-only transaction that is closed before the heartbeats
    // are processed.
    try {
      cmfEM.beginForRollbackAndReadonly();
      hostIds = Sets.newHashSet(cmfEM.findAllHostIds());
    } finally {
      cmfEM.close();
    }
    Map<Long, Enums.ScmHealth> newHostId2Health = Maps.newHashMap();
    for (DbHostHeartbeat heartbeat : store.getAllHostHeartbeats()) {
      try {
        // Skip a host id corresponding to one that doesn't exist in the db.
        if (!hostIds.contains(heartbeat.getHostId())) {
          THROTTLED_LOG.warn("Skipping unknown host {}", heartbeat.getHostId());
          continue;
        }
        HostHandler.ScmHealthDetails details = hostHandler.getHealthDetails(
            heartbeat.getHostId(),
            heartbeat.getSecondsSinceLastSeen(),
            scmParamTrackerStore.get(ScmParams.HEARTBEAT_INTERVAL),
            scmParamTrackerStore.get(ScmParams.MISSED_HB_BAD),
            scmParamTrackerStore.get(ScmParams.MISSED_HB_CONCERNING),
            heartbeat.getCmGuidMismatch(),
            heartbeat.getUuidMismatch(),
            heartbeat.getHostNameMismatch(),
            heartbeat.getHostNameMismatchValue(),
            heartbeat.getHostNameMismatchUpdated());
        Enums.ScmHealth oldHealth = hostId2Health.get(heartbeat.getHostId());
        // A host missing from the previous map counts as a change, so a newly seen host triggers a
        // clear.
        if (null == oldHealth || oldHealth != details.health) {
          clearDescriptor = true;
        }
        newHostId2Health.put(heartbeat.getHostId(), details.health);
        // The sleep is the smallest time to change across hosts: with hosts reporting 20 and 45
        // seconds, sleepTime ends as 20000 ms.
        if (null != details.secondsUntilHealthChange) {
          if (null == sleepTime) {
            sleepTime = details.secondsUntilHealthChange * 1000;
          }
          sleepTime = Math.min(sleepTime, details.secondsUntilHealthChange * 1000);
        }
      } catch (Exception e) {
        // catch exception here for per host so that an exception of a single host
        // doesn't block out other hosts from processing.
        THROTTLED_LOG.warn("Exception on checking host health", e);
      }
    }
    // A shrinking map catches hosts that disappeared or whose health check threw this pass, e.g.
    // three hosts before and two now forces a clear.
    if (hostId2Health.size() != newHostId2Health.size()) {
      clearDescriptor = true;
    }
    hostId2Health = newHostId2Health;

    if (clearDescriptor) {
      clearDescriptor();
    }
    if (null == sleepTime) {
      // With the short constructor this default is 30 seconds.
      sleepTime = defaultSleepDuration.getMillis();
    }
    return sleepTime;
  }

  @VisibleForTesting
  protected void clearDescriptor() {
    // Invalidation is done by incrementing the cache's generation counter.
    descriptorFactory.getDescriptorFragmentsCache().incrementCurrentConfigsAndStateGeneration();
  }

  @VisibleForTesting
  public void stopThread() {
    // Interrupting after setting the flag wakes a sleeping run loop, so it exits without waiting
    // out the sleep.
    shouldStop = true;
    this.interrupt();
  }
}
