/*
 * Adds three JSON calls to the version 6 manager resource: two POST commands that take credentials
 * as query parameters and each return an ApiCommand, and a GET that lists Kerberos principals as
 * an ApiPrincipalList.
 */
package com.wellerix.api.v7;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiPrincipalList;
import com.wellerix.api.v6.ClouderaManagerResourceV6;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV7 extends ClouderaManagerResourceV6 {

  @POST
  @Path("/commands/importAdminCredentials")
  ApiCommand importAdminCredentials(
      @QueryParam("username") String username,
      @QueryParam("password") String password);

  // kvno is a boxed Long, so leaving the query parameter out gives null rather than zero.
  @POST
  @Path("/commands/importKerberosPrincipal")
  ApiCommand importKerberosPrincipal(
      @QueryParam("principal") String principal,
      @QueryParam("password") String password,
      @QueryParam("kvno") Long kvno);

  // When missingOnly is absent from the query, JAX-RS supplies false.
  @GET
  @Path("/kerberosPrincipals")
  ApiPrincipalList getKerberosPrincipals(
      @QueryParam("missingOnly") @DefaultValue("false") boolean missingOnly);
}
