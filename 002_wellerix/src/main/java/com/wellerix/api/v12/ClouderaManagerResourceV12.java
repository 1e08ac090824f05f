/*
 * Adds importing a cluster template, run as a command, to the V11 manager-level endpoints.
 */
package com.wellerix.api.v12;

import com.wellerix.api.model.ApiClusterTemplate;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v11.ClouderaManagerResourceV11;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV12 extends ClouderaManagerResourceV11 {

  // The template is read from the JSON body. addRepositories is a boolean query flag that stays
  // false unless the caller passes true. The call returns an ApiCommand.
  @POST
  @Path("/commands/importClusterTemplate")
  ApiCommand importClusterTemplate(
      ApiClusterTemplate apiClusterTemplate,
      @QueryParam("addRepositories") @DefaultValue("false") boolean addRepositories);
}
