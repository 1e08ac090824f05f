/*
 * Adds three replication endpoints to the version 33 interface: an HBase replication security tool
 * run with free-form string arguments, a Hive replication query, and a reschedule of the Hive 3
 * replication metrics getter.
 */
package com.wellerix.api.v42;

import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHive3ReplicationArguments;
import com.wellerix.api.v33.ReplicationsResourceV33;

import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ResourceGroup("ReplicationsResource")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public interface ReplicationsResourceV42 extends ReplicationsResourceV33 {

  // Arguments come as a JSON object mapping string keys to string values, with no fixed schema.
  @POST
  @Path("/commands/runHBaseReplicationSecurityTool")
  ApiCommand runHBaseReplicationSecurityTool(Map<String, String> cmdArgs);

  @POST
  @Path("/commands/runHiveReplicationQuery")
  ApiCommand runHiveReplicationQuery(ApiHive3ReplicationArguments cmdArgs);

  // nextStartMins defaults to 0 when omitted; the call answers a boolean, not a command.
  @POST
  @Path("/commands/rescheduleHive3ReplicationMetricsGetter")
  boolean rescheduleHive3ReplicationMetricsGetter(
      @QueryParam("nextStartMins") @DefaultValue("0") int nextStartMins);
}
