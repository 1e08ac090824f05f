/*
 * Snapshot endpoints below a service, in three groups: HBase snapshots under hbase, snapshot
 * policies with their run history under /policies, and HDFS snapshots and snapshottable
 * directories under hdfs. HBase snapshots are addressed by name plus storage, creation time and
 * storage location query parameters. HDFS operations take a path query parameter or a JSON body.
 * HBase create, delete, restore and clone, and every HDFS change, answer with an ApiCommand, while
 * policy changes return policies.
 */
package com.wellerix.api.v6;

import com.wellerix.api.DataView;
import com.wellerix.api.internal.ApiHdfsRestoreSnapshotArgs;
import com.wellerix.api.internal.ApiHdfsSnapshottableDirectoryStatus;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.model.ApiHdfsSnapshot;
import com.wellerix.api.model.ApiSnapshotCommandList;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.api.model.ApiSnapshotPolicyList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("SnapshotsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface SnapshotsResource {

  @Path("hbase")
  @POST
  ApiCommand createHBaseSnapshot(ApiHBaseSnapshot snapshot);

  // Every filter is optional, and an absent query parameter arrives as null. JAX-RS converts the
  // text of storage into the ApiHBaseSnapshot.Storage type.
  @Path("hbase")
  @GET
  List<ApiHBaseSnapshot> getHBaseSnapshots(
      @QueryParam("tableName") String tableName,
      @QueryParam("storage") ApiHBaseSnapshot.Storage storage,
      @QueryParam("storageLocation") String storageLocation);

  @Path("hbase/{snapshotName}")
  @PUT
  ApiHBaseSnapshot updateHBaseSnapshot(
      ApiHBaseSnapshot snapshot,
      @QueryParam("storage") ApiHBaseSnapshot.Storage storage);

  // Delete, restore and clone all identify the snapshot by the same four values: the name from the
  // path, plus storage, creationTime and storageLocation from the query. creationTime is a Long,
  // so it may be absent.
  @Path("hbase/{snapshotName}")
  @DELETE
  ApiCommand deleteHBaseSnapshot(
      @PathParam("snapshotName") String snapshotName,
      @QueryParam("storage") ApiHBaseSnapshot.Storage storage,
      @QueryParam("creationTime") Long creationTime,
      @QueryParam("storageLocation") String storageLocation);

  @Path("hbase/{snapshotName}/restore")
  @POST
  ApiCommand restoreHBaseSnapshot(
      @PathParam("snapshotName") String snapshotName,
      @QueryParam("storage") ApiHBaseSnapshot.Storage storage,
      @QueryParam("creationTime") Long creationTime,
      @QueryParam("storageLocation") String storageLocation);

  // Clone takes a tableName query parameter on top of those four.
  @Path("hbase/{snapshotName}/clone")
  @POST
  ApiCommand cloneHBaseSnapshot(
      @PathParam("snapshotName") String snapshotName,
      @QueryParam("storage") ApiHBaseSnapshot.Storage storage,
      @QueryParam("creationTime") Long creationTime,
      @QueryParam("tableName") String tableName,
      @QueryParam("storageLocation") String storageLocation);

  @POST
  @Path("/policies")
  ApiSnapshotPolicyList createPolicies(ApiSnapshotPolicyList policies);

  // Without a view parameter, policies are read in the summary view.
  @GET
  @Path("/policies")
  ApiSnapshotPolicyList readPolicies(@QueryParam("view") @DefaultValue("summary") DataView scope);

  @GET
  @Path("/policies/{policyName}")
  ApiSnapshotPolicy readPolicy(
      @PathParam("policyName") String policyName,
      @QueryParam("view") @DefaultValue("summary") DataView scope);

  @PUT
  @Path("/policies/{policyName}")
  ApiSnapshotPolicy updatePolicy(
      @PathParam("policyName") String policyName,
      ApiSnapshotPolicy policy);

  @DELETE
  @Path("/policies/{policyName}")
  ApiSnapshotPolicy deletePolicy(@PathParam("policyName") String policyName);

  // History is paged and defaults to limit 100, offset 0 and the summary view.
  @GET
  @Path("/policies/{policyName}/history")
  ApiSnapshotCommandList readHistory(
      @PathParam("policyName") String policyName,
      @QueryParam("limit") @DefaultValue("100") int limit,
      @QueryParam("offset") @DefaultValue("0") int offset,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  @Path("hdfs")
  @GET
  List<ApiHdfsSnapshot> listHdfsSnapshots(@QueryParam("path") String path);

  @Path("hdfs/rootDir")
  @GET
  ApiHdfsSnapshottableDirectoryStatus getHdfsSnapshotRootDir(@QueryParam("path") String path);

  @Path("hdfs/snapshottableDirListing")
  @GET
  List<ApiHdfsSnapshottableDirectoryStatus> getHdfsSnapshottableDirListing();

  // Enabling and disabling snapshots on a directory are POSTs with no body, naming the directory
  // in the path query parameter.
  @Path("hdfs/enable")
  @POST
  ApiCommand enableHdfsDir(@QueryParam("path") String path);

  @Path("hdfs/disable")
  @POST
  ApiCommand disableHdfsDir(@QueryParam("path") String path);

  @Path("hdfs")
  @POST
  ApiCommand createHdfsSnapshot(ApiHdfsSnapshot snapshot);

  // Deletion is a POST to hdfs/delete with the snapshot as the body, rather than a DELETE on hdfs.
  @Path("hdfs/delete")
  @POST
  ApiCommand deleteHdfsSnapshot(ApiHdfsSnapshot snapshot);

  // Restore reads its arguments from a JSON body of the internal type ApiHdfsRestoreSnapshotArgs.
  @Path("hdfs/restore")
  @POST
  ApiCommand restoreHdfsSnapshot(ApiHdfsRestoreSnapshotArgs args);
}
