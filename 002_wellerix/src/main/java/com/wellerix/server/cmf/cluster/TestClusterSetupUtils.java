package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Utilities to set up clusters, services, roles, and hosts for testing
 */
public class TestClusterSetupUtils {

  /**
   * This static counter is shared by every setupSlaves call in the JVM, so datanode role names
   * stay distinct across services.
   */
  private static int ROLE_ID = 0;

  public static final String HOST_NAME_FORMAT = "h%d";

  public static List<DbHost> setupHosts(int numHosts) {
    return setupHosts(numHosts, null, null);
  }

  public static List<DbHost> setupHosts(int numHosts,
                                        DbConfigContainerConfigProvider hostsConfigProvider,
                                        CmfEntityManager cmfEM) {
    List<DbHost> hosts = Lists.newArrayList();

    if (hostsConfigProvider == null) {
      hostsConfigProvider = getHostConfigContainer(cmfEM);
    }

    for (int i = 0; i < numHosts; i++) {
      String hostName = String.format(HOST_NAME_FORMAT, i);
      String ipAddress = "1.1." + i / 255 + "." + i % 255;

      DbHost h = new DbHost(hostName, hostName, ipAddress, "/default");
      // With an entity manager the host is persisted and gets its id from it; without one the list
      // index becomes the id.
      if (cmfEM != null) {
        hostsConfigProvider.getConfigContainer().addScope(h);
        cmfEM.persistHost(h);
        cmfEM.flush();
      } else {
        h.setId((long) i);
        h.setConfigContainer((DbConfigContainer) hostsConfigProvider);
      }
      // Every host starts with 2 GiB of RAM and the default four /data mounts.
      setupHostMachine(h, 2048L * 1024 * 1024);
      hosts.add(h);
    }
    return hosts;
  }

  public static void setupHosts(List<DbHost> hosts) {
    for (DbHost host : hosts) {
      Preconditions.checkState(host != null);
      // The host must already have an id, since the heartbeat built below copies it.
      Preconditions.checkState(host.getId() >= 0);
      setupHostMachine(host, 2048L * 1024 * 1024);
    }
  }

  /**
   * Setup the host machine stats parameter
   * 
   * @param h the host whose machine we are setting up
   * @param ram the ram size to set to
   * @return the host with its heartbeat and host status stats setup
   */
  public static DbHost setupHostMachine(DbHost h, long ram) {
    return setupHostMachine(h, ram, System.currentTimeMillis());
  }

  public static DbHost setupHostMachine(DbHost h, long ram, long lastSeenTime) {
    // This is a HashMap, so the order of the four mounts is unspecified and callers should not
    // rely on it.
    Map<String, Long> mountPoints = Maps.newHashMap();
    mountPoints.put("/data/4", 1234567L);
    mountPoints.put("/data/1", 1234567L);
    mountPoints.put("/data/3", 1234567L);
    mountPoints.put("/data/2", 1234567L);
    return setupHostMachine(h, ram, 4, mountPoints, lastSeenTime);

  }

  /**
   * Hosts those mount points as the dirs
   * 
   * @param h the host whose mount points we are setting up
   * @param mountPointAvailSpaceMap the mount points which host the dirs
   * @return the host with those mount points as the dirs
   */
  public static DbHost setupHostMachine(DbHost h,
                                        long ram,
                                        int numCores,
                                        Map<String, Long> mountPointAvailSpaceMap) {
    List<FilesystemInfo> fiList = Lists.newArrayList();

    int index = 0;

    for (String mp : mountPointAvailSpaceMap.keySet()) {
      index++;
      FilesystemInfo f = new FilesystemInfo();
      f.setName("/dev/sda" + index);
      f.setTotalSpaceBytes(12345678L);
      f.setMountPoint(mp);
      fiList.add(f);
    }

    return setupHostMachine(h, ram, numCores, mountPointAvailSpaceMap, fiList);
  }

  public static DbHost setupHostMachine(DbHost h,
                                        long ram,
                                        int numCores,
                                        Map<String, Long> mountPointAvailSpaceMap,
                                        List<FilesystemInfo> fiList) {
    return setupHostMachine(h, ram, numCores, mountPointAvailSpaceMap, fiList,
        System.currentTimeMillis());
  }

  public static DbHost setupHostMachine(DbHost h,
                                        long ram,
                                        int numCores,
                                        Map<String, Long> mountPointAvailSpaceMap,
                                        long lastSeenTime) {
    List<FilesystemInfo> fiList = Lists.newArrayList();

    int index = 0;

    for (String mp : mountPointAvailSpaceMap.keySet()) {
      index++;
      FilesystemInfo f = new FilesystemInfo();
      f.setName("/dev/sda" + index);
      f.setTotalSpaceBytes(12345678L);
      f.setMountPoint(mp);
      // Unlike the overload without lastSeenTime, this one marks every filesystem nodev false
      // explicitly.
      f.setNodev(false);
      fiList.add(f);
    }

    return setupHostMachine(h, ram, numCores, mountPointAvailSpaceMap, fiList,
        lastSeenTime);
  }

