/*
 * Extends ClouderaManagerResourceV30 with a locator for the auth service at /authService. It also
 * adds two POST commands, hostsPerfInspector and clustersPerfInspector, each taking its own args
 * type as JSON. RootResourceV31 overrides getClouderaManagerResource so /cm returns this type.
 */
package com.wellerix.api.v31;

import com.wellerix.api.model.ApiClustersPerfInspectorArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostsPerfInspectorArgs;
import com.wellerix.api.v30.ClouderaManagerResourceV30;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV31 extends ClouderaManagerResourceV30 {

  @Path("/authService")
  AuthServiceResource getAuthServiceResource();

  @POST
  @Path("/commands/hostsPerfInspector")
  ApiCommand hostsPerfInspectorCommand(ApiHostsPerfInspectorArgs args);

  @POST
  @Path("/commands/clustersPerfInspector")
  ApiCommand clustersPerfInspectorCommand(ApiClustersPerfInspectorArgs args);
}
