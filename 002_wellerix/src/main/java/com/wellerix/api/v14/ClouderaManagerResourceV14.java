/*
 * Adds a read of database information to the V12 manager-level endpoints.
 */
package com.wellerix.api.v14;

import com.wellerix.api.model.ApiScmDbInfo;
import com.wellerix.api.v12.ClouderaManagerResourceV12;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ClouderaManagerResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ClouderaManagerResourceV14 extends ClouderaManagerResourceV12 {

  // A parameterless GET at /scmDbInfo that returns an ApiScmDbInfo.
  @GET
  @Path("/scmDbInfo")
  ApiScmDbInfo getScmDbInfo();
}
