/*
 * Simulates one host's role-level monitoring agent. The constructor turns each RoleInfo into a
 * RoleUpdate builder that carries the role's schema metrics at their test values. Directory,
 * region and Impala daemon sub-updates are added only where the role type calls for them. Roles
 * whose service and role type are not monitored get no builder at all. On each tick
 * generateAgentMessages stamps every builder with one shared second-resolution timestamp and wraps
 * all role updates in a single AgentMsg. The send period comes from the constructor's frequency.
 */
package com.wellerix.server.cmf.fake;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.FirehoseClient;
import com.wellerix.cmon.firehose.event.AgentMessages;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.ImpalaDaemonUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.RegionUpdate;
import com.wellerix.cmon.firehose.event.RoleDirUpdate;
import com.wellerix.cmon.firehose.event.RoleUpdate;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.impala.ImpalaDaemonReadyState;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates SMON Agent Messages with RoleUpdates to firehose.
 */
public class FakeSMONAgent extends FakeAgent {
  final static Logger LOG = LoggerFactory.getLogger(FakeSMONAgent.class);
  private final String hostid;
  private final String hostname;
  /**
   * One builder per monitored role, in the order of the roles argument; the builders are reused,
   * and only their timestamp changes on each tick.
   */
  private final List<RoleUpdate.Builder> roleUpdateBuilders;
  private final Duration updateFrequency;

  /**
   * Create an agent simulating the specified roles and regions (only applicable
   * for HBase). Role and region metrics will be generated based on the test
   * value for each of the metrics specified in that role's schema entity.
   */
  public FakeSMONAgent(FirehoseClient client, String hostid, String hostname, List<RoleInfo> roles,
      List<String> regionNames, Duration updateFrequency) {
    super(client);
    this.hostid = hostid;
    this.hostname = hostname;
    this.updateFrequency = updateFrequency;
    this.roleUpdateBuilders = Lists.newArrayListWithCapacity(roles.size());
    MetricSchema metricSchema = MetricSchema.getCurrentSchema();

    // Counts every metric value the builders will carry, including repeated directory and region
    // copies, and feeds only the closing log line; it also includes the role metrics of roles
    // later skipped as unmonitored.
    int totalMetrics = 0;
    LOG.info("Adding role metrics for hostname " + hostname);    
    for (RoleInfo role : roles) {
      // Role Metric 
      Set<MetricInfo> roleMetrics = Sets.newHashSet(metricSchema.getMetricInfoForSource(role.roleType, role.serviceVersion));
      // RoleUpdate is only for the non-event metrics
      roleMetrics.removeAll(eventMetrics);
      // The HashSet copy lets removeAll drop the alert and event metrics without changing the
      // schema's list; its iteration order, and so the order of values here, is unspecified.
      List<MetricValue> metricValues = Lists.newArrayListWithCapacity(roleMetrics.size());
      int numOfRoleMetrics = 0;
      // Cross-entity aggregates are left out, so numOfRoleMetrics can be smaller than
      // roleMetrics.size(); e.g. 12 metrics with 2 aggregates give 10 values.
      for (MetricInfo metric : roleMetrics) {
        // Cross-entity metrics are not reported on the agent.
        if (! metric.isCrossEntityAggregate()) {
          metricValues.add(MetricValue.newBuilder().setId(metric.getId())
              .setValue(metric.getTestValue()).build());
          numOfRoleMetrics++;
        }
      }
      LOG.info("Added Role (" + role.roleName + ") with #" + numOfRoleMetrics +
              " metrics");
      totalMetrics += numOfRoleMetrics;
      
      // Role directory freespace metrics
      List<MetricInfo> directoryMetrics = metricSchema.getMetricInfoForSource(MonitoringTypes.DIRECTORY_ENTITY_TYPE.getCategory());
      List<MetricValue> directoryMetricValues = 
          Lists.newArrayListWithCapacity(directoryMetrics.size());
      // Built before the monitored-role check, and this one list is shared by every RoleDirUpdate
      // of the role, so each simulated directory reports identical values.
      for (MetricInfo metric : directoryMetrics) {
        directoryMetricValues.add(MetricValue.newBuilder().setId(metric.getId())
            .setValue(metric.getTestValue()).build());
      }
      
      // Only monitored role will generate role-directory metric updates
      if (! SubjectType.isMonitoredRoleType(role.serviceType, role.roleType)) {
        // Skipping here means an unmonitored role gets no RoleUpdate at all, and no directory,
        // region or Impala daemon updates either.
        continue;
      }

      // The subject type decides which directories are simulated: the log directory, the heap dump
      // directory, then one per free-space monitor parameter. A type that supports both checks and
      // has one parameter yields three RoleDirUpdates and adds three times the directory metric
      // count to the total.
      SubjectType roleSubjectType = SubjectType.fromRoleType(role.serviceType, role.roleType); 
      List<RoleDirUpdate> roleDirUpdates = Lists.newArrayList();
      if (roleSubjectType.supportsLogDirectoryFreeSpaceHealthCheck()) {
        roleDirUpdates.add(RoleDirUpdate.newBuilder()
          .setMetrics(directoryMetricValues)
          .setMountpoint("/")
          .setPath("/role/log/dir").build());
        LOG.info("Added Role Directory (/role/log/dir) with #" + directoryMetricValues.size() +
            " metrics");
        totalMetrics += directoryMetricValues.size();
      }

      if (roleSubjectType.supportsHeapDumpDirectoryFreeSpaceHealthCheck()) {
        roleDirUpdates.add(RoleDirUpdate.newBuilder()
          .setMetrics(directoryMetricValues)
          .setMountpoint("/")
          .setPath("/role/oom/dir").build());
        LOG.info("Added Role Directory (/role/oom/dir) with #" + 
            directoryMetricValues.size() +" metrics");
        totalMetrics += directoryMetricValues.size();
      }
      
      // Each path is the template name with a leading slash, all on mount point /.
      for (RoleDirectoryFreeSpaceMonitorParams p : roleSubjectType.getRoleDirectoryFreeSpaceMonitorParams()) {
        roleDirUpdates.add(RoleDirUpdate.newBuilder()
          .setMetrics(directoryMetricValues)
          .setMountpoint("/")
          .setPath("/" + p.getDirectoryTemplateName()).build());
        LOG.info("Added Role Directory (/" + p.getDirectoryTemplateName() + ") with #" + 
            directoryMetricValues.size() +" metrics");
        totalMetrics += directoryMetricValues.size();
      }
      
      // Region metrics (if any)
      List<RegionUpdate> regionUpdates = Lists.newArrayList();
      // Only roles whose type equals the region server's associated role type get region updates;
      // for every other role regionUpdates stays empty and regionNames is not used.
      if (role.roleType.equals(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE.getAssociatedRoleType())) {
        List<MetricInfo> regionMetrics = metricSchema.getMetricInfoForSource(MonitoringTypes.HREGION_ENTITY_TYPE.getCategory());
        List<MetricValue> regionMetricValues = Lists.newArrayList();
        for (MetricInfo metric : regionMetrics) {
          regionMetricValues.add(MetricValue.newBuilder().setId(metric.getId())
              .setValue(metric.getTestValue()).build());
        }

        // Every region shares one metric list and the fixed namespace and table names, and each
        // adds the full list to the total, so 3 regions of 8 metrics add 24.
        for (String regionName : regionNames) {
          regionUpdates.add(RegionUpdate.newBuilder()
              .setRegionName(regionName)
              .setNamespaceName("namespace")
              .setTableName("myTable")
              .setMetrics(regionMetricValues)
              .build());
          LOG.info("Added Region uppdate (/" + regionName + ") with #"
              + regionMetricValues.size() +" metrics");
          totalMetrics += regionMetricValues.size();
        }
      }
      // Stays null for every role that is not an Impala daemon, and that null is passed to the
      // builder; an Impala daemon reports ready with an empty pool list.
      ImpalaDaemonUpdate idUpdate = null;
      if(role.roleType.equals(MonitoringTypes.IMPALAD_SUBJECT_TYPE.getAssociatedRoleType())) {
        idUpdate = new ImpalaDaemonUpdate();
        idUpdate.setReady(ImpalaDaemonReadyState.READY.value);
        idUpdate.setPoolUpdates(Lists.newArrayList());
      }
      
      // The timestamp is left unset here and is filled in by generateAgentMessages on each tick;
      // flume updates are always empty.
      roleUpdateBuilders.add(RoleUpdate.newBuilder().setRolename(role.roleName)
          .setRoletype(role.roleType).setServiceName(role.serviceName)
          .setDirUpdates(roleDirUpdates)
          .setRegionUpdates(regionUpdates)
          .setImpalaDaemonUpdate(idUpdate)
          .setFlumeUpdates(Lists.newArrayList())
          .setMetrics(metricValues));
    }
    LOG.info("RoleUpdate setup with total # metrics "+ totalMetrics + 
        " on host " + hostname);
  }

