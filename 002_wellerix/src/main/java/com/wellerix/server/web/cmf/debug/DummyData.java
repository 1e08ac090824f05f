/*
 * Static helpers that build model objects in memory, setting only the fields these helpers touch
 * and linking each one to the parent host, service or cluster passed in. Nothing is saved; the
 * callers own the results. createDbHost does the most work: it also attaches a heartbeat that
 * carries the last-seen time, host stats and host status for one /tmp filesystem, plus any given
 * versions.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.ComponentInfoSource;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;

import org.joda.time.Instant;

public class DummyData {
  public static DbRole createDbRole(DbHost host, Long id, String name, String type) {
    DbRole r = new DbRole(name, type);
    r.setHost(host);
    r.setId(id);
    return r;
  }

  public static DbRoleConfigGroup createDbRoleConfigGroup(DbService service,
      String name, String type) {
    // The DbRoleConfigGroup constructor takes type before name, the reverse of this method's
    // parameter order.
    DbRoleConfigGroup group = new DbRoleConfigGroup(type, name);
    group.setService(service);
    return group;
  }

  public static DbService createDbService(DbCluster cluster, Long id, String name) {
    // The service type is HDFS whatever the arguments are.
    DbService s = new DbService(cluster, name, "HDFS");
    s.setId(id);
    return s;
  }

  public static DbHost createDbHost(Long id, String hostId, String hostName,
        String ipAddress, String rackId, List<CDHVersion> versions, Instant lastSeen,
        String publicName, String publicIpAddress, String cloudProvider) {
    DbHost host = new DbHost(hostId, hostName, ipAddress, rackId);
    host.setId(id);
    // Cores and memory are set to zero, not left unset.
    host.setNumCores(0L);
    host.setTotalPhysMemBytes(0L);
    host.setPublicName(publicName);
    host.setPublicIpAddress(publicIpAddress);
    host.setCloudProvider(cloudProvider);

    DbHostHeartbeat heartbeat = new DbHostHeartbeat();
    heartbeat.setLastSeen(lastSeen);
    host.setHeartbeat(heartbeat);

    HostStats hostStats = new HostStats();
    HostStatus hostStatus = new HostStatus();
    hostStatus.setFilesystemInfo(Lists.<FilesystemInfo> newLinkedList());
    // A null versions list leaves componentInfo unset, while an empty list sets an empty one. Each
    // given version becomes an active component with PACKAGE as its source.
    if (versions != null) {
      hostStatus.setComponentInfo(Lists.<ComponentInfo> newArrayList());
      for (CDHVersion cv : versions) {
        ComponentInfo dc = new ComponentInfo();
        dc.setCdhVersion(cv);
        dc.setActive(true);
        dc.setSource(ComponentInfoSource.PACKAGE);
        hostStatus.getComponentInfo().add(dc);
      }
    }

    // Every host gets the same /tmp mount: 2,000,000 bytes total and 500,000 available, so
    // 1,500,000 bytes (75%) show as used.
    FilesystemInfo fsinfo = new FilesystemInfo();
    fsinfo.setMountPoint("/tmp");
    fsinfo.setTotalSpaceBytes(2000000l);

    hostStats.setMountpointAvailableSpaceBytes(Maps.<String, Long> newHashMap());
    hostStats.getMountpointAvailableSpaceBytes().put("/tmp", 500000l);
    hostStatus.getFilesystemInfo().add(fsinfo);
    // Stats and status are attached last, after both are fully filled; the heartbeat was already
    // linked to the host above.
    heartbeat.setHostStats(hostStats);
    heartbeat.setHostStatus(hostStatus);
    return host;
  }
}
