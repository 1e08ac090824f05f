/*
 * V12 entry point that narrows only the /cm and /clusters locators, to the V12 template import and
 * export interfaces. Hosts, audits and the other paths keep their V11 or earlier types.
 */
package com.wellerix.api.v12;

import com.wellerix.api.v11.RootResourceV11;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV12 extends RootResourceV11 {

  @Path("/cm")
  ClouderaManagerResourceV12 getClouderaManagerResource();

  @Path("/clusters")
  ClustersResourceV12 getClustersResource();
}
