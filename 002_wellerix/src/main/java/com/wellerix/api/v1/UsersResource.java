/*
 * Manages users by name: bulk creation from a list, listing with a view, and reading, updating or
 * deleting one user. It is reached through /users at the API root, and the userName path segment
 * selects the user.
 */
package com.wellerix.api.v1;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUserList;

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
public interface UsersResource {

  @POST
  @Path("/")
  ApiUserList createUsers(ApiUserList users);

  @DELETE
  @Path("/{userName}")
  ApiUser deleteUser(@PathParam("userName") String userName);

  @GET
  @Path("/")
  ApiUserList readUsers(@QueryParam("view") @DefaultValue("summary") DataView view);

  @GET
  @Path("/{userName}")
  ApiUser readUser(@PathParam("userName") String userName);

  // The name in the path selects the user to change, and the JSON body carries its new state.
  @PUT
  @Path("/{userName}")
  ApiUser updateUser(@PathParam("userName") String userName, ApiUser user);
}
