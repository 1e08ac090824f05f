/*
 * Endpoints for the YARN applications of one service: a filtered, paged listing over a time
 * window, a kill by application id, and the list of application attributes. The service name comes
 * from the {serviceName} segment of the enclosing path, since ServicesResourceV6 mounts this
 * resource under /{serviceName}/yarnApplications. The listing defaults to to=now, limit 100 and
 * offset 0.
 */
package com.wellerix.api.v6;

import com.wellerix.api.model.ApiYarnApplicationAttributeList;
import com.wellerix.api.model.ApiYarnApplicationResponse;
import com.wellerix.api.model.ApiYarnKillResponse;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("YarnApplicationsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface YarnApplicationsResource {

  /**
   * The applications that ran in the window, those matching the filter, paged by limit and
   * offset.
   */
  @GET
  @Path("/")
  ApiYarnApplicationResponse getYarnApplications(
      @PathParam("serviceName") String serviceName,
      @QueryParam("filter") @DefaultValue("") String filter,
      @QueryParam("from") String from,
      @QueryParam("to") @DefaultValue("now") String to,
      @QueryParam("limit") @DefaultValue("100") int limit,
      @QueryParam("offset") @DefaultValue("0") int offset);

  // Kill is a POST to /{applicationId}/kill and answers with an ApiYarnKillResponse rather than a
  // command.
  @POST
  @Path("/{applicationId}/kill")
  ApiYarnKillResponse killYarnApplication(
      @PathParam("serviceName") String serviceName,
      @PathParam("applicationId") String applicationId);

  // This endpoint takes no parameters, not even the service name.
  @GET
  @Path("/attributes")
  ApiYarnApplicationAttributeList getYarnApplicationAttributes();
}
