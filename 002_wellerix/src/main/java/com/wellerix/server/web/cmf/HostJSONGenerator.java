/*
 * Turns hosts and their monitoring state into a pretty-printed JSON array, with one object per
 * host in the iteration order of its input. The two generateJSON overloads build the array the
 * same way. They differ only in where each host's display status, maintenance flag and commission
 * state come from: a map of HostStatus values or a HostHealthAndState. writeHost emits every host
 * object and calls writeRoles, writeLoadAverage and writeDiskUsage for those sections, and
 * writeUsage for each used/total pair. Missing inputs either fall back to UNKNOWN values or leave
 * the related fields out, so most fields are optional to a reader of the output.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.server.web.common.EnumToClassHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.I18nHelper;
import com.google.common.collect.Lists;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Generates the JSON array of hosts that the hosts table and the add-hosts wizard's list of
 * existing hosts render in the browser: one object per host, in the order given, with its
 * identity, cluster, roles, status, last heartbeat and resource usage. The output depends only
 * on the hosts and their statuses, not on the current time.
 */
public class HostJSONGenerator {

  /**
   * Field names.
   */
  static final class Fields {
    /**
     * These constants are the JSON keys the browser-side script reads, so renaming one changes the
     * output format. ID and URL are used both on host objects and on the nested role objects.
     */
    static final String ID = "id";
    static final String HOST_ID = "hostId";
    static final String HOST_NAME = "hostName";
    static final String URL = "url";
    static final String IP_ADDRESS = "ipAddress";
    static final String RACK_ID = "rackId";
    static final String CDH_VERSION = "cdhVersion";
    static final String CLUSTER_ID = "clusterId";
    static final String CLUSTER_NAME = "clusterName";
    static final String ROLES = "roles";
    static final String NAME = "name";
    static final String ROLE_TYPE = "roleType";
    static final String DISPLAY_NAME = "displayName";
    static final String SERVICE_NAME = "serviceName";
    static final String SERVICE_TYPE = "serviceType";
    static final String DISPLAY_STATUS_TAG = "displayStatusTag";
    static final String DISPLAY_STATUS_TEXT = "displayStatusText";
    static final String LAST_SEEN = "lastSeen";
    static final String NUM_CORES = "numCores";
    static final String LOAD_AVERAGE = "loadAverage";
    static final String DISK_USED = "diskUsed";
    static final String DISK_TOTAL = "diskTotal";
    static final String DISK_PERCENTAGE_USED = "diskPercentageUsed";
    static final String DISK_USAGE_TEXT = "diskUsageText";
    static final String PHYSICAL_MEMORY_USED = "physicalMemoryUsed";
    static final String PHYSICAL_MEMORY_TOTAL = "physicalMemoryTotal";
    static final String PHYSICAL_MEMORY_PERCENTAGE_USED = "physicalMemoryPercentageUsed";
    static final String PHYSICAL_MEMORY_TEXT = "physicalMemoryText";
    static final String VIRTUAL_MEMORY_USED = "virtualMemoryUsed";
    static final String VIRTUAL_MEMORY_TOTAL = "virtualMemoryTotal";
    static final String VIRTUAL_MEMORY_PERCENTAGE_USED = "virtualMemoryPercentageUsed";
    static final String VIRTUAL_MEMORY_TEXT = "virtualMemoryText";
    static final String MAINTENANCE_MODE = "maintenanceMode";
    static final String COMMISSION_STATE_CLASS = "commissionStateClass";
    static final String COMMISSION_STATE_TEXT = "commissionStateText";
  }

  /**
   * Orders roles by String.compareTo on their names, which is case-sensitive: "Zk" sorts before
   * "hdfs" because upper-case letters come first. A role with a null name would throw
   * NullPointerException here.
   */
  private static final Comparator<DbRole> ROLE_ORDER = new Comparator<DbRole>() {
    @Override
    public int compare(DbRole a, DbRole b) {
      return a.getName().compareTo(b.getName());
    }
  };

  /**
   * The JSON of the hosts with the statuses that the monitoring reports for them.
   */
  public String generateJSON(Map<DbHost, HostStatus> hostStatus) throws IOException {
    // The whole array is buffered in memory and returned as one string; the default pretty printer
    // adds indentation and line breaks.
    CharArrayWriter writer = new CharArrayWriter();
    JsonGenerator generator = new JsonFactory().createJsonGenerator(writer).useDefaultPrettyPrinter();
    generator.writeStartArray();
    // A null HostStatus is allowed: the host is then written with an UNKNOWN display status,
    // maintenance mode "no" and CommissionState.UNKNOWN.
    for (Map.Entry<DbHost, HostStatus> e : hostStatus.entrySet()) {
      HostStatus status = e.getValue();
      DisplayStatus displayStatus = status == null ? null : status.getDisplayStatus();
      writeHost(generator, e.getKey(), displayStatus,
          status != null && status.isInActualMaintenanceMode(),
          status == null ? CommissionState.UNKNOWN : status.getCommissionState());
    }
    generator.writeEndArray();
    // Closing the generator flushes its buffered output into the writer; reading the writer before
    // this could return an incomplete array.
    generator.close();
    return writer.toString();
  }

