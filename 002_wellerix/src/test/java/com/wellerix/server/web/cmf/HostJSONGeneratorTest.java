/*
 * Checks HostJSONGenerator's output for a map from hosts to their monitoring status. createDbHost
 * builds a host whose last heartbeat carries fixed stats and filesystems.
 * createDummyDbHostHostStatusMap puts two such hosts, each with a role, into an ordered map.
 * testBasic compares the generated JSON with a stored text resource, and testMissingDiskStats runs
 * the generator on a host whose available-space data has been removed.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMaintenanceModeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.enterprise.LocaleTestBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class HostJSONGeneratorTest {
  
  /**
   * Runs LocaleTestBase's class setup before any test here; afterClass pairs it with
   * LocaleTestBase's teardown.
   */
  @BeforeClass
  public static void beforeClass() {
    LocaleTestBase.beforeClass();
  }
  
  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }
  
  /**
   * Builds a detached host with zero cores and zero memory, a heartbeat last seen 10 ms after the
   * epoch, and one active component of the given CDH version. The two filesystems /tmp and /tmpfs
   * each report 2,000,000 total bytes with 500,000 available, which is 25% free. Only /tmpfs is
   * marked nodev.
   */
  private static DbHost createDbHost(DbCluster cluster, Long id, String hostId, String hostName, String ipAddress,
      String rackId, CDHVersion cdhVersion) {
    DbHost host1 = new DbHost(hostId, hostName, ipAddress, rackId);
    host1.setId(id);
    host1.setCluster(cluster);
    host1.setNumCores(0L);
    host1.setTotalPhysMemBytes(0L);
  
    DbHostHeartbeat heartbeat = new DbHostHeartbeat();
    heartbeat.setLastSeen(new Instant(10L));
    host1.setHeartbeat(heartbeat);
    HostStats hostStats = new HostStats();
    HostStatus hostStatus = new HostStatus();
  
    // The list and the map below are set before use because later lines add to them through the
    // getters.
    hostStatus.setFilesystemInfo(Lists.<FilesystemInfo>newLinkedList());
    ComponentInfo info = new ComponentInfo();
    info.setActive(true);
    info.setCdhVersion(cdhVersion);
    hostStatus.setComponentInfo(ImmutableList.of(info));
    hostStats.setMountpointAvailableSpaceBytes(Maps.<String, Long>newHashMap());
    FilesystemInfo fsinfo = new FilesystemInfo();
    fsinfo.setMountPoint("/tmp");
    fsinfo.setTotalSpaceBytes(2000000L);
    // The available-space keys mirror the mountPoint values set on the FilesystemInfo entries, so
    // each filesystem has a matching availability figure.
    hostStats.getMountpointAvailableSpaceBytes().put("/tmp", new Long(500000L));
    hostStatus.getFilesystemInfo().add(fsinfo);
    FilesystemInfo fsinfo1 = new FilesystemInfo();
    fsinfo1.setMountPoint("/tmpfs");
    fsinfo1.setTotalSpaceBytes(2000000L);
    fsinfo1.setNodev(true);
    hostStats.getMountpointAvailableSpaceBytes().put("/tmpfs", new Long(500000L));
    hostStatus.getFilesystemInfo().add(fsinfo1);
    heartbeat.setHostStats(hostStats);
    heartbeat.setHostStatus(hostStatus);
    return host1;
  }

  @Test
  public void testBasic() throws IOException {
    Map<DbHost, com.wellerix.cmf.protocol.firehose.status.HostStatus> hostStatus = createDummyDbHostHostStatusMap();
    String actual = new HostJSONGenerator().generateJSON(hostStatus);
    // Only the expected text is trimmed, so the generated JSON must match it exactly, with no
    // surrounding whitespace of its own. Changing any value in the builders below requires
    // updating this resource.
    String expectedResourceName = "/com/wellerix/server/web/cmf/HostJSONGeneratorTest1.txt";
    String expected = TestUtils.getStringFromResource(expectedResourceName).trim();
    Assert.assertEquals(expected, actual);
  }

  public static Map<DbHost, com.wellerix.cmf.protocol.firehose.status.HostStatus> createDummyDbHostHostStatusMap() {
    // Two clusters and two hosts, each host carrying one role in its own service. The roles are
    // linked in both directions: role to service, service to role, and host to role.
    DbCluster cluster1 = new DbCluster("My Cluster CDH 3", 3L);
    cluster1.setId(1L);
    DbCluster cluster2 = new DbCluster("My Cluster CDH 4", 4L);
    cluster2.setId(2L);
    DbHost host1 = createDbHost(cluster1, 1L, "myHost1", "myHostName1", "127.0.0.1", "/myRackId", CDHVersion.CDH3);
    DbHost host2 = createDbHost(cluster2, 2L, "myHost2", "myHostName2", "127.0.1.1", "/myRackId", CDHVersion.CDH4);
    DbRole role1 = new DbRole("My NameNode", HdfsServiceHandler.RoleNames.NAMENODE.name());
    DbService service1 = new DbService("My HDFS",  "HDFS");
    service1.setId(1L);
    role1.setId(1L);
    role1.setService(service1);
    service1.addRole(role1);
    host1.addRole(role1);
    DbRole role2 = new DbRole("My JobTracker",  MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    DbService service2 = new DbService("My MapReduce",  "MAPREDUCE");
    service2.setId(2L);
    role2.setId(2L);
    role2.setService(service2);
    service2.addRole(role2);
    host2.addRole(role2);
    // A LinkedHashMap keeps host1 before host2, so iteration yields the same order on every run.
    Map<DbHost, com.wellerix.cmf.protocol.firehose.status.HostStatus> hostStatus = Maps.newLinkedHashMap();
    // Two named health test results, with summary values 1 and 2, shared by both hosts' statuses.
    Map<String,AvroStatusHealthTestResult> resultMap = Maps.newHashMap();
    AvroStatusHealthTestResult result = new AvroStatusHealthTestResult();
    result.setSummary(1);
    resultMap.put("HOST_MEMORY_SWAPPING", result);
    result = new AvroStatusHealthTestResult();
    result.setSummary(2);
    resultMap.put("HOST_DNS_RESOLUTION", result);
  
    AvroHostStatus.Builder statusBuilder =
        AvroHostStatus.newBuilder()
            .setCommissionState(CommissionState.COMMISSIONED.ordinal())
            .setHostHealthSummary(HealthTestResult.Summary.GREEN.value)
            .setMaintenanceModeStatus(AvroMaintenanceModeStatus.newBuilder()
                .setInActualMaintenanceMode(true).setInEffectiveMaintenanceMode(true)
                .build())
            .setHostHealthSummary(HealthTestResult.Summary.GREEN.value)
            .setHealthResults(AvroHealthResults.newBuilder()
            .setResults(resultMap).build());
    // build() is called once per host, so the two hosts get separate status objects with identical
    // content.
    hostStatus.put(host1, new com.wellerix.cmf.protocol.firehose.status.HostStatus(statusBuilder.build()));
    hostStatus.put(host2, new com.wellerix.cmf.protocol.firehose.status.HostStatus(statusBuilder.build()));
    return hostStatus;
  }
  
  /**
   * Tests that a host with no disk space data doesn't throw.
   */
  @Test
  public void testMissingDiskStats() throws IOException {
    DbCluster cluster1 = new DbCluster("My Cluster CDH 3", 3L);
    cluster1.setId(1L);
    DbHost host1 = createDbHost(cluster1, 1L, "myHost1", "myHostName1", "127.0.0.1", "/myRackId", CDHVersion.CDH3);
    // The filesystem list still names /tmp and /tmpfs, but no available-space entry remains for
    // either mount point.
    host1.getHeartbeat().getHostStats().getMountpointAvailableSpaceBytes().clear();
    Map<DbHost, com.wellerix.cmf.protocol.firehose.status.HostStatus> hostStatus = Maps.newHashMap();
    hostStatus.put(host1, new com.wellerix.cmf.protocol.firehose.status.HostStatus(AvroHostStatus.newBuilder()
        .setCommissionState(CommissionState.COMMISSIONED.ordinal())
        .setHostHealthSummary(HealthTestResult.Summary.GREEN.value)
        .setMaintenanceModeStatus(AvroMaintenanceModeStatus.newBuilder()
            .setInActualMaintenanceMode(true).setInEffectiveMaintenanceMode(true)
            .build())
        .setHealthResults(AvroHealthResults.newBuilder()
            .setResults(Maps.<String, AvroStatusHealthTestResult>newHashMap())
          .build()).build()));
    // The test passes as long as generateJSON returns; its output is not checked.
    new HostJSONGenerator().generateJSON(hostStatus);
  }
}
