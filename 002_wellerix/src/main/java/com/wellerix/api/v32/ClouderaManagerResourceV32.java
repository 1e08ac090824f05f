/*
 * Extends the version 31 manager resource with two POST commands under /commands. Each takes a
 * JSON arguments body and returns an ApiCommand.
 */
package com.wellerix.api.v32;

import com.wellerix.api.model.ApiAddCustomCertsArguments;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiGenerateCmcaArguments;
import com.wellerix.api.v31.ClouderaManagerResourceV31;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV32 extends ClouderaManagerResourceV31 {

  // The unannotated parameter is the request entity, read from the JSON body.
  @POST
  @Path("/commands/generateCmca")
  ApiCommand generateCmca(ApiGenerateCmcaArguments arguments);

  // As with generateCmca, the arguments come from the request body and the result is an
  // ApiCommand.
  @POST
  @Path("/commands/addCustomCerts")
  ApiCommand addCustomCerts(ApiAddCustomCertsArguments arguments);
}