  @Override
  public AgentMessages generateAgentMessages() {
    // Truncated to whole seconds; one value is shared by every role update and by the message, so
    // they all carry the same time.
    long timestamp = new Instant().getMillis() / 1000L;

    List<RoleUpdate> roleUpdates = Lists
        .newArrayListWithCapacity(roleUpdateBuilders.size());

    for (RoleUpdate.Builder roleUpdateBuilder : roleUpdateBuilders) {
      roleUpdates.add(roleUpdateBuilder.setTsSecs(timestamp).build());
    }
    List<AgentMsg> msgs = Lists.newArrayList();
    // Exactly one AgentMsg is built even when no role was monitored, so FakeAgent still sends a
    // message with an empty role list on every tick; unlike the host agent, no host update or
    // version is set.
    msgs.add(AgentMsg
        .newBuilder()
        .setHostId(hostid)
        .setHostname(hostname)
        .setActivityUpdates(new ArrayList<>(0))
        .setAttemptMetrics(new ArrayList<>(0))
        .setRoleMetrics(roleUpdates)
        .setServiceUpdates(new ArrayList<>(0))
        .setTsSecs(timestamp).build());

    AgentMessages agentMsgs = new AgentMessages();
    agentMsgs.setAgentMsgs(msgs);
    return agentMsgs;
  }

  @Override
  public long getPeriodInSeconds() {
    // Whole seconds, truncated by getStandardSeconds, so a frequency under one second gives 0.
    return updateFrequency.getStandardSeconds();
  }
}
