/*
 * Lets a single host be read with a caller-chosen data view, on top of the V10 hosts resource.
 */
package com.wellerix.api.v11;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.v10.HostsResourceV10;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("HostsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface HostsResourceV11 extends HostsResourceV10 {

  // hostId comes from the path. When the view query parameter is absent, JAX-RS converts the
  // default string summary into a DataView, so callers get the summary form unless they ask
  // otherwise.
  @GET
  @Path("/{hostId}")
  ApiHost readHost(
      @PathParam("hostId") String hostId,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);
}
