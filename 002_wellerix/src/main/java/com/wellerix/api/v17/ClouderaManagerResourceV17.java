/*
 * Adds three manager-level endpoints: a GET that returns an ApiKerberosInfo, a POST that takes
 * hosts offline or decommissions them, and a POST with no body that deletes credentials.
 */
package com.wellerix.api.v17;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.api.v16.ClouderaManagerResourceV16;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV17 extends ClouderaManagerResourceV16 {

  @GET
  @Path("/kerberosInfo")
  ApiKerberosInfo getKerberosInfo();

  // The host names come from the JSON body; offlineTimeout is a Long, so it is null when the query
  // parameter is omitted.
  @POST
  @Path("/commands/hostsOfflineOrDecommission")
  ApiCommand hostsOfflineOrDecommissionCommand(
      ApiHostNameList hostNameList,
      @QueryParam("offlineTimeout") Long offlineTimeout);

  @POST
  @Path("/commands/deleteCredentials")
  ApiCommand deleteCredentialsCommand();
}
