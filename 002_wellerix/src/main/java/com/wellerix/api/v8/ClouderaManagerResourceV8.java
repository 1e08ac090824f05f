/*
 * Narrows the manager resource's tree so that /service resolves to the version 8 management
 * service interface.
 */
package com.wellerix.api.v8;

import com.wellerix.api.v7.ClouderaManagerResourceV7;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV8 extends ClouderaManagerResourceV7 {

  // A locator with no HTTP method; the returned interface handles the rest of the path.
  @Path("/service")
  MgmtServiceResourceV8 getMgmtServiceResource();
}
