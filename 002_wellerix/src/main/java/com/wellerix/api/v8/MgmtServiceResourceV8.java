/*
 * Narrows the two locators of the management service so that /roles and /roleCommands lead to
 * their version 8 interfaces.
 */
package com.wellerix.api.v8;

import com.wellerix.api.v6.MgmtServiceResourceV6;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("MgmtServiceResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface MgmtServiceResourceV8 extends MgmtServiceResourceV6 {

  // Has no HTTP method, so JAX-RS resolves the rest of the path on the returned interface.
  @Path("/roles")
  MgmtRolesResourceV8 getRolesResource();

  @Path("/roleCommands")
  MgmtRoleCommandsResourceV8 getMgmtRoleCommandsResource();
}
