/*
 * Adds three manager-level sub-resource locators: /allHosts to AllHostsResource, /peers to
 * CmPeersResource, and /service narrowed to MgmtServiceResourceV3. It declares no HTTP endpoints
 * itself.
 */
package com.wellerix.api.v3;

import com.wellerix.api.v2.ClouderaManagerResourceV2;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV3 extends ClouderaManagerResourceV2 {

  @Path("/allHosts")
  AllHostsResource getAllHostsResource();

  @Path("/peers")
  CmPeersResource getCmPeersResource();

  @Path("/service")
  MgmtServiceResourceV3 getMgmtServiceResource();
}
