/*
 * Builds on the V10 clusters resource with a configureForKerberos command and narrows the services
 * locator again, now to V11.
 */
package com.wellerix.api.v11;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfigureForKerberosArguments;
import com.wellerix.api.v10.ClustersResourceV10;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClustersResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClustersResourceV11 extends ClustersResourceV10 {

  // Each version redeclares this locator, so that the newest services interface is reached through
  // the newest clusters interface.
  @Path("/{clusterName}/services")
  ServicesResourceV11 getServicesResource(@PathParam("clusterName") String clusterName);

  // clusterName comes from the path, and args is read from the JSON body.
  @POST
  @Path("/{clusterName}/commands/configureForKerberos")
  ApiCommand configureForKerberos(
      @PathParam("clusterName") String clusterName,
      ApiConfigureForKerberosArguments args);
}
