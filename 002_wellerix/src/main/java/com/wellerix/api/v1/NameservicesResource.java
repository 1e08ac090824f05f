/*
 * Lists the nameservices of one service, reads one by name, and returns metrics for one over a
 * time range. The services resource's nameservices locator creates it, so every path is relative
 * to one service.
 */
package com.wellerix.api.v1;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiMetricList;
import com.wellerix.api.model.ApiNameservice;
import com.wellerix.api.model.ApiNameserviceList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.List;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("NameservicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface NameservicesResource {

  @GET
  @Path("/")
  ApiNameserviceList listNameservices(@QueryParam("view") @DefaultValue("summary") DataView view);

  @GET
  @Path("/{nameservice}")
  ApiNameservice readNameservice(@PathParam("nameservice") String ns);

  // The metrics list keeps repeated names in request order; from and to have no defaults and are
  // null when absent.
  @GET
  @Path("/{nameservice}/metrics")
  ApiMetricList getMetrics(
      @PathParam("nameservice") String ns,
      @QueryParam("from") String from,
      @QueryParam("to") String to,
      @QueryParam("metrics") List<String> metrics,
      @QueryParam("view") @DefaultValue("summary") DataView view);
}
