/*
 * Creates, reads, deletes and lists data contexts by name, as JSON. Unlike its siblings, this
 * interface extends no earlier version.
 */
package com.wellerix.api.v32;

import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiDataContextList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("DataContextsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface DataContextsResourceV32 {

  // POST and GET share the path "/", and JAX-RS picks between them by HTTP method.
  @POST
  @Path("/")
  ApiDataContext createDataContext(ApiDataContext dataContext);

  @GET
  @Path("/{name}")
  ApiDataContext readDataContext(@PathParam("name") String name);

  // Returns an ApiDataContext in the body rather than an empty response.
  @DELETE
  @Path("/{name}")
  ApiDataContext deleteDataContext(@PathParam("name") String name);

  @GET
  @Path("/")
  ApiDataContextList readDataContexts();
}
