/*
 * Extends the version 41 services interface with HDFS file creation and copy, and HBase
 * replication setup commands. It also adds locators for the version 42 replications and snapshots
 * resources, all keyed by the service name in the path.
 */
package com.wellerix.api.v42;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseReplicationSetupCommandArgs;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.v41.ServicesResourceV41;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV42 extends ServicesResourceV41 {

  @Path("/{serviceName}/replications")
  ReplicationsResourceV42 getReplicationsResource(@PathParam("serviceName") String serviceName);

  // Overrides both media types: the request body is read as raw bytes into payload, and the answer
  // is plain text rather than JSON.
  @POST
  @Path("/{serviceName}/hdfsFile")
  @Produces(MediaType.TEXT_PLAIN)
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  String createHdfsFile(
      @PathParam("serviceName") String serviceName,
      @QueryParam("path") String path,
      byte[] payload);

  // Both paths are query parameters, while the destination service reference comes as the JSON
  // body.
  @POST
  @Path("/{serviceName}/commands/copyHdfsFile")
  ApiCommand copyHdfsFile(
      @PathParam("serviceName") String serviceName,
      @QueryParam("sourcePath") String sourcePath,
      @QueryParam("destinationPath") String destinationPath,
      ApiServiceRef destinationServiceRef);

  @Path("/{serviceName}/snapshots")
  SnapshotsResource42 getSnapshotsResource(@PathParam("serviceName") String serviceName);

  // Every argument but the service name is a query parameter with no default, so omitted ones
  // arrive as null.
  @POST
  @Path("/{serviceName}/commands/hbaseReplicationSetupAdmin")
  ApiCommand hbaseReplicationSetupAdmin(
      @PathParam("serviceName") String serviceName,
      @QueryParam("op") String op,
      @QueryParam("user") String user,
      @QueryParam("path") String path,
      @QueryParam("cmPeerDefinitionName") String cmPeerDefinitionName);

  @POST
  @Path("/{serviceName}/commands/hbaseReplicationSetup")
  ApiCommand hbaseReplicationSetup(
      @PathParam("serviceName") String serviceName,
      ApiHBaseReplicationSetupCommandArgs args);
}
