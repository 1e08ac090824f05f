/*
 * Narrows only the /cm root locator to ClouderaManagerResourceV19; /clusters keeps the
 * ClustersResourceV18 type inherited from RootResourceV18.
 */
package com.wellerix.api.v19;

import com.wellerix.api.v18.RootResourceV18;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV19 extends RootResourceV18 {

  @Path("/cm")
  ClouderaManagerResourceV19 getClouderaManagerResource();
}
