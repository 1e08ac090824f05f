package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.internal.ApiHdfsRestoreSnapshotArgs;
import com.wellerix.api.internal.ApiHdfsSnapshottableDirectoryStatus;
import com.wellerix.api.model.ApiAdhocSnapshot;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.model.ApiHBaseSnapshot.Storage;
import com.wellerix.api.model.ApiHdfsSnapshot;
import com.wellerix.api.model.ApiSnapshotCommandList;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.api.model.ApiSnapshotPolicyList;

import java.util.Date;
import java.util.List;

/**
 * Snapshot operations within a service. 
 * 
 * This API provides the following services:
 * 1. HBase Snapshot services
 * 2. Snapshot Policy Services
 * 3. HDFS Snapshot services
 *
 */
public interface SnapshotManagerDao {
  /**
   * Create an HBase snapshot.
   * 
   * This API is NOT recommended for non-admin accounts.
   * 
   * @param snapshot the snapshot to be created.
   * @return information about the ApiCommand to create a snapshot. Non-null.
   */
  public ApiCommand createHBaseSnapshot(
      ApiHBaseSnapshot snapshot);

  /**
   * Create an HBase snapshot.
   * 
   * This API is recommended for admin accounts.
   * 
   * @param snapshot the snapshot to be created.
   * @param clusterName the name of the cluster the snapshot will be created inside. If NULL, then this is ignored.
   * @param hbaseService the name of the hbase service the command will run against. If NULL, then this is ignored
   * @param timeout the timeout for this command (if applicable). This overrides the system provided timeout. If this negative or NULL, then this is ignored.
   * @return information about the ApiCommand to create a snapshot. Non-null.
   */
  public ApiCommand createHBaseSnapshot(
      ApiHBaseSnapshot snapshot, String clusterName, String hbaseService, Integer timeout);
  
  /**
   * List all HBase snapshots inside a cluster.
   * 
   * The storage option is applied to only the manual snapshots. In other words, if UNMANAGED is 
   * requested then all the manual snapshots are listed.
   * 
   * The view can be set to either SUMMARY or FULL. There is no difference between them right now.
   * 
   * NOTE: This API returns all snapshots.
   * 
   * @param clusterName The name of the cluster to list the snapshots in. Can be NULL.
   * @param storage the type of snapshots to list. Can be NULL.
   * @param view the view to provide the result in. Can be NULL.
   * @return the list of snapshots. Non-null. Can be empty when there are no snapshots.
   */
  public List<ApiHBaseSnapshot> getHBaseSnapshots(String clusterName,
                                                  Storage storage,
                                                  String view);
  
  /**
   * Update the policy and expiration credentials for an existing snapshot.
   * 
   * The snapshot creation time must be non-null.
   * 
   * The name and clusterName parmameters of the snapshot are ignored and cannot be changed.
   * The serviceName can be changed if the snapshot is not active.
   * The view can be changed at the end.
   * 
   * When the snapshot is managed, then only the expiration time can be changed.
   * When the snapshot is unmanaged, then only the snapshot policy can be changed.
   * When the snapshot is adhoc, nothing can be changed and the call is ignored.
   * 
   * Note: The storage argument is irrelevant when the creation time is non-null. 
   *       It can be managed/unmanaged/adhoc.
   *       
   * @param snapshot the snapshot to be changed.
   * @param storage is it a managed/unmanaged/adhoc snapshot? Can be NULL.
   * @return information about the modified snapshot after the update is complete. Non-null.
   */
  public ApiHBaseSnapshot updateHBaseSnapshot(ApiHBaseSnapshot snapshot,
                                              Storage storage);
  
  /**
   * Delete an existing snapshot.
   * 
   * The storage option must be non-null.
   * The creation time needs to be provided when the type is UNMANAGED.
   * 
   * NOTE: If the snapshot is in the current active document then this call is ignored.
   * 
   * @param clusterName The name of the cluster to list the snapshots in. Can be NULL.
   * @param storage the type of snapshots to delete. Non-null.
   * @param creationTime the creation time of the snapshot to delete. Can be null when the storage is non-unmanaged.
   * @param snapshotName the name of the snapshot to delete. Non-null.
   * @return information about the ApiCommand to delete a snapshot. Non-null.
   */
  public ApiCommand deleteHBaseSnapshot(String clusterName,
                                        Storage storage,
                                        Date creationTime,
                                        String snapshotName);
  
