package com.wellerix.api.v6;

import com.wellerix.api.model.ApiDashboard;
import com.wellerix.api.model.ApiDashboardList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The dashboards (chart views) that users created or changed.
 */
@ResourceGroup("DashboardsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface DashboardsResource {

  @GET
  @Path("/")
  ApiDashboardList getDashboards();

  @GET
  @Path("/{dashboardName}")
  ApiDashboard getDashboard(@PathParam("dashboardName") String dashboardName);

  /**
   * Creates the given dashboards; a name that exists already fails the whole list.
   */
  @POST
  @Path("/")
  ApiDashboardList createDashboards(ApiDashboardList dashboardList);

  @DELETE
  @Path("/{dashboardName}")
  ApiDashboard deleteDashboard(@PathParam("dashboardName") String dashboardName);
}
