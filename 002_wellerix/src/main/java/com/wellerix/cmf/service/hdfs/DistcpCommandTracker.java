/*
 * Detects DistCp jobs that would copy the same source paths between the same endpoints while they
 * are starting. A singleton instance works over one static map from entity manager to its list of
 * starting job states. The expected order is: call checkForConflicts before starting a job, then
 * removeFromJobTracker once that job no longer needs guarding. Any entries still held for an
 * entity manager are dropped by a close handler when that manager closes. Every read and write of
 * the map happens while holding the map's own monitor.
 */
package com.wellerix.cmf.service.hdfs;

import com.beust.jcommander.internal.Maps;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks starting DistCp commands per entity manager to detect conflicting jobs.
 */
public class DistcpCommandTracker {
  private static final DistcpCommandTracker _INSTANCE = new DistcpCommandTracker();
  private static final Logger LOG = LoggerFactory.getLogger(DistcpCommandTracker.class);

  private DistcpCommandTracker() {}

  public static DistcpCommandTracker getInstance() {
    return _INSTANCE;
  }


  /**
   * Shared by every caller and guarded by synchronizing on the map itself. Because it is static,
   * jobs registered under one entity manager are still visible to conflict checks made under
   * another.
   */
  @VisibleForTesting
  static final Map<CmfEntityManager, List<DistCpState>> STARTING_JOBS = Maps.newHashMap();

  /**
   * Returns the details of the first conflict with a tracked job, or null if there is none,
   * in which case the job is added to the tracker. Dry runs are never tracked.
   */
  public ConflictDetails checkForConflicts(CmdWorkCtx ctx, DbService target, DistCpCommand.DistCpCommandArgs args) {
    // The scan and the insertion in addToJobTracker share one lock, so two jobs that conflict
    // cannot both pass the check at the same moment and both get registered.
    synchronized (STARTING_JOBS) {
      if (args.dryRun) {
        return null;
      }

      // Scans the jobs of every entity manager, not just the caller's, and returns on the first
      // tracked job whose overlap with the new job is non-empty.
      for (List<DistCpState> starting : STARTING_JOBS.values()) {
        for (DistCpState state : starting) {
          Set<String> conflictSet = state.conflicts(target, args);
          if (!conflictSet.isEmpty()) {
            ConflictDetails cd = new ConflictDetails();
            cd.conflictingCommandId = state.commandId;
            cd.pathsInConflict = conflictSet;
            return cd;
          }
        }
      }
      // Reached only when no tracked job conflicts. The caller must still be holding the
      // STARTING_JOBS lock here, because addToJobTracker does not take it.
      addToJobTracker(ctx, target, args);
    }

    return null;
  }

  private void addToJobTracker(CmdWorkCtx ctx, DbService target, DistCpCommand.DistCpCommandArgs args) {
    DistCpState state = new DistCpState(ctx.getCommandId(), target, args);
    // The first job registered under an entity manager creates that manager's list and installs
    // the close handler. Later jobs under the same manager reuse the list, so the handler is
    // registered once per manager.
    List<DistCpState> starting = STARTING_JOBS.get(ctx.getCmfEM());
    if (starting == null) {
      starting = Lists.newArrayList();
      STARTING_JOBS.put(ctx.getCmfEM(), starting);

      // When the entity manager closes, its whole list is discarded, including jobs that were
      // never removed explicitly.
      ctx.getCmfEM().addCloseHandler(new CmfEntityManager.CmfEMEventHandler() {

        @Override
        public void handleCmfEmEvent(CmfEntityManager cmfEM) {
          synchronized (STARTING_JOBS) {
            STARTING_JOBS.remove(cmfEM);
          }
        }
      });
    }
    LOG.info("Added commandId {} to job tracker", ctx.getCommandId());
    starting.add(state);
  }

  /**
   * Removes every entry under this entity manager whose command id equals the given one. An
   * unknown manager or id leaves the map unchanged. commandId must be non-null, since equals is
   * called on it.
   */
  public void removeFromJobTracker(CmfEntityManager em, Long commandId) {
    synchronized (STARTING_JOBS) {
      List<DistCpState> starting = STARTING_JOBS.get(em);
      if (starting != null) {
        Iterator<DistCpState> i = starting.iterator();
        while (i.hasNext()) {
          DistCpState state = i.next();
          if (commandId.equals(state.getCommandId())) {
            LOG.info("Removed commandId {} from job tracker", state.getCommandId());
            i.remove();
          }
        }
      }
    }
  }

