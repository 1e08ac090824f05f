/*
 * Adds to the version 2 roles resource a locator for the process of one role, which
 * ProcessResourceV4 serves.
 */
package com.wellerix.api.v4;

import com.wellerix.api.v2.RolesResourceV2;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RolesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RolesResourceV4 extends RolesResourceV2 {

  // The role name from the path selects the role whose process is served.
  @Path("/{roleName}/process")
  ProcessResourceV4 getProcessesResource(@PathParam("roleName") String roleName);
}
