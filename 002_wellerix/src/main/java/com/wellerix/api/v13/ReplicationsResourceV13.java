/*
 * Adds a replication state read to the V11 replications resource.
 */
package com.wellerix.api.v13;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiReplicationState;
import com.wellerix.api.v11.ReplicationsResourceV11;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ReplicationsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ReplicationsResourceV13 extends ReplicationsResourceV11 {

  // A GET at /replicationState with no path parameter and an optional view that defaults to
  // summary. It returns an ApiReplicationState.
  @GET
  @Path("/replicationState")
  ApiReplicationState getReplicationState(
      @QueryParam("view") @DefaultValue("summary") DataView view);
}
