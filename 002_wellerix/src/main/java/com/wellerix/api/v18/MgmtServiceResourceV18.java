/*
 * Extends the V8 management-service interface with service-wide commands that enter and leave
 * maintenance mode. It narrows the /roles locator to MgmtRolesResourceV18, where the same pair of
 * commands exists per role.
 */
package com.wellerix.api.v18;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v8.MgmtServiceResourceV8;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("MgmtServiceResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface MgmtServiceResourceV18 extends MgmtServiceResourceV8 {

  @Path("/roles")
  MgmtRolesResourceV18 getRolesResource();

  // Takes no parameters and acts on the management service as a whole.
  @POST
  @Path("/commands/enterMaintenanceMode")
  ApiCommand enterMaintenanceMode();

  @POST
  @Path("/commands/exitMaintenanceMode")
  ApiCommand exitMaintenanceMode();
}
