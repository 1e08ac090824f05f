/*
 * Builds one row of host data for JSON output. The constructor copies identity, status, rack,
 * commission and cluster values from a DbHost and its HostStatus. It grades heartbeat age against
 * two caller-supplied thresholds and, when heartbeat stats exist, fills disk, memory and
 * load-average figures through the private calculate helpers. Every metric the constructor cannot
 * compute stays null and is left out of the JSON; missing heartbeats instead get explicit sentinel
 * values.
 */
package com.wellerix.server.web.cmf.hosts;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.I18nHelper;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Fields are serialized directly, without getters, and any field still null is omitted from the
 * JSON. For example, the disk fields are omitted when a heartbeat carries no stats.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
class HostDetails {

  /**
   * These are the three labels written into heartbeatHealth; the constructor picks one by
   * comparing heartbeat age against the two thresholds.
   */
  private static final String BAD_HEARTBEAT = "bad";
  private static final String CONCERNING_HEARTBEAT ="concerning";
  private static final String GOOD_HEARTBEAT = "good";

  /**
   * Sentinels for a host with no heartbeat. The load average sentinel is a string because the load
   * fields are strings.
   */
  private static final long UNKNOWN_LAST_SEEN = -1;
  private static final String UNKNOWN_LOAD_AVERAGE = "-1";

  /**
   * Stored in numCores when the host record has no core count.
   */
  private static final long UNKNOWN_CORES = -1;

  @JsonProperty
  private Long id;

  @JsonProperty
  private String hostId;

  @JsonProperty
  private String hostName;

  @JsonProperty
  private String displayStatusText;

  @JsonProperty
  private String displayStatusTag;

  @JsonProperty
  private Integer roleCount;

  @JsonProperty
  private String ipAddress;

  @JsonProperty
  private String rackId;

  @JsonProperty
  private String maintenanceMode;

  @JsonProperty
  private String commissionStateTag;

  @JsonProperty
  private String commissionStateText;

  @JsonProperty
  private Long msSinceLastSeen;

  @JsonProperty
  private String heartbeatHealth;

  @JsonProperty
  private Long diskUsed;

  @JsonProperty
  private Long diskTotal;

  /**
   * Holds a fraction from 0 to 1, not a percentage; 25 GB used of 100 GB gives 0.25. The two
   * memory percentage fields work the same way.
   */
  @JsonProperty
  private Double diskPercentageUsed;

  @JsonProperty
  private Long virtualMemoryUsed;

  @JsonProperty
  private Long virtualMemoryTotal;

  @JsonProperty
  private Double virtualMemoryPercentageUsed;

  @JsonProperty
  private Long physicalMemoryUsed;

  @JsonProperty
  private Long physicalMemoryTotal;

  @JsonProperty
  private Double physicalMemoryPercentageUsed;

  // load averages stored as strings to indicate "unknown"
  @JsonProperty
  private String loadAverage1Min;

  @JsonProperty
  private String loadAverage5Min;

  @JsonProperty
  private String loadAverage15Min;

  @JsonProperty
  private String cdhVersion;

  @JsonProperty
  private Long numCores;

  @JsonProperty
  private Long clusterId;

  @JsonProperty
  private String clusterName;

  /**
   * The name of the upgrade domain this host belongs to.
   */
  @JsonProperty
  private String upgradeDomain;

  /**
   * Both host and hostStatus are dereferenced, so neither may be null. The threshold checks only
   * yield all three grades when concerningHeartbeatMs is below badHeartbeatMs.
   */
  HostDetails(DbHost host, HostStatus hostStatus, long concerningHeartbeatMs, long badHeartbeatMs, String upgradeDomain) {
    id = host.getId();
    hostId = host.getHostId();
    hostName = host.getName();
    DisplayStatus hostDisplayStatus = hostStatus.getDisplayStatus();
    // A missing display status falls back to UNKNOWN, so the i18n lookup and toString always have
    // a value to work on.
    if (hostDisplayStatus == null) {
      hostDisplayStatus = DisplayStatus.UNKNOWN;
    }
    displayStatusText = I18n.t(hostDisplayStatus.resourceId);
    displayStatusTag = hostDisplayStatus.toString();
    roleCount = host.getRoles().size();
    ipAddress = host.getIpAddress();
    rackId = host.getRackId();
    maintenanceMode = host.checkMaintenanceMode().isOn() ? "yes" : "no";
    commissionStateTag = host.getCommissionState().toString();
    commissionStateText = I18nHelper.t(host.getCommissionState());
    cdhVersion = getHostCDHVersion(host);
    this.upgradeDomain = upgradeDomain;
    // Host heartbeats are optional. Do not assume they are present.
    DbHostHeartbeat hostHeartbeat = host.getHeartbeat();
    if (hostHeartbeat != null) {
      msSinceLastSeen = hostHeartbeat.getMillisSinceLastSeen();
      // With thresholds of 30000 and 60000 ms, an age of 10000 is good, 45000 is concerning, and
      // exactly 60000 is bad, because both comparisons are strict.
      if (msSinceLastSeen < concerningHeartbeatMs) {
        heartbeatHealth = GOOD_HEARTBEAT;
      } else if (msSinceLastSeen < badHeartbeatMs) {
        heartbeatHealth = CONCERNING_HEARTBEAT;
      } else {
        heartbeatHealth = BAD_HEARTBEAT;
      }
      HostStats stats = hostHeartbeat.getHostStats();
      com.wellerix.cmf.protocol.HostStatus status = hostHeartbeat.getHostStatus();
      // If a heartbeat has no stats, every usage and load field stays null. The load averages then
      // stay null rather than becoming the "-1" sentinel used when the heartbeat itself is
      // missing.
      if (stats != null) {
        calculateDiskUsage(stats, status);
        calculateVirtualMemoryUsage(stats);
        calculatePhysicalMemoryUsage(host, stats);
        calculateLoadAverage(stats);
      }
    } else {
      // When there is no heartbeat, health is always bad and sentinels fill last-seen and load.
      // The disk and memory fields remain null.
      heartbeatHealth = BAD_HEARTBEAT;
      msSinceLastSeen = UNKNOWN_LAST_SEEN;
      loadAverage1Min = UNKNOWN_LOAD_AVERAGE;
      loadAverage5Min = UNKNOWN_LOAD_AVERAGE;
      loadAverage15Min = UNKNOWN_LOAD_AVERAGE;
    }

    numCores = host.getNumCores() != null ? host.getNumCores() : UNKNOWN_CORES;

    if (host.getCluster() != null) {
      clusterId = host.getCluster().getId();
      clusterName = host.getCluster().getDisplayName();
    } else {
      // Hosts without a cluster get a localized label instead of a name, and clusterId stays null,
      // so it is omitted.
      clusterName = I18n.t("label.noCluster");
    }
  }

