/*
 * Adds a streaming form of the audit listing at /stream to the V8 audit endpoints. When a query
 * parameter is omitted, JAX-RS fills in maxResults=100, resultOffset=0 and endTime=now; startTime
 * and query have no default, so they arrive as null.
 */
package com.wellerix.api.v10;

import com.wellerix.api.v8.AuditsResourceV8;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

/**
 * Requests and responses are JSON, and the interface sits in the same Enunciate documentation
 * group as the earlier audit interfaces.
 */
@ResourceGroup("AuditsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface AuditsResourceV10 extends AuditsResourceV8 {

  /**
   * The same audits as readAudits, written out as a stream.
   */
  @GET
  @Path("/stream")
  StreamingOutput streamAudits(
      @QueryParam("maxResults") @DefaultValue("100") Integer maxResults,
      @QueryParam("resultOffset") @DefaultValue("0") Integer resultOffset,
      @QueryParam("startTime") String startTime,
      @QueryParam("endTime") @DefaultValue("now") String endTime,
      @QueryParam("query") String query);
}
