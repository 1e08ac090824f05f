package com.wellerix.api.v6;

import com.wellerix.api.model.ApiBatchRequest;
import com.wellerix.api.model.ApiBatchResponse;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Runs a list of API calls in one transaction. The calls run in order; after the first one that
 * fails, the rest are skipped and nothing of the batch is kept.
 */
@ResourceGroup("BatchResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface BatchResource {

  @POST
  @Path("/")
  ApiBatchResponse execute(ApiBatchRequest request);
}
