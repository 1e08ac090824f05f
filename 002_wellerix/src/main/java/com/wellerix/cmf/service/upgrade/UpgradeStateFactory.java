package com.wellerix.cmf.service.upgrade;

/**
 * Manages upgrade states for upgrade sessions. Callers can always retrieve 
 * the currently active upgrade session, using
 * {@link #getSession()}.
 * 
 * Callers must retain a reference to an existing session, if they are consuming
 * or producing data as part of the upgrade. Old references to a data from an 
 * invalid upgrade session cannot be recovered.
 * 
 * Note that upgrade sessions associate data to a clusterId, but the 
 * association is invalidated when the upgrade session is destroyed. A new upgrade
 * session for the same cluster will not be able to access data from the old 
 * session, even if it happens to have the same clusterId.
 * 
 * See {@link com.wellerix.cmf.service.upgrade.UpgradeStateManager} for more
 * usage guidelines.
 * 
 * Use {@link UpgradeStateFactoryCommands} to create flow commands to invoke
 * {@link #createSession(java.lang.Long)} and {@link #destroySession(java.lang.Long)}.
 */
public interface UpgradeStateFactory extends UpgradeStateManager {

  /**
   * Creates a new upgrade session uniquely associated with the clusterId.
   * This method is not idempotent. The caller must ensure that the session
   * is created successfully only once.
   * 
   * @param clusterId the clusterID
   * @throws IllegalStateException if an upgrade session already exists.
   *          It may be an older but unfinished upgrade
   *          session. If this is the case, that older 
   *          session must be reopened or destroyed.
   */
  void createSession(Long clusterId);

  /**
   * Destroys the upgrade session for the clusterId.
   * <p>
   * All partial state generated during the session will be discarded.
   * Any existing reference to the older session (for this clusterID) are
   * invalidated.
   * <p>
   * This method is only meant to be called after the cluster upgrade is 
   * totally complete.
   * 
   * @param clusterId the clusterID
   * @throws IllegalArgumentException if clusterId does not match the ID of the
   *          current upgrade session
   * @throws IllegalStateException if not within an upgrade session
   */
  void destroySession(Long clusterId);

  /**
   * Reopens the unfinished upgrade session stored for the clusterId.
   *
   * @param clusterId the clusterID
   * @throws IllegalStateException if no stored session matches the clusterId,
   *          or if an open session has a different ID
   */
  void reopenSession(Long clusterId);

  /**
   * Indicates whether an upgrade session is currently in progress for any
   * cluster.
   * This method is meant to used to protect against overlapping upgrades.
   *
   * @return true if there is at least one unfinished upgrade session
   */
  boolean hasAnyUnfinishedUpgradeSession();

  /**
   * Indicates whether an upgrade session for this clusterId is in-progress.
   *
   * @param clusterId the clusterID
   *
   * @return true if an upgrade session for the clusterId has not been
   *    removed by {@link #destroySession(java.lang.Long)}.
   */
  boolean hasUpgradeSession(Long clusterId);


  /**
   * Called by cluster-delete in order to remove any upgrade state associated with 
   * the cluster. It is a no-op if there is no state. Does not throw an exception
   * even if an upgrade session for this clusterId exists.
   * 
   * It is meant to be used as an extension of _deleteCluster_, specifically to
   * remove any dynamic data that is not captured by Hibernate-persisted entities.
   * 
   * @param clusterId the clusterID
   */
  void onClusterDeleted(Long clusterId);
}
