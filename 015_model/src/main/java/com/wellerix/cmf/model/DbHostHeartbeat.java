package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Represents a heartbeat for agent's host DbHost.
 */
public class DbHostHeartbeat {

  private long agentProtocolVersion;

  // ID of the heartbeat object.
  private Long id;

  // Refers back to the host for this DBHostHeartbeat.
  private Long hostId;

  // When the last status report has been received for this host.
  private Instant lastSeen;

  // Current CPU usage on the host.
  private Double cpuUsage;

  /**
   * Lowest CPU usage reported so far and the time it was seen; used as the baseline for
   * getCpuUsageOverTime.
   */
  private Double firstSeenCpuUsage;
  private Instant firstSeenCpuUsageTime;

  // Status reported by the host.
  private HostStatus hostStatus = new HostStatus();

  private HostStats hostStats;

  /**
   * Starts empty rather than null, so it can be read before any hash has been set.
   */
  private ByteBuffer statusHash = ByteBuffer.allocate(0);

  // In memory only: the name other than the known one that the host has lately heartbeated with,
  // and since when; and whether its heartbeats carry another server's GUID or another host id.
  private boolean hostNameMismatch;
  private String hostNameMismatchValue;
  private Instant hostNameMismatchUpdated;
  private boolean cmGuidMismatch;
  private boolean uuidMismatch;

  /**
   * @return the agent protocol version
   */
  public long getAgentProtocolVersion() {
    return this.agentProtocolVersion;
  }

  /**
   * @param agentProtocolVersion
   *          the agentProtocolVersion to set
   */
  public void setAgentProtocolVersion(long agentProtocolVersion) {
    this.agentProtocolVersion = agentProtocolVersion;
  }

  /**
   * @return the hostId
   */
  public Long getHostId() {
    return this.hostId;
  }

  /**
   * @param hostId
   *          the hostId to set
   */
  public void setHostId(Long hostId) {
    this.hostId = hostId;
  }

  /**
   * @return the lastSeen
   */
  public Instant getLastSeen() {
    return this.lastSeen;
  }

