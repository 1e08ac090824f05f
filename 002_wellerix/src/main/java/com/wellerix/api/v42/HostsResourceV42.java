/*
 * Adds one GET to the version 41 hosts interface that returns the components on a host.
 */
package com.wellerix.api.v42;

import com.wellerix.api.model.ApiComponentInfo;
import com.wellerix.api.v41.HostsResourceV41;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.Collection;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("HostsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface HostsResourceV42 extends HostsResourceV41 {

  // Returns a Collection of ApiComponentInfo rather than a list wrapper type like the other
  // listings.
  @GET
  @Path("/{hostId}/hostComponents")
  Collection<ApiComponentInfo> getHostComponents(@PathParam("hostId") String hostId);
}
