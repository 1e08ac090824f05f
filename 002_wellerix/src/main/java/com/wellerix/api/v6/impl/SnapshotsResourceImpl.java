/*
 * Exposes snapshot operations for one cluster and service over JSON: HBase snapshots, snapshot
 * policies and their history, and HDFS snapshots and snapshottable directories. Every endpoint
 * builds a fresh snapshot manager from the DAO factory using the stored cluster and service names,
 * then forwards its arguments and returns the manager's result. HBase snapshot create, update,
 * delete, restore and clone run inside a block synchronized on one static lock, so they are
 * serialized across all instances in the JVM. That lock is handed out only by
 * getHBaseSnapshotCmdLock, which first requires that no entity manager session is open. Reads,
 * policy calls and HDFS calls take no lock.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.internal.ApiHdfsRestoreSnapshotArgs;
import com.wellerix.api.internal.ApiHdfsSnapshottableDirectoryStatus;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.model.ApiHdfsSnapshot;
import com.wellerix.api.model.ApiSnapshotCommandList;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.api.model.ApiSnapshotPolicyList;
import com.wellerix.api.v6.SnapshotsResource;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class SnapshotsResourceImpl implements SnapshotsResource {
  private static final String PARAM_SNAPSHOT_NAME = "snapshotName";
  private static final String PARAM_TABLE_NAME = "tableName";
  private static final String PARAM_STORAGE = "storage";
  private static final String PARAM_CREATION_TIME = "creationTime";
  private static final String PARAM_STORAGE_LOCATION = "storageLocation";

  /**
   * Base segment for the HBase endpoints; it is protected, so code outside this class can reuse
   * it.
   */
  protected static final String PATH_HBASE = "hbase";
  private static final String PATH_HBASE_SNAPSHOT =
      PATH_HBASE + "/{" + PARAM_SNAPSHOT_NAME + "}";

  /**
   * Base segment for the HDFS endpoints, for example "hdfs/restore" or "hdfs/rootDir".
   */
  private static final String PATH_HDFS = "hdfs";

  // Serializes HBase snapshot commands.
  private static Object hbaseSnapshotCmdLock = new Object();

  /**
   * Set once by the constructor and passed unchanged to each new snapshot manager, so one instance
   * always targets the same cluster and service.
   */
  protected final DAOFactory daoFactory;
  protected final String clusterName;
  protected final String serviceName;

  /**
   * Leaves all three fields null, so calling any endpoint on an instance built this way throws
   * NullPointerException at daoFactory.
   */
  protected SnapshotsResourceImpl() {
    this(null, null, null);
  }

  public SnapshotsResourceImpl(DAOFactory daoFactory,
                               String clusterName,
                               String serviceName) {
    this.daoFactory = daoFactory;
    this.clusterName = clusterName;
    this.serviceName = serviceName;
  }

  @Override
  @RolesAllowed("AUTH_BDR_ADMIN")
  @Path(PATH_HBASE)
  @POST
  public ApiCommand createHBaseSnapshot(ApiHBaseSnapshot snapshot) {
    // The lock is taken before the manager is created, so concurrent HBase snapshot commands run
    // one at a time even when they target different clusters or services. If an entity manager
    // session is open, this line throws IllegalStateException before any work starts.
    synchronized (getHBaseSnapshotCmdLock()) {
      return daoFactory.newSnapshotManager(clusterName, serviceName).
          createHBaseSnapshot(snapshot);
    }
  }

  @Override
  @Path(PATH_HBASE)
  @GET
  public List<ApiHBaseSnapshot> getHBaseSnapshots(@QueryParam(PARAM_TABLE_NAME) String tableName,
      @QueryParam(PARAM_STORAGE) ApiHBaseSnapshot.Storage storage,
      @QueryParam(PARAM_STORAGE_LOCATION) String storageLocation) {
    // Listing takes no lock, and null query parameters are passed to the manager as null.
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        getHBaseSnapshots(tableName, storage, storageLocation);
  }

  @Override
  @RolesAllowed("AUTH_BDR_ADMIN")
  @Path(PATH_HBASE_SNAPSHOT)
  @PUT
  public ApiHBaseSnapshot updateHBaseSnapshot(
      ApiHBaseSnapshot snapshot,
      @QueryParam(PARAM_STORAGE) ApiHBaseSnapshot.Storage storage) {
    // Update waits on the same lock as create, delete, restore and clone, so it cannot interleave
    // with them.
    synchronized (getHBaseSnapshotCmdLock()) {
      return daoFactory.newSnapshotManager(clusterName, serviceName).
          updateHBaseSnapshot(snapshot, storage);
    }
  }

  @Override
  @RolesAllowed("AUTH_BDR_ADMIN")
  @Path(PATH_HBASE_SNAPSHOT)
  @DELETE
  public ApiCommand deleteHBaseSnapshot(
      @PathParam(PARAM_SNAPSHOT_NAME) String snapshotName,
      @QueryParam(PARAM_STORAGE) ApiHBaseSnapshot.Storage storage,
      @QueryParam(PARAM_CREATION_TIME) Long creationTime,
      @QueryParam(PARAM_STORAGE_LOCATION) String storageLocation) {
    // creationTime arrives as epoch milliseconds, and an omitted parameter is passed on as a null
    // Date; for example, 0 becomes the Date at the epoch.
    synchronized (getHBaseSnapshotCmdLock()) {
      return daoFactory.newSnapshotManager(clusterName, serviceName).
        deleteHBaseSnapshot(snapshotName, storage,
            creationTime == null ? null : new Date(creationTime), storageLocation);
    }
  }

  @Override
  @RolesAllowed("AUTH_BDR_ADMIN")
  @Path(PATH_HBASE_SNAPSHOT + "/restore")
  @POST
  public ApiCommand restoreHBaseSnapshot(@PathParam(PARAM_SNAPSHOT_NAME) String snapshotName,
      @QueryParam(PARAM_STORAGE) ApiHBaseSnapshot.Storage storage,
      @QueryParam(PARAM_CREATION_TIME) Long creationTime,
      @QueryParam(PARAM_STORAGE_LOCATION) String storageLocation) {
    // Uses the same lock and the same null-preserving conversion of creationTime as delete.
    synchronized (getHBaseSnapshotCmdLock()) {
      return daoFactory.newSnapshotManager(clusterName, serviceName).
          restoreHBaseSnapshot(snapshotName, storage,
              creationTime == null ? null : new Date(creationTime), storageLocation);
    }
  }

  @Override
  @RolesAllowed("AUTH_BDR_ADMIN")
  @Path(PATH_HBASE_SNAPSHOT + "/clone")
  @POST
  public ApiCommand cloneHBaseSnapshot(@PathParam(PARAM_SNAPSHOT_NAME) String snapshotName,
      @QueryParam(PARAM_STORAGE) ApiHBaseSnapshot.Storage storage,
      @QueryParam(PARAM_CREATION_TIME) Long creationTime,
      @QueryParam(PARAM_TABLE_NAME) String tableName,
      @QueryParam(PARAM_STORAGE_LOCATION) String storageLocation) {
    // Also converts creationTime the same way and forwards tableName and storageLocation
    // unchanged, all while holding the shared HBase lock.
    synchronized (getHBaseSnapshotCmdLock()) {
      return daoFactory.newSnapshotManager(clusterName, serviceName).
          cloneHBaseSnapshot(snapshotName, storage,
              creationTime == null ? null : new Date(creationTime), tableName, storageLocation);
    }
  }

  /**
   * Policy operations are forwarded directly and take no lock, so they can run concurrently with
   * HBase snapshot commands.
   */
  @Override
  @RolesAllowed("AUTH_BDR_ADMIN")
  public ApiSnapshotPolicyList createPolicies(ApiSnapshotPolicyList policies) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        createPolicies(policies);
  }

  @Override
  public ApiSnapshotPolicyList readPolicies(DataView scope) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        readPolicies(scope);
  }

  @Override
  public ApiSnapshotPolicy readPolicy(String policyName, DataView scope) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        readPolicy(policyName, scope);
  }

  @Override
  @RolesAllowed("AUTH_BDR_ADMIN")
  public ApiSnapshotPolicy updatePolicy(String policyName, ApiSnapshotPolicy policy) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        updatePolicy(policyName, policy);
  }

  @Override
  @RolesAllowed("AUTH_BDR_ADMIN")
  public ApiSnapshotPolicy deletePolicy(String policyName) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
      deletePolicy(policyName);
  }

  /**
   * limit and offset are forwarded without any range check here.
   */
  @Override
  public ApiSnapshotCommandList readHistory(String policyName, int limit, int offset, DataView view) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        readHistory(policyName, limit, offset, view);
  }

  /**
   * The HDFS endpoints take no lock. Their "path" query parameter is written as a literal, not as
   * one of the constants above.
   */
  @Override
  @Path(PATH_HDFS)
  @GET
  public List<ApiHdfsSnapshot> listHdfsSnapshots(@QueryParam("path") String path) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        listHdfsSnapshots(path);
  }

  @Override
  @Path(PATH_HDFS + "/rootDir")
  @GET
  public ApiHdfsSnapshottableDirectoryStatus getHdfsSnapshotRootDir(
      @QueryParam("path") String path) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        getSnapshotRootDir(path);
  }

  @Override
  @Path(PATH_HDFS + "/snapshottableDirListing")
  @GET
  public List<ApiHdfsSnapshottableDirectoryStatus> getHdfsSnapshottableDirListing() {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        getSnapshottableDirListing();
  }

  @Override
  @Path(PATH_HDFS + "/enable")
  @POST
  public ApiCommand enableHdfsDir(@QueryParam("path") String path) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        enableHdfsSnapshottableDir(path);
  }

  @Override
  @Path(PATH_HDFS + "/disable")
  @POST
  public ApiCommand disableHdfsDir(@QueryParam("path") String path) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        disableHdfsSnapshottableDir(path);
  }

  @Override
  @Path(PATH_HDFS)
  @RolesAllowed("AUTH_BDR_ADMIN")
  @POST
  public ApiCommand createHdfsSnapshot(ApiHdfsSnapshot snapshot) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        createHdfsSnapshot(snapshot);
  }

  /**
   * Deletion is a POST to "hdfs/delete" that carries the snapshot in the request body.
   */
  @Override
  @Path(PATH_HDFS + "/delete")
  @RolesAllowed("AUTH_BDR_ADMIN")
  @POST
  public ApiCommand deleteHdfsSnapshot(ApiHdfsSnapshot snapshot) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        deleteHdfsSnapshot(snapshot);
  }

  @Override
  @Path(PATH_HDFS + "/restore")
  @RolesAllowed("AUTH_BDR_ADMIN")
  @POST
  public ApiCommand restoreHdfsSnapshot(ApiHdfsRestoreSnapshotArgs args) {
    return daoFactory.newSnapshotManager(clusterName, serviceName).
        restoreHdfsSnapshot(args);
  }

  /**
   * The state check runs on every lock request, so a thread waiting for the lock holds no open
   * entity manager session; if a session is open, IllegalStateException is thrown instead of
   * returning the lock.
   */
  protected static Object getHBaseSnapshotCmdLock() {
    Preconditions.checkState(CmfEntityManager.currentCmfEntityManager() == null,
                             "No entity manager session should be open");
    return hbaseSnapshotCmdLock;
  }
}
