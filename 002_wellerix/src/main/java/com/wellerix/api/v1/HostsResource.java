/*
 * Declares host endpoints: bulk create, list, read, update and delete of hosts, plus per-host
 * configuration and metrics. The hostId path segment addresses a single host. Creation and
 * delete-all work on lists.
 */
package com.wellerix.api.v1;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.model.ApiMetricList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.Set;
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

@ResourceGroup("HostsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface HostsResource {

  @POST
  @Path("/")
  ApiHostList createHosts(ApiHostList hosts);

  @PUT
  @Path("/{hostId}")
  ApiHost updateHost(@PathParam("hostId") String hostId, ApiHost host);

  @GET
  @Path("/")
  ApiHostList readHosts(@QueryParam("view") @DefaultValue("summary") DataView dataView);

  @GET
  @Path("/{hostId}")
  ApiHost readHost(@PathParam("hostId") String hostId);

  @DELETE
  @Path("/{hostId}")
  ApiHost deleteHost(@PathParam("hostId") String hostId);

  // DELETE on the collection path clears every host in one call and answers with a host list.
  @DELETE
  @Path("/")
  ApiHostList deleteAllHosts();

  @GET
  @Path("/{hostId}/config")
  ApiConfigList readHostConfig(
      @PathParam("hostId") String hostId,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);

  // The message query parameter is optional and is null when absent; the new settings come in the
  // JSON body.
  @PUT
  @Path("/{hostId}/config")
  ApiConfigList updateHostConfig(
      @PathParam("hostId") String hostId,
      @QueryParam("message") String message,
      ApiConfigList config);

  // ifs, storageIds and metrics are repeatable query parameters gathered into sets, so duplicates
  // collapse; for example ?ifs=eth0&ifs=eth0 yields one element. queryNw and queryStorage default
  // to false.
  @GET
  @Path("/{hostId}/metrics")
  ApiMetricList getMetrics(
      @PathParam("hostId") String hostId,
      @QueryParam("from") String from,
      @QueryParam("to") String to,
      @QueryParam("queryNw") @DefaultValue("false") boolean queryNw,
      @QueryParam("ifs") Set<String> ifs,
      @QueryParam("queryStorage") @DefaultValue("false") boolean queryStorage,
      @QueryParam("storageIds") Set<String> storageIds,
      @QueryParam("metrics") Set<String> metrics,
      @QueryParam("view") @DefaultValue("summary") DataView dataView);
}
