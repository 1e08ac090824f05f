/*
 * Adds to the version 32 manager interface endpoints that read one or all server instances and
 * fetch a krb5 configuration file. It also adds commands that migrate the CA to the database and
 * generate credentials for given principals, plus a keytab download for them.
 */
package com.wellerix.api.v41;

import com.wellerix.api.model.ApiCmServer;
import com.wellerix.api.model.ApiCmServerList;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiPrincipalList;
import com.wellerix.api.v32.ClouderaManagerResourceV32;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV41 extends ClouderaManagerResourceV32 {

  @GET
  @Path("/instances/{instanceId}")
  ApiCmServer readInstance(@PathParam("instanceId") String instanceId);

  @GET
  @Path("/instances")
  ApiCmServerList readInstances();

  @GET
  @Path("/krb5Conf")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  byte[] getKrb5Conf();

  @POST
  @Path("/commands/migrateCmcaToDb")
  ApiCommand migrateCmcaToDb();

  @POST
  @Path("/commands/generateCredentialsAdhoc")
  ApiCommand generateCredentialsAdhoc(ApiPrincipalList principals);

  // Takes the principal list as a JSON body but answers raw bytes; unlike
  // generateCredentialsAdhoc, it returns content directly rather than an ApiCommand.
  @POST
  @Path("/commands/retrieveKeytab")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  byte[] retrieveKeytab(ApiPrincipalList principals);
}
