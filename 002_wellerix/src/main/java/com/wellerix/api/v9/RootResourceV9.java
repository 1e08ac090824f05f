/*
 * Narrows the /clusters locator to the version 9 clusters interface and otherwise keeps the
 * version 8 root unchanged.
 */
package com.wellerix.api.v9;

import com.wellerix.api.v8.RootResourceV8;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV9 extends RootResourceV8 {

  @Path("/clusters")
  ClustersResourceV9 getClustersResource();
}
