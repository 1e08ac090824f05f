package com.wellerix.cmf.service.upgrade;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The report of a cluster pre-upgrade check, as it is stored for the command: the cluster, the
 * versions upgraded from and to, and the merged check results grouped by service, check, state
 * and message.
 */
public class PreUpgradeCheckReport {
  @JsonProperty
  public final String clusterName;
  @JsonProperty
  public final String clusterUuid;
  @JsonProperty
  public final String sourceVersion;
  @JsonProperty
  public final String targetVersion;
  @JsonProperty
  @JsonSerialize(using = PreUpgradeServiceChecksSerializer.class)
  public final TreeMap<ServiceInfo, TreeMap<CheckInfo, TreeMap<PreUpgradeCheckResult.State,
      TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>> serviceChecks;

  private PreUpgradeCheckReport(String clusterName, String clusterUuid, String sourceVersion,
      String targetVersion,
      TreeMap<ServiceInfo, TreeMap<CheckInfo, TreeMap<PreUpgradeCheckResult.State,
          TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>> serviceChecks) {
    this.clusterName = clusterName;
    this.clusterUuid = clusterUuid;
    this.sourceVersion = sourceVersion;
    this.targetVersion = targetVersion;
    this.serviceChecks = serviceChecks;
  }

  public static PreUpgradeCheckReport of(String clusterName, String clusterUuid,
      String sourceVersion, String targetVersion,
      TreeMap<ServiceInfo, TreeMap<CheckInfo, TreeMap<PreUpgradeCheckResult.State,
          TreeMap<String, TreeSet<PreUpgradeCheckResult>>>>> serviceChecks) {
    return new PreUpgradeCheckReport(clusterName, clusterUuid, sourceVersion, targetVersion,
        serviceChecks);
  }
}
