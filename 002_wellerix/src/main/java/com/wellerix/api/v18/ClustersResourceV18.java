/*
 * Adds a per-cluster utilization report and a per-cluster credentials-deletion command. It also
 * narrows the services locator to ServicesResourceV18, which in turn exposes the replications
 * sub-resource.
 */
package com.wellerix.api.v18;

import com.wellerix.api.model.ApiClusterUtilization;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v17.ClustersResourceV17;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV18 extends ClustersResourceV17 {

  @Path("/{clusterName}/services")
  ServicesResourceV18 getServicesResource(@PathParam("clusterName") String clusterName);

  // from, to and tenantType are passed through as raw strings. daysOfWeek collects each repeated
  // parameter, so ?daysOfWeek=a&daysOfWeek=b gives a two-element list. The hour bounds fall back
  // to 0 and 23, so omitting both yields the range 0 to 23.
  @GET
  @Path("/{clusterName}/utilizationReport")
  ApiClusterUtilization getUtilizationReport(
      @PathParam("clusterName") String clusterName,
      @QueryParam("from") String from,
      @QueryParam("to") String to,
      @QueryParam("tenantType") String tenantType,
      @QueryParam("daysOfWeek") List<String> daysOfWeek,
      @QueryParam("startHourOfDay") @DefaultValue("0") int startHourOfDay,
      @QueryParam("endHourOfDay") @DefaultValue("23") int endHourOfDay);

  @POST
  @Path("/{clusterName}/commands/deleteCredentials")
  ApiCommand deleteClusterCredentialsCommand(@PathParam("clusterName") String clusterName);
}
