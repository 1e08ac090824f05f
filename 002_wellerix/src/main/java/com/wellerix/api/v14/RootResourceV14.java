/*
 * V14 entry point. It narrows /cm and /clusters to V14 and adds /externalAccounts, which gives the
 * external accounts tree its route from the root.
 */
package com.wellerix.api.v14;

import com.wellerix.api.v13.RootResourceV13;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("RootResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface RootResourceV14 extends RootResourceV13 {

  @Path("/cm")
  ClouderaManagerResourceV14 getClouderaManagerResource();

  @Path("/clusters")
  ClustersResourceV14 getClustersResource();

  @Path("/externalAccounts")
  ExternalAccountsResourceV14 getExternalAccountsResource();
}
