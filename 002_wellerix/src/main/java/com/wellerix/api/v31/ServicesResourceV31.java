/*
 * Adds to the version 30 services resource a roles locator, keyed by service name, whose return
 * type is the version 31 roles resource, all exchanged as JSON.
 */
package com.wellerix.api.v31;

import com.wellerix.api.v30.ServicesResourceV30;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV31 extends ServicesResourceV30 {

  // It has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator.
  @Path("/{serviceName}/roles")
  RolesResourceV31 getRolesResource(@PathParam("serviceName") String serviceName);
}
