package com.wellerix.api.cdp;

import com.wellerix.api.model.ApiRemoteDataContext;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Remote data contexts: what a workload cluster needs to reach the shared services (endpoints
 * and their configuration) of a data context.
 */
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ResourceCdp {

  /**
   * Returns the remote data context with the given id.
   */
  @GET
  @Path("/remoteContext/{uuid}")
  public ApiRemoteDataContext getRemoteContext(@PathParam("uuid") String uuid);

  /**
   * Returns the remote data context that the given cluster serves.
   */
  @GET
  @Path("/remoteContext/byCluster/{clusterName}")
  public ApiRemoteDataContext getRemoteContextByCluster(
      @PathParam("clusterName") String clusterName);

  /**
   * Creates or replaces a remote data context and returns it as stored.
   */
  @POST
  @Path("/remoteContext")
  public ApiRemoteDataContext postRemoteContext(ApiRemoteDataContext apiRemoteDataContext);
}
