/*
 * Extends RolesResourceV11 with POST /{roleName}/commands/impalaDiagnostics, which takes an
 * ApiImpalaRoleDiagnosticsArgs JSON body and returns an ApiCommand.
 */
package com.wellerix.api.v31;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiImpalaRoleDiagnosticsArgs;
import com.wellerix.api.v11.RolesResourceV11;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RolesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RolesResourceV31 extends RolesResourceV11 {

  // The args body is the only entity, and roleName comes from the path.
  @POST
  @Path("/{roleName}/commands/impalaDiagnostics")
  ApiCommand impalaDiagnostics(
      @PathParam("roleName") String roleName,
      ApiImpalaRoleDiagnosticsArgs args);
}
