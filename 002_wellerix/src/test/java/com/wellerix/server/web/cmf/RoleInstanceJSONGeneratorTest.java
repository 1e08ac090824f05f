/*
 * Checks that RoleInstanceJSONGenerator turns a map from roles to their status into JSON, both
 * unfiltered and with filters on role type, extended role state, health and display status.
 * getRoleStatus builds two DATANODE roles on separate hosts. One is running, green and stale, and
 * the other is in an unknown state with no history and fresh config. Each filter test sets up a
 * new generator before calling generateJSON and compares the result with a stored resource text.
 * testSummary instead uses two mocked NAMENODE roles and parses the output of
 * generateHealthTestSummary with Jackson, so it can check each health test's names and summary
 * buckets by key.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.LicenseBaseTest;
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
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoleInstanceJSONGeneratorTest extends LicenseBaseTest {
  @BeforeClass
  public static void beforeClass() {
    // Delegates to LocaleTestBase's class-level setup because this class extends LicenseBaseTest
    // and cannot also inherit from LocaleTestBase; afterClass makes the matching teardown call.
    LocaleTestBase.beforeClass();
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  /**
   * Helper method to create a single DbRole object.
   */
  private DbRole createDbRole(
      Long id, String hostId, String hostName, String ipAddress, String rackId) {
    // The host and the role take the same id, and the role name is built from it, so id 1 gives
    // "myRole1"; every role made here is a DATANODE.
    DbHost host1 = new DbHost(hostId, hostName, ipAddress, rackId);
    host1.setId(id);
    DbRole role1 = new DbRole("myRole" + id.toString(), "DATANODE");
    // Both sides of each link are set: the host is given the role, the role is given its host, and
    // then the service takes the role.
    host1.addRole(role1);
    // Each call makes a new service object, so the two roles in getRoleStatus belong to distinct
    // DbService instances that share the name, the HDFS type and id 100.
    DbService service1 = new DbService("myService", "HDFS");
    service1.setId(100L);
    role1.setId(id);
    role1.setHost(host1);
    service1.addRole(role1);
    return role1;
  }

  /**
   * Method to return a mock RoleStatus for testing purposes.
   */
  private Map<DbRole, RoleStatus> getRoleStatus() {
    // The two roles differ in id, host id, host name and IP, but they share the rack "/myRackId".
    DbRole role1 = createDbRole(1L, "myHost1", "myHostName1", "127.0.0.1", "/myRackId");
    DbRole role2 = createDbRole(2L, "myHost2", "myHostName2", "127.0.1.1", "/myRackId");

    // A linked map keeps role1 ahead of role2 when iterated, so the input order is fixed and the
    // output can be compared with the stored text.
    Map<DbRole, RoleStatus> status = Maps.newLinkedHashMap();
    // role1 has a green summary, RUNNING role and process state, STALE config, no maintenance mode
    // and an empty health results map. Config staleness and commission state are passed as
    // ordinal(), while the summary and the states use each enum's value field, so reordering those
    // two enums would change the encoded input.
    status.put(role1, new RoleStatus(
        AvroRoleStatus.newBuilder()
            .setRoleHealthSummary(HealthTestResult.Summary.GREEN.value)
            .setHealthResults(
                AvroHealthResults.newBuilder().setResults(Maps.newHashMap()).build())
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
    // role2 differs from role1 in summary, state and staleness: HISTORY_NOT_AVAIL, UNKNOWN role
    // and process state, and FRESH config. This gives the filters two distinct roles to tell
    // apart.
    status.put(role2, new RoleStatus(
        AvroRoleStatus.newBuilder()
            .setRoleHealthSummary(HealthTestResult.Summary.HISTORY_NOT_AVAIL.value)
            .setHealthResults(
                AvroHealthResults.newBuilder().setResults(Maps.newHashMap()).build())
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

  /**
   * Makes sure the basic JSON string is correct.
   */
  @Test
  public void testBasic() throws IOException {
    // No filters are set, so this pins the full output for both roles against resource 1.
    String actual = new RoleInstanceJSONGenerator().generateJSON(getRoleStatus());
    String expectedResourceName = "/com/wellerix/server/web/cmf/RoleInstanceJSONGeneratorTest1.txt";
    // Only the expected text is trimmed, which drops trailing newlines from the resource file; any
    // leading or trailing whitespace in the generator's output would make the assertion fail.
    String expected = TestUtils.getStringFromResource(expectedResourceName).trim();
    assertEquals(expected, actual);
  }

  /**
   * Make sure that the filterExtendedRoleState works.
   */
  @Test
  public void testFilterExtendedRoleState() throws IOException {
    RoleInstanceJSONGenerator generator = new RoleInstanceJSONGenerator();
    generator.setFilterRoleType("DATANODE");
    // Resource 2 is the only thing that fixes which of the two DATANODE roles passes the
    // "OUTDATED" filter.
    generator.setFilterExtendedRoleState("OUTDATED");
    String actual = generator.generateJSON(getRoleStatus());
    String expectedResourceName = "/com/wellerix/server/web/cmf/RoleInstanceJSONGeneratorTest2.txt";
    String expected = TestUtils.getStringFromResource(expectedResourceName).trim();
    assertEquals(expected, actual);
  }

  /**
   * Make sure that the filterHealth works.
   */
  @Test
  public void testFilterHealth() throws IOException {
    RoleInstanceJSONGenerator generator = new RoleInstanceJSONGenerator();
    generator.setFilterRoleType("DATANODE");
    // role2 is the only input role whose summary is HISTORY_NOT_AVAIL; the expected result of the
    // "nohistory" filter is fixed by resource 3.
    generator.setFilterHealth("nohistory");
    String actual = generator.generateJSON(getRoleStatus());
    String expectedResourceName = "/com/wellerix/server/web/cmf/RoleInstanceJSONGeneratorTest3.txt";
    String expected = TestUtils.getStringFromResource(expectedResourceName).trim();
    assertEquals(expected, actual);
  }

  /**
   * Make sure that it won't crash when the filters are misspelled
   */
  @Test
  public void testFilterMisspelledHealth() throws IOException {
    RoleInstanceJSONGenerator generator = new RoleInstanceJSONGenerator();
    generator.setFilterRoleType("DATANODE");
    // Mis-spell the filter and make sure it won't crash.
    generator.setFilterHealth("nohistory-bad");
    String actual = generator.generateJSON(getRoleStatus());
    // Both misspelled-filter tests compare against resource 4, so an unknown health value and an
    // unknown role type must produce identical JSON.
    String expectedResourceName = "/com/wellerix/server/web/cmf/RoleInstanceJSONGeneratorTest4.txt";
    String expected = TestUtils.getStringFromResource(expectedResourceName).trim();
    assertEquals(expected, actual);
  }

  /**
   * Make sure that it won't crash when the filters are misspelled
   */
  @Test
  public void testFilterMisspelledRoleType() throws IOException {
    RoleInstanceJSONGenerator generator = new RoleInstanceJSONGenerator();
    // Mis-spell the filter and make sure it won't crash.
    generator.setFilterRoleType("DATANODE-bad");
    generator.setFilterHealth("nohistory");
    String actual = generator.generateJSON(getRoleStatus());
    // Here the role type is wrong and the health value is valid, which is the reverse of the
    // previous test, yet the expected text is the same.
    String expectedResourceName = "/com/wellerix/server/web/cmf/RoleInstanceJSONGeneratorTest4.txt";
    String expected = TestUtils.getStringFromResource(expectedResourceName).trim();
    assertEquals(expected, actual);
  }

  /**
   * Make sure that the filterDisplayStatus works.
   */
  @Test
  public void testFilterDisplayStatus() throws IOException {
    RoleInstanceJSONGenerator generator = new RoleInstanceJSONGenerator();
    generator.setFilterRoleType("DATANODE");
    // Filters by display status instead of health or state; resource 5 holds the expected text.
    generator.setFilterDisplayStatus("GOOD_HEALTH");
    String actual = generator.generateJSON(getRoleStatus());
    String expectedResourceName = "/com/wellerix/server/web/cmf/RoleInstanceJSONGeneratorTest5.txt";
    String expected = TestUtils.getStringFromResource(expectedResourceName).trim();
    assertEquals(expected, actual);
  }

  /**
   * Test the health test summary
   */
  @Test
  public void testSummary() throws IOException {
    // Mocks stand in for the model objects here, and only the getters needed for the summary are
    // stubbed; any other getter returns Mockito's default, such as null or zero.
    DbService hdfsMock = mock(DbService.class);
    when(hdfsMock.getServiceType()).thenReturn("HDFS");

    DbRole role1 = mock(DbRole.class);
    DbHost host1 = mock(DbHost.class);
    when(role1.getHost()).thenReturn(host1);
    when(role1.getService()).thenReturn(hdfsMock);
    when(role1.getRoleType()).thenReturn("NAMENODE");
    when(host1.getId()).thenReturn(1L);
    when(host1.getName()).thenReturn("host1");

    DbRole role2 = mock(DbRole.class);
    when(role2.getService()).thenReturn(hdfsMock);
    when(role2.getRoleType()).thenReturn("NAMENODE");
    DbHost host2 = mock(DbHost.class);
    when(role2.getHost()).thenReturn(host2);
    when(host2.getId()).thenReturn(2L);
    when(host2.getName()).thenReturn("host2");

    // One builder is shared by both roles. The common fields are set once, and the health summary
    // and results are overwritten before each build(), so the two statuses differ only in those
    // fields. The role state here is STOPPING.
    AvroRoleStatus.Builder roleStatusBuilder = AvroRoleStatus.newBuilder()
        .setCommissionState(CommissionState.COMMISSIONED.ordinal())
        .setConfigStalenessStatus(ConfigStalenessStatus.FRESH.ordinal())
        .setMaintenanceModeStatus(
            AvroMaintenanceModeStatus.newBuilder()
                .setInActualMaintenanceMode(false)
                .setInEffectiveMaintenanceMode(false)
                .build())
        .setProcessState(ProcessState.RUNNING.value)
        .setScmRoleState(RoleState.STOPPING.value);

    // Unlike getRoleStatus, this map gives no fixed order, and the checks below look up nodes by
    // key instead of comparing the whole text.
    Map<DbRole, RoleStatus> roleStatus = Maps.newHashMap();

    // The two descriptors have different subject types, a NAMENODE pause check and a
    // SECONDARYNAMENODE process check, and both are keyed by unique name in each role's results.
    HealthTestDescriptor descriptor1 = CommonTestDescriptors.getJavaPauseDurationHealthCheck(
        MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    HealthTestDescriptor descriptor2 = CommonTestDescriptors.getProcessHealthCheck(
        MonitoringTypes.SECONDARYNAMENODE_SUBJECT_TYPE);

    Map<String, AvroStatusHealthTestResult> healthResults1 = Maps.newHashMap();
    // role1 has descriptor1 RED and descriptor2 GREEN, with a RED overall summary.
    healthResults1.put(descriptor1.getUniqueName(),
        AvroStatusHealthTestResult.newBuilder()
            .setSummary(HealthTestResult.Summary.RED.value).build());
    healthResults1.put(descriptor2.getUniqueName(),
        AvroStatusHealthTestResult.newBuilder()
            .setSummary(HealthTestResult.Summary.GREEN.value).build());

    roleStatusBuilder.setRoleHealthSummary(HealthTestResult.Summary.RED.value);
    roleStatusBuilder.setHealthResults(
        AvroHealthResults.newBuilder().setResults(healthResults1).build());
    // role1's status is built before the builder is reconfigured for role2.
    roleStatus.put(role1, new RoleStatus(roleStatusBuilder.build()));

    Map<String, AvroStatusHealthTestResult> healthResults2 = Maps.newHashMap();
    // role2 has descriptor1 GREEN and descriptor2 YELLOW. Across both roles, descriptor1 therefore
    // has RED and GREEN buckets and descriptor2 has YELLOW and GREEN, which are exactly the
    // buckets checked at the end.
    healthResults2.put(descriptor1.getUniqueName(),
        AvroStatusHealthTestResult.newBuilder()
            .setSummary(HealthTestResult.Summary.GREEN.value).build());
    healthResults2.put(descriptor2.getUniqueName(),
        AvroStatusHealthTestResult.newBuilder()
            .setSummary(HealthTestResult.Summary.YELLOW.value).build());

    roleStatusBuilder.setRoleHealthSummary(HealthTestResult.Summary.YELLOW.value);
    roleStatusBuilder.setHealthResults(
        AvroHealthResults.newBuilder().setResults(healthResults2).build());
    roleStatus.put(role2, new RoleStatus(roleStatusBuilder.build()));

    RoleInstanceJSONGenerator generator = new RoleInstanceJSONGenerator();
    generator.setFilterRoleType("NAMENODE");
    // Both mocked roles report NAMENODE, so the role type filter keeps both.
    String jsonString = generator.generateHealthTestSummary(roleStatus);

    ObjectMapper mapper = new ObjectMapper();
    // Jackson's path() returns a missing node rather than null for absent keys, so chained path()
    // calls never throw and isMissingNode() reports absence.
    JsonNode rootNode = mapper.readValue(jsonString, JsonNode.class);

    JsonNode descriptor1Node = rootNode.path(descriptor1.getUniqueName());
    assertFalse(descriptor1Node.isMissingNode());
    // Display names are compared with I18n.t of the descriptor's keys, so they follow whatever
    // locale is active for the class.
    assertEquals(I18n.t(descriptor1.getShortDescriptionKey()),
        descriptor1Node.path("shortDisplayName").getTextValue());
    assertEquals(I18n.t(descriptor1.getDescriptionKey()),
        descriptor1Node.path("longDisplayName").getTextValue());
    // Only the presence of a "health" node under each summary bucket is checked, not its contents
    // or any counts.
    assertFalse(descriptor1Node.path("summary").path("RED").path("health").isMissingNode());
    assertFalse(descriptor1Node.path("summary").path("GREEN").path("health").isMissingNode());

    JsonNode descriptor2Node = rootNode.path(descriptor2.getUniqueName());
    assertFalse(descriptor2Node.isMissingNode());
    assertEquals(I18n.t(descriptor2.getShortDescriptionKey()),
        descriptor2Node.path("shortDisplayName").getTextValue());
    assertEquals(I18n.t(descriptor2.getDescriptionKey()),
        descriptor2Node.path("longDisplayName").getTextValue());
    assertFalse(descriptor2Node.path("summary").path("YELLOW").path("health").isMissingNode());
    assertFalse(descriptor2Node.path("summary").path("GREEN").path("health").isMissingNode());
  }
}
