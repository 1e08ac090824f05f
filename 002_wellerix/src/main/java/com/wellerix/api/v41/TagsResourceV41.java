/*
 * Lists tags across entities, either all of them or those with one tag name. Each answer is an
 * ApiTagToEntitiesList paged by offset and limit, which default to 0 and 100.
 */
package com.wellerix.api.v41;

import com.wellerix.api.model.ApiTagToEntitiesList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("TagsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface TagsResourceV41 {

  @GET
  @Path("/")
  ApiTagToEntitiesList getTags(
      @QueryParam("offset") @DefaultValue("0") int offset,
      @QueryParam("limit") @DefaultValue("100") int limit);

  // The tag name is taken from the single path segment after the resource root.
  @GET
  @Path("/{tagName}")
  ApiTagToEntitiesList readTagsByName(
      @PathParam("tagName") String tagName,
      @QueryParam("offset") @DefaultValue("0") int offset,
      @QueryParam("limit") @DefaultValue("100") int limit);
}
