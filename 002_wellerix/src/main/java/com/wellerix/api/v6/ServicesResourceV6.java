/*
 * Per-service endpoints of the v6 API, all keyed by the {serviceName} path segment. Locators
 * without an HTTP method hand the rest of the path to the role, snapshot, YARN application, Impala
 * query and role command sub-resources. Each POST under /commands starts one service command and
 * answers with an ApiCommand, reading its arguments from a JSON body where an argument type is
 * declared. Raw configuration is read and replaced under /config/raw, and /commands/{commandName}
 * together with /commandsByName covers commands addressed by name.
 */
package com.wellerix.api.v6;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandMetadataList;
import com.wellerix.api.model.ApiDisableNnHaArguments;
import com.wellerix.api.model.ApiDisableOozieHaArguments;
import com.wellerix.api.model.ApiDisableRmHaArguments;
import com.wellerix.api.model.ApiEnableNnHaArguments;
import com.wellerix.api.model.ApiEnableOozieHaArguments;
import com.wellerix.api.model.ApiEnableRmHaArguments;
import com.wellerix.api.model.ApiHdfsDisableHaArguments;
import com.wellerix.api.model.ApiHdfsFailoverArguments;
import com.wellerix.api.model.ApiHdfsHaArguments;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v4.ServicesResourceV4;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV6 extends ServicesResourceV4 {

  // Returns the v6 roles sub-resource for the named service. Its interface type decides which role
  // endpoints exist below /roles.
  @Path("/{serviceName}/roles")
  RolesResourceV6 getRolesResource(@PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/snapshots")
  SnapshotsResource getSnapshotsResource(@PathParam("serviceName") String serviceName);

  // The returned resource reads serviceName again through its own @PathParam, which JAX-RS fills
  // from the template matched on the way here.
  @Path("/{serviceName}/yarnApplications")
  YarnApplicationsResource getYarnApplicationsResource(
      @PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/impalaQueries")
  ImpalaQueriesResourceV6 getImpalaQueriesResource(@PathParam("serviceName") String serviceName);

  // The Java parameter is named yarnServiceName, but it binds to the same {serviceName} segment as
  // every other endpoint here.
  @POST
  @Path("/{serviceName}/commands/importMrConfigsIntoYarn")
  ApiCommand importMrConfigsIntoYarn(@PathParam("serviceName") String yarnServiceName);

  @POST
  @Path("/{serviceName}/commands/switchToMr2")
  ApiCommand switchToMr2(@PathParam("serviceName") String yarnServiceName);

  // The HA endpoints come in enable and disable pairs for the resource manager, Oozie and the name
  // node. Each takes its own argument type from the JSON body.
  @POST
  @Path("/{serviceName}/commands/enableRmHa")
  ApiCommand enableRmHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiEnableRmHaArguments args);

  @POST
  @Path("/{serviceName}/commands/disableRmHa")
  ApiCommand disableRmHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiDisableRmHaArguments args);

  @POST
  @Path("/{serviceName}/commands/enableOozieHa")
  ApiCommand enableOozieHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiEnableOozieHaArguments args);

  @POST
  @Path("/{serviceName}/commands/disableOozieHa")
  ApiCommand disableOozieHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiDisableOozieHaArguments args);

  @POST
  @Path("/{serviceName}/commands/hdfsEnableNnHa")
  ApiCommand hdfsEnableNnHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiEnableNnHaArguments args);

  @POST
  @Path("/{serviceName}/commands/hdfsDisableNnHa")
  ApiCommand hdfsDisableNnHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiDisableNnHaArguments args);

  // GET and PUT share this path. The PUT also takes an optional message query parameter alongside
  // the JSON body and answers with a service configuration.
  @GET
  @Path("/{serviceName}/config/raw")
  ApiServiceConfig readServiceConfigRaw(@PathParam("serviceName") String serviceName);

  @PUT
  @Path("/{serviceName}/config/raw")
  ApiServiceConfig updateServiceConfigRaw(
      @PathParam("serviceName") String serviceName,
      @QueryParam("message") String message,
      ApiServiceConfig config);

  @POST
  @Path("/{serviceName}/commands/createYarnJobHistoryDir")
  ApiCommand createYarnJobHistoryDirCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/createYarnNodeManagerRemoteAppLogDir")
  ApiCommand createYarnNodeManagerRemoteAppLogDirCommand(
      @PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/createImpalaUserDir")
  ApiCommand createImpalaUserDirCommand(@PathParam("serviceName") String serviceName);

  // Unlike the other HDFS HA commands, this one has no body; the nameservice to act on is a second
  // path segment.
  @POST
  @Path("/{serviceName}/commands/hdfsDisableAutoFailover/{nameservice}")
  ApiCommand hdfsDisableAutoFailoverCommand(
      @PathParam("serviceName") String serviceName,
      @PathParam("nameservice") String nameservice);

  // hdfsDisableHa and hdfsEnableHa use argument types distinct from those of hdfsDisableNnHa and
  // hdfsEnableNnHa above.
  @POST
  @Path("/{serviceName}/commands/hdfsDisableHa")
  ApiCommand hdfsDisableHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiHdfsDisableHaArguments args);

  @POST
  @Path("/{serviceName}/commands/hdfsEnableAutoFailover")
  ApiCommand hdfsEnableAutoFailoverCommand(
      @PathParam("serviceName") String serviceName,
      ApiHdfsFailoverArguments args);

  @POST
  @Path("/{serviceName}/commands/hdfsEnableHa")
  ApiCommand hdfsEnableHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiHdfsHaArguments args);

  // The commands from here to sqoopUpgradeDb take only the service name: each is a POST without a
  // body that answers with an ApiCommand.
  @POST
  @Path("/{serviceName}/commands/impalaCreateCatalogDatabase")
  ApiCommand impalaCreateCatalogDatabaseCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/impalaCreateCatalogDatabaseTables")
  ApiCommand impalaCreateCatalogDatabaseTablesCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/hdfsUpgradeMetadata")
  ApiCommand hdfsUpgradeMetadataCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/hiveUpgradeMetastore")
  ApiCommand hiveUpgradeMetastoreCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/oozieUpgradeDb")
  ApiCommand oozieUpgradeDbCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/hbaseUpgrade")
  ApiCommand hbaseUpgradeCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/sqoopUpgradeDb")
  ApiCommand sqoopUpgradeDbCommand(@PathParam("serviceName") String serviceName);

  // Role commands hang under /roleCommands, and the v6 type adds running a command by name on a
  // list of roles.
  @Path("/{serviceName}/roleCommands")
  RoleCommandsResourceV6 getRoleCommandsResource(@PathParam("serviceName") String serviceName);

  // JAX-RS prefers templates with more literal characters. Each fixed name above, such as
  // commands/enableRmHa, therefore reaches its own method, and only other names land here.
  @POST
  @Path("/{serviceName}/commands/{commandName}")
  ApiCommand serviceCommandByName(
      @PathParam("serviceName") String serviceName,
      @PathParam("commandName") String commandName);

  // Listing is a GET on a separate path, so it never competes with the POST by-name endpoint.
  @GET
  @Path("/{serviceName}/commandsByName")
  ApiCommandMetadataList listServiceCommands(@PathParam("serviceName") String serviceName);
}
