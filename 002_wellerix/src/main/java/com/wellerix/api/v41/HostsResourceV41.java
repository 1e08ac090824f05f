/*
 * Adds tag endpoints to the version 40 hosts interface: read a page of a host's tags, add tags and
 * delete tags, each keyed by the host id in the path.
 */
package com.wellerix.api.v41;

import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.v40.HostsResourceV40;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("HostsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface HostsResourceV41 extends HostsResourceV40 {

  // The path segment is named hostId but binds to the parameter hostname; paging defaults to
  // offset 0 and limit 100 when omitted.
  @GET
  @Path("/{hostId}/tags")
  List<ApiEntityTag> readTags(
      @PathParam("hostId") String hostname,
      @QueryParam("offset") @DefaultValue("0") int offset,
      @QueryParam("limit") @DefaultValue("100") int limit);

  @DELETE
  @Path("/{hostId}/tags")
  List<ApiEntityTag> deleteTags(@PathParam("hostId") String hostname, List<ApiEntityTag> tags);

  @POST
  @Path("/{hostId}/tags")
  List<ApiEntityTag> addTags(@PathParam("hostId") String hostname, List<ApiEntityTag> tags);
}
