package com.wellerix.parcel;

import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseTask;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A component that downloads parcel files, managed by the Cloudera Manager
 * Server.
 */
public interface ParcelDownloader {

  /**
   * This reports progress for a single parcel download. getBytesDownloaded is measured against
   * getSize.
   */
  public static interface ParcelDownloadInfo {

    long getSize();

    long getBytesDownloaded();

    /**
     * Return download speed detail information.
     *
     * @return download speed detail information.
     */
    DownloadDetail getDetail();

    String getParcelName();

    Throwable getError();

    boolean isStopped();
  }

  /**
   * Listener interface for when new parcels have been downloaded.
   */
  public interface Listener {
    public void downloaded(String parcelName);
  }

  /**
   * Register the listener with the downloader. The listener will be called each
   * time a new parcel has been downloaded.
   *
   * @param listener
   */
  void addListener(Listener listener);

  /**
   * Return a snapshot of the parcels that are currently being downloaded.
   *
   * @return Map of parcel name to download info
   */
  Map<String, ParcelDownloadInfo> getDownloadingParcels();

  /**
   * Download the given parcel to the local parcel directory.
   *
   * @param em
   *          The {@link CmfEntityManager}
   * @param parcel
   *          The parcel to download.
   * @throws ParcelException
   *           if there was an error downloading.
   */
  void download(CmfEntityManager em, DbParcel parcel) throws ParcelException;

  /**
   * Stop downloading the parcel.
   *
   * @param em
   *          The {@link CmfEntityManager}.
   * @param parcelName
   *          The parcel name to stop downloading.
   * @throws ParcelException
   *           if there's no download running for the given parcel name.
   */
  void stopDownload(CmfEntityManager em, String parcelName)
      throws ParcelException;

  /**
   * Sync all the repo urls and return the list of parcels that were synced.
   */
  List<DbParcel> syncRemoteRepos(
      File localParcelRepo,
      CmfEntityManager em);

  /**
   * This is the same sync as syncRemoteRepos, packaged as a DatabaseTask so it can run with its
   * own entity manager.
   */
  DatabaseTask<List<DbParcel>> syncRemoteReposTask();

  /**
   * Sync the database with remote parcel repository configurations and verify
   * that they are valid.
   *
   * @param em
   *          The {@link CmfEntityManager} to use.
   * @return A list of status of each remote parcel repository configured.
   */
  List<ParcelRepositoryStatus> checkRemoteParcelRepositories(CmfEntityManager em);
}
