/*
 * Declares endpoints on the roles of one service: bulk creation, deletion, listing and reading,
 * plus per-role configuration, metrics, running commands and logs. It is reached through the roles
 * locator of the services resource, so each roleName is resolved within that service. Most calls
 * exchange JSON, but the three log endpoints stream plain text.
 */
package com.wellerix.api.v1;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiMetricList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.io.InputStream;
import java.util.List;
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

@ResourceGroup("RolesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RolesResource {

  @POST
  @Path("/")
  ApiRoleList createRoles(ApiRoleList roles);

  @DELETE
  @Path("/{roleName}")
  ApiRole deleteRole(@PathParam("roleName") String roleName);

  @GET
  @Path("/")
  ApiRoleList readRoles();

  @GET
  @Path("/{roleName}")
  ApiRole readRole(@PathParam("roleName") String roleName);

  @GET
  @Path("/{roleName}/config")
  ApiConfigList readRoleConfig(
      @PathParam("roleName") String roleName,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  @PUT
  @Path("/{roleName}/config")
  ApiConfigList updateRoleConfig(
      @PathParam("roleName") String roleName,
      @QueryParam("message") String message,
      ApiConfigList config);

  // The metric names are a repeatable query parameter kept as a list; from and to have no defaults
  // here and are null when absent.
  @GET
  @Path("/{roleName}/metrics")
  ApiMetricList getMetrics(
      @PathParam("roleName") String roleName,
      @QueryParam("from") String from,
      @QueryParam("to") String to,
      @QueryParam("metrics") List<String> metrics,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  @GET
  @Path("/{roleName}/commands")
  ApiCommandList listActiveCommands(
      @PathParam("roleName") String roleName,
      @QueryParam("view") @DefaultValue("summary") DataView view);

  // These three methods override the JSON output with plain text and return an InputStream that
  // JAX-RS copies to the response body; they differ only in path.
  @GET
  @Path("/{roleName}/logs/full")
  @Produces(MediaType.TEXT_PLAIN)
  InputStream getFullLog(@PathParam("roleName") String roleName);

  @GET
  @Path("/{roleName}/logs/stdout")
  @Produces(MediaType.TEXT_PLAIN)
  InputStream getStandardOutput(@PathParam("roleName") String roleName);

  @GET
  @Path("/{roleName}/logs/stderr")
  @Produces(MediaType.TEXT_PLAIN)
  InputStream getStandardError(@PathParam("roleName") String roleName);
}
