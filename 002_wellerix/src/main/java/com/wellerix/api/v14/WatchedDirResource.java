/*
 * Lists, adds and removes watched directories under whichever service or nameservice path returned
 * this resource.
 */
package com.wellerix.api.v14;

import com.wellerix.api.model.ApiWatchedDir;
import com.wellerix.api.model.ApiWatchedDirList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("WatchedDirResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface WatchedDirResource {

  // GET and POST share the root path. A GET lists the directories being watched.
  @GET
  @Path("/")
  ApiWatchedDirList listWatchedDirectories();

  // The directory to add is read as an ApiWatchedDir from the JSON body, and the added entry is
  // returned.
  @POST
  @Path("/")
  ApiWatchedDir addWatchedDirectory(ApiWatchedDir dir);

  /**
   * Stops watching the directory; the path follows in the URL, slashes included.
   */
  @DELETE
  @Path("/{path: .+}")
  ApiWatchedDir removeWatchedDirectory(@PathParam("path") String path);
}
