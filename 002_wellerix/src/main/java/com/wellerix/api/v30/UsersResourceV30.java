/*
 * Extends UsersResourceV11 with user CRUD on ApiUser2 and ApiUser2List, and RootResourceV30 mounts
 * it at /users. Create and list use the collection root, while read, update and delete address one
 * user by the userName segment.
 */
package com.wellerix.api.v30;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.v11.UsersResourceV11;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("UsersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface UsersResourceV30 extends UsersResourceV11 {

  @POST
  @Path("/")
  ApiUser2List createUsers2(ApiUser2List users);

  @DELETE
  @Path("/{userName}")
  ApiUser2 deleteUser2(@PathParam("userName") String userName);

  @GET
  @Path("/{userName}")
  ApiUser2 readUser2(@PathParam("userName") String userName);

  // A missing view query parameter becomes summary.
  @GET
  @Path("/")
  ApiUser2List readUsers2(@QueryParam("view") @DefaultValue("summary") DataView view);

  // user is the JSON body, and userName from the path picks the user to change.
  @PUT
  @Path("/{userName}")
  ApiUser2 updateUser2(@PathParam("userName") String userName, ApiUser2 user);
}
