/*
 * Narrows the replications locator of the version 32 services resource so it returns the version
 * 33 replications resource. No other members are added.
 */
package com.wellerix.api.v33;

import com.wellerix.api.v32.ServicesResourceV32;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV33 extends ServicesResourceV32 {

  // Overrides the version 32 method with the same path and path parameter.
  @Path("/{serviceName}/replications")
  ReplicationsResourceV33 getReplicationsResource(@PathParam("serviceName") String serviceName);
}
