/*
 * Adds to the version 31 services resource a replications locator, keyed by service name, that
 * returns the version 32 replications resource.
 */
package com.wellerix.api.v32;

import com.wellerix.api.v31.ServicesResourceV31;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV32 extends ServicesResourceV31 {

  // The {serviceName} segment is passed in, and requests under /replications go to the returned
  // resource.
  @Path("/{serviceName}/replications")
  ReplicationsResourceV32 getReplicationsResource(@PathParam("serviceName") String serviceName);
}
