/*
 * Entry point of API version 43, which only narrows the /clusters locator's return type to the
 * version 43 clusters interface.
 */
package com.wellerix.api.v43;

import com.wellerix.api.v42.RootResourceV42;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV43 extends RootResourceV42 {

  @Override
  @Path("/clusters")
  ClustersResourceV43 getClustersResource();
}