  /**
   * Restores the named snapshot. 
   * 
   * The storage option must be non-null.
   * The creation time needs to be provided when the type is UNMANAGED.
   * 
   * 
   * @param clusterName The name of the cluster to list the snapshots in. Can be NULL.
   * @param storage the type of snapshots to restore. Non-null.
   * @param creationTime the creation time of the snapshot to restore. Can be null when the storage is non-unmanaged.
   * @param snapshotName the name of the snapshot to restore. Non-null.
   * @return information about the ApiCommand to restore a snapshot. Non-null.
   */
  public ApiCommand restoreHBaseSnapshot(String clusterName, 
                                         Storage storage,
                                         Date creationTime,
                                         String snapshotName);
  
  /**
   * Creates a clone from the snapshot.
   * 
   * The storage category must be non-null.
   * The creation time needs to be provided when the type is UNMANAGED.
   * 
   * 
   * @param clusterName The name of the cluster to list the snapshots in. Can be NULL.
   * @param storage the type of snapshots to delete. Non-null.
   * @param creationTime the creation time of the snapshot to delete. Can be null when the storage is non-unmanaged.
   * @param snapshotName the name of the snapshot to delete. Non-null.
   * @param tableName NULL for default. 
   * @return information about the ApiCommand to clone a snapshot. Non-null.
   */
  public ApiCommand cloneHBaseSnapshot(String clusterName,
                                       Storage storage,
                                       Date creationTime,
                                       String snapshotName,
                                       String tableName);
  
  
  // ---------------------------------------------------------------------------------------------------
  // POLICIES 
  
  /**
   * Create a list of new policies in the current cluster.
   * 
   * @param policies the list of policies to create. 
   * @return the list of newly created policies (with any updated services/properties). Non-null.
   */
  public ApiSnapshotPolicyList createPolicies(ApiSnapshotPolicyList policies);
  
  /**
   * Reads all the policies in the current cluster and returns them.
   * 
   * The view can be set to either SUMMARY or FULL.
   * 
   * @param view where to set the storage object. Can be NULL. When NULL then a SUMMARY object is returned.
   * @return the list of policies in the current cluster. Non-null.
   */
  public ApiSnapshotPolicyList readPolicies(final DataView view);
  
  /**
   * Reads a specific policy inside the current cluster.
   * 
   * The view can be set to either SUMMARY or FULL.
   * @param policyName the name of the policy to return. NULL is incorrect.
   * @param view where to set the storage object. Can be NULL. When NULL then a SUMMARY object is returned.
   * @return the requested policy. Null if the policy could not be found.
   */
  public ApiSnapshotPolicy readPolicy(final String policyName, final DataView view);
  
  /**
   * Update the policy in the current cluster. The name of the specified policy cannot be changed and 
   * is ignored.
   * 
   * @param policyName the name of the policy to return. NULL is incorrect.
   * @param policy the policy to create/update in the current cluster.
   * @return the created policy. Could have updated properties that were not set by the user.
   */
  public ApiSnapshotPolicy updatePolicy(final String policyName, final ApiSnapshotPolicy policy);
  
  /**
   * Delete a specific policy from the current cluster.
   * 
   * @param policyName the name of the policy to delete. NULL is incorrect.
   * @return the policy that was deleted.
   */
  public ApiSnapshotPolicy deletePolicy(final String policyName);
  
  /**
   * Read the policy execution history. If nothing is specified then all of them are returned.
   * 
   * @param policyName   the name of the policy to get the history of. Can be NULL.
   * @param offset       the offset to get the list of data from. Non-negative.
   * @param limit        the maximum number of items to return. Non-negative.
   * @param view         Whether to materialize the entire contents or not. Can be NULL. When NULL then a SUMMARY object is returned.
   * @return the list of snapshot commands. Non-null.
   */
  public ApiSnapshotCommandList readHistory(final String policyName,
                                            final int offset, final int limit, final DataView view);
  
  
  // ---------------------------------------------------------------------------------------------------
  // HDFS SNAPSHOTS 
  
