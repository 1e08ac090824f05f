/*
 * Exposes one /config path: a GET that returns an ApiConfigList in the requested view, defaulting
 * to summary, and a PUT that takes an ApiConfigList body and returns one.
 */
package com.wellerix.api.v3;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfigList;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("AllHostsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface AllHostsResource {

  @GET
  @Path("/config")
  ApiConfigList readConfig(@QueryParam("view") @DefaultValue("summary") DataView view);

  // message comes first in the signature, but only the unannotated config is read as the entity.
  @PUT
  @Path("/config")
  ApiConfigList updateConfig(@QueryParam("message") String message, ApiConfigList config);
}
