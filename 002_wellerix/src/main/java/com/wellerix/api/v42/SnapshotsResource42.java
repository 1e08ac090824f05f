/*
 * Extends the version 6 snapshots interface with one POST that creates an HBase snapshot from a
 * remote source.
 */
package com.wellerix.api.v42;

import com.wellerix.api.internal.Internal;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.v6.SnapshotsResource;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("SnapshotsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface SnapshotsResource42 extends SnapshotsResource {

  // The path has no leading slash, which JAX-RS treats the same as /hbase/remote; numMappers is an
  // Integer, so it is null rather than 0 when omitted.
  @POST
  @Path("hbase/remote")
  @Internal
  ApiCommand createHBaseSnapshotFromRemote(
      @QueryParam("externalAccount") String externalAccount,
      @QueryParam("schdulerPoolName") String schdulerPoolName,
      @QueryParam("numMappers") Integer numMappers,
      ApiHBaseSnapshot snapshot);
}
