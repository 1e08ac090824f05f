/*
 * Root of the v6 API. On top of RootResourceV5, four sub-resource locators route /clusters,
 * /batch, /cm and /timeseries to their v6 types. None of them has an HTTP method, so each only
 * hands the rest of the path to the object it returns.
 */
package com.wellerix.api.v6;

import com.wellerix.api.v5.RootResourceV5;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV6 extends RootResourceV5 {

  @Path("/clusters")
  ClustersResourceV6 getClustersResource();

  @Path("/batch")
  BatchResource getBatchResource();

  @Path("/cm")
  ClouderaManagerResourceV6 getClouderaManagerResource();

  @Path("/timeseries")
  TimeSeriesResourceV6 getTimeSeriesResource();
}
