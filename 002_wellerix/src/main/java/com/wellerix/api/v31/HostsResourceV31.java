/*
 * Extends HostsResourceV30 with POST /{hostId}/commands/resetHostId, which reads the replacement
 * id from the newHostId query parameter. RootResourceV31 overrides getHostsResource to serve this
 * type at /hosts.
 */
package com.wellerix.api.v31;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v30.HostsResourceV30;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("HostsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface HostsResourceV31 extends HostsResourceV30 {

  // newHostId has no default, so omitting it passes null.
  @POST
  @Path("/{hostId}/commands/resetHostId")
  ApiCommand resetHostId(
      @PathParam("hostId") String hostId,
      @QueryParam("newHostId") String newHostId);
}
