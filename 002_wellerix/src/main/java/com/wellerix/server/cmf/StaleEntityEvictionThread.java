package com.wellerix.server.cmf;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandReapMetadata;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.components.CommandManager;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.parcel.components.ParcelTrackStatus;
import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.cmf.node.NodeScannerService;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically removes stale entities from the in-memory stores and old
 * command data from the database.
 */
public class StaleEntityEvictionThread extends Thread {

  private static final long ENTITY_EVICTION_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10);
  private static final long ENTITY_EVICTION_HA_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(3);

  /**
   * Entities older than one normal eviction interval (10 minutes) are considered stale, even in HA
   * mode where the loop runs every 3 minutes.
   */
  private static final Duration ENTITY_MAX_AGE = new Duration(ENTITY_EVICTION_INTERVAL_MILLIS);

  /**
   * We do not want to drop data collection results that are too recent.
   */
  private static final Duration DATACOLLECTION_RESULTS_MAX_AGE = Duration.standardDays(1);

  private static Logger LOG =
      LoggerFactory.getLogger(StaleEntityEvictionThread.class);

  private static final String THREAD_NAME = "StaleEntityEviction";
  /**
   * Defaults to 100 and can be overridden by the named system property. It caps each query and
   * delete batch.
   */
  public static final int MAX_BATCH_COMMAND_DELETION =
      Integer.getInteger("com.wellerix.server.cmf.StaleEntityEvictionThread.MAX_BATCH_COMMAND_DELETION", 100);
  private final HeartbeatStore heartbeatStore = HeartbeatStore.getInstance();
  private final ScmParamTrackerStore scmParamTrackerStore;
  private NodeScannerService nss;
  private NodeConfiguratorService ncs;
  private final EntityManagerFactory emf;
  private final ServiceHandlerRegistry shr;
  private final CommandManager cmdMgr;
  private boolean reapedDeprecatedCommands = false;


  public StaleEntityEvictionThread(EntityManagerFactory emf,
      ServiceHandlerRegistry shr, ScmParamTrackerStore scmParamTrackerStore, CommandManager cmdMgr,
      boolean isDaemon)  {

    super(THREAD_NAME);
    this.setDaemon(isDaemon);
    this.emf = emf;
    this.shr = shr;
    this.scmParamTrackerStore = scmParamTrackerStore;
    this.cmdMgr = cmdMgr;
    initServices(
        NodeScannerService.getSingleton(),
        NodeConfiguratorService.getSingleton()
    );
  }


  public StaleEntityEvictionThread(EntityManagerFactory emf,
      ServiceHandlerRegistry shr, ScmParamTrackerStore scmParamTrackerStore, CommandManager cmdMgr) {
    // The delegated constructor has already set the same singletons, so this second call assigns
    // them again with no change.
    this(emf, shr, scmParamTrackerStore, cmdMgr, true);
    initServices(
        NodeScannerService.getSingleton(),
        NodeConfiguratorService.getSingleton()
    );

  }

  @VisibleForTesting
  public StaleEntityEvictionThread(EntityManagerFactory emf,
      ServiceHandlerRegistry shr, ScmParamTrackerStore scmParamTrackerStore, CommandManager cmdMgr,
      NodeScannerService nss) {
    // Test constructors make a non-daemon thread and replace only the injected service.
    this(emf, shr, scmParamTrackerStore, cmdMgr, false);
    initServices(
        nss,
        NodeConfiguratorService.getSingleton()
    );
  }

  @VisibleForTesting
  public StaleEntityEvictionThread(EntityManagerFactory emf,
      ServiceHandlerRegistry shr, ScmParamTrackerStore scmParamTrackerStore, CommandManager cmdMgr,
      NodeConfiguratorService ncs) {
    this(emf, shr, scmParamTrackerStore, cmdMgr, false);
    initServices(
        NodeScannerService.getSingleton(),
        ncs
    );
  }

  private void initServices(NodeScannerService nss, NodeConfiguratorService ncs) {
    this.nss = nss;
    this.ncs = ncs;
  }


  @Override
  public void run() {
    final long evictionInterval =
      Constants.SCM_HA_MODE ? ENTITY_EVICTION_HA_INTERVAL_MILLIS :
          ENTITY_EVICTION_INTERVAL_MILLIS;
    // The thread sleeps before the first pass, so nothing is reaped until one interval after
    // start.
    while (!isInterrupted()) {
      try {
        Thread.sleep(evictionInterval);
        innerLoop();
      } catch (InterruptedException e1) {
        LOG.error("Interrupted Exception. Closing.");
        // Restore the flag cleared by sleep so the loop ends.
        interrupt();
      } catch (Exception e) {
        LOG.warn("Failed to evict stale entities", e);
      }
    }
  }

  /**
   * Clear all the stale node configurators.
   */
  private void reapStaleConfigurators() {
    ncs.clearRequests(ENTITY_MAX_AGE);
  }

  /**
   * Clear all the stale node scanners.
   */
  private void reapStaleScanners() {
    nss.clearRequests(ENTITY_MAX_AGE);
  }

  private void reapStaleHeartbeats() {
    // We don't assume that, between getting the request and clearing the
    // stores, no entities get added. This scenario is possible e.g. when
    // hosts and devices get added for installation.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    Collection<Long> hostIds, processIds, clientConfigIds;
    try {
      cmfEM.beginForRollbackAndReadonly();
      hostIds = cmfEM.findAllHostIds();
      processIds = cmfEM.findAllProcessIds();
      clientConfigIds = cmfEM.findAllClientConfigIds();
    } finally {
      cmfEM.close();
    }
    // Heartbeats whose ids are not in these sets, or whose age exceeds 600 seconds, are candidates
    // for removal.
    heartbeatStore.reapStaleHeartbeats(Sets.newHashSet(hostIds),
        Sets.newHashSet(processIds),
        Sets.newHashSet(clientConfigIds),
        TimeUnit.MILLISECONDS.toSeconds(ENTITY_EVICTION_INTERVAL_MILLIS));
  }

  @VisibleForTesting
  public void reapCommandResults() {
    long toStore = scmParamTrackerStore.get(ScmParams.CMD_RESULTS_RETENTION_COUNT);
    for (final GlobalCommandHandler<?> ch : shr.getGlobalCommands()) {
      CommandReapMetadata crm = ch.getCommandReapMetadata();
      if (crm == null) {
        // Skip this handler.
        continue;
      }
      CmfEntityManager cmfEM = new CmfEntityManager(emf);

      try {
        cmfEM.begin();
        reapResultsForCommand(ch.getName(), crm, cmfEM, toStore);
        cmfEM.commit();
      } catch (RuntimeException e) {
        cmfEM.rollback();
        // A failure for one handler stops the handlers after it for this pass. Earlier handlers'
        // commits stay.
        throw e;
      } finally {
        cmfEM.close();
      }
    }
  }

  @VisibleForTesting
  public static void reapResultsForCommand(String cmdName, CommandReapMetadata crm,
      CmfEntityManager cmfEM, long toStore) {

    // If the command does not enable local result persistence, drop the
    // results of the commands started more than
    // 'DATACOLLECTION_RESULTS_MAX_AGE' ago.
    if (!crm.localStorageEnabled) {
      // At most MAX_BATCH_COMMAND_DELETION commands per pass. Any remainder is left for later
      // passes.
      List<DbCommand> toReap = cmfEM.getCommandDao().
        getReapableCommandsByNameBeforeStartTime(
          cmdName,
          new Instant().minus(DATACOLLECTION_RESULTS_MAX_AGE),
          MAX_BATCH_COMMAND_DELETION);
      for (DbCommand cmd : toReap) {
        cmd.reapResultData();
      }
    } else {
      //Keep the last toStore commands and reap the results of the others.
      List<DbCommand> toReap = cmfEM.getCommandDao().
          getReapableCommandsByNameBeforeStartTime(
            cmdName,
            new Instant(),
            MAX_BATCH_COMMAND_DELETION);
      // Drops up to toStore entries from the end of the list, which are kept. For example, with
      // 100 fetched and toStore 30, the first 70 are reaped. This assumes the DAO returns them
      // oldest first.
      for (long i=0; i < toStore && toReap.size() > 0 ; i++) {
        toReap.remove(toReap.size()-1);
      }
      for (DbCommand cmd : toReap) {
        cmd.reapResultData();
      }
    }
  }

  private void reapStaleProcesses() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {
      cmfEM.begin();

      Instant oldEnough = new Instant().minus(
        Duration.standardDays(scmParamTrackerStore.get(
          ScmParams.STALE_PROCESS_THRESHOLD)));
      for (DbProcess p : cmfEM.getProcessDao().findInactiveProcessesOlderThan(
        oldEnough)) {
        Preconditions.checkState(!p.isRunning());
        Preconditions.checkState(p.getUpdatedInstant().isBefore(oldEnough));
        // Remove the ref from any parent.
        if (p.getRole() != null) {
          p.getRole().removeProcess(p);
        } else {
          p.getHost().removeProcess(p);
        }
        LOG.info("Reaping old, inactive process: {}", p);
      }
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  public long reapDeletedCommands(int maxCommands) {
    final CmfEntityManager cmfEM = new CmfEntityManager(emf);
    final List<Long> deletedCmdIds;

    // Find all the commands that have been marked for deletion by a user
    try {
      cmfEM.beginForRollbackAndReadonly();
      deletedCmdIds = cmfEM.getCommandDao().getDeletedCommandIds();
    } catch (RuntimeException e) {
      throw e;
    } finally {
      cmfEM.close();
    }

    // Delete the found commands in batches.
    long deleted = cmdMgr.batchDeleteCommands(deletedCmdIds,
        MAX_BATCH_COMMAND_DELETION);
    // A negative count is returned without being logged.
    if (deleted >= 0) {
      LOG.info("Reaped total of {} deleted commands", deleted);
    }
    return deleted;
  }

  /**
   * Similar to {@link #reapStaleProcesses()}, we drop ancient commands.
   */
  @VisibleForTesting
  public int reapAncientCommands(int batchSize) {
    boolean keepGoing = true;
    int batches = 0;
    CmfEntityManager cmfEM = null;
    while (keepGoing) {
      // Assume we are done (i.e. no more batches to do).
      keepGoing = false;
      try {
        cmfEM = new CmfEntityManager(emf);
        Multiset<String> multiset = HashMultiset.create();
        int totalDeleted = 0;
        cmfEM.begin();
        long durationHours = scmParamTrackerStore.get(
            ScmParams.COMMAND_EVICTION_AGE);
        Duration d = Duration.standardHours(durationHours);
        Instant oldEnough = new Instant().minus(d);
        // Fetching one more than batchSize lets us notice that another batch may be needed.
        for (DbCommand p : cmfEM.getCommandDao().getOldProcesslessChildlessCommands(oldEnough,
                batchSize + 1)) {
          // The extra row fetched beyond batchSize is never deleted. It only signals that another
          // batch is needed.
          if (totalDeleted >= batchSize) {
            LOG.info("Not all eligible commands were reaped; doing a single batch.");
            keepGoing = true;
            break;
          }
          Preconditions.checkState(!p.isActive());
          Preconditions.checkState(p.getStartInstant().isBefore(oldEnough));
          // Delete the stored command result.
          CommandStorage storage = AppContext.getBeanByClass(CommandStorage.class);
          storage.deleteCommandResult(cmfEM, p);
          // Remove from the database.
          cmfEM.getCommandDao().delete(p);
          // Do not remove from the manager cache here.
          multiset.add(p.getName());

          totalDeleted++;
        }

        batches++;
        cmfEM.commit();
        if (multiset.size() > 0) {
          LOG.info("Reaped old commands: {}", multiset);
        } else {
          LOG.info("Found no commands older than {} to reap.", oldEnough);
        }
      } catch (RuntimeException e) {
        // Earlier committed batches stay deleted when a later batch fails.
        keepGoing = false; // Punt on error
        if (cmfEM != null) {
          cmfEM.rollback();
        }
        throw e;
      } finally {
        if (cmfEM != null) {
          cmfEM.close();
        }
      }
    }
    return batches;
  }

  /**
   * Deletes the commands that no longer have a command handler, once after
   * an upgrade.
   */
  private void reapDeprecatedCommands() {
    if(!shouldReapDeprecatedCommands()) {
      return;
    }

    LOG.info("Looking for deprecated commands...");
    List<Long> deprecatedCmdIds = Lists.newArrayList();
    final CmfEntityManager findEM = new CmfEntityManager(emf);

    try {
      findEM.beginForRollbackAndReadonly();
      AtomicLong lastId = new AtomicLong(0L);
      // Pages by id: each pass starts after the last id seen. The loop stops when a page comes
      // back empty.
      while(rangeFindDeprecatedCommands(lastId.get(), MAX_BATCH_COMMAND_DELETION,
          findEM, deprecatedCmdIds, lastId) != 0) {
        // Clear the local session cache to keep it from growing too large.
        findEM.clear();
      }
    } finally {
      findEM.close();
    }

    if(!deprecatedCmdIds.isEmpty()) {
      LOG.info("Deleting {} deprecated commands...", deprecatedCmdIds.size());
      cmdMgr.batchDeleteCommands(deprecatedCmdIds, MAX_BATCH_COMMAND_DELETION);
    }

    // Set only after a full pass, so a failure retries on the next loop.
    reapedDeprecatedCommands = true;
  }

  /**
   * @return true if deprecated commands have not been reaped yet and this is
   *         the first run after an upgrade according to {@link ProductState},
   *         false otherwise
   */
  private boolean shouldReapDeprecatedCommands() {
    return !reapedDeprecatedCommands && ProductState.isFirstRunAfterUpgrade();
  }

  private long resetStaleStickWith() {
    long updateCount = 0;
    CmfEntityManager em = new CmfEntityManager(emf);

    try {
      em.begin();
      updateCount = em.getCommandDao().resetStaleStickWith();
      em.commit();

      if (updateCount > 0) {
        LOG.debug("The number of reaped stick_with : {}", updateCount);
      }
    } catch (RuntimeException ex) {
      em.rollback();
      return updateCount;
    } finally {
      em.close();
    }

    return updateCount;
  }

  /**
   * Looks up to {@code maxSize} commands with an id greater than {@code gt}
   * and adds the ids of those without a command handler to
   * {@code deprecatedCmdIds}.
   *
   * @param gt the id after which the range starts
   * @param maxSize the maximum number of elements to query
   * @param cmfEM entity manager used to query the database
   * @param deprecatedCmdIds the list of deprecated command ids to populate,
   *                         must not be {@code null}.
   * @param lastId set to the id of the last command found, if any
   * @return the number of commands found in the range
   */
  @VisibleForTesting
  public int rangeFindDeprecatedCommands(long gt, int maxSize,
    CmfEntityManager cmfEM, List<Long> deprecatedCmdIds, AtomicLong lastId) {

    List<DbCommand> batch = cmfEM.findCommandsInIdRange(gt, maxSize);
    for (DbCommand cmd : batch) {
      if (shr.getCommandHandler(cmd) == null) {
        LOG.debug("Found deprecated command id={} name={}", cmd.getId(),
          cmd.getName());
        deprecatedCmdIds.add(cmd.getId());
      }
    }

    if (!batch.isEmpty()) {
      // Assumes the batch is ordered by id, so the last element has the highest id.
      lastId.set(batch.get(batch.size() - 1).getId());
    }

    return batch.size();
  }

  @VisibleForTesting
  public int reapStaleParcelsActivity() {
    return reapStaleParcelsActivity(new Instant());
  }

  @VisibleForTesting
  public int reapStaleParcelsActivity(Instant now) {
    ParcelTrackStatus parcelTrackStatus = AppContext.getBeanByClass(ParcelTrackStatus.class);
    CmfEntityManager em = new CmfEntityManager(emf);
    int removed = 0;
    try {
      em.beginForRollbackAndReadonly();
      removed = parcelTrackStatus.evictEntities(em, now);
    } finally {
      em.close();
    }
    if (removed > 0)  {
      LOG.info("Reaped total of {} cached parcel tracking data", removed);
    }
    return removed;
  }

  private void innerLoop() {
    reapStaleHeartbeats();
    reapCommandResults();
    reapStaleProcesses();
    reapDeletedCommands(MAX_BATCH_COMMAND_DELETION);
    reapAncientCommands(MAX_BATCH_COMMAND_DELETION);

    reapDeprecatedCommands();
    if(Constants.SCM_HA_MODE) {
      // Reset stick_with status of stale commands
      resetStaleStickWith();
    }
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      // With no services, scanners, configurators and parcel tracking data are not reaped this
      // pass.
      if (cmfEM.findAllServices().size() == 0) {
        // If the wizard is active, then we need to allow scanners and configurators to persist
        // longer.
        LOG.info("Wizard is active, not reaping scanners or configurators");
        return;
      }
    } finally {
      cmfEM.close();
    }
    reapStaleScanners();
    reapStaleConfigurators();

    reapStaleParcelsActivity();
  }

  @VisibleForTesting
  public void runSingly() {
    innerLoop();
  }

}
