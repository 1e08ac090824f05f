/*
 * Exposes one read-only GET that returns an ApiAuthRoleMetadataList. RootResourceV30 mounts it at
 * /authRoleMetadatas, and the interface has no write endpoints.
 */
package com.wellerix.api.v30;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiAuthRoleMetadataList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("AuthRoleMetadatasResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface AuthRoleMetadatasResourceV30 {

  // Without a view query parameter, the string summary is converted to a DataView.
  @GET
  @Path("/")
  ApiAuthRoleMetadataList readAuthRolesMetadata(
      @QueryParam("view") @DefaultValue("summary") DataView view);
}