  /***
   * List the HDFS snapshots in the provided path. This can only be performed on a directory that captured
   * snapshots. If only one HDFS service exists then it is used by default to provide the snapshots. In 
   * cases where it is ambiguous, a warning is displayed.
   * 
   * ------------------------------------------------
   * DIR:   /user/hdfs/                - Exception DIR is not snapshottable
   * DIR:   /user/hdfs/.snapshot/dfs-service/20130917-1500.snapshot
   *        /user/hdfs/.snapshot/dfs-service/20130917-1530.snapshot
   *        /user/hdfs/.snapshot/dfs-service/20120820-0800.snapshot
   *        
   * DIR:   /user/example/diff/         - Exception DIR is not snapshottable    
   * DIR:   /user/example/.snapshot/inbox-import/20130917-1535.snapshot
   *        /user/example/.snapshot/inbox-import/20130917-0000.snapshot
   * DIR:   /user/example/diff.snapshot - Exception DIR is not snapshottable
   *   
   * FILE:  /user/hdfs/.snapshot/dfs-service/20130917-1500.snapshot/part-r00000
   * ------------------------------------------------
   * 
   * @param path     a directory that is enabled for snapshots (can be NULL to list all HDFS snapshots in the current
   *                 cluster). This can be the actual path in the current cluster or a path is a .snapshot that is 
   *                 placed in the root of a snapshottable directly.s
   * @return the list of HDFS snapshot paths from the provided directory. A different service will need to be
   *         provided to run it against a different one.
   */
  public List<ApiHdfsSnapshot> listHdfsSnapshots(final String path);  
  
  /***
   * Get the .snapshot root directory (if one has been enabled) or it's closest parent. Returns null if none is enabled.
   * This API only returns the current snapshottable dir. 
   * 
   * ------------------------------------------------
   * 
   * DIR: /user/example/del/fool/fools/dir
   * PARENT: /user/example/del/fool/fools  
   * 
   * 
   * ... if snapshots are enabled for fools dir when an API call for the above is made then the result
   *     returned is ...
   *     
   *     PARENT:                                                     /user/example/del/fool/fools
   *     SNAPSHOTTABLE_DIR: /user/example/del/fool/fools/.snapshot
   *        
   * ... if neither was enabled but the parent was enabled before ...
   *  
   *     PARENT:                                                    /user/example/del/fool/fools  
   *     
   *     
   * ... if neither was enabled but the parent/grand parent was enabled before then exception would be raised.
   * 
   *     NOT FOUND
   * 
   * ------------------------------------------------
   * 
   * DIR:           /user/example/data/set/dir
   * SNAPSHOTTABLE_DIR: /user/example/data/set/dir/.snapshot        
   * 
   * ------------------------------------------------
   * 
   * @param  path    a directory that is enabled for snapshots. Can be NULL.
   * @return the status of the snapshottable directory.
   */
  public ApiHdfsSnapshottableDirectoryStatus  getSnapshotRootDir(final String path); 
  
  /**
   * Lists the snapshottable directories; the method takes no path or service argument.
   */
  public List<ApiHdfsSnapshottableDirectoryStatus>  getSnapshottableDirListing();
  
  /***
   * Create a snapshottable directory from the specified path. This could be subject to name length limitation as
   * well. 
   * 
   * @param path        the path to be converted to a HDFS snapshottable directory. If null then only the first
   *                    available HDFS service is used.
   * @return the snapshottable command. Returns immediately after it is submitted.
   */
  public ApiCommand enableHdfsSnapshottableDir(final String path);    
  
  /***
   * Disable snapshottable directory from the requested path.
   * 
   * @param path        the path to be disabled from being a HDFS snapshottable directory. If null then only 
   *                    the first available HDFS service is used.
   * @return the snapshottable command. Returns immediately after it is submitted.
   */
  public ApiCommand disableHdfsSnapshottableDir(final String path);    

  /***
   * Create a snapshot.
   * 
   * @param snapshot  the snapshot to create.
   * @return      the object, reporting the creation.
   */
  public ApiCommand    createHdfsSnapshot(final ApiHdfsSnapshot snapshot);
  
  /***
   * Delete a snapshot.
   * 
   * @param snapshot  the snapshot to delete.
   * @return      the object, reporting the deletion.
   */
  public ApiCommand    deleteHdfsSnapshot(final ApiHdfsSnapshot snapshot);  
  
  /***
   * Restore/Recover a snapshot.
   * 
   * The path is optional. If it not passed then basePath is used as base from which to recover.
   * If both of them are missing then the currently recorded active document is restored. 
   * 
   * The restore option is executed only when the path is set in the current active document.
   * 
   * The restore option should by default fail if the snapshot has an older name with the new name 
   * already present. 
   * 
   * @param args   the snapshot details and restore options
   * @return       the command corresponding to the result.
   */
  public ApiCommand restoreHdfsSnapshot(final ApiHdfsRestoreSnapshotArgs args);
  
  
  // ---------------------------------------------------------------------------------------------------
  // ADHOC FUNCTIONS
  
  /***
   * Create a snapshot, get it's status, get a list of them and delete it.
   * 
   * @param args   the snapshot arguments
   * @return  the command corresponding to the result.
   */
  public ApiCommand adhoc(final ApiAdhocSnapshot args);
}
