/*
 * Builds a map of randomly populated fake hosts and their statuses for debugging a hosts view.
 * createDummyHostMap loops over the requested count. Each host gets a name, id and address derived
 * from its index, plus a random rack, roles, heartbeat statistics, cluster membership, maintenance
 * flag, commission state and health-test results. Roles come from generateDummyRoles, which
 * receives the next free role id; the caller then adds the size of the returned set so role ids
 * stay contiguous across hosts. Two nested subclasses keep the random values in their own fields
 * and return them through overridden getters.
 */
package com.wellerix.server.web.cmf.hosts.debug;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.MaintenanceMode;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMaintenanceModeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;

/**
 * Generates dummy hosts for the Hosts UI.
 *
 * Only to be used for testing and debugging purposes.
 */
public class HostsDummyGenerator {

  /** Private constructor - this class is not for instantiating, just for using statically */
  private HostsDummyGenerator() {
  }

  /**
   * Generate a set of dummy roles.
   *
   * @param roleIdCount The lowest available contiguous role id
   */
  private static Set<DbRole> generateDummyRoles(long roleIdCount) {
    // Sixteen services get ids 1 through 16 in array order; they are new objects on every call, so
    // no service instance is shared between hosts even though their ids repeat.
    DbService[] dbServices = {new DbService("mgmt", "MGMT"),
        new DbService("ZOOKEEPER-1", "ZOOKEEPER"), new DbService("HDFS-1", "HDFS"),
        new DbService("MAPREDUCE-1", "MAPREDUCE"), new DbService("HBASE-1", "HBASE"),
        new DbService("OOZIE-1", "OOZIE"), new DbService("HIVE-1", "HIVE"),
        new DbService("HUE-1", "HUE"), new DbService("IMPALA-1", "IMPALA"),
        new DbService("SOLR-1", "SOLR"), new DbService("KS_INDEXER-1", "KS_INDEXER"),
        new DbService("YARN-1", "YARN"), new DbService("SQOOP-1", "SQOOP"),
        new DbService("FLUME-1", "FLUME"), new DbService("SPARK-1", "SPARK"),
        new DbService("SQOOP_CLIENT-1", "SQOOP_CLIENT")
      };
    long currentId = 1;
    for (DbService dbService : dbServices) {
      dbService.setId(currentId++);
    }

    // Math.random() is below 1, so roleCount runs from 0 to 15 and never reaches 16; role i is
    // tied to service i, so a host with three roles gets mgmt, ZOOKEEPER-1 and HDFS-1.
    int roleCount = (int) (Math.random() * dbServices.length);

    Set<DbRole> result = Sets.newHashSet();
    for (int i = 0; i < roleCount; i++) {
      DbService service = dbServices[i];
      DbRole role = new DbRole("rolename" + i, "RoleType" + i);
      role.setService(service);
      // Ids continue from the caller's starting value, but roleIdCount is a local copy, so the
      // caller must advance its own counter by the size of the returned set.
      role.setId(roleIdCount++);
      result.add(role);
    }
    return result;
  }