  /**
   * The cluster's version wins when both the cluster and its version are set. Otherwise the
   * heartbeat's version is translated, and if there is no heartbeat either, the UNKNOWN enum name
   * is returned.
   */
  public String getHostCDHVersion(DbHost host) {
    DbCluster hostCluster = host.getCluster();

    if (hostCluster != null && hostCluster.getCdhVersion() != null) {
      return hostCluster.getCdhVersion().toString();
    } else {
      DbHostHeartbeat hostHeartbeat = host.getHeartbeat();

      return hostHeartbeat != null ? I18nHelper.t(hostHeartbeat.getHostCDHVersion()) : Enums.HostCDHVersion.UNKNOWN.toString();
    }
  }

  private void calculateLoadAverage(HostStats stats) {
    // Values are filled only when exactly three load values are present (1, 5 and 15 minutes);
    // otherwise the fields keep their prior values. Each value is formatted by
    // Humanize.humanizeNumber with an argument of 2.
    if (stats.getLoadAvg() != null && stats.getLoadAvg().size() == 3) {
      loadAverage1Min = Humanize.humanizeNumber(stats.getLoadAvg().get(0), 2);
      loadAverage5Min = Humanize.humanizeNumber(stats.getLoadAvg().get(1), 2);
      loadAverage15Min = Humanize.humanizeNumber(stats.getLoadAvg().get(2), 2);
    }
  }

  private void calculatePhysicalMemoryUsage(DbHost host, HostStats stats) {
    // The total comes from the host record and the used amount from the heartbeat stats. For
    // example, 4 GB used of 16 GB gives 0.25.
    if (host.getTotalPhysMemBytes() != null) {
      physicalMemoryUsed = stats.getPhysicalMemoryUsed();
      physicalMemoryTotal = host.getTotalPhysMemBytes();
      physicalMemoryPercentageUsed = (double) physicalMemoryUsed / (double) physicalMemoryTotal;
    }
  }

  private void calculateVirtualMemoryUsage(HostStats stats) {
    // The positive-total check keeps the division below from dividing by zero; with no swap
    // configured, the fields stay null.
    if (stats.getVirtualMemoryTotal() > 0) {
      virtualMemoryUsed = stats.getVirtualMemoryUsed();
      virtualMemoryTotal = stats.getVirtualMemoryTotal();
      virtualMemoryPercentageUsed = (double) virtualMemoryUsed / (double) virtualMemoryTotal;
    }
  }

  private void calculateDiskUsage(HostStats stats, com.wellerix.cmf.protocol.HostStatus status) {
    // A mount point is counted only if it is not nodev and has an entry in the stats'
    // available-space map.
    if (status != null && status.getFilesystemInfo() != null) {
      diskTotal = 0L;
      long availableSpace = 0;
      for (FilesystemInfo fs : status.getFilesystemInfo()) {
        if (fs.getNodev()) {
          continue;
        }
        Map<String, Long> availableSpaceForFS = stats.getMountpointAvailableSpaceBytes();
        // A null map causes every filesystem to be skipped, which leaves diskTotal at 0.
        if (availableSpaceForFS == null) {
          continue;
        }
        Long avail = availableSpaceForFS.get(fs.getMountPoint());
        // A mount missing from the map is left out of both the total and the available sum, so
        // used space is computed only over mounts that have both figures.
        if (avail != null) {
          diskTotal += fs.getTotalSpaceBytes();
          availableSpace += avail;
        }
      }
      // For example, mounts of 100 and 50 bytes with 30 and 20 bytes available give a total of
      // 150, used of 100 and a fraction of about 0.667.
      diskUsed = diskTotal - availableSpace;
      diskPercentageUsed = (double) diskUsed / (double) diskTotal;
    }
  }
}
