/*
 * CRUD over external user mappings, mounted at /externalUserMappings by RootResourceV30. POST and
 * GET on the root work on an ApiExternalUserMappingList. GET, PUT and DELETE on /{uuid} address a
 * single ApiExternalUserMapping.
 */
package com.wellerix.api.v30;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiExternalUserMapping;
import com.wellerix.api.model.ApiExternalUserMappingList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ExternalUserMappingsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ExternalUserMappingsResourceV30 {

  // The parameter named authRoles carries the ApiExternalUserMappingList to create, sent as the
  // JSON body.
  @POST
  @Path("/")
  ApiExternalUserMappingList createExternalUserMappings(ApiExternalUserMappingList authRoles);

  @DELETE
  @Path("/{uuid}")
  ApiExternalUserMapping deleteExternalUserMapping(@PathParam("uuid") String uuid);

  @GET
  @Path("/{uuid}")
  ApiExternalUserMapping readExternalUserMapping(@PathParam("uuid") String uuid);

  // view falls back to summary when it is absent from the query string.
  @GET
  @Path("/")
  ApiExternalUserMappingList readExternalUserMappings(
      @QueryParam("view") @DefaultValue("summary") DataView view);

  // ext is the JSON body, and the uuid segment names the mapping to change.
  @PUT
  @Path("/{uuid}")
  ApiExternalUserMapping updateExternalUserMapping(
      @PathParam("uuid") String uuid,
      ApiExternalUserMapping ext);
}
