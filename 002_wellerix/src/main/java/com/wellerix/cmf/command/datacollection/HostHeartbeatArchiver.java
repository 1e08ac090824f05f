/*
 * Writes heartbeat data for a fixed set of hosts into the archive. Each host gets one directory of
 * metadata, status and statistics files covering the host and its running processes, and one
 * summary file lists the per-host results. The constructor keeps only host IDs. archive opens a
 * read-only transaction, and internalArchive reloads each host and calls processHost, writing any
 * failure as a stack trace into that host's directory. processHost fills a
 * HeartbeatCollectionResult that turns unsuccessful as soon as any piece of data is missing, and
 * the nested info classes are flat copies shaped for serialization.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.AvroUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.avro.specific.SpecificRecordBase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.codehaus.jackson.JsonNode;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives information about host heartbeats.
 * Currently, we create a directory per host, and write files into it for metadata, statistics, and
 * status.
 *
 * For each heartbeat structure, we do a best effort attempt to store all of the information;
 * if there's an error fetching some of the data from the database, or during serialization, we
 * write what we can.
 */
public class HostHeartbeatArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory.getLogger(HostHeartbeatArchiver.class);

  /**
   * Host IDs rather than entities, so each host is read fresh inside the transaction opened by
   * archive.
   */
  private final List<Long> hosts;

  public HostHeartbeatArchiver(File archiveDir,
      ServiceDataProvider sdp,
      List<DbHost> hosts) {
    super(archiveDir, sdp);
    this.hosts = Lists.newArrayListWithCapacity(hosts.size());
    for (DbHost h : hosts) {
      this.hosts.add(h.getId());
    }
  }

  @Override
  public void archive() throws Exception {
    // The transaction is begun for rollback and read-only, so nothing is written back to the
    // database, and the finally block closes the manager even when archiving throws.
    CmfEntityManager cmfEM = new CmfEntityManager(sdp.getEntityManagerFactory());
    try {
      cmfEM.beginForRollbackAndReadonly();
      internalArchive(cmfEM);
    } finally {
      IOUtils.closeQuietly(cmfEM);
    }
  }

  @VisibleForTesting
  void internalArchive(CmfEntityManager cmfEM) throws IOException {
    List<HeartbeatCollectionResult> results = Lists.newArrayList();
    for (Long hostId : hosts) {
      DbHost host = cmfEM.findHost(hostId);
      // A host that can no longer be found is skipped with no directory, no error file and no
      // entry in the results.
      if (host == null) {
        continue;
      }
      File hostDir = getHostDir(host);
      try {
        results.add(processHost(host, hostDir));
      } catch (Exception e) {
        LOG.error("Error processing host " + host.getName(), e);
        addToArchive(new File(hostDir, "host-error.txt").getPath(),
            ExceptionUtils.getFullStackTrace(e));
      }
    }
    // Written once every host has been tried, even when the list is empty.
    addToArchive(DataCollectionConstants.HOST_HEARTBEAT_RESULTS_FILE.getPath(), results);
  }

  private HeartbeatCollectionResult processHost(DbHost host,
      File hostDir) throws Exception {
    HeartbeatCollectionResult result = new HeartbeatCollectionResult(host.getName(), host.getAddress());

    DbHostHeartbeat hb = host.getHeartbeat();
    // Without a heartbeat only this error is recorded, and no files are written for the host.
    if (hb == null) {
      result.addError("No heartbeat found for " + host.getName() + ".");
      return result;
    }
    HostHeartbeatInfo hbInfo = HostHeartbeatInfo.fromDbHostHeartbeat(host.getName(),
        host.getAddress(), hb);
    addToArchive(new File(hostDir, "meta.json").getPath(), hbInfo);

    HostStatus hostStatus = hb.getHostStatus();
    if (hostStatus != null) {
      // Blank out the agent token before adding the host status to the archive.
      HostStatus hostStatusCopy =
          HostStatus.newBuilder(hostStatus)
          .setAgentToken(ByteBuffer.wrap(new byte[0]))
          .build();

      // Copying through the builder leaves the heartbeat's own status object untouched; only the
      // copy with the emptied token is serialized.
      addToArchive(new File(hostDir, "host-status.json").getPath(),
          AvroUtil.specificToJson(hostStatusCopy));
    } else {
      result.addError("No host status information found for " + host.getName() + ".");
    }

    HostStats hostStats = hb.getHostStats();
    if (hostStats != null) {
      addToArchive(new File(hostDir, "host-statistics.json").getPath(),
          AvroUtil.specificToJson(hostStats));
    } else {
      result.addError("No host statistics information found for " + host.getName() + ".");
    }

    // All three maps are keyed by process ID and are written to their files even when empty, so
    // every host that gets past the heartbeat check has all three process files.
    Map<Long, ProcessHeartbeatInfo> processHeartbeats = Maps.newHashMap();
    Map<Long, ProcessStatus> processStatus = Maps.newHashMap();
    Map<Long, ProcessStats> processStats = Maps.newHashMap();
    for (DbProcess process : host.getImmutableProcesses()) {
      DbProcessHeartbeat processHb = process.getProcessHeartbeat();
      // Stopped processes are left out of all three maps and never add errors, whatever their
      // heartbeat state.
      if (!process.isRunning()) {
        continue;
      }
      if (processHb == null) {
        // Only write an error for processes that are running, but have no heartbeat.
        result.addError("No process heartbeat for process " + process.getId().toString());
      } else {
        processHeartbeats.put(process.getId(),
            ProcessHeartbeatInfo.fromDbProcessHeartbeat(host.getName(),
                host.getAddress(),
                process.getName(), processHb));
        // A heartbeat lacking status or stats still appears in process-meta.json; only the missing
        // part is recorded as an error.
        if (processHb.getStatus() != null) {
          processStatus.put(process.getId(), processHb.getStatus());
        } else {
          result.addError("No process status for process " + process.getId().toString());
        }

        if (processHb.getStats() != null) {
          processStats.put(process.getId(), processHb.getStats());
        } else {
          result.addError("No process stats for process " + process.getId().toString());
        }
      }
    }

    addToArchive(new File(hostDir, "process-meta.json").getPath(), processHeartbeats);
    addToArchive(new File(hostDir, "process-status.json").getPath(),
        convertToOutputMap(processStatus));
    addToArchive(new File(hostDir, "process-statistics.json").getPath(),
        convertToOutputMap(processStats));
    return result;
  }

  /**
   * Each record is parsed back into a JsonNode, so the output map holds JSON trees rather than
   * JSON text; a map of strings would serialize each record as one quoted string.
   */
  private <K> Map<K, JsonNode> convertToOutputMap(Map<K, ? extends SpecificRecordBase> m)
      throws IOException {
    // Convert each avro record to its JSON form, then parse it into a JSON tree.
    Map<K, JsonNode> result = Maps.newHashMap();
    for (Map.Entry<K, ? extends SpecificRecordBase> entry : m.entrySet()) {
      result.put(entry.getKey(), getObjectMapper().readTree(
          getObjectMapper().getJsonFactory().createJsonParser(
              AvroUtil.specificToJson(entry.getValue()))));
    }
    return result;
  }

  private File getHostDir(DbHost host) {
    // The directory name is the host name, a hyphen, then the host address, placed under the
    // heartbeat directory.
    return new File(DataCollectionConstants.HOST_HEARTBEAT_DIR,
        host.getName() + "-" + host.getAddress());
  }

  /**
   * Holds metadata for a host heartbeat.
   */
  private static class HostHeartbeatInfo {
    private String hostName;
    private String address;
    private long agentProtocolVersion;
    private long secondsSinceLastSeen;
    private double cpuUsageOverTime;

    private HostHeartbeatInfo(String hostName, String address,
        long agentProtocolVersion, long secondsSinceLastSeen, double cpuUsageOverTime) {
      this.hostName = hostName;
      this.address = address;
      this.agentProtocolVersion = agentProtocolVersion;
      this.secondsSinceLastSeen = secondsSinceLastSeen;
      this.cpuUsageOverTime = cpuUsageOverTime;
    }

    public String getHostName() {
      return hostName;
    }

    public long getAgentProtocolVersion() {
      return agentProtocolVersion;
    }

    public long getSecondsSinceLastSeen() {
      return secondsSinceLastSeen;
    }

    public double getCpuUsageOverTime() {
      return cpuUsageOverTime;
    }

    /**
     * Copies the protocol version, seconds since last seen and CPU usage out of the heartbeat,
     * together with the given host name and address.
     */
    public static HostHeartbeatInfo fromDbHostHeartbeat(String hostName,
        String hostAddress,
        DbHostHeartbeat hb) {
      return new HostHeartbeatInfo(hostName, hostAddress,
          hb.getAgentProtocolVersion(),
          hb.getSecondsSinceLastSeen(),
          hb.getCpuUsageOverTime());
    }
  }

  /**
   * Holds metadata for a process heartbeat.
   */
  private static class ProcessHeartbeatInfo {
    private Long id;
    private String timestamp;
    private Long processId;
    private String processName;
    private String hostName;
    private String hostAddress;

    private ProcessHeartbeatInfo(String hostName, String hostAddress, String processName,
        Long id, org.joda.time.Instant timestamp, Long processId) {
      this.hostName = hostName;
      this.hostAddress = hostAddress;
      this.processName = processName;
      this.id = id;
      // A missing timestamp is stored as an empty string, so this field is never null.
      if (timestamp == null) {
        this.timestamp = "";
      } else {
        this.timestamp = timestamp.toString();
      }
      this.processId = processId;
    }

    public Long getId() {
      return id;
    }

    public String getTimestamp() {
      return timestamp;
    }

    public Long getProcessId() {
      return processId;
    }

    public String getProcessName() {
      return processName;
    }

    public String getHostName() {
      return hostName;
    }

    public String getHostAddress() {
      return hostAddress;
    }

    public static ProcessHeartbeatInfo fromDbProcessHeartbeat(String hostName,
        String hostAddress,
        String processName,
        DbProcessHeartbeat hb) {
      // A null heartbeat throws NullPointerException here; processHost calls this only after its
      // own null check.
      Preconditions.checkNotNull(hb);
      return new ProcessHeartbeatInfo(hostName, hostAddress, processName,
          hb.getId(), hb.getTimestamp(), hb.getProcessId());
    }
  }

  /**
   * Stores success (or not) for archiving the heartbeat.
   */
  private static class HeartbeatCollectionResult {
    private String hostName;
    private String address;
    /**
     * Starts as true and becomes false at the first addError; nothing sets it back.
     */
    private boolean success = true;
    private List<String> errors = Lists.newArrayList();

    public HeartbeatCollectionResult(String hostName, String address) {
      this.hostName = hostName;
      this.address = address;
    }

    public String getHostName() {
      return hostName;
    }

    public String getAddress() {
      return address;
    }

    public boolean isSuccess() {
      return success;
    }

    public List<String> getErrors() {
      return errors;
    }

    public void addError(String message) {
      this.success = false;
      errors.add(message);
    }
  }
}
