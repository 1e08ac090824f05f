/*
 * Version 33 root. It redeclares the clusters locator so that the chain of root, clusters,
 * services and replications yields version 33 types at each step.
 */
package com.wellerix.api.v33;

import com.wellerix.api.v32.RootResourceV32;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV33 extends RootResourceV32 {

  @Path("/clusters")
  ClustersResourceV33 getClustersResource();
}
