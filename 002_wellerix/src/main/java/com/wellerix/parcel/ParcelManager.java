package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.server.web.cmf.parcel.ParcelInventory;

import java.util.List;

/**
 * A component that manages parcels, managed by the Cloudera Manager Server.
 * 
 */
public interface ParcelManager {

  /**
   * Enqueues a parcel for download.
   * 
   * @param em a {@link CmfEntityManager} to use for queries/updates
   * @param product the product (e.g. "CDH")
   * @param version the version (e.g. "4.5.0")
   */
  public void downloadParcel(CmfEntityManager em, String product, String version);

  /**
   * Deletes a parcel from local disk, including its distribution files and any errors created during distribution.
   * 
   * @param em
   * @param product
   * @param version
   * @return the number of hosts from which the parcel content was deleted; possible reasons it is less than the number
   *         of hosts in the cluster include: delete on already deleted parcel, parcel activated on some host.
   * @throws ParcelException
   */
  public int deleteParcel(CmfEntityManager em, String product, String version) throws ParcelException;

  /**
   * Activates a parcel so it will be available to the service on next launch.
   * 
   * @param product the product (e.g. "CDH")
   * @param version the version (e.g. "4.5.0")
   * @throws ParcelRelationsException
   */
  public void activateParcel(CmfEntityManager em, DbCluster cluster, String product, String version, boolean force)
      throws ParcelRelationsException, ParcelException;

  /**
   * Activates a parcel so it will be available to the service on next launch.
   * 
   * @param product the product
   * @param version the version
   * @param removeOld whether to remove any activated parcels for the same product
   * @param restart whether to restart affected services
   */
  public void activateParcel(CmfEntityManager em, DbCluster cluster, String product, String version, boolean force,
      boolean removeOld, boolean restart)
      throws ParcelRelationsException, ParcelException;
  
  /**
   * Deactivates a parcel.
   * 
   * @param statusProduct the product (e.g. "CDH4")
   */
  public void deactivateParcel(CmfEntityManager entityManager, DbCluster cluster, String statusProduct)
      throws ParcelRelationsException, ParcelException;

  /**
   * Validate whether the selected parcel release is valid for the cluster to activate
   * based on release dependency rules.
   * 
   * @param release
   */
  public void validateDependenciesForActivation(DbCluster cluster, DbRelease release) throws ParcelRelationsException;

  /**
   * Distribute a parcel to all hosts in the cluster.
   * 
   * @param em a {@link CmfEntityManager} to use for queries/updates
   * @param cluster the cluster
   * @param product the product (e.g. "CDH")
   * @param version the version (e.g. "4.5.0")
   */
  public void distribute(CmfEntityManager em, DbCluster cluster, String product, String version) throws ParcelException;

  /**
   * Undistribute a parcel from all hosts in the cluster.
   * 
   * @param em a {@link CmfEntityManager} to use for queries/updates
   * @param cluster the cluster
   * @param product the product (e.g. "CDH")
   * @param version the version (e.g. "4.5.0")
   */
  public void undistribute(CmfEntityManager em, DbCluster cluster, String product, String version)
      throws ParcelException;

  /**
   * For every parcel selected by admin, download parcels that have not been downloaded locally, and retry distribution
   * for parcels failed to be distributed to all cluster hosts.
   * 
   * @param em
   * @throws ParcelException
   */
  public void autoDistribute(CmfEntityManager em) throws ParcelException;

  /**
   * Returns the {@link DatabaseTask} that automatically distributes parcels.
   * 
   * @return the {@link DatabaseTask} that automatically distributes parcels
   */
  DatabaseTask<Void> autoDistributeTask();

  /**
   * For every parcel, delete parcels that are present locally but not distributed.
   * 
   * @param em
   */
  public void autoCleanup(CmfEntityManager em);

  /**
   * Returns the {@link DatabaseTask} that cleans up old parcel files.
   * 
   * @return the {@link DatabaseTask} that cleans up old parcel files
   */
  public DatabaseTask<Void> autoCleanupTask();

  /**
   * Get the list of parcels, along with their states.
   * 
   * @param em
   * @return set of parcel states
   * @throws ParcelException
   */
  public ParcelInventory getParcelInventory(CmfEntityManager em) throws ParcelException;

  /**
   * Get the list of parcels along with their status in given cluster.
   * 
   * @param em
   * @param cluster
   * @return the {@link ClusterParcelStatus} of the cluster.
   * @throws ParcelException
   */
  public ClusterParcelStatus getParcelStatus(CmfEntityManager em, DbCluster cluster) throws ParcelException;

  /**
   * Cancel the given parcel.
   * 
   * @param em
   * @param cluster
   * @param product
   * @param parcelVersion
   * @throws ParcelException
   */
  public void cancel(CmfEntityManager em, DbCluster cluster, String product, String parcelVersion)
      throws ParcelException;

  /**
   * Add a remote repositories url.
   * 
   * @param em
   * @param url
   */
  boolean addRemoteRepo(CmfEntityManager em, String url);

  /**
   * Remove a remote repositories url.
   * 
   * @param em
   * @param url
   * @return true if removed
   */
  boolean removeRemoteRepo(CmfEntityManager em, String url);

  /**
   * Return a list of remote repositories.
   * 
   * @param em
   * @return A list of remote repositories.
   */
  List<String> getRemoteRepos(CmfEntityManager em);

  /**
   * Sync the database with remote parcel repositories.
   * 
   * @param em
   * @return A list of database parcels.
   * @throws ParcelException
   */
  public List<DbParcel> syncRemoteRepos(CmfEntityManager em) throws ParcelException;

  /**
   * Get the detailed information for restarting services.
   * 
   * @param em
   * @param cluster
   * @param product
   * @param version
   * @return Information about services required to restart for parcel {product,version}.
   */
  ParcelRestartInfo computeRestartInfo(
      CmfEntityManager em, DbCluster cluster, String product, String version);

  /**
   * Returns a {@link DatabaseTask} to sync the database of repo parcels with remote repositories.
   * 
   * @return the {@link DatabaseTask} which syncs all parcels
   */
  DatabaseTask<List<DbParcel>> syncAllReposTask();

}