  /**
   * @param hostCount The number of dummy hosts to create
   * @return The dummy host-status map, not null, could be empty
   * @throws IllegalArgumentException if hostCount is a negative number
   */
  public static Map<DbHost, HostStatus> createDummyHostMap(int hostCount) {
    if (hostCount < 0) {
      throw new IllegalArgumentException("Negative dummy host count received: " + hostCount);
    }
    Map<DbHost, HostStatus> hosts = Maps.newHashMap();
    long roleIdCount = 0;
    Instant now = new Instant();
    for (int i = 0; i < hostCount; i++) {
      // Pads the index to five digits, so host 7 becomes host00007.
      String hostName = "host" + StringUtils.leftPad(Integer.toString(i), 5, '0');
      String hostId = Integer.toString(i);
      // The address is (i + 1) * 100000 split into four bytes, high byte first; for i = 0 that is
      // 100000 = 0x186A0, giving 0.1.134.160.
      long ip = (i + 1) * 100000;
      String ipAddress = String.format("%d.%d.%d.%d", ip >> 24 & 0xff, ip >> 16 & 0xff,
          ip >> 8 & 0xff, ip & 0xff);
      // The rack is one of /rack0 through /rack4.
      String rackId = "/rack" + (int) (Math.random() * 5);

      DbDummyHost host = new DbDummyHost(hostId, hostName, ipAddress, rackId);
      host.setId((long) i);

      // random roles
      Set<DbRole> dbRoles = generateDummyRoles(roleIdCount);
      // Advances the shared counter so the next host's role ids start after this host's.
      roleIdCount += dbRoles.size();
      host.setRoles(dbRoles);

      DbHostHeartbeat heartBeat = new DbHostHeartbeat();
      heartBeat.setLastSeen(now.minus((long) Math.pow((Math.random() * 100), 6) / 1000000L));

      HostStats hostStats = new HostStats();
      List<Float> loadAvg = Arrays.asList(new Float[] { (float) Math.random() * 20,
          (float) Math.random() * 20, (float) Math.random() * 20 });
      hostStats.setLoadAvg(loadAvg);

      // random versions
      ComponentInfo componentInfo = new ComponentInfo();
      componentInfo.setActive(true);
      componentInfo.setCdhVersion(CDHVersion.values()[(int) Math.floor(Math.random()
          * CDHVersion.values().length)]);

      com.wellerix.cmf.protocol.HostStatus hostStatus = new com.wellerix.cmf.protocol.HostStatus();
      hostStatus.setComponentInfo(Arrays.asList(new ComponentInfo[] { componentInfo }));
      heartBeat.setHostStatus(hostStatus);
      // The lastSeen offset in milliseconds is (random * 300)^6 / 1,000,000, which skews strongly
      // toward recent times: a draw of 100 gives 1,000,000 ms (about 17 minutes), while a draw
      // near 300 gives about 729,000,000 ms (about 8.4 days).
      heartBeat.setLastSeen(now.minus((long) Math.pow(Math.random() * 300, 6) / 1000000L));
      // About one host in ten reports no core count; the rest get 0 to 4 cores.
      if (Math.random() < 0.1) {
        host.setNumCores(null);
      } else {
        host.setNumCores((long) (Math.random() * 5));
      }

      // 20GB + random 40GB
      long diskTotal = 21150814208l + (long) (Math.random() * 41150814208l);
      // 0GB + random diskTotal
      long diskUsed = (long) (Math.random() * diskTotal);
      FilesystemInfo fsi = new FilesystemInfo();
      fsi.setTotalSpaceBytes(diskTotal);
      fsi.setMountPoint("mp");
      Map<String, Long> mountPointAvailableSpaceBytes = Maps.newHashMap();
      // Available space is stored under the same "mp" key as the filesystem entry, as total minus
      // the random used bytes, which is at most the total, so it is never negative.
      mountPointAvailableSpaceBytes.put(fsi.getMountPoint(), diskTotal - diskUsed);
      hostStats.setMountpointAvailableSpaceBytes(mountPointAvailableSpaceBytes);
      hostStatus.setFilesystemInfo(Arrays.asList(new FilesystemInfo[] { fsi }));

      // 10GB + random 10GB
      long virtualMemoryTotal = 10000000000l + (long) (Math.random() * 10000000000l);
      hostStats.setVirtualMemoryTotal(virtualMemoryTotal);
      hostStats.setVirtualMemoryUsed((long) (Math.random() * virtualMemoryTotal));

      // 2GB + up to 2GB
      long physicalMemoryTotal = 2000000000l + (long) (Math.random() * 2000000000l);
      host.setTotalPhysMemBytes(physicalMemoryTotal);
      hostStats.setPhysicalMemoryUsed((long) (Math.random() * physicalMemoryTotal));

      heartBeat.setHostStats(hostStats);
      // About one host in ten gets a null heartbeat, stored through DbDummyHost's own setter.
      if (Math.random() < 0.1) {
        host.setHeartbeat(null);
      } else {
        host.setHeartbeat(heartBeat);
      }

      // Cluster ids range from 1 to 4, and each host gets its own new DbCluster object even when
      // ids match.
      long clusterId = (long) (Math.random() * 4) + 1;
      DbCluster dbCluster = new DbCluster("Cluster" + clusterId, 123L);
      dbCluster.setId(clusterId);
      // 30% of the hosts are not in a cluster
      if (Math.random() < 0.7) {
        host.setCluster(dbCluster);
      }
      // 30% hosts are in maintenance
      host.maintenanceMode = Math.random() > 0.7;
      // Draws an ordinal from 0 to 3 and stores it in the dummy host's private field, which
      // getCommissionState returns.
      host.commissionState = CommissionState.getByOrdinal((int) (Math.random() * 4));

      List<String> tests = ImmutableList.of("HOST_AGENT_PROCESS_DIRECTORY_FREE_SPACE", "HOST_AGENT_PARCEL_DIRECTORY_FREE_SPACE",
          "HOST_DNS_RESOLUTION", "HOST_CLOCK_OFFSET", "HOST_MEMORY_SWAPPING",
          "HOST_NETWORK_FRAME_ERRORS", "HOST_NETWORK_INTERFACES_SLOW_MODE");

      Map<String, AvroStatusHealthTestResult> resultMap = Maps.newHashMap();
      for (String testName : tests) {
        AvroStatusHealthTestResult result = new AvroStatusHealthTestResult();
        // Each of the seven tests gets a random summary code from 0 to 4.
        result.setSummary((int) (Math.random() * 5));
        resultMap.put(testName, result);
      }

      // The status wraps these results; its display status is then picked uniformly from all
      // DisplayStatus values and read back by the getDisplayStatus override.
      DbDummyStatus status = new DbDummyStatus(resultMap);
      // random display status
      status.displayStatus = DisplayStatus.values()[(int) Math.floor(Math.random()
          * DisplayStatus.values().length)];
      hosts.put(host, status);
    }
    return hosts;
  }

