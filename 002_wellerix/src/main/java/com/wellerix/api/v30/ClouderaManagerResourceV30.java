/*
 * Extends ClouderaManagerResourceV19 with a GET and a PUT on /deployment2, both exchanging an
 * ApiDeployment2 document. RootResourceV30 serves this type at /cm.
 */
package com.wellerix.api.v30;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiDeployment2;
import com.wellerix.api.v19.ClouderaManagerResourceV19;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV30 extends ClouderaManagerResourceV19 {

  // Unlike the other reads in these interfaces, view here defaults to export rather than summary.
  @GET
  @Path("/deployment2")
  ApiDeployment2 getDeployment2(@QueryParam("view") @DefaultValue("export") DataView view);

  // deleteCurrentDeployment is a boxed Boolean with no default, so an absent parameter arrives as
  // null rather than false.
  @PUT
  @Path("/deployment2")
  ApiDeployment2 updateDeployment2(
      ApiDeployment2 deployment,
      @QueryParam("deleteCurrentDeployment") Boolean deleteCurrentDeployment);
}
