/*
 * Adds three tag endpoints to the version 31 roles interface, keyed by role name: a paged read, an
 * add by POST and a delete by DELETE. Both writes take the tag list as the JSON body.
 */
package com.wellerix.api.v41;

import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.v31.RolesResourceV31;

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

@ResourceGroup("RolesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RolesResourceV41 extends RolesResourceV31 {

  @GET
  @Path("/{roleName}/tags")
  List<ApiEntityTag> readTags(
      @PathParam("roleName") String roleName,
      @QueryParam("offset") @DefaultValue("0") int offset,
      @QueryParam("limit") @DefaultValue("100") int limit);

  // Both writes return a list of ApiEntityTag; the DELETE carries the tags to remove in its body.
  @DELETE
  @Path("/{roleName}/tags")
  List<ApiEntityTag> deleteTags(@PathParam("roleName") String roleName, List<ApiEntityTag> tags);

  @POST
  @Path("/{roleName}/tags")
  List<ApiEntityTag> addTags(@PathParam("roleName") String roleName, List<ApiEntityTag> tags);
}
