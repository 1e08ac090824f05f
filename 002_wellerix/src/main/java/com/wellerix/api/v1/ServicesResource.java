/*
 * Declares the endpoints on the services of one cluster: bulk creation, deletion, listing and
 * reading of services, their configuration, role types, running commands and metrics, and
 * service-wide commands. Four locators hand deeper paths to roles, role commands, activities and
 * nameservices, each given the serviceName from the path. It is reached from the clusters
 * resource, which supplies the cluster.
 */
package com.wellerix.api.v1;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiMetricList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiRoleTypeList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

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

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResource {

  // Creation works on a list, so several services can be added in one request.
  @POST
  @Path("/")
  ApiServiceList createServices(ApiServiceList services);

  @DELETE
  @Path("/{serviceName}")
  ApiService deleteService(@PathParam("serviceName") String serviceName);

  @GET
  @Path("/")
  ApiServiceList readServices(@QueryParam("view") @DefaultValue("summary") DataView dataView);

  @GET
  @Path("/{serviceName}")
  ApiService readService(@PathParam("serviceName") String serviceName);

  // Configuration reads and updates use a service-level config type rather than the plain config
  // list used by hosts and roles.
  @GET
  @Path("/{serviceName}/config")
  ApiServiceConfig readServiceConfig(@PathParam("serviceName") String serviceName,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  @PUT
  @Path("/{serviceName}/config")
  ApiServiceConfig updateServiceConfig(@PathParam("serviceName") String serviceName,
      @QueryParam("message") String message, ApiServiceConfig config);

  @GET
  @Path("/{serviceName}/roleTypes")
  ApiRoleTypeList listRoleTypes(@PathParam("serviceName") String serviceName);

  @GET
  @Path("/{serviceName}/commands")
  ApiCommandList listActiveCommands(@PathParam("serviceName") String serviceName,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  // Unlike the other metrics endpoints, to has a default: the string "now" is passed on when the
  // parameter is absent, while from stays null. metrics is a repeatable list parameter.
  @GET
  @Path("/{serviceName}/metrics")
  ApiMetricList getMetrics(@PathParam("serviceName") String serviceName,
      @QueryParam("from") String from, @QueryParam("to") @DefaultValue("now") String to,
      @QueryParam("metrics") List<String> metrics,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  @POST
  @Path("/{serviceName}/commands/start")
  ApiCommand startCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/stop")
  ApiCommand stopCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/restart")
  ApiCommand restartCommand(@PathParam("serviceName") String serviceName);

  // These two commands take the target roles in the JSON body next to the service name; the other
  // commands take no body.
  @POST
  @Path("/{serviceName}/commands/deployClientConfig")
  ApiCommand deployClientConfigCommand(@PathParam("serviceName") String serviceName,
      ApiRoleNameList roleNames);

  @POST
  @Path("/{serviceName}/commands/decommission")
  ApiCommand decommissionCommand(@PathParam("serviceName") String serviceName,
      ApiRoleNameList roleNames);

  @POST
  @Path("/{serviceName}/commands/hbaseCreateRoot")
  ApiCommand createHBaseRootCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/zooKeeperInit")
  ApiCommand zooKeeperInitCommand(@PathParam("serviceName") String serviceName);

  @POST
  @Path("/{serviceName}/commands/zooKeeperCleanup")
  ApiCommand zooKeeperCleanupCommand(@PathParam("serviceName") String serviceName);

  // The four locators below have no HTTP method; each returns an object that resolves the rest of
  // the path for the named service.
  @Path("/{serviceName}/roles")
  RolesResource getRolesResource(@PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/roleCommands")
  RoleCommandsResource getRoleCommandsResource(@PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/activities")
  ActivitiesResource getActivitiesResource(@PathParam("serviceName") String serviceName);

  @Path("/{serviceName}/nameservices")
  NameservicesResource getNameservicesResource(@PathParam("serviceName") String serviceName);
}
