/*
 * Adds a watched-directory sub-resource under each nameservice of the V11 nameservices resource.
 */
package com.wellerix.api.v14;

import com.wellerix.api.v11.NameservicesResourceV11;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("NameservicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface NameservicesResourceV14 extends NameservicesResourceV11 {

  // This is a locator: the segment after the nameservice, watcheddir, hands the request to the
  // WatchedDirResource for that nameservice.
  @Path("/{nameservice}/watcheddir")
  WatchedDirResource getWatchedDirResource(@PathParam("nameservice") String name);
}
