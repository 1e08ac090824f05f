/*
 * Checks that an InstancesOverviewResponse built from the status of two roles serializes to JSON
 * containing a stored expected text. createDbRole builds a linked host, role and service for one
 * id. getRoleStatus wraps two such roles in Avro status records whose health, states and staleness
 * differ. testBasic passes that map to the response, serializes it with the shared mapper and
 * compares the result against a classpath resource.
 */
package com.wellerix.server.web.cmf.instances;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroMaintenanceModeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for {@link InstancesOverviewResponse}.
 */
public class InstancesOverviewResponseTest {

  /**
   * INDENT_OUTPUT pretty-prints the JSON, and containsString compares it literally, so the
   * expected resource must use the same line breaks and indentation.
   */
  private ObjectMapper objectMapper =
      new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);

  /**
   * The same id goes to both the host and the role, and the role is named from it, so id 2 gives
   * role "myRole2" on host id 2. Each call creates a new HDFS service, but every one has id 100.
   */
  private DbRole createDbRole(Long id,
      String hostId, String hostName, String ipAddress, String rackId) {
    DbHost host1 = new DbHost(hostId, hostName, ipAddress, rackId);
    host1.setId(id);
    DbRole role1 = new DbRole("myRole" + id.toString(), "DATANODE");
    host1.addRole(role1);
    DbService service1 = new DbService("myService", "HDFS");
    service1.setId(100L);

    role1.setId(id);
    // The role is linked both ways: host.addRole and setHost, then service.addRole.
    role1.setHost(host1);
    service1.addRole(role1);
    return role1;
  }

  private Map<DbRole, RoleStatus> getRoleStatus() {
    DbRole role1 = createDbRole(1L, "myHost1", "myHostName1", "127.0.0.1",
        "/myRackId");
    DbRole role2 = createDbRole(2L, "myHost2", "myHostName2", "127.0.1.1",
        "/myRackId");
    // A linked map keeps role1 ahead of role2 in iteration order.
    Map<DbRole, RoleStatus> status = Maps.newLinkedHashMap();
    // Both roles share this one map instance, so both report the same two health test results,
    // with raw summary values 1 and 2.
    Map<String, AvroStatusHealthTestResult> resultMap = Maps.newHashMap();
    AvroStatusHealthTestResult result = new AvroStatusHealthTestResult();
    result.setSummary(1);
    resultMap.put("DATA_NODE_BLOCK_COUNT", result);
    result = new AvroStatusHealthTestResult();
    result.setSummary(2);
    resultMap.put("DATA_NODE_FILE_DESCRIPTOR", result);

    // role1 reports a GREEN health summary, RUNNING role and process states and STALE config.
    // Staleness and commission state are sent as enum ordinals, while the other fields use each
    // enum's value field.
    status.put(role1, new RoleStatus(
        AvroRoleStatus.newBuilder()
            .setRoleHealthSummary(HealthTestResult.Summary.GREEN.value)
            .setHealthResults(
                AvroHealthResults.newBuilder().setResults(resultMap).build())
            .setScmRoleState(RoleState.RUNNING.value)
            .setProcessState(ProcessState.RUNNING.value)
            .setConfigStalenessStatus(ConfigStalenessStatus.STALE.ordinal())
            .setMaintenanceModeStatus(
                AvroMaintenanceModeStatus.newBuilder()
                    .setInActualMaintenanceMode(false)
                    .setInEffectiveMaintenanceMode(false)
                    .build())
            .setCommissionState(CommissionState.COMMISSIONED.ordinal())
            .build()));

    // role2 differs from role1 in a HISTORY_NOT_AVAIL summary, UNKNOWN role and process states and
    // FRESH config.
    status.put(role2, new RoleStatus(
        AvroRoleStatus.newBuilder()
            .setRoleHealthSummary(
                HealthTestResult.Summary.HISTORY_NOT_AVAIL.value)
            .setHealthResults(
                AvroHealthResults.newBuilder().setResults(resultMap).build())
            .setScmRoleState(RoleState.UNKNOWN.value)
            .setProcessState(ProcessState.UNKNOWN.value)
            .setConfigStalenessStatus(ConfigStalenessStatus.FRESH.ordinal())
            .setMaintenanceModeStatus(
                AvroMaintenanceModeStatus.newBuilder()
                    .setInActualMaintenanceMode(false)
                    .setInEffectiveMaintenanceMode(false)
                    .build())
            .setCommissionState(CommissionState.COMMISSIONED.ordinal())
            .build()));

    return status;
  }

  @Test
  public void testBasic() throws IOException {
    MonitoringTypes.touch();
    InstancesOverviewResponse response =
        new InstancesOverviewResponse(getRoleStatus());

    String actual = objectMapper.writeValueAsString(response);
    String expectedResourceName =
        "/com/wellerix/server/web/cmf/InstancesOverviewResponseTest1.txt";
    // trim drops leading and trailing whitespace from the resource, such as a final newline, which
    // would otherwise stop the substring match.
    String expectedNoHumanizedValues =
        TestUtils.getStringFromResource(expectedResourceName).trim();

    // Prints the actual JSON to standard output; this does not affect the outcome.
    System.out.println(actual);

    // The test passes if the expected text appears anywhere in the actual JSON, so the output may
    // hold extra content before or after it.
    Assert.assertThat(actual, CoreMatchers.containsString(expectedNoHumanizedValues));
  }
}
