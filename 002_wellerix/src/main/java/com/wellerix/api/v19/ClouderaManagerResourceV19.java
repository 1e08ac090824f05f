/*
 * Adds one manager-level POST that recommissions the listed hosts and takes them out of
 * maintenance mode, with a type query parameter that selects the recommission variant.
 */
package com.wellerix.api.v19;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiHostRecommissionType;
import com.wellerix.api.v18.ClouderaManagerResourceV18;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV19 extends ClouderaManagerResourceV18 {

  // type is converted from its query string to ApiHostRecommissionType; since no default is
  // declared, it is null when omitted.
  @POST
  @Path("/commands/hostsRecommissionAndExitMaintenanceMode")
  ApiCommand hostsRecommissionAndExitMaintenanceModeCommand(
      ApiHostNameList hostNameList,
      @QueryParam("type") ApiHostRecommissionType type);
}
