/*
 * Extends MgmtServiceResourceV2 with one sub-resource locator. Requests under /roleConfigGroups
 * are handed to a MgmtRoleConfigGroupsResource, which serves the rest of the path.
 */
package com.wellerix.api.v3;

import com.wellerix.api.v2.MgmtServiceResourceV2;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("MgmtServiceResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface MgmtServiceResourceV3 extends MgmtServiceResourceV2 {

  @Path("/roleConfigGroups")
  MgmtRoleConfigGroupsResource getRoleConfigGroupsResource();
}
