/*
 * Adds config updates, a shutdown readiness check and a recommission-with-start command to the V14
 * manager-level endpoints.
 */
package com.wellerix.api.v15;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiShutdownReadiness;
import com.wellerix.api.v14.ClouderaManagerResourceV14;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV15 extends ClouderaManagerResourceV14 {

  // The config list is the JSON body. message is an optional query string and is null if absent.
  @PUT
  @Path("/config")
  ApiConfigList updateConfig(ApiConfigList config, @QueryParam("message") String message);

  // clientLastActivityTime arrives as a raw string with no default, so how it is parsed is left to
  // the implementation.
  @GET
  @Path("/shutdownReadiness")
  ApiShutdownReadiness getShutdownReadiness(
      @QueryParam("clientLastActivityTime") String clientLastActivityTime);

  // Host names are sent as an ApiHostNameList body, and an ApiCommand is returned.
  @POST
  @Path("/commands/hostsRecommissionWithStart")
  ApiCommand hostsRecommissionWithStartCommand(ApiHostNameList hostNameList);
}
