/*
 * Declares the JAX-RS endpoints under /cm for the manager's own state: its configuration, license,
 * running commands, version and log, plus commands that act across hosts. Calls exchange JSON
 * unless a method overrides that. The management service under /service is reached through a
 * sub-resource locator.
 */
package com.wellerix.api.v1;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCollectDiagnosticDataArguments;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.api.model.ApiVersionInfo;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.io.InputStream;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResource {

  @GET
  @Path("/config")
  ApiConfigList getConfig(@QueryParam("view") @DefaultValue("summary") DataView view);

  @PUT
  @Path("/config")
  ApiConfigList updateConfig(ApiConfigList config);

  @GET
  @Path("/license")
  ApiLicense readLicense();

  // Overrides the class-level JSON input, so the request body arrives as raw bytes and is not
  // parsed as JSON.
  @PUT
  @Path("/license")
  @Consumes(MediaType.APPLICATION_OCTET_STREAM)
  ApiLicense updateLicense(byte[] licenseData);

  @GET
  @Path("/commands")
  ApiCommandList listActiveCommands(@QueryParam("view") @DefaultValue("summary") DataView dataView);

  @POST
  @Path("/commands/generateCredentials")
  ApiCommand generateCredentialsCommand();

  @POST
  @Path("/commands/inspectHosts")
  ApiCommand inspectHostsCommand();

  // Has no HTTP method annotation, so JAX-RS treats it as a locator and passes the rest of the
  // path to the returned object.
  @Path("/service")
  MgmtServiceResource getMgmtServiceResource();

  @POST
  @Path("/commands/collectDiagnosticData")
  ApiCommand collectDiagnosticDataCommand(ApiCollectDiagnosticDataArguments args);

  @GET
  @Path("/version")
  ApiVersionInfo getVersion();

  // Overrides the JSON output with plain text copied from the returned InputStream.
  @GET
  @Path("/log")
  @Produces(MediaType.TEXT_PLAIN)
  InputStream getLog();
}
