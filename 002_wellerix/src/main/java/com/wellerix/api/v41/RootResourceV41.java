/*
 * Entry point of API version 41: its locators hand /clusters and /hosts to the version 41
 * interfaces, and route /tags, /cm and /controlPlanes to the objects they return.
 */
package com.wellerix.api.v41;

import com.wellerix.api.v40.RootResourceV40;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV41 extends RootResourceV40 {

  @Path("/clusters")
  ClustersResourceV41 getClustersResource();

  @Path("/hosts")
  HostsResourceV41 getHostsResource();

  @Path("/tags")
  TagsResourceV41 getTagsResource();

  @Path("/cm")
  ClouderaManagerResourceV41 getClouderaManagerResource();

  @Path("/controlPlanes")
  ControlPlanesResourceV41 getControlPlanesResource();
}
