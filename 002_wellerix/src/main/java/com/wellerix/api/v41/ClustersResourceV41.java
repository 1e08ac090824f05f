/*
 * Extends the version 40 clusters interface with tag management on a cluster (paged read, add,
 * delete), a TLS status check and disable command, and Ozone S3 gateway details. It also adds a
 * locator for the version 41 services resource.
 */
package com.wellerix.api.v41;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiOzoneS3GatewayInfo;
import com.wellerix.api.v40.ClustersResourceV40;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV41 extends ClustersResourceV40 {

  // Sub-resource locator with no HTTP method: matching of any request under
  // /{clusterName}/services continues on the returned object.
  @Path("/{clusterName}/services")
  ServicesResourceV41 getServicesResource(@PathParam("clusterName") String clusterName);

  // offset and limit default to 0 and 100 when the query omits them, so a bare GET is read as
  // offset 0, limit 100.
  @GET
  @Path("/{clusterName}/tags")
  List<ApiEntityTag> readTags(
      @PathParam("clusterName") String clusterName,
      @QueryParam("offset") @DefaultValue("0") int offset,
      @QueryParam("limit") @DefaultValue("100") int limit);

  // DELETE with a request body: the tags to remove come as the JSON list, not as query parameters.
  @DELETE
  @Path("/{clusterName}/tags")
  List<ApiEntityTag> deleteTags(
      @PathParam("clusterName") String clusterName,
      List<ApiEntityTag> tags);

  @POST
  @Path("/{clusterName}/tags")
  List<ApiEntityTag> addTags(@PathParam("clusterName") String clusterName, List<ApiEntityTag> tags);

  @GET
  @Path("/{clusterName}/tlsEnabled")
  boolean isTlsEnabled(@PathParam("clusterName") String clusterName);

  @POST
  @Path("/{clusterName}/commands/disableTls")
  ApiCommand disableTls(@PathParam("clusterName") String clusterName);

  @GET
  @Path("/{clusterName}/ozoneS3GatewayInfo")
  ApiOzoneS3GatewayInfo getOzoneS3GatewayInfo(
      @PathParam("clusterName") String clusterName,
      @QueryParam("bucketName") String bucketName);
}
