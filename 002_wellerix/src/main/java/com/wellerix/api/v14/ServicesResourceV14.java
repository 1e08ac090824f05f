/*
 * Adds watched-directory access and two database dump and load commands to the V13 services
 * resource, and narrows the nameservices locator to V14.
 */
package com.wellerix.api.v14;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v13.ServicesResourceV13;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ServicesResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ServicesResourceV14 extends ServicesResourceV13 {

  // The same WatchedDirResource type also hangs under each nameservice through
  // NameservicesResourceV14, so directories can be watched at service scope or at nameservice
  // scope.
  @Path("/{serviceName}/watcheddir")
  WatchedDirResource getWatchedDirResource(@PathParam("serviceName") String name);

  @Path("/{serviceName}/nameservices")
  NameservicesResourceV14 getNameservicesResource(@PathParam("serviceName") String serviceName);

  // The path segment serviceName binds to the parameter oozieName, because JAX-RS matches by
  // annotation value. The command takes no body.
  @POST
  @Path("/{serviceName}/commands/oozieDumpDatabase")
  ApiCommand oozieDumpDatabaseCommand(@PathParam("serviceName") String oozieName);

  @POST
  @Path("/{serviceName}/commands/oozieLoadDatabase")
  ApiCommand oozieLoadDatabaseCommand(@PathParam("serviceName") String oozieName);
}
