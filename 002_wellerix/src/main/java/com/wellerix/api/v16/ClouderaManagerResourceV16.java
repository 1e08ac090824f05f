/*
 * Extends the manager-level interface with one POST endpoint that refreshes parcel repositories;
 * it takes no path, query or body input and returns an ApiCommand.
 */
package com.wellerix.api.v16;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v15.ClouderaManagerResourceV15;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV16 extends ClouderaManagerResourceV15 {

  @POST
  @Path("/commands/refreshParcelRepos")
  ApiCommand refreshParcelRepos();
}
