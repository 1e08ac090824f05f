/*
 * Redeclares the root locators for /clusters, /cm and /externalAccounts so that each returns its
 * V16 interface.
 */
package com.wellerix.api.v16;

import com.wellerix.api.v15.RootResourceV15;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV16 extends RootResourceV15 {

  // Locators carry no HTTP method annotation; the rest of the URL is dispatched on the returned
  // object.
  @Path("/clusters")
  ClustersResourceV16 getClustersResource();

  @Path("/cm")
  ClouderaManagerResourceV16 getClouderaManagerResource();

  @Path("/externalAccounts")
  ExternalAccountsResourceV16 getExternalAccountsResource();
}
