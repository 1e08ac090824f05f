/*
 * Adds a /peers sub-resource locator to the V8 manager-level endpoints. It returns the V11 peers
 * interface, which addresses a peer by name and type.
 */
package com.wellerix.api.v11;

import com.wellerix.api.v8.ClouderaManagerResourceV8;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV11 extends ClouderaManagerResourceV8 {

  @Path("/peers")
  CmPeersResourceV11 getCmPeersResource();
}
