/*
 * Extends the V1 manager interface with whole-deployment read and update, bulk host commands for
 * decommission, recommission and role start, and a /service locator that returns
 * MgmtServiceResourceV2. The three host commands share one shape: a JSON list of host names in and
 * an ApiCommand out.
 */
package com.wellerix.api.v2;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.v1.ClouderaManagerResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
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
public interface ClouderaManagerResourceV2 extends ClouderaManagerResource {

  // The view defaults to export here, unlike the summary default that the other view parameters
  // use.
  @GET
  @Path("/deployment")
  ApiDeployment getDeployment(@QueryParam("view") @DefaultValue("export") DataView dataView);

  // deleteCurrentDeployment is a Boolean, so omitting it gives null rather than false.
  @PUT
  @Path("/deployment")
  ApiDeployment updateDeployment(
      ApiDeployment deployment,
      @QueryParam("deleteCurrentDeployment") Boolean deleteCurrentDeployment);

  @POST
  @Path("/commands/hostsDecommission")
  ApiCommand hostsDecommissionCommand(ApiHostNameList hostNameList);

  @POST
  @Path("/commands/hostsRecommission")
  ApiCommand hostsRecommissionCommand(ApiHostNameList hostNameList);

  @POST
  @Path("/commands/hostsStartRoles")
  ApiCommand hostsStartRolesCommand(ApiHostNameList hostNameList);

  @Path("/service")
  MgmtServiceResourceV2 getMgmtServiceResource();
}
