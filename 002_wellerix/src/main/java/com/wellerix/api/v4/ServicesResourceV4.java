/*
 * Version 4 services resource, covering POST commands on one named service, locators for its
 * roles, Impala queries, replications and role commands, and two GET usage reports. Every member
 * is keyed by the {serviceName} path segment. Commands return an ApiCommand, and locators hand the
 * rest of the path to a version 4 sub-resource.
 */
package com.wellerix.api.v4;

import com.wellerix.api.ApiTimeAggregation;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDisableJtHaArguments;
import com.wellerix.api.model.ApiEnableJtHaArguments;
import com.wellerix.api.model.ApiHdfsUsageReport;
import com.wellerix.api.model.ApiMrUsageReport;
import com.wellerix.api.v3.ServicesResourceV3;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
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
public interface ServicesResourceV4 extends ServicesResourceV3 {

  // The commands from here to createSolrHdfsHomeDir take no request body; the service named in the
  // path is their only input.
  @POST
  @Path("/{serviceName}/commands/hiveCreateMetastoreDatabase")
  ApiCommand hiveCreateMetastoreDatabaseCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/hiveUpdateMetastoreNamenodes")
  ApiCommand hiveUpdateMetastoreNamenodesCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/createHiveUserDir")
  ApiCommand createHiveUserDirCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/createSqoopUserDir")
  ApiCommand createSqoopUserDirCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/initSolr")
  ApiCommand initSolrCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/createSolrHdfsHomeDir")
  ApiCommand createSolrHdfsHomeDirCommand(@PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/roles")
  RolesResourceV4 getRolesResource(@PathParam("serviceName") String serviceName);

  // The unannotated args parameter is the JSON request body.
  @POST
  @Path("/{serviceName}/commands/enableJtHa")
  ApiCommand enableJtHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiEnableJtHaArguments args);

  // Mirrors enableJtHa, with the service from the path and the arguments from the body.
  @POST
  @Path("/{serviceName}/commands/disableJtHa")
  ApiCommand disableJtHaCommand(
      @PathParam("serviceName") String serviceName,
      ApiDisableJtHaArguments args);

  // Requests under /impalaQueries go to ImpalaQueriesResource, whose methods also read
  // {serviceName} from this path.
  @Path("/{serviceName}/impalaQueries")
  ImpalaQueriesResource getImpalaQueriesResource(@PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/replications")
  ReplicationsResourceV4 getReplicationsResource(@PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/roleCommands")
  RoleCommandsResourceV4 getRoleCommandsResource(@PathParam("serviceName") String serviceName);

  // The path parameter binds to hdfsServiceName by its annotation, not by its Java name. The query
  // parameters have no defaults, so absent ones arrive as null.
  @GET
  @Path("/{serviceName}/hdfsUsageReport")
  ApiHdfsUsageReport getHdfsUsageReport(
      @PathParam("serviceName") String hdfsServiceName,
      @QueryParam("nameService") String nameService,
      @QueryParam("from") String from,
      @QueryParam("to") String to,
      @QueryParam("aggregation") ApiTimeAggregation aggregation);

  // Same shape as the HDFS report but without nameService; an absent from, to or aggregation
  // arrives as null.
  @GET
  @Path("/{serviceName}/mrUsageReport")
  ApiMrUsageReport getMrUsageReport(
      @PathParam("serviceName") String mrServiceName,
      @QueryParam("from") String from,
      @QueryParam("to") String to,
      @QueryParam("aggregation") ApiTimeAggregation aggregation);
}
