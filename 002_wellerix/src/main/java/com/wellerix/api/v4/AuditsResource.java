package com.wellerix.api.v4;

import com.wellerix.api.model.ApiAuditList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Audit records of the actions done through the server. Without a start time the window is the
 * day before the end time ("now" by default).
 */
@ResourceGroup("AuditsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface AuditsResource {

  @GET
  @Path("/")
  ApiAuditList readAudits(
      @QueryParam("maxResults") @DefaultValue("100") Integer maxResults,
      @QueryParam("resultOffset") @DefaultValue("0") Integer resultOffset,
      @QueryParam("startTime") String startTime,
      @QueryParam("endTime") @DefaultValue("now") String endTime,
      @QueryParam("query") String query);
}