  /**
   * The JSON of the hosts of a {@link HostHealthAndState}, with their health, maintenance mode and
   * commission state as it holds them.
   */
  public String generateJSON(HostHealthAndState hostHealthAndState) throws IOException {
    CharArrayWriter writer = new CharArrayWriter();
    JsonGenerator generator = new JsonFactory().createJsonGenerator(writer).useDefaultPrettyPrinter();
    generator.writeStartArray();
    // Hosts come out in the order getHosts() returns them, and each one's three status values are
    // looked up in the same HostHealthAndState.
    for (DbHost host : hostHealthAndState.getHosts()) {
      writeHost(generator, host, hostHealthAndState.getDisplayStatus(host),
          hostHealthAndState.inMaintenanceMode(host),
          hostHealthAndState.getCommissionState(host));
    }
    generator.writeEndArray();
    generator.close();
    return writer.toString();
  }

  /**
   * Writes one host object in a fixed order: identity fields, cluster, roles, status,
   * heartbeat-derived resources, maintenance mode and commission state. Null display status and
   * commission state are replaced by UNKNOWN here, so both callers may pass null.
   */
  private void writeHost(JsonGenerator generator, DbHost host, DisplayStatus displayStatus,
      boolean inMaintenanceMode, CommissionState commissionState) throws IOException {
    generator.writeStartObject();
    generator.writeNumberField(Fields.ID, host.getId());
    generator.writeStringField(Fields.HOST_ID, host.getHostId());
    generator.writeStringField(Fields.HOST_NAME, host.getName());
    generator.writeStringField(Fields.URL, CmfPath.to(CmfPath.Type.STATUS, host));
    generator.writeStringField(Fields.IP_ADDRESS, host.getIpAddress());
    generator.writeStringField(Fields.RACK_ID, host.getRackId());
    DbHostHeartbeat heartbeat = host.getHeartbeat();
    // The CDH version falls back to UNKNOWN when there is no heartbeat or the heartbeat carries no
    // host status; getHostCDHVersion is read only when both are present.
    Enums.HostCDHVersion cdhVersion = heartbeat == null || heartbeat.getHostStatus() == null
        ? Enums.HostCDHVersion.UNKNOWN : heartbeat.getHostCDHVersion();
    // The same label as the values of the table's CDH version filter.
    generator.writeStringField(Fields.CDH_VERSION, I18nHelper.t(cdhVersion));
    // A host without a cluster has neither field.
    DbCluster cluster = host.getCluster();
    if (cluster != null) {
      generator.writeNumberField(Fields.CLUSTER_ID, cluster.getId());
      generator.writeStringField(Fields.CLUSTER_NAME, cluster.getName());
    }
    writeRoles(generator, host);

    // Replacing null with UNKNOWN keeps both status fields present on every host: the tag is the
    // enum's toString and the text is the localized message for its resourceId.
    if (displayStatus == null) {
      displayStatus = DisplayStatus.UNKNOWN;
    }
    generator.writeStringField(Fields.DISPLAY_STATUS_TAG, displayStatus.toString());
    generator.writeStringField(Fields.DISPLAY_STATUS_TEXT, I18n.t(displayStatus.resourceId));

    // lastSeen is written as the timestamp's getMillis() value and left out entirely when the
    // heartbeat or its last-seen time is missing.
    if (heartbeat != null && heartbeat.getLastSeen() != null) {
      generator.writeNumberField(Fields.LAST_SEEN, heartbeat.getLastSeen().getMillis());
    }
    if (host.getNumCores() != null) {
      generator.writeNumberField(Fields.NUM_CORES, host.getNumCores());
    }
    // Without heartbeat stats, none of the load, disk or memory fields are written; each helper
    // also skips its own fields when its inputs are incomplete.
    HostStats stats = heartbeat == null ? null : heartbeat.getHostStats();
    if (stats != null) {
      writeLoadAverage(generator, stats);
      writeDiskUsage(generator, stats, heartbeat.getHostStatus());
      // Physical memory mixes two sources: the total comes from the host record and the used
      // amount from the heartbeat stats, so both must be non-null.
      if (host.getTotalPhysMemBytes() != null && stats.getPhysicalMemoryUsed() != null) {
        writeUsage(generator, stats.getPhysicalMemoryUsed(), host.getTotalPhysMemBytes(),
            Fields.PHYSICAL_MEMORY_USED, Fields.PHYSICAL_MEMORY_TOTAL,
            Fields.PHYSICAL_MEMORY_PERCENTAGE_USED, Fields.PHYSICAL_MEMORY_TEXT);
      }
      // Virtual memory takes both its used and total figures from the heartbeat stats.
      if (stats.getVirtualMemoryTotal() != null && stats.getVirtualMemoryUsed() != null) {
        writeUsage(generator, stats.getVirtualMemoryUsed(), stats.getVirtualMemoryTotal(),
            Fields.VIRTUAL_MEMORY_USED, Fields.VIRTUAL_MEMORY_TOTAL,
            Fields.VIRTUAL_MEMORY_PERCENTAGE_USED, Fields.VIRTUAL_MEMORY_TEXT);
      }
    }
    // "yes" and "no" are the values of the table's maintenance mode filter.
    generator.writeStringField(Fields.MAINTENANCE_MODE, inMaintenanceMode ? "yes" : "no");
    // With null turned into UNKNOWN, the commission class and text fields are never missing.
    if (commissionState == null) {
      commissionState = CommissionState.UNKNOWN;
    }
    // The same class as the values of the table's commission state filter.
    generator.writeStringField(Fields.COMMISSION_STATE_CLASS, EnumToClassHelper.t(commissionState));
    generator.writeStringField(Fields.COMMISSION_STATE_TEXT, I18nHelper.t(commissionState));
    generator.writeEndObject();
  }

