/*
 * Adds text log endpoints for one management role, each taking the role name from the path and
 * returning an InputStream.
 */
package com.wellerix.api.v8;

import com.wellerix.api.v6.MgmtRolesResourceV6;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.io.InputStream;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("MgmtRolesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface MgmtRolesResourceV8 extends MgmtRolesResourceV6 {

  // Overrides the class-level JSON output; the returned stream becomes the plain-text response
  // body.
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

  // Uses the same role name path segment as the other log calls, with a different last segment.
  @GET
  @Path("/{roleName}/logs/stacks")
  @Produces(MediaType.TEXT_PLAIN)
  InputStream getStacksLog(@PathParam("roleName") String roleName);

  @GET
  @Path("/{roleName}/logs/stacksBundle")
  @Produces(MediaType.TEXT_PLAIN)
  InputStream getStacksLogsBundle(@PathParam("roleName") String roleName);
}
