/*
 * Extends HostsResourceV11 with one POST, /{hostId}/commands/generateHostCerts. It takes an
 * ApiGenerateHostCertsArguments JSON body and returns an ApiCommand. RootResourceV30 mounts this
 * type at /hosts.
 */
package com.wellerix.api.v30;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiGenerateHostCertsArguments;
import com.wellerix.api.v11.HostsResourceV11;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("HostsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface HostsResourceV30 extends HostsResourceV11 {

  // hostId is bound as a String path segment, not as a number.
  @POST
  @Path("/{hostId}/commands/generateHostCerts")
  ApiCommand generateHostCerts(
      @PathParam("hostId") String hostId,
      ApiGenerateHostCertsArguments args);
}
