/*
 * Enumerates the columns of a host table. Each constant pairs a localized header key with the
 * HostDetails field used for sorting, plus an optional tooltip key. Each constant serializes as an
 * object holding its id, name, sort attribute and tooltip.
 */
package com.wellerix.server.web.cmf.hosts;

import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Abstration of a table column.
 * 
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
@JsonInclude(JsonInclude.Include.NON_NULL)
public enum HostTableColumn {
  /**
   * Each second argument must match a JSON field name produced by HostDetails, since it serves as
   * the sort attribute.
   */
  STATUS("label.status", "displayStatusText"),
  NAME("label.name", "hostName"),
  CLUSTER("label.cluster", "clusterName"),
  RACK("label.rack", "rackId"),
  IP("label.ip", "ipAddress"),
  ROLES("label.roles", "roleCount"),
  COMMISSION_STATE("label.commissionState", "commissionStateText"),
  MAINTENANCE_MODE("label.maintenanceMode", "maintenanceMode"),
  LAST_HEARTBEAT("label.lastHeartbeat", "msSinceLastSeen"),
  LOAD_AVERAGE("label.loadAverage", "loadAverage1Min", 
      "message.hosts.loadAverageExplained"),
  CORES("label.numCores", "numCores"),
  CDH_VERSION("label.cdhVersion", "cdhVersion"),
  DISK_USAGE("label.diskUsage", "diskPercentageUsed"),
  PHYSICAL_MEMORY("label.physicalMemory", "physicalMemoryPercentageUsed"),
  VIRTUAL_MEMORY("label.swapSpace", "virtualMemoryPercentageUsed");

  /**
   * This key is not serialized itself; getName resolves it to text each time it is called.
   */
  private final String i18nNameIdentifier;

  @JsonProperty
  private final String sortAttribute;

  @JsonProperty
  private final String headerTooltip;

  /**
   * The tooltip is translated once, when the enum initializes, unlike the name, which is resolved
   * on every serialization.
   */
  HostTableColumn(String i18nNameIdentifier, String sortAttribute, String i18nHeaderTooltipIdentifier) {
    this.i18nNameIdentifier = i18nNameIdentifier;
    this.sortAttribute = sortAttribute;
    this.headerTooltip = I18n.t(i18nHeaderTooltipIdentifier);
  }

  HostTableColumn(String i18nNameIdentifier, String sortAttribute) {
    this.i18nNameIdentifier = i18nNameIdentifier;
    this.sortAttribute = sortAttribute;
    // A null tooltip is omitted from the JSON because of NON_NULL.
    this.headerTooltip = null;
  }

  @JsonProperty
  public String getName() {
    return I18n.t(i18nNameIdentifier);
  }

  @JsonProperty
  public String getId() {
    return this.toString();
  }

}
