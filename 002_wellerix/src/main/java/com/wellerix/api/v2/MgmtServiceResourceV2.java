/*
 * Extends the V1 management-service interface with a GET on its root path that returns an
 * ApiService.
 */
package com.wellerix.api.v2;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v1.MgmtServiceResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("MgmtServiceResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface MgmtServiceResourceV2 extends MgmtServiceResource {

  // The view defaults to summary when no view query parameter is sent.
  @GET
  @Path("/")
  ApiService readService(@QueryParam("view") @DefaultValue("summary") DataView dataView);
}
