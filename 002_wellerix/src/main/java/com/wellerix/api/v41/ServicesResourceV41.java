/*
 * Extends the version 33 services interface with per-service tag endpoints, an HBase shell
 * command, and a command that creates an external Hive warehouse at a directory. It also adds a
 * locator for the version 41 roles resource.
 */
package com.wellerix.api.v41;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiHBaseShellCommand;
import com.wellerix.api.v33.ServicesResourceV33;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV41 extends ServicesResourceV33 {

  // Sub-resource locator: requests under /{serviceName}/roles continue on the returned
  // RolesResourceV41.
  @Path("/{serviceName}/roles")
  RolesResourceV41 getRolesResource(@PathParam("serviceName") String serviceName);

  // Paging uses offset 0 and limit 100 when either is left out of the query.
  @GET
  @Path("/{serviceName}/tags")
  List<ApiEntityTag> readTags(
      @PathParam("serviceName") String serviceName,
      @QueryParam("offset") @DefaultValue("0") int offset,
      @QueryParam("limit") @DefaultValue("100") int limit);

  @DELETE
  @Path("/{serviceName}/tags")
  List<ApiEntityTag> deleteTags(
      @PathParam("serviceName") String serviceName,
      List<ApiEntityTag> tags);

  @POST
  @Path("/{serviceName}/tags")
  List<ApiEntityTag> addTags(@PathParam("serviceName") String serviceName, List<ApiEntityTag> tags);

  // The HBase shell command object comes as the JSON body, and the call answers with an
  // ApiCommand.
  @POST
  @Path("/{serviceName}/commands/hbaseShell")
  ApiCommand hbaseShellCommand(
      @PathParam("serviceName") String serviceName,
      ApiHBaseShellCommand hBaseShellCommand);

  // directory is a query parameter with no default, so it is null when omitted.
  @POST
  @Path("/{serviceName}/commands/createHiveWarehouseExternal")
  ApiCommand createHiveWarehouseExternalCommand(
      @PathParam("serviceName") String serviceName,
      @QueryParam("directory") String directory);
}
