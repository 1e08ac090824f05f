/*
 * Adds to the version 31 hosts interface a listing of hosts that can be filtered by a
 * configuration name and value.
 */
package com.wellerix.api.v40;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHostList;
import com.wellerix.api.v31.HostsResourceV31;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("HostsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface HostsResourceV40 extends HostsResourceV31 {

  // When view is absent, the string "summary" is converted to DataView; the two config filters
  // arrive as null when omitted.
  @GET
  @Path("/")
  ApiHostList readHosts(
      @QueryParam("configName") String configName,
      @QueryParam("configValue") String configValue,
      @QueryParam("view") @DefaultValue("summary") DataView view);
}
