/*
 * Root of the version 8 tree: it narrows /clusters and /cm to their version 8 interfaces and adds
 * the /audits locator.
 */
package com.wellerix.api.v8;

import com.wellerix.api.v7.RootResourceV7;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV8 extends RootResourceV7 {

  @Path("/clusters")
  ClustersResourceV8 getClustersResource();

  @Path("/cm")
  ClouderaManagerResourceV8 getClouderaManagerResource();

  // Unlike the other two locators, this one is not inherited from version 7.
  @Path("/audits")
  AuditsResourceV8 getAuditsResource();
}
