/*
 * Narrows the /service locator to the V18 management-service interface and adds a
 * credentials-deletion POST that takes a mode query parameter.
 */
package com.wellerix.api.v18;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v17.ClouderaManagerResourceV17;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV18 extends ClouderaManagerResourceV17 {

  @Path("/service")
  MgmtServiceResourceV18 getMgmtServiceResource();

  // Overloads the no-argument deleteCredentialsCommand inherited from ClouderaManagerResourceV17
  // on the same path; mode is a raw string and is null when omitted.
  @POST
  @Path("/commands/deleteCredentials")
  ApiCommand deleteCredentialsCommand(@QueryParam("mode") String mode);
}
