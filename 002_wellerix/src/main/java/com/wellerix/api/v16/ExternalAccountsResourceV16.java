/*
 * Extends the external-account interface with per-account configuration read and update, a trigger
 * for a command chosen by name, and a lookup of the commands a given account type supports. Every
 * endpoint is keyed by path segments only, either an account name or a type name.
 */
package com.wellerix.api.v16;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandMetadataList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v14.ExternalAccountsResourceV14;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ExternalAccountsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ExternalAccountsResourceV16 extends ExternalAccountsResourceV14 {

  // When the view query parameter is absent, the string summary is converted to a DataView; a
  // value that cannot be converted is rejected before the method runs.
  @GET
  @Path("/account/{name}/config")
  ApiConfigList readConfig(
      @PathParam("name") String name,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  // The config list is the JSON body, and message is optional and arrives as null when omitted.
  @PUT
  @Path("/account/{name}/config")
  ApiConfigList updateConfig(
      @PathParam("name") String name,
      ApiConfigList config,
      @QueryParam("message") String message);

  @POST
  @Path("/account/{name}/commands/{commandName}")
  ApiCommand externalAccountCommandByName(
      @PathParam("name") String name,
      @PathParam("commandName") String commandName);

  @GET
  @Path("/typeInfo/{typeName}/commandsByName")
  ApiCommandMetadataList listExternalAccountCommands(@PathParam("typeName") String typeName);
}
