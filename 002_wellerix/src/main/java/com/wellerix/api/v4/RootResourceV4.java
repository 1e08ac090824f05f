/*
 * Version 4 root. It narrows the clusters locator to ClustersResourceV4 and adds new locators for
 * time series at /timeseries and audits at /audits.
 */
package com.wellerix.api.v4;

import com.wellerix.api.v3.RootResourceV3;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV4 extends RootResourceV3 {

  // Replaces the version 3 clusters locator at the same path with the version 4 type.
  @Override
  @Path("/clusters")
  ClustersResourceV4 getClustersResource();

  @Path("/timeseries")
  TimeSeriesResource getTimeSeriesResource();

  @Path("/audits")
  AuditsResource getAuditsResource();
}