  /**
   * Dummy status that gives random display statuses. Health results are generated with dummy random
   * data.
   */
  private static class DbDummyStatus extends HostStatus {
    /** The display status of this host */
    DisplayStatus displayStatus;

    /**
     * Builds the backing Avro status with an empty maintenance-mode status and zero for commission
     * state and host health summary; only the health results carry random data, while display
     * status comes from the field instead.
     */
    public DbDummyStatus(Map<String, AvroStatusHealthTestResult> resultMap) {
      super(AvroHostStatus
          .newBuilder()
          .setMaintenanceModeStatus(new AvroMaintenanceModeStatus())
          .setCommissionState(0)
          .setHostHealthSummary(0)
          .setHealthResults(
              AvroHealthResults.newBuilder().setResults(resultMap).build()).build());
    }

    @Override
    public DisplayStatus getDisplayStatus() {
      return displayStatus;
    }
  }

  /**
   * Dummy host that gives random maintenance mode and commission state statuses.
   */
  private static class DbDummyHost extends DbHost {

    /** heartbeat for this host */
    private DbHostHeartbeat heartbeat;

    /** whether this host is in maintenance mode */
    private boolean maintenanceMode;

    /** commission state of this host */
    private CommissionState commissionState;

    public DbDummyHost(String hostId, String name, String ipAddress, String rackId) {
      super(hostId, name, ipAddress, rackId);
    }

    /**
     * The heartbeat lives in this class's own field, and getter and setter are both overridden so
     * they read and write the same value.
     */
    @Override
    public DbHostHeartbeat getHeartbeat() {
      return heartbeat;
    }

    @Override
    public void setHeartbeat(DbHostHeartbeat hostHeartbeat) {
      this.heartbeat = hostHeartbeat;
    }

    @Override
    public MaintenanceMode checkMaintenanceMode() {
      // Starts from MaintenanceMode.off for this host and adds the host as its own owner only when
      // the random flag is set.
      MaintenanceMode mm = MaintenanceMode.off(this);
      if (maintenanceMode) {
        mm.addOwner(this);
      }
      return mm;
    }

    @Override
    public CommissionState getCommissionState() {
      return commissionState;
    }
  }
}
