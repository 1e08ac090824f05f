/*
 * Simulates one host's monitoring agent. The constructor builds a host update once, holding
 * filesystem, disk, network-interface and directory sub-updates plus host metrics, all filled with
 * the schema's test values, and keeps it in a reusable builder. On each tick FakeAgent's send
 * methods call generateAgentMessages, which stamps that builder with the current second and wraps
 * the result in one AgentMsg. Metric values therefore repeat unchanged from tick to tick; only the
 * timestamps move.
 */
package com.wellerix.server.cmf.fake;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.FirehoseClient;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.DiskUpdate;
import com.wellerix.cmon.firehose.event.FsUpdate;
import com.wellerix.cmon.firehose.event.HostDirUpdate;
import com.wellerix.cmon.firehose.event.HostUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.NicUpdate;
import com.wellerix.cmon.kaiser.HostNTPStatus;
import com.wellerix.cmon.kaiser.HostOvercommitMemoryMode;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeHMONAgent extends FakeAgent {
  final static Logger LOG = LoggerFactory.getLogger(FakeHMONAgent.class);
  final static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  
  private final String hostname;
  private final String hostid;
  /**
   * Built in the constructor and reused on every tick: generateAgentMessages only overwrites its
   * timestamp before each build, so all calls on one instance share this mutable builder.
   */
  private final HostUpdate.Builder hostUpdateBuilder;
  private final Duration hostUpdateFrequency;

  public FakeHMONAgent(FirehoseClient client, String hostid, String hostname, 
      int numDisks, int numNics, Duration hostUpdateFrequency) {
    super(client);
    this.hostid = hostid;
    this.hostname = hostname;
    this.hostUpdateFrequency = hostUpdateFrequency;

    MetricSchema metricSchema = MetricSchema.getCurrentSchema();
    
    // One disk gives 5 disk and 4 filesystem entries, and each further disk adds 2 and 1, so
    // numDisks=3 yields 9 disks (sda0..sda8) and 6 filesystems; numDisks of -2 or less gives a
    // negative count, and a list-capacity call below throws IllegalArgumentException.
    int numDiskTSIDs = (numDisks-1) * 2 + 5;
    int numFsTSIDs = (numDisks -1) + 4;
    int numNicsTSIDs = numNics;
    
    List<FsUpdate> fsUpdates = Lists.newArrayListWithCapacity(numFsTSIDs);
    // Filesystem i is mounted at /mnt/dI/ on partition sdaI, and every filesystem carries the same
    // filesystem-category test values.
    for(int i=0; i<numFsTSIDs; ++i) {
      fsUpdates.add(FsUpdate.newBuilder()
          .setMountpoint(String.format("/mnt/d%d/", i))
          .setPartition(String.format("sda%d", i))
          .setMetrics(generateMetricValues(metricSchema.getMetricInfoForSource(MonitoringTypes.FILESYSTEM_ENTITY_TYPE.getCategory())))
          .build());
    }
    
    
    List<DiskUpdate> diskUpdates = Lists.newArrayListWithCapacity(numDiskTSIDs);
    for(int i=0; i<numDiskTSIDs; ++i) {
      diskUpdates.add(DiskUpdate.newBuilder()
          .setDevice(String.format("sda%d", i))
          .setMetrics(generateMetricValues(metricSchema.getMetricInfoForSource(MonitoringTypes.DISK_ENTITY_TYPE.getCategory())))
          .build());
    }
    
    List<NicUpdate> nicUpdates = Lists.newArrayListWithCapacity(numNicsTSIDs);
    for(int i=0; i<numNicsTSIDs; ++i) {
      nicUpdates.add(NicUpdate.newBuilder()
          .setIface(String.format("eth%d", i))
          .setMetrics(generateMetricValues(metricSchema.getMetricInfoForSource(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.getCategory())))
          .build());
    }
    
    /**
     * Host directory metrics.
     */
    List<HostDirUpdate> directoryUpdates = Lists.newArrayList();
    for(String path: (new ImmutableList.Builder<String>())
        .add("/agent/log/dir")
        .add("/agent/process/dir")
        .add("/agent/parcel/dir").build()) {
      
      directoryUpdates.add(HostDirUpdate.newBuilder()
          .setPath(path)
          .setMountpoint("/")
          .setMetrics(generateMetricValues(metricSchema.getMetricInfoForSource(MonitoringTypes.DIRECTORY_ENTITY_TYPE.getCategory())))
          .build());
    }
    
    // Copying into a HashSet lets removeAll drop the alert and event metrics held in eventMetrics
    // without touching the schema's own list.
    Set<MetricInfo> hostMetrics = Sets.newHashSet(metricSchema.getMetricInfoForSource(MonitoringTypes.HOST_ENTITY_TYPE.getCategory()));
    // HostUpdate is only for the non-event metrics
    hostMetrics.removeAll(eventMetrics);
    List<MetricValue> hostMetricValues = generateMetricValues(hostMetrics);
    
    hostUpdateBuilder = HostUpdate.newBuilder()
        .setMetrics(hostMetricValues)
        .setDiskUpdates(diskUpdates)
        .setFsUpdates(fsUpdates)
        .setNicUpdates(nicUpdates)
        .setDirUpdates(directoryUpdates)
        .setAgentLogDirectory("/agent/log/dir")
        .setAgentParcelDirectory("/agent/parcel/dir")
        .setAgentProcessDirectory("/agent/process/dir")
        .setNtpStatus(HostNTPStatus.RUNNING.value)
        .setOvercommitMemory(HostOvercommitMemoryMode.ALWAYS_CHECK.value);
  }

  @Override
  protected AgentMessages generateAgentMessages() {
    // Integer division truncates to whole seconds, e.g. 1,999 ms gives 1; the same value stamps
    // both the host update and the message.
    long timestamp = new Instant().getMillis() / 1000L;
    
    HostUpdate hostUpdate = hostUpdateBuilder.setTsSecs(timestamp).build();
    
    List<AgentMsg> msgs = Lists.newArrayList();
    // The list always holds exactly one AgentMsg, so FakeAgent's non-empty check passes and every
    // tick sends it; the role, service, activity and attempt lists are empty.
    msgs.add(AgentMsg.newBuilder()
        .setActivityUpdates(new ArrayList<>(0))
        .setAttemptMetrics(new ArrayList<>(0))
        .setRoleMetrics(new ArrayList<>(0))
        .setServiceUpdates(new ArrayList<>(0))
        .setHostname(hostname)
        .setHostId(hostid)
        .setTsSecs(timestamp)
        .setVersion(VersionData.getVersion())
        .setHostUpdate(hostUpdate)
        .build());
    
    AgentMessages agentMsgs = new AgentMessages();
    agentMsgs.setAgentMsgs(msgs);
    return agentMsgs;
  }

  @Override
  public long getPeriodInSeconds() {
    // getStandardSeconds truncates, so a 1.5-second frequency gives a period of 1, and anything
    // under one second gives 0.
    return hostUpdateFrequency.getStandardSeconds();
  }
}
