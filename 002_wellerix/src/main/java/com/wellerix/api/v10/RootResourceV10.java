/*
 * Entry point of the V10 tree. Its three locators narrow clusters, hosts and audits to their V10
 * interfaces, while every other path keeps its V9 declaration through inheritance.
 */
package com.wellerix.api.v10;

import com.wellerix.api.v9.RootResourceV9;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV10 extends RootResourceV9 {

  @Path("/clusters")
  ClustersResourceV10 getClustersResource();

  @Path("/hosts")
  HostsResourceV10 getHostsResource();

  @Path("/audits")
  AuditsResourceV10 getAuditsResource();
}
