/*
 * Manages host templates with create and read on the collection; read, update and delete by name;
 * and a command that applies a template to a list of hosts. Create accepts a list, so several
 * templates can be sent in one request.
 */
package com.wellerix.api.v3;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiHostTemplateList;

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

@ResourceGroup("HostTemplatesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface HostTemplatesResource {

  @POST
  @Path("/")
  ApiHostTemplateList createHostTemplates(ApiHostTemplateList hostTemplates);

  @GET
  @Path("/")
  ApiHostTemplateList readHostTemplates();

  @GET
  @Path("/{hostTemplateName}")
  ApiHostTemplate readHostTemplate(@PathParam("hostTemplateName") String hostTemplateName);

  @PUT
  @Path("/{hostTemplateName}")
  ApiHostTemplate updateHostTemplate(
      @PathParam("hostTemplateName") String hostTemplateName,
      ApiHostTemplate hostTemplate);

  @DELETE
  @Path("/{hostTemplateName}")
  ApiHostTemplate deleteHostTemplate(@PathParam("hostTemplateName") String hostTemplateName);

  // hosts is the JSON body; startRoles defaults to false when omitted, and ?startRoles=true sets
  // it to true.
  @POST
  @Path("/{hostTemplateName}/commands/applyHostTemplate")
  ApiCommand applyHostTemplate(
      @PathParam("hostTemplateName") String hostTemplateName,
      ApiHostRefList hosts,
      @QueryParam("startRoles") @DefaultValue("false") boolean startRoles);
}
