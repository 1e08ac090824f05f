package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRelease;

import java.util.List;
import java.util.Set;

/**
 * The interface to the parcel relationship checker which will detect conflicts
 * between parcels which are not allowed to be activated simultaneously.
 */
public interface ParcelDependencyManager {
  /**
   * Details about the specific type of relationships that can exist.
   */
  enum RelationType {
    /**
     * Kinds of relation one parcel can declare toward another; only CONFLICTS is spelled out by
     * the interface's own description of conflict checking.
     */
    DEPENDS,
    CONFLICTS,
    REPLACES
  };

  /**
   * Only one specific parcel will be allowed to be activated on a cluster. Other
   * parcels that would conflict with this parcel will be returned.
   * @param cluster This data is used to determine other activated parcels
   * on the cluster
   * @param release This is the parcel that is attempting to be activated
   * @return The list of parcels that need to be deactivated to fulfill the
   * dependencies of the new parcel
   */
  List<DbRelease> getObsoletedReleases(DbCluster cluster, DbRelease release);

  /**
   * Throws an exception if any invalid relationship constraints would be
   * violated if an activation of the specified release were performed.
   * @param cluster The cluster data to use for checking
   * @param release The release to consider for activation
   */
  void validateDependenciesForActivation(DbCluster cluster, DbRelease release)
      throws ParcelRelationsException;

  /**
   * Throws an exception if any invalid relationship constraints exist
   * within the specified set of parcels.
   * @param cluster The cluster data to use for checking
   * @param releases The set of releases to check
   *
   * Note: The releases do not have to be activated
   */
  void validateDependencies(DbCluster cluster, Set<DbRelease> releases) throws
      ParcelRelationsException;

  /**
   * Returns a list of constraint violations, if compared with the specified
   * reference releases set.
   * @param rel The 'anchor' relation to compare others to
   * @param existingActivated The other releases to compare with 'rel'
   */
  List<ParcelRelationsException.Violation> checkRelations(DbRelease rel,
      Set<DbRelease> existingActivated);
}
