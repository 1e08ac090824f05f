package com.wellerix.api.v6;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHostInstallArguments;
import com.wellerix.api.v3.ClouderaManagerResourceV3;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV6 extends ClouderaManagerResourceV3 {

  @Override
  @Path("/service")
  MgmtServiceResourceV6 getMgmtServiceResource();

  /**
   * Installs the agent on the given hosts.
   */
  @POST
  @Path("/commands/hostInstall")
  ApiCommand hostInstallCommand(ApiHostInstallArguments args);

  /**
   * Starts the trial licence.
   */
  @POST
  @Path("/trial/begin")
  void beginTrial();

  /**
   * Ends the trial licence.
   */
  @POST
  @Path("/trial/end")
  void endTrial();

  /**
   * The server's settings as stored, in the form updateConfigRaw takes back.
   */
  @GET
  @Path("/config/raw")
  ApiConfigList getConfigRaw();

  /**
   * Stores the server's settings as given, without validating their values.
   */
  @PUT
  @Path("/config/raw")
  ApiConfigList updateConfigRaw(ApiConfigList config);
}