  /**
   * @param lastSeen
   *          the lastSeen to set
   */
  public void setLastSeen(Instant lastSeen) {
    this.lastSeen = lastSeen;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getId() {
    return this.id;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("id", id).add("hostId", hostId)
      .add("lastseen", lastSeen).add("status", hostStatus)
      .add("stats", hostStats).toString();
  }

  public void setHostStatus(HostStatus hostStatus) {
    this.hostStatus = hostStatus;
  }

  public HostStatus getHostStatus() {
    return this.hostStatus;
  }

  public HostStats getHostStats() {
    return this.hostStats;
  }

  public void setHostStats(HostStats hostStats) {
    this.hostStats = hostStats;
  }

  public ByteBuffer getStatusHash() {
    return this.statusHash;
  }

  public void setStatusHash(ByteBuffer statusHash) {
    this.statusHash = statusHash;
  }

  /**
   * Milliseconds since the host was last seen, read from the Joda clock; a last seen time in the
   * future gives 0. Throws NullPointerException if lastSeen was never set.
   */
  public long getMillisSinceLastSeen() {
    return Math.max(0, DateTimeUtils.currentTimeMillis() - lastSeen.getMillis());
  }

  public long getSecondsSinceLastSeen() {
    // Whole seconds, truncated.
    return getMillisSinceLastSeen() / 1000;
  }

  public void setCpuUsage(Double usage, Instant time) {
    // Keeps the smallest reading as the baseline. A null usage throws NullPointerException once a
    // baseline exists.
    if (firstSeenCpuUsage == null || firstSeenCpuUsage > usage) {
      firstSeenCpuUsage = usage;
      firstSeenCpuUsageTime = time;
    }
    cpuUsage = usage;
  }

  public Double getCpuUsage() {
    return cpuUsage;
  }

  public Double getCpuUsageOverTime() {
    // No heartbeat yet, so there is no rate to report.
    if (lastSeen == null) {
      return 0.0d;
    }

    // Throws NullPointerException if lastSeen is set but setCpuUsage was never called.
    Duration elapsed = new Duration(firstSeenCpuUsageTime, lastSeen);
    double seconds = elapsed.getMillis() / 1000.0;
    // Guards against division by zero when the baseline was taken at the same instant as lastSeen.
    if (seconds == 0.0) {
      return 0.0d;
    }

    // For example, a usage of 150.0 against a baseline of 100.0 taken 50 s before lastSeen gives
    // 1.0 per second.
    return (cpuUsage - firstSeenCpuUsage) / seconds;
  }

  public Enums.HostCDHVersion getHostCDHVersion() {
    List<ComponentInfo> cdhVersions = hostStatus.getComponentInfo();
    if (cdhVersions == null) {
      return Enums.HostCDHVersion.UNKNOWN;
    }
    Set<CDHVersion> versions = Sets.newHashSet();
    for (ComponentInfo c : cdhVersions) {
      // A component with no version file is counted as CDH3.
      if (c.getCdhVersion() == CDHVersion.NO_VERSION_FILE) {
        versions.add(CDHVersion.CDH3);
      } else {
        versions.add(c.getCdhVersion());
      }
    }
    // A bad version file makes the host SUSPECT whatever else it reports; two or more major
    // versions give MIXED, a single one that version, and none NONE.
    if (versions.contains(CDHVersion.BAD_VERSION_FILE)) {
      return Enums.HostCDHVersion.SUSPECT;
    }
    Set<Enums.HostCDHVersion> majors = Sets.newHashSet();
    for (CDHVersion v : versions) {
      if (v.name().startsWith("CDH")) {
        majors.add(Enums.HostCDHVersion.valueOf(v.name()));
      }
    }
    if (majors.size() > 1) {
      return Enums.HostCDHVersion.MIXED;
    }
    if (majors.size() == 1) {
      return majors.iterator().next();
    }
    return Enums.HostCDHVersion.NONE;
  }

  /**
   * The components that the agent last reported as active, or null when there is no host status
   * or it lists no components.
   */
  public List<ComponentInfo> getActiveComponentInfo() {
    if (hostStatus == null || hostStatus.getComponentInfo() == null) {
      return null;
    }
    List<ComponentInfo> active = Lists.newArrayList();
    for (ComponentInfo c : hostStatus.getComponentInfo()) {
      if (c.getActive()) {
        active.add(c);
      }
    }
    return active;
  }

  public boolean getHostNameMismatch() {
    return hostNameMismatch;
  }

  public String getHostNameMismatchValue() {
    return hostNameMismatchValue;
  }

  /**
   * When the mismatching name was first seen.
   */
  public Instant getHostNameMismatchUpdated() {
    return hostNameMismatchUpdated;
  }

  public void setHostNameMismatchUpdated(Instant hostNameMismatchUpdated) {
    this.hostNameMismatchUpdated = hostNameMismatchUpdated;
  }

  /**
   * Records that the host heartbeats with another name, as of now.
   */
  public void setHostNameMismatch(String incomingHostName) {
    hostNameMismatch = true;
    hostNameMismatchValue = incomingHostName;
    hostNameMismatchUpdated = new Instant();
  }

  public void clearHostNameMismatch() {
    hostNameMismatch = false;
    hostNameMismatchValue = "";
    hostNameMismatchUpdated = null;
  }

  public boolean getCmGuidMismatch() {
    return cmGuidMismatch;
  }

  public void setCmGuidMismatch(boolean cmGuidMismatch) {
    this.cmGuidMismatch = cmGuidMismatch;
  }

  public boolean getUuidMismatch() {
    return uuidMismatch;
  }

  public void setUuidMismatch(boolean uuidMismatch) {
    this.uuidMismatch = uuidMismatch;
  }
}
