/*
 * Overrides the /cm, /clusters and /hosts locators of RootResourceV30 with V31 return types. Those
 * paths now serve ClouderaManagerResourceV31, ClustersResourceV31 and HostsResourceV31, while
 * other paths keep their V30 types.
 */
package com.wellerix.api.v31;

import com.wellerix.api.v30.RootResourceV30;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV31 extends RootResourceV30 {

  @Path("/cm")
  ClouderaManagerResourceV31 getClouderaManagerResource();

  @Path("/clusters")
  ClustersResourceV31 getClustersResource();

  @Path("/hosts")
  HostsResourceV31 getHostsResource();
}
