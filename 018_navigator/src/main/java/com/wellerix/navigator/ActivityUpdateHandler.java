/*
 * Keeps one handler per MapReduce service name in a static map, created on first request by of(),
 * which loads that service's stored last poll time or falls back to the current time.
 * handleActivityUpdates upserts one DbActivityAudit row per delegation token id of each report and
 * queues rows whose parent changed in the inner ActivityRootFinder. It then links parents, sets
 * root pointers across the affected trees and stores the highest mod time seen as the new poll
 * time, all in one transaction. On failure it rolls back, discards queued parent changes and
 * rethrows, so the in-memory poll time advances only after a commit.
 */
package com.wellerix.navigator;

import com.wellerix.cmf.protocol.firehose.nozzle.AvroContextReportUtil;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.navigator.model.DbActivityAudit;
import com.wellerix.navigator.model.DbActivityLastPollTime;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.swing.tree.DefaultMutableTreeNode;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles polled activity updates for a single MapReduce service.
 */
class ActivityUpdateHandler {
  private static final Logger LOG =
    LoggerFactory.getLogger(ActivityUpdateHandler.class);

  private static final ThrottlingLogger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));
  /**
   * Read in seconds from a system property, default 3; persistPollTime accepts a poll time only if
   * it is at most this far ahead of the local clock.
   */
  private static final Duration CLOCK_DRIFT_TOLERANCE =
      Duration.standardSeconds(Long.getLong(
          "com.wellerix.navigator.ActivityUpdateHandler.CLOCK_DRIFT_TOLERANCE_SEC",
          3 // 3 seconds
      ));

  // Map from service name to its update handler. Handlers are never removed.
  private static final Map<String, ActivityUpdateHandler> handlerMap = Maps.newHashMap();

  private final EntityManagerFactory emf;
  private final String serviceName;
  private final ActivityRootFinder rootFinder;
  /**
   * Written only under this object's lock at the end of handleActivityUpdates, and read through
   * the synchronized getter as the lower bound of the next poll's mod-time filter.
   */
  private Instant lastPollTime;
  /**
   * True only when a row existed for this service at initialization; nothing here sets it later,
   * so without a stored row an unchanged poll time is still written on every batch.
   */
  private boolean lastPollTimeInitialized;

  /**
   * Get the update handler for the given monitored MapReduce service.
   * 
   * @param serviceName Monitored MapReduce service.
   * @param emf Entity manager factory for the navigator database.
   * 
   * @return Handler for the given service.
   */
  public static ActivityUpdateHandler of(String serviceName,
      EntityManagerFactory emf) {
    // Lookup, creation and insertion share the map lock, so concurrent callers for one service get
    // the same handler and its database read runs once per name; the emf given on later calls is
    // ignored.
    synchronized (handlerMap) {
      ActivityUpdateHandler handler = handlerMap.get(serviceName);
      if (handler == null) {
        handler = new ActivityUpdateHandler(serviceName, emf);
        handler.initialize();
        handlerMap.put(serviceName, handler);
      }
      return handler;
    }
  }

  protected ActivityUpdateHandler(String serviceName, EntityManagerFactory emf) {
    this.emf = emf;
    this.serviceName = serviceName;
    rootFinder = new ActivityRootFinder();
  }

  private void initialize() {
    NavigatorEntityManager gem = new NavigatorEntityManager(emf);
    try {
      gem.beginForRollbackAndReadonly();
      DbActivityLastPollTime dbLastPoll = gem.findLastPollTime(serviceName);
      lastPollTimeInitialized = dbLastPoll != null;
      // Without a stored row, polling starts at the current time, so activities modified earlier
      // are not requested unless they change again.
      lastPollTime = lastPollTimeInitialized ? dbLastPoll.getPollTime() : new Instant();
    } finally {
      gem.close();
    }
  }

  /**
   * Returns the maximum timestamp we've got, getting it from the most recent run
   * of activity poller.
   * 
   * @return the latest timestamp we've got.
   */
  public synchronized Instant getLastPollTime() {
    return lastPollTime;
  }

  /**
   * Given updates from a single poll, handle and process them appropriately.
   * Basic flow:
   *   - Upsert activity records for each 'new/updated' activity.
   *   - Find the parent/root of each new/updated activity, and construct the
   *     activity tree in memory.
   *   - Save the tree to DB.
   *   - Update the 'last poll time'
   * 
   * @param activities List of new/updated activities
   */
  public void handleActivityUpdates(List<AvroContextReport> activities) throws Exception {

    LOG.debug("{}: Processing {} activity updates", serviceName, activities.size());

    // Starting from the previous value means the poll time can only move forward; a batch with no
    // mod times, or only older ones, leaves it unchanged.
    Instant newPollTime = lastPollTime;

    NavigatorEntityManager gem = new NavigatorEntityManager(emf);
    try {
      gem.begin();

      for (AvroContextReport acr : activities) {
        Instant mtime = handleOneActivity(gem, acr);
        if (mtime != null && mtime.isAfter(newPollTime)) {
          newPollTime = mtime;
        }
      }

      // Runs once per batch after all reports are upserted, inside the same transaction, so tree
      // links commit or roll back together with the rows.
      rootFinder.computeAndPersist(gem);
      if (!persistPollTime(gem, newPollTime)) {
        // A refused update keeps the old offset in memory too, so the next poll asks again for
        // activities from that time on.
        newPollTime = lastPollTime;
      }

      gem.commit();
    } catch (Exception ex) {
      gem.rollback();
      // The queued entities belong to the rolled-back transaction, so they are dropped rather than
      // carried into the next batch.
      rootFinder.clearPending();
      THROTTLING_LOGGER.error("Failed to update activity info", ex);
      throw ex;
    } finally {
      gem.close();
    }

    synchronized (this) {
      lastPollTime = newPollTime;
    }
  }

  protected boolean persistPollTime(NavigatorEntityManager gem, Instant newPollTime) {
    Preconditions.checkNotNull(newPollTime);
    // Holds because the caller starts newPollTime at lastPollTime and only replaces it with later
    // mod times.
    Preconditions.checkState(!newPollTime.isBefore(lastPollTime));
    // Skips storing the same value again: a batch whose newest mod time equals the stored poll
    // time returns false and the row is left alone.
    if (newPollTime.equals(lastPollTime) && lastPollTimeInitialized) {
      return false;
    }
    // With the local clock at T, a poll time of T+2s passes because T+2s minus 3s is not after
    // now, while T+5s is refused and not stored.
    if (newPollTime.minus(CLOCK_DRIFT_TOLERANCE).isAfterNow()) {
      THROTTLING_LOGGER.error(
        "Detected activity update time in the future ({}). This could lead to missing activity information. "
            + "Please check your cluster NTP setting.", newPollTime.toString());
      return false;
    }
    LOG.debug("{}: Updating last poll time to {}", serviceName, newPollTime);
    gem.updateLastPollTime(serviceName, newPollTime);
    return true;
  }

  /**
   * Update info for a single activity. Returns the mod time of this activity (which
   * can be used as the next polling offset).
   * 
   * @param acr the activity to handle
   */
  private Instant handleOneActivity(NavigatorEntityManager gem, AvroContextReport acr) {
    // A report of another type is only logged and is still handled as an activity below.
    ContextType type = acr.getContext();
    if (type != ContextType.ACTIVITY) {
      THROTTLING_LOGGER.error("Likely bug in Activity Monitor. Got type=" + type);
    }

    String activityId = AvroContextReportUtil.getStringMetric(acr,
        MetricEnum.ID.getUniqueMetricId());
    LOG.trace("{}: Handling activity {}", serviceName, activityId);

    String parentId = AvroContextReportUtil.getStringMetric(acr,
        MetricEnum.PARENT_ID.getUniqueMetricId());
    String typeString = AvroContextReportUtil.getStringMetric(acr,
        MetricEnum.ACTIVITY_TYPE.getUniqueMetricId());
    String statusString = AvroContextReportUtil.getStringMetric(acr,
        MetricEnum.ACTIVITY_STATUS.getUniqueMetricId());
    String user = AvroContextReportUtil.getStringMetric(acr,
        MetricEnum.USER.getUniqueMetricId());
    String group = AvroContextReportUtil.getStringMetric(acr,
        MetricEnum.GROUP.getUniqueMetricId());
    String dtIds = AvroContextReportUtil.getStringMetric(acr,
        MetricEnum.DELEGATION_TOKEN_IDS.getUniqueMetricId());
    Instant activityStartTime = AvroContextReportUtil.getInstantMetric(acr,
        MetricEnum.START_TIME.getUniqueMetricId());
    // Falls back to the submit time when no start time is reported; if both are missing the check
    // in the loop throws and the whole batch rolls back.
    if (activityStartTime == null) {
      activityStartTime = AvroContextReportUtil.getInstantMetric(acr,
          MetricEnum.SUBMIT_TIME.getUniqueMetricId());
    }
    Instant activityFinishTime = AvroContextReportUtil.getInstantMetric(acr,
        MetricEnum.FINISH_TIME.getUniqueMetricId());
    Long hdfsRead = AvroContextReportUtil.getLongMetric(acr,
        MetricEnum.HDFS_READ.getUniqueMetricId());
    Long hdfsWrite = AvroContextReportUtil.getLongMetric(acr,
        MetricEnum.HDFS_WRITE.getUniqueMetricId());
    Instant modTime = AvroContextReportUtil.getInstantMetric(acr,
        MetricEnum.MOD_TIME.getUniqueMetricId());

    // One record per delegation token id.
    String[] dtIdList = dtIds == null ? new String[]{null} : dtIds.split(",");
    // Token ids "a,b" give two rows for the activity, one per id, while a missing metric gives a
    // single row with a null token id.
    for (String dtId : dtIdList) {
      // Stays null for a new row, so a new row that reports a parent is always queued, while one
      // with no parent is not.
      String oldParentId = null;
      DbActivityAudit activity = gem.findActivityByName(activityId, dtId);
      if (activity == null) {
        activity = new DbActivityAudit();
        activity.setActivityId(activityId);
        activity.setDelegationTokenId(dtId);
      } else {
        DbActivityAudit oldParent = activity.getParent();
        if (oldParent != null) {
          oldParentId = oldParent.getActivityId();
        }
      }
      Preconditions.checkNotNull(typeString);
      activity.setActivityType(typeString);
      activity.setServiceName(serviceName);
      // Metrics absent from this report keep the values already stored on an existing row instead
      // of clearing them.
      if (statusString != null) {
        activity.setStatus(statusString);
      }
      if (user != null) {
        activity.setUser(user);
      }
      if (group != null) {
        activity.setGroup(group);
      }
      Preconditions.checkNotNull(activityStartTime);
      activity.setBegin(activityStartTime);
      if (activityFinishTime != null) {
        activity.setEnd(activityFinishTime);
      }
      if (hdfsRead != null) {
        activity.setHdfsReadBytes(hdfsRead);
      }
      if (hdfsWrite != null) {
        activity.setHdfsWriteBytes(hdfsWrite);
      }

      gem.persistActivity(activity);

      // Only a change of parent queues the row, so repeated updates to an activity with an
      // unchanged parent do not rebuild its tree.
      if (!Objects.equal(oldParentId, parentId)) {
        rootFinder.addToComputation(activity, parentId);
      }
    }
    // May be null when the report has no mod time; the caller then leaves the poll time as it is.
    return modTime;
  }

  /**
   * Compute the tree relation of activities.
   */
  private class ActivityRootFinder {
    // Activities whose parents has changed.
    private final Map<DbActivityAudit, String> activitiesWithNewParents =
        Maps.newHashMap();

    public ActivityRootFinder() {
    }

    private synchronized void clearPending() {
      activitiesWithNewParents.clear();
    }

    public synchronized void addToComputation(DbActivityAudit activity, String parentId) {
      Preconditions.checkArgument(activity.getId() != null,
          "Persist the activity first");
      // Removing before putting means a second parent change for the same activity in one batch
      // replaces the queued parent id, so the last report wins.
      String oldValue = activitiesWithNewParents.remove(activity);
      if (oldValue != null) {
        LOG.debug("Found existing activity {} in map (parent {}). "
            + "Replacing with parent {}.", new Object[]{activity, oldValue, parentId});
      }
      activitiesWithNewParents.put(activity, parentId);
    }

    /**
     * Placeholder parent with no token id, taking the child's begin time and activity type,
     * persisted in the current transaction before it is used as a tree node.
     */
    private DbActivityAudit createDummyParent(NavigatorEntityManager gem,
        String parentActivityId, DbActivityAudit child) {
      // The parent does not exist in DB. Create a dummy one.
      DbActivityAudit parent = new DbActivityAudit();
      parent.setActivityId(parentActivityId);
      parent.setDelegationTokenId(null);
      parent.setServiceName(serviceName);
      parent.setBegin(child.getBegin());
      parent.setActivityType(child.getActivityType());
      gem.persistActivity(parent);
      return parent;
    }

    /**
     * Compute the dirty activities into in-memory trees, and persist them to DB.
     */
    public synchronized void computeAndPersist(NavigatorEntityManager gem) {
      // Iterate through dirty activities, and connect their trees.
      Map<Long, DefaultMutableTreeNode> nodesByActivityDbId = Maps.newHashMap();
      // Snapshot taken before the loop empties the map; it collects every row to be saved, and
      // root propagation adds more to it.
      Set<DbActivityAudit> dirtyActivities =
          Sets.newHashSet(activitiesWithNewParents.keySet());
      Iterator<Map.Entry<DbActivityAudit, String>> itor =
          activitiesWithNewParents.entrySet().iterator();

      while (itor.hasNext()) {
        Map.Entry<DbActivityAudit, String> entry = itor.next();
        DbActivityAudit activity = entry.getKey();
        DbActivityAudit parent;
        String parentActivityId = entry.getValue();
        if (parentActivityId == null) {
          // No parent.
          parent = null;
        } else {
          parent = gem.findNonLeafActivityByName(parentActivityId);
          if (parent == null) {
            THROTTLING_LOGGER.warn(
                String.format("Cannot find the parent of activity %s, %s, in the DB.",
                    activity, parentActivityId));
            // A missing parent is replaced by a placeholder row rather than dropping the link, so
            // the child still joins a tree.
            parent = createDummyParent(gem, parentActivityId, activity);
          }
        }
        // Build in-memory trees.
        DefaultMutableTreeNode node = getOrCreateNode(nodesByActivityDbId, activity);
        if (parent != null) {
          DefaultMutableTreeNode parentNode = getOrCreateNode(nodesByActivityDbId, parent);
          // Nodes are keyed by database id, so an activity seen both as child and as parent shares
          // one node; add moves the node away from any earlier in-memory parent.
          parentNode.add(node);
        }

        // This stored parent link is what propagateRoot later climbs to find the real root.
        activity.setParent(parent);

        // Add existing descendants.
        pullInDescendants(nodesByActivityDbId, node);

        // This entry is finished.
        itor.remove();
      }

      // Find roots and propagate
      for (DefaultMutableTreeNode node : nodesByActivityDbId.values()) {
        if (node.getParent() != null) {
          continue;
        }
        // The node is a root of a tree. Propagate the root to the descendants.
        propagateRoot(node, dirtyActivities);
      }

      // Persist updates
      for (DbActivityAudit act : dirtyActivities) {
        gem.persistActivity(act);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Persisting dirty activity: {}", act.toString());
        }
      }
      dirtyActivities.clear();
    }

    private synchronized DefaultMutableTreeNode getOrCreateNode(
        Map<Long, DefaultMutableTreeNode> nodesByActivityDbId,
        DbActivityAudit activity) {
      DefaultMutableTreeNode node = nodesByActivityDbId.get(activity.getId());
      if (node == null) {
        node = new DefaultMutableTreeNode(activity);
        nodesByActivityDbId.put(activity.getId(), node);
      }
      return node;
    }

    private synchronized void pullInDescendants(
        Map<Long, DefaultMutableTreeNode> nodesByActivityDbId,
        DefaultMutableTreeNode parent) {
      // Walks the stored children of the activity, so a re-parented subtree brings all its
      // existing descendants along and they receive the new root.
      for (DbActivityAudit child :
        ((DbActivityAudit) parent.getUserObject()).getChildren()) {
        DefaultMutableTreeNode childNode =
            getOrCreateNode(nodesByActivityDbId, child);
        parent.add(childNode);
        // Recursively pull in children's descendants. This is necessary
        // because new nodes are added on the fly during the iteration
        // of map entries.
        pullInDescendants(nodesByActivityDbId, childNode);
      }
    }

    private synchronized void propagateRoot(DefaultMutableTreeNode rootNode,
        Set<DbActivityAudit> dirtyActivities) {
      DbActivityAudit rootActivity = (DbActivityAudit) rootNode.getUserObject();
      // Walk stored parents up to the real root of the tree.
      while (rootActivity.getParent() != null) {
        // Example: a stored chain A to B and a batch that puts C under B give an in-memory top
        // node B; this walk climbs to A, so B and C get A as root.
        rootActivity = rootActivity.getParent();
      }
      // The top activity of a tree must not carry a root, so a stale one is cleared and the row
      // marked for saving.
      if (rootActivity.getRoot() != null) {
        rootActivity.setRoot(null);
        dirtyActivities.add(rootActivity);
      }
      // Should not have set a root before.
      Preconditions.checkState(rootActivity.getRoot() == null,
          String.format("Root activity %s should not set its own root",
              rootActivity.getActivityId()));
      Preconditions.checkState(rootActivity.getParent() == null,
          String.format("Root activity %s should not set its own parent",
              rootActivity.getActivityId()));
      Enumeration children = rootNode.depthFirstEnumeration();
      while (children.hasMoreElements()) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();
        DbActivityAudit activity = (DbActivityAudit) node.getUserObject();
        // Skips the root itself and nodes already pointing at this root, so only rows whose root
        // really changes are marked dirty.
        if (activity.equals(rootActivity)
            || activity.getRoot() != null
                && rootActivity.equals(activity.getRoot())) {
          continue;
        }
        dirtyActivities.add(activity);

        // Set root
        activity.setRoot(rootActivity);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Update root: '{}' has root '{}'",
              activity.getActivityId(), rootActivity.getActivityId());
        }
      }
    }
  };
}
