/*
 * Adds to the V13 replications interface one POST that runs a copy listing and returns an
 * ApiCommand.
 */
package com.wellerix.api.v18;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v13.ReplicationsResourceV13;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ReplicationsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ReplicationsResourceV18 extends ReplicationsResourceV13 {

  // cmdArgs is a single raw string query parameter, not a body, and it is null when omitted.
  @POST
  @Path("/commands/runCopyListing")
  ApiCommand runCopyListing(@QueryParam("cmdArgs") String cmdArgs);
}
