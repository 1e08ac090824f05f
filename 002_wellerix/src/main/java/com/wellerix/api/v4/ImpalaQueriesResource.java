package com.wellerix.api.v4;

import com.wellerix.api.model.ApiImpalaQueryAttributeList;
import com.wellerix.api.model.ApiImpalaQueryResponse;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The queries an Impala service ran.
 */
@ResourceGroup("ImpalaQueriesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ImpalaQueriesResource {

  /**
   * The queries that ran in the window, those matching the filter, paged by limit and offset.
   */
  @GET
  @Path("/")
  ApiImpalaQueryResponse getImpalaQueries(
      @PathParam("serviceName") String serviceName,
      @QueryParam("filter") @DefaultValue("") String filter,
      @QueryParam("from") String from,
      @QueryParam("to") @DefaultValue("now") String to,
      @QueryParam("limit") @DefaultValue("100") int limit,
      @QueryParam("offset") @DefaultValue("0") int offset);

  /**
   * The attributes a query filter may name.
   */
  @GET
  @Path("/attributes")
  ApiImpalaQueryAttributeList getImpalaQueryAttributes();
}