  class ConflictDetails {
    Long conflictingCommandId;
    Set<String> pathsInConflict;
  }

  @VisibleForTesting
  static class DistCpState {
    private final Long commandId;
    private final DbService service;
    private final String sourcePeer;
    private final String sourceCluster;
    private final String sourceService;
    private final DistCpCommand.DistCpCommandArgs args;

    /**
     * Source endpoints are captured once, at registration. For non-cloud args, a missing source
     * cluster or service defaults to the target's cluster name or the target's name. For example,
     * a null sourceCluster with a target in cluster "c1" is stored as "c1", so it matches a later
     * job that names "c1" explicitly.
     */
    DistCpState(Long commandId, DbService target, DistCpCommand.DistCpCommandArgs args) {
      this.commandId = commandId;
      this.service = Preconditions.checkNotNull(target);
      this.args = args;
      if (args.supportsCloud()) {
        DistCpCloudCommand.DistCpCloudCommandArgs distCpArgs = (DistCpCloudCommand.DistCpCloudCommandArgs) args;
        this.sourcePeer = distCpArgs.sourcePeer;
        this.sourceCluster = distCpArgs.sourceCluster;
        this.sourceService = distCpArgs.sourceService;
      } else {
        DistCpCommand.DistCpCommandArgs distCpArgs = args;
        this.sourceCluster = distCpArgs.sourceCluster != null ? distCpArgs.sourceCluster : target.getCluster().getName();
        this.sourceService = distCpArgs.sourceService != null ? distCpArgs.sourceService : target.getName();
        this.sourcePeer = distCpArgs.sourcePeer;
      }
    }

    public Long getCommandId() {
      return commandId;
    }

    /**
     * Returns the source paths shared by this job and the given one when both copy between
     * the same endpoints; otherwise an empty set.
     */
    public Set<String> conflicts(DbService target, DistCpCommand.DistCpCommandArgs thatArgs) {
      // Jobs writing to different target services never conflict. A cloud job and a non-cloud job
      // also never conflict, because neither of the branches below compares them.
      if (!service.equals(target)) {
        return ImmutableSet.of();
      } else if (thatArgs.supportsCloud()) {
        if (this.args.supportsCloud()) {
          DistCpCloudCommand.DistCpCloudCommandArgs thatCloudArgs = (DistCpCloudCommand.DistCpCloudCommandArgs) thatArgs;

          // Cloud jobs are only compared by their destination path
          if (Objects.equal(this.args.destinationPath, thatCloudArgs.destinationPath)) {
            // Both path lists become sets and Guava returns their intersection view. For example,
            // {/a,/b} against {/b,/c} yields {/b}, while disjoint lists yield an empty set, which
            // means no conflict.
            Set<String> thisSrcPaths = Sets.newHashSet(this.args.sourcePaths);
            Set<String> thatSrcPaths = Sets.newHashSet(thatArgs.sourcePaths);
            return Sets.intersection(thisSrcPaths, thatSrcPaths);
          }
        }
      } else if (!this.args.supportsCloud()) {
        DistCpCommand.DistCpCommandArgs thisDistCpArgs = this.args;
        DistCpCommand.DistCpCommandArgs thatDistCpArgs = thatArgs;
        // Applies the same defaulting as the constructor to the incoming job, so both sides are
        // compared in resolved form.
        String sourceCluster = thatDistCpArgs.sourceCluster != null ? thatDistCpArgs.sourceCluster : target.getCluster().getName();
        String sourceService = thatDistCpArgs.sourceService != null ? thatDistCpArgs.sourceService : target.getName();

        if (Objects.equal(this.sourcePeer, thatDistCpArgs.sourcePeer) &&
            Objects.equal(this.sourceCluster, sourceCluster) &&
            Objects.equal(this.sourceService, sourceService) &&
            Objects.equal(thisDistCpArgs.destinationPath, thatDistCpArgs.destinationPath)) {
          Set<String> thisSrcPaths = Sets.newHashSet(thisDistCpArgs.sourcePaths);
          Set<String> thatSrcPaths = Sets.newHashSet(thatDistCpArgs.sourcePaths);
          return Sets.intersection(thisSrcPaths, thatSrcPaths);
        }
      }

      return ImmutableSet.of();
    }
  }
}
