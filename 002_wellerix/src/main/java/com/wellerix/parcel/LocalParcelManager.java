package com.wellerix.parcel;

import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.ParcelStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseTask;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

/**
 * API for working with the local parcel repository.
 */
public interface LocalParcelManager {

  // Parcel statuses in which a parcel may be deleted.
  static final EnumSet<ParcelStatus> DELETABLE_PARCEL_STATUSES =
      EnumSet.of(ParcelStatus.AVAILABLE, ParcelStatus.INVALID_HASH);

  /**
   * Retrieves the local parcels repository.
   * @return parcels repository
   * @throws ParcelException
   */
  File getParcelRepo()
      throws ParcelException;

  /**
   * Scans the parcel repository and retrieves what is available there
   * @param em entity manager used to persist parcel data.
   * @return list of available parcels
   * @throws ParcelException
   */
  List<DbParcel> scanRepo(CmfEntityManager em)
      throws ParcelException;

  /**
   * Get a task for scanning the local parcel repository.
   * @return A task that will scan the local repository and return a list of
   * {@link com.wellerix.cmf.model.DbParcel}
   */
  DatabaseTask<List<DbParcel>> scanRepoTask();

  /**
   * Deletes a local parcel.
   * @param em entity manager
   * @param parcel A parcel that resides in the local parcel directory.
   * @throws ParcelException
   */
  void deleteParcel(CmfEntityManager em, DbParcel parcel)
      throws ParcelException;

  /**
   * Given a DbParcel, returns a File object for access to the parcel file.
   * @return a File object for access to the parcel file
   * @throws ParcelException
   */
  File getParcelFile(DbParcel parcel) throws ParcelException;

}
