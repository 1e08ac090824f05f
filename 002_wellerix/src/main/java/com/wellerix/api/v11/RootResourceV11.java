/*
 * V11 entry point. It narrows six locators (/cm, clusters, time series, hosts, users and commands)
 * to their V11 interfaces, which makes V11-only endpoints such as user sessions and command retry
 * reachable from the root.
 */
package com.wellerix.api.v11;

import com.wellerix.api.v10.RootResourceV10;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV11 extends RootResourceV10 {

  @Path("/cm")
  ClouderaManagerResourceV11 getClouderaManagerResource();

  @Path("/clusters")
  ClustersResourceV11 getClustersResource();

  @Path("/timeseries")
  TimeSeriesResourceV11 getTimeSeriesResource();

  @Path("/hosts")
  HostsResourceV11 getHostsResource();

  @Path("/users")
  UsersResourceV11 getUsersResource();

  @Path("/commands")
  CommandsResourceV11 getCommandsResource();
}