  /**
   * The host's roles sorted by name; the role type is the value of the table's role filter.
   */
  private void writeRoles(JsonGenerator generator, DbHost host) throws IOException {
    // Copying into a new list lets the sort run without reordering the host's own role collection.
    List<DbRole> roles = Lists.newArrayList(host.getRoles());
    Collections.sort(roles, ROLE_ORDER);
    generator.writeArrayFieldStart(Fields.ROLES);
    for (DbRole role : roles) {
      generator.writeStartObject();
      generator.writeNumberField(Fields.ID, role.getId());
      generator.writeStringField(Fields.NAME, role.getName());
      generator.writeStringField(Fields.ROLE_TYPE, role.getRoleType());
      generator.writeStringField(Fields.DISPLAY_NAME, Humanize.humanizeRoleType(role.getRoleType()));
      // Service name, service type and the role's status URL are written only for roles that have
      // a service; other role objects lack these keys.
      if (role.getService() != null) {
        generator.writeStringField(Fields.SERVICE_NAME, role.getService().getDisplayName());
        generator.writeStringField(Fields.SERVICE_TYPE, role.getService().getServiceType());
        generator.writeStringField(Fields.URL, CmfPath.to(CmfPath.Type.STATUS, role));
      }
      generator.writeEndObject();
    }
    generator.writeEndArray();
  }

  /**
   * The 1, 5 and 15 minute load averages as the agent reports them.
   */
  private void writeLoadAverage(JsonGenerator generator, HostStats stats) throws IOException {
    // A null or empty list writes no loadAverage field. Otherwise each value becomes a string from
    // Humanize.humanizeNumber with 2 as its precision argument, kept in the order the stats list
    // them.
    List<Float> loadAvg = stats.getLoadAvg();
    if (loadAvg == null || loadAvg.isEmpty()) {
      return;
    }
    generator.writeArrayFieldStart(Fields.LOAD_AVERAGE);
    for (Float load : loadAvg) {
      generator.writeString(Humanize.humanizeNumber(load, 2));
    }
    generator.writeEndArray();
  }

  /**
   * Sums the filesystems that are not nodev and whose mount point has a free space figure;
   * nothing is written when none has.
   */
  private void writeDiskUsage(JsonGenerator generator, HostStats stats,
      com.wellerix.cmf.protocol.HostStatus status) throws IOException {
    // Free space is looked up per filesystem by its mount point in this map; without the host
    // status, its filesystem list or the map, no disk fields are written.
    Map<String, Long> available = stats.getMountpointAvailableSpaceBytes();
    if (status == null || status.getFilesystemInfo() == null || available == null) {
      return;
    }
    long total = 0;
    long free = 0;
    for (FilesystemInfo fs : status.getFilesystemInfo()) {
      Long avail = available.get(fs.getMountPoint());
      // A filesystem counts only when it is not flagged nodev and both its total size and its free
      // space are known. Example: /data with total 100 and free 40, plus /var with total 50 and
      // free 10, give total 150 and free 50, so used is 100.
      if (Boolean.TRUE.equals(fs.getNodev()) || avail == null || fs.getTotalSpaceBytes() == null) {
        continue;
      }
      total += fs.getTotalSpaceBytes();
      free += avail;
    }
    // When no filesystem qualified, total stays 0 and the disk fields are left out.
    if (total > 0) {
      writeUsage(generator, total - free, total, Fields.DISK_USED, Fields.DISK_TOTAL,
          Fields.DISK_PERCENTAGE_USED, Fields.DISK_USAGE_TEXT);
    }
  }

  /**
   * Used and total bytes, the used fraction, and the text "used / total" in humanized bytes.
   */
  private void writeUsage(JsonGenerator generator, long used, long total, String usedField,
      String totalField, String percentageField, String textField) throws IOException {
    // The percentage field holds the plain fraction used/total, not a value scaled to 100: used
    // 100 of total 150 writes about 0.6667.
    generator.writeNumberField(usedField, used);
    generator.writeNumberField(totalField, total);
    // The fraction is skipped for a zero total so no division by zero reaches the output; the byte
    // fields and the text are still written.
    if (total > 0) {
      generator.writeNumberField(percentageField, (double) used / (double) total);
    }
    generator.writeStringField(textField,
        Humanize.humanizeBytes(used) + " / " + Humanize.humanizeBytes(total));
  }
}
