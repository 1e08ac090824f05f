package com.wellerix.api.v15.impl;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * Describes the CDX interface that is needed to get the shutdown readiness.
 */
@Consumes({ "application/json" })
@Produces({ "application/json" })
interface TelemetryPublisherClient {

  /** A shutdown readiness endpoint. */
  @GET
  @Path("/api/v1/shutdown/{lastActivityTime}")
  boolean isShutdownReady(@PathParam("lastActivityTime") long lastActivityTime);
}
