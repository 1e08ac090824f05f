/*
 * Extends RootResourceV19 with locators that map top-level paths to V30 resource types. /clusters,
 * /cm and /hosts go to their V30 versions. /users, /authRoles, /authRoleMetadatas and
 * /externalUserMappings go to the user and role management resources.
 */
package com.wellerix.api.v30;

import com.wellerix.api.v19.RootResourceV19;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV30 extends RootResourceV19 {

  @Path("/clusters")
  ClustersResourceV30 getClustersResource();

  @Path("/cm")
  ClouderaManagerResourceV30 getClouderaManagerResource();

  @Path("/users")
  UsersResourceV30 getUsersResource();

  @Path("/authRoles")
  AuthRolesResourceV30 getAuthRolesResource();

  @Path("/authRoleMetadatas")
  AuthRoleMetadatasResourceV30 getAuthRoleMetadatasResource();

  @Path("/externalUserMappings")
  ExternalUserMappingsResourceV30 getExternalUserMappingsResource();

  // RootResourceV31 overrides this locator to return HostsResourceV31.
  @Path("/hosts")
  HostsResourceV30 getHostsResource();
}