  /**
   * Helper to setup heart beat and host stats for host machine
   * 
   * @param h the host whose machine we are setting up
   * @param ram -the total ram size in bytes
   * @param numCores- number of cores
   * @param mountPoints - the mountpoint on which the dirs are
   *          hosted. Assume enough space on mountPoints
   * @param fi - the filesystem info of the host
   * @param lastSeenTime - the last seen time; -1 leaves the host without a heartbeat
   * @return the host with mountpoints and its mount points hosting the dirs
   */
  public static DbHost setupHostMachine(DbHost h, long ram, int numCores,
      Map<String, Long> mountPoints, List<FilesystemInfo> fi, long lastSeenTime) {

    h.setNumCores((long) numCores);
    h.setTotalPhysMemBytes(ram);

    DbHostHeartbeat hb = new DbHostHeartbeat();
    // The heartbeat copies the host id now, so a host must have its id before this call.
    hb.setHostId(h.getId());
    HostStats hostStats = new HostStats();
    HostStatus hostStatus = new HostStatus();
    // The same map and list objects are stored, not copied, so later changes by the caller show up
    // in the host's stats.
    hostStats.setMountpointAvailableSpaceBytes(mountPoints);
    hostStatus.setFilesystemInfo(fi);
    hostStatus.setComponentInfo(Lists.newArrayList());
    hostStatus.setAgentUrl(h.getName());
    hb.setHostStatus(hostStatus);
    hb.setHostStats(hostStats);
    // set last seen time.
    if (lastSeenTime == -1) {
      hb = null;
    } else {
      hb.setLastSeen(new Instant(lastSeenTime));
    }
    h.setHeartbeat(hb);
    return h;
  }

  /**
   * Setup hdfs cluster of slaves with datanode roles with lots of disk space
   * 
   * @param hosts the host set from which we are drawing this subset
   * @param start -starting host index
   * @param numSlaves total number of slaves (tts etc)
   * @param totalDiskSpacePerSlave - total disk space over all the data dirs
   * @param hdfs the service instance which we are updating
   */
  public static DbService setupSlaves(List<DbHost> hosts, int start,
      int numSlaves, long totalDiskSpacePerSlave, DbService hdfs) {
    Preconditions.checkArgument(hdfs.getServiceType().equals(
        "HDFS"));
    // The result is a view of the caller's list, and start + numSlaves must not exceed its size.
    List<DbHost> smallHosts = hosts.subList(start, start + numSlaves);

    // All slaves share this one map, with the total space split evenly across four mounts, so any
    // remainder from the division by 4 is lost.
    Map<String, Long> mountPoints = Maps.newHashMap();
    mountPoints.put("/data/1", (totalDiskSpacePerSlave) / 4);
    mountPoints.put("/data/2", (totalDiskSpacePerSlave) / 4);
    mountPoints.put("/data/3", (totalDiskSpacePerSlave) / 4);
    mountPoints.put("/data/4", (totalDiskSpacePerSlave) / 4);
    for (DbHost slave : smallHosts) {
      slave.setCluster(hdfs.getCluster());
      // Slaves get a fixed 1 GiB of RAM and four cores, whatever they had before.
      slave = setupHostMachine(slave, 1024L * 1024 * 1024, 4, mountPoints);
      DbRole dnRole =
          DbTestUtils.createRole("datanode" + ROLE_ID++ + "-" + slave.getId(),
              slave, HdfsServiceHandler.RoleNames.DATANODE.name(), hdfs);
      // Role ids equal host ids, so the ids stay unique only while each host carries at most one
      // datanode.
      dnRole.setId(slave.getId());
      hdfs.addRole(dnRole);
    }
    return hdfs;
  }

  public static DbHost createHost(String hostId, String name, String ipAddress,
      String rackId) {
    DbHost host = new DbHost(hostId, name, ipAddress, rackId);
    host.setConfigContainer(getHostConfigContainer(null));
    return host;
  }

  /**
   * With neither a given nor a current entity manager, this falls back to a fresh, unpersisted
   * ALL_HOSTS container.
   */
  private static DbConfigContainer getHostConfigContainer(CmfEntityManager cmf) {
    if (cmf == null) {
      cmf = CmfEntityManager.currentCmfEntityManager();
    }

    if (cmf == null) {
      return new DbConfigContainer(Enums.ConfigContainerType.ALL_HOSTS);
    } else {
      return cmf.getHostsConfigProvider().getConfigContainer();
    }
  }

}
