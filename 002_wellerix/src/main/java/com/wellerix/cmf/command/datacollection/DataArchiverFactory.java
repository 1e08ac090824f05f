/*
 * Builds the ordered list of data archivers that one stage of a diagnostics collection command
 * runs, chosen by the command's archive type and by the collection category of that stage. The
 * public entry point sends the YARN, Impala and replication bundle types to a short path, and the
 * global host statistics bundle to a long path. Both paths start from the basic metadata
 * archivers. The long path then resolves an optional cluster and loads its hosts, services and
 * roles from the entity manager, and adds the archivers for the category. Log archivers share a
 * per-file byte limit, which is derived from how many logs the role and host lists produce.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper.ArchiveType;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.server.cmf.components.ScmDbValueStore;
import com.wellerix.server.cmf.descriptor.components.DescriptorFactory;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataArchiverFactory {

  /**
   * Shared logger for the skip and filter warnings below.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ArchiveType.class);

  /**
   * One instance per factory, reused for every metrics archiver this factory builds.
   */
  private final MetricsRequestCollectionFactory metricsRequestCollectionFactory = 
      new MetricsRequestCollectionFactory();

  // Factory method for data archivers based on archive category
  public List<DataArchiver> createArchivers(
      DataArchiverCategory archiverCategory, DiagnosticsDataUploadCmdArgs arguments,
      DiagnosticsDataCollectionCommandState commandState, CmdWorkCtx ctx) {
    // A null category, null arguments or a null archive type fails here with a
    // NullPointerException, before any archiver is built.
    Preconditions.checkNotNull(archiverCategory);
    Preconditions.checkNotNull(arguments);
    Preconditions.checkNotNull(arguments.getArchiveType());

    ArchiveType archiveType = arguments.getArchiveType();
    // For special archive type, we have to create customized archivers
    switch (archiveType) {
      // These three types share the light path, which adds nothing beyond the defaults except
      // extra files for data gathering.
      case YARN_APPLICATION_DIAGNOSTICS_BUNDLE:
      case REPLICATION_DIAGNOSTICS_BUNDLE:
      case IMPALA_DIAG_BUNDLE:
        return createArchiversForYarnImpalaOrReplicationDiagnosticsBundle(
            archiverCategory, arguments, commandState, ctx);
      case GLOBAL_HOST_STATISTICS_SUPPORT_BUNDLE:
        // The cast needs the caller to pass GlobalCollectHostStatCmdArgs for this archive type.
        // Any other argument class throws ClassCastException here.
        return createArchiversForGlobalHostStatisticsSupportBundle(archiverCategory,
            (GlobalCollectHostStatCmdArgs) arguments, commandState, ctx);
      default:
        // The message names the category, not the unhandled archive type.
        throw new CommandException(
            "No dataArchivers configured for " + archiverCategory.name());
    }
  }

  private List<DataArchiver> createArchiversForYarnImpalaOrReplicationDiagnosticsBundle(
      DataArchiverCategory archiverCategory, DiagnosticsDataUploadCmdArgs arguments,
      DiagnosticsDataCollectionCommandState commandState, CmdWorkCtx ctx) {
    // Starts from the defaults, which are empty unless the category is COLLECT_BASIC_METADATA, so
    // every other category except data gathering returns an empty list.
    List<DataArchiver> archivers =
        createDefaultArchivers(archiverCategory, arguments, commandState, ctx);
    // The final true flag is passed to FileArchiver unchanged. This path never decides its
    // meaning.
    if (DataArchiverCategory.COLLECT_DATA_GATHERING == archiverCategory) {
      archivers.add(new FileArchiver(commandState.getArchiveDir(),
          ctx.getServiceDataProvider(), arguments.getFiles(), true));
    }
    return archivers;
  }

  private List<DataArchiver> createArchiversForGlobalHostStatisticsSupportBundle(
      DataArchiverCategory archiverCategory, GlobalCollectHostStatCmdArgs args,
      DiagnosticsDataCollectionCommandState commandState, CmdWorkCtx ctx) {
    // Default archivers come first, so they precede the category-specific ones in the returned
    // order.
    List<DataArchiver> archivers =
        createDefaultArchivers(archiverCategory, args, commandState, ctx);

    File archiveDir = commandState.getArchiveDir();

    CmfEntityManager cmfEM = ctx.getCmfEM();
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    EntityManagerFactory emf = sdp.getEntityManagerFactory();
    // The lookups below run for every category, even ones that use none of them, such as
    // COLLECT_MGMT_DEBUG_PAGES.
    DbCommand command = cmfEM.findCommand(ctx.getCommandId());
    // The cluster is resolved from the arguments held in the command state, not from args. A null
    // result means every cluster, and an unknown name throws CommandException before any archiver
    // is added.
    DbCluster cluster = findCluster(commandState.getArguments(), cmfEM);
    List<DbHost> hosts = findHosts(cluster, cmfEM);
    List<DbService> services = cluster == null ? 
        cmfEM.findAllServices() : cmfEM.findServicesInCluster(cluster);
    // With a cluster, roles come from each of the cluster's services in turn, so roles of services
    // outside the cluster are left out. Without one, every role is taken.
    List<DbRole> roles;
    if (cluster != null) {
      // filter roles based on services in cluster
      roles = Lists.newArrayList();
      for (DbService service : services) {
        roles.addAll(cmfEM.findRolesByService(service));
      }
    } else {
      roles = cmfEM.findAllRoles();
    }
    // possibly filtered by role names
    roles = filterRolesById(roles, args.getRoles());

    switch (archiverCategory) {
      case COLLECT_DATA_GATHERING:
        archivers.add(new HostStatisticsCommandResultsArchiver(archiveDir, sdp, command));
        archivers.add(new InspectorCommandResultsArchiver(archiveDir, sdp, command));
        // Two metrics archivers are added, one labelled for the host monitor and one for the
        // service monitor, and only when monitor metrics collection is enabled.
        if (args.getEnableMonitorMetricsCollection()) {
          archivers.add(new MetricsCommandResultsArchiver(archiveDir, sdp, command,
                  "HostMonitorMetricsCollection"));
          archivers.add(new MetricsCommandResultsArchiver(archiveDir, sdp, command,
                  "ServiceMonitorMetricsCollection"));
        }
        archivers.add(new FileArchiver(
            commandState.getArchiveDir(), sdp, args.getFiles(), true));
       break;
      case COLLECT_BASIC_METADATA:
        archivers.add(new ParcelMetadataArchiver(archiveDir, sdp, emf));
        archivers.add(new ClusterUsageArchiver(archiveDir, sdp, emf));
        archivers.add(new CMDBPropertiesArchiver(archiveDir, sdp, emf));
        archivers.add(new CMServerLocationArchiver(archiveDir, sdp, emf));
        archivers.add(new CmServerJmxArchiver(archiveDir, sdp));
        archivers.add(new CmServerStacksArchiver(archiveDir, sdp));
        archivers.add(new CmServerHostStatsArchiver(archiveDir, sdp));
        archivers.add(new CmServerEhCacheStatisticsArchiver(archiveDir, sdp));
        break;
      case COLLECT_EVENTS:
        // The event window is the single day that ends at the requested end time. An end time of
        // noon yields events from noon of the previous day up to noon.
        archivers.add(new EventsArchiver(archiveDir, sdp,
            args.getEndTime().minus(Duration.standardDays(1)), args.getEndTime(), shr, emf));
        archivers.add(new DiagnosticsEventArchiver(archiveDir, sdp, emf));
        break;
      case COLLECT_AUDITS_AND_CONFIGS:
        archivers.add(new RevisionArchiver(archiveDir, sdp, shr, emf));
        archivers.add(new AuditArchiver(archiveDir, sdp, shr, emf));
        break;
      case COLLECT_MGMT_DEBUG_PAGES:
        archivers.add(new MgmtServiceDebugPageArchiver(archiveDir, sdp, cmfEM));
        break;
      case COLLECT_HEARTBEAT_INFO:
        archivers.add(new HostHeartbeatArchiver(archiveDir, sdp, hosts));
        break;
      case COLLECT_REPLICATION_HISTORY:
        archivers.add(new ReplicationHistoryArchiver(archiveDir, emf, sdp));
        break;
      case COLLECT_METRICS:
        archivers.add(createMetricsArchiver(
            archiveDir, sdp, args, emf, shr, hosts, services, roles));
        break;
      case COLLECT_HEALTH:
        // One bulk health request covers services, then roles, then hosts, joined in that order
        // into one iterable.
        archivers.add(new HealthArchiver(archiveDir, sdp,
            BulkHealthRequest.fromEntities(shr,
                Iterables.concat(services, roles, hosts)),
                new MgmtServiceLocator(emf, shr)));
        break;
      case COLLECT_LOGS:
        archivers.add(new UpgradeLogArchiver(archiveDir, emf, sdp));
        // Collect stacks logs from each host
        for (DbHost host : hosts) {
          archivers.add(new StacksLogArchiver(sdp, archiveDir, host));
        }
        // Collect impala query logs
        archivers.addAll(
            createImpalaQueryLogArchivers(archiveDir, sdp, args, shr, hosts, roles));
        archivers.addAll(createProcessStdoutStderrArchivers(archiveDir, sdp, hosts));
        // Collect global client config deploy logs from all hosts
        archivers.addAll(createClientConfigDeployLogArchivers(archiveDir, sdp, hosts));
        archivers.add(createServerLogArchiver(archiveDir, sdp, args, shr, hosts, roles));
        archivers.addAll(createAgentLogAndConfigArchivers(archiveDir, sdp, args, shr, hosts, roles));
        // Monitoring roles and the other roles form two disjoint passes, so each role's logs are
        // gathered by exactly one pass. The two passes differ only in how the end time is chosen.
        archivers.addAll(createFullTextLogArchivers(
            archiveDir, sdp, args, shr, hosts, getNonMonitoringRoles(roles),
            FullTextLogArchiverType.GENERAL));
        // collect monitor role logs separately
        archivers.addAll(createFullTextLogArchivers(
            archiveDir, sdp, args, shr, hosts, getMonitoringRoles(roles),
            FullTextLogArchiverType.MONITORING));
        break;
      case COLLECT_SERVICE_DIAGNOSTICS:
        // The archive directory comes straight from the command state, which is the same directory
        // as archiveDir.
        archivers.addAll(ServiceDiagnosticsArchiver.createArchivers(
            commandState.getArchiveDir(), sdp, args.getService2DiagnosticsResult()));
        break;
      case COLLECT_NAVIGATOR_DASHBOARD:
        archivers.add(new NavigatorDashboardArchiver(archiveDir, cmfEM, sdp));
        break;
      case COLLECT_UTILIZATION:
        archivers.add(createUtilizationReportArchiver(
            archiveDir, cmfEM, sdp, emf, shr, cluster));
        break;
    	// Categories not listed here add nothing, so the caller receives only the default
    	// archivers.
    	default:
    		break;
    }
    return archivers;
  }
  
  // Creates UtilizationReportArchiver for single cluster or all clusters
  private DataArchiver createUtilizationReportArchiver(File archiveDir,
      CmfEntityManager cmfEM, ServiceDataProvider sdp, EntityManagerFactory emf,
      ServiceHandlerRegistry shr, DbCluster cluster) {
    // A named cluster gives a one-element list. Otherwise the list is replaced by every cluster
    // the entity manager returns.
    List<DbCluster> clusters = Lists.newArrayList();
    if (cluster != null) {
      clusters.add(cluster);
    } else {
      // all clusters
      clusters = cmfEM.findAllClusters();
    }
    return new UtilizationReportArchiver(archiveDir,
        cmfEM, sdp, new MgmtServiceLocator(emf, shr), clusters);
  }
  // create default archivers, added only for the COLLECT_BASIC_METADATA category
  private List<DataArchiver> createDefaultArchivers(
      DataArchiverCategory archiverCategory, DiagnosticsDataUploadCmdArgs arguments,
      DiagnosticsDataCollectionCommandState commandState, CmdWorkCtx ctx) {
    // Returns a new mutable list every time, because both callers append to it.
    List<DataArchiver> archivers = Lists.newArrayList();

    if (DataArchiverCategory.COLLECT_BASIC_METADATA == archiverCategory) {
      File archiveDir = commandState.getArchiveDir();
      ServiceDataProvider sdp = ctx.getServiceDataProvider();
      EntityManagerFactory emf = sdp.getEntityManagerFactory();
      DescriptorFactory df = sdp.getDescriptorFactory();
      ScmDbValueStore scmDbValueStore = sdp.getScmDbValueStore();
      archivers.add(new ScmDescriptorArchiver(archiveDir, sdp, emf, df));
      archivers.add(new ApiDeploymentArchiver(archiveDir, sdp, emf));
      // Ticket number and comments are copied from the command arguments into the bundle as given.
      archivers.add(new TicketAndCommentArchiver(
          archiveDir, sdp, arguments.getTicketNumber(), arguments.getComments()));
      archivers.add(new LicenseMetadataArchiver(archiveDir, sdp, scmDbValueStore));
      archivers.add(new CMVersionArchiver(archiveDir, sdp, emf, scmDbValueStore));
      archivers.add(new TrialStatusArchiver(archiveDir, sdp));
      archivers.add(new DiagnosticsDataUploadCmdArgsArchiver(archiveDir, sdp, arguments));
      archivers.add(new CmServerHttpInstrumentationArchiver(archiveDir, sdp));
      // Records which archive type produced the bundle.
      archivers.add(new DiagnosticsBundleMetadataArchiver(
          archiveDir, sdp, arguments.getArchiveType()));
      archivers.add(new JdbcDriverArchiver(archiveDir, sdp, emf));
    }

    return archivers;
  }

  private List<ClientConfigDeployLogArchiver> createClientConfigDeployLogArchivers(
      File archiveDir, ServiceDataProvider sdp, List<DbHost> hosts) {
    // One archiver per pair of host and effective client config. A host with no effective configs
    // contributes nothing.
    List<ClientConfigDeployLogArchiver> archivers = Lists.newArrayList();
    for (DbHost host : hosts) {
      for (DbClientConfig clientConfig : host.getEffectiveClientConfigs()) {
        archivers
            .add(new ClientConfigDeployLogArchiver(archiveDir, sdp, clientConfig, host));
      }
    }
    return archivers;
  }

  private List<ProcessStdoutStderrArchiver> createProcessStdoutStderrArchivers(
      File archiveDir, ServiceDataProvider sdp, List<DbHost> hosts) {
    // One archiver per process on each host, using the process lists that findHosts already
    // loaded.
    List<ProcessStdoutStderrArchiver> archivers = Lists.newArrayList();
    for (DbHost host : hosts) {
      for (DbProcess process : host.getImmutableProcesses()) {
        archivers.add(new ProcessStdoutStderrArchiver(archiveDir, sdp, process));
      }
    }
    return archivers;
  }

  /**
   * Selects the end-time policy for a pass of full-text log archivers.
   */
  private enum FullTextLogArchiverType {
    MONITORING, GENERAL
  }

  private List<FullTextLogArchiver> createFullTextLogArchivers(
      File archiveDir, ServiceDataProvider sdp, GlobalCollectHostStatCmdArgs arguments,
      ServiceHandlerRegistry shr, List<DbHost> hosts, List<DbRole> roles,
      FullTextLogArchiverType archiverType) {
    // Builds at most one archiver per host that the log search returns for the given roles. Hosts
    // with no matching logs get none.
    List<FullTextLogArchiver> archivers = Lists.newArrayList();
    // use the current time as endTime for monitoring logs,
    // use args.endTime otherwise
    long endTime = FullTextLogArchiverType.MONITORING == archiverType ?
        new Instant().getMillis() : arguments.getEndTime().getMillis();

    // Every full-text archiver in this pass shares the same per-file limit. The limit is computed
    // from the full host list, not only from the hosts that have a heartbeat.
    long fileByteLimit = findFileByteLimit(arguments, shr, hosts, roles);

    Map<DbHost, Set<LogInfo>> searchParams = LogSearcher.getSearchParams(shr, roles);
    for (Map.Entry<DbHost, Set<LogInfo>> entry : searchParams.entrySet()) {
      DbHost host = entry.getKey();
      // Skip if host doesn't have heartbeat.
      if (host.getHeartbeat() == null) {
        LOG.info("Host {} has no heartbeat. Skipping log collection on it.", host);
        continue;
      }
      // A missing start time is passed as null, leaving the lower bound open. The end time is the
      // one chosen above.
      archivers.add(new FullTextLogArchiver(archiveDir, sdp, host, entry.getValue(),
          fileByteLimit,
          arguments.getStartTime() != null ? arguments.getStartTime().getMillis() : null,
          endTime));
    }
    return archivers;
  }

  private List<ImpalaQueryLogArchiver> createImpalaQueryLogArchivers(File archiveDir,
      ServiceDataProvider sdp, GlobalCollectHostStatCmdArgs arguments,
      ServiceHandlerRegistry shr, List<DbHost> hosts, List<DbRole> roles) {
    List<ImpalaQueryLogArchiver> archivers = Lists.newArrayList();
    Map<DbHost, Set<LogInfo>> searchParams = LogSearcher.getSearchParams(shr, roles);
    // The per-agent cap is derived from the fixed constant, the host list and the search results.
    // The agent log path below repeats the same computation, so the two stay in step.
    long impalaMaxByteCap = ImpalaQueryLogRequestInfo.computeAgentMaxByteCap(
        1048576000L, hosts, searchParams);
    long fileByteLimit = findFileByteLimit(arguments, shr, hosts, roles);
    Collection<ImpalaQueryLogRequestInfo> impalaQueryLogRequesters =
        ImpalaQueryLogRequestInfo.fromHosts(
            searchParams, impalaMaxByteCap, fileByteLimit);

    // One archiver per request info built from the search results.
    for (ImpalaQueryLogRequestInfo logRequester : impalaQueryLogRequesters) {
      archivers.add(new ImpalaQueryLogArchiver(archiveDir, sdp, logRequester));
    }
    return archivers;
  }

  private List<DataArchiver> createAgentLogAndConfigArchivers(File archiveDir,
      ServiceDataProvider sdp, GlobalCollectHostStatCmdArgs arguments,
      ServiceHandlerRegistry shr, List<DbHost> hosts, List<DbRole> roles) {
    List<DataArchiver> archivers = Lists.newArrayList();
    // same agentMaxByteCap computation as for ImpalaQueryLog collection
    Map<DbHost, Set<LogInfo>> searchParams = LogSearcher.getSearchParams(shr, roles);
    // Computed exactly as in createImpalaQueryLogArchivers, from freshly fetched search
    // parameters.
    long agentMaxByteCap = ImpalaQueryLogRequestInfo.computeAgentMaxByteCap(
        1048576000L, hosts, searchParams);
    long fileByteLimit = findFileByteLimit(arguments, shr, hosts, roles);
    Collection<AgentLogRequester> logRequesters =
        AgentLogRequester.fromHosts(hosts, agentMaxByteCap, fileByteLimit);
    // Each requester gives two archivers, its agent log followed by the config of the same host.
    for (AgentLogRequester logRequester : logRequesters) {
      archivers.add(new AgentLogArchiver(archiveDir, sdp, logRequester));
      archivers.add(new AgentConfigArchiver(archiveDir, sdp, logRequester.getHost()));
    }
    return archivers;
  }

  private long findFileByteLimit(GlobalCollectHostStatCmdArgs arguments,
      ServiceHandlerRegistry shr, List<DbHost> hosts, List<DbRole> roles) {
    // fileByteLimit to allow enough space for multiple requests
    Map<DbHost, Set<LogInfo>> searchParams = LogSearcher.getSearchParams(shr, roles);
    int logCount = 0;
    for (Set<LogInfo> logSet : searchParams.values()) {
      logCount += logSet.size();
    }
    // One extra slot per host for its agent log, plus one for the server log. These slots make
    // logCount at least one whenever searchParams is non-empty, so the division below has a
    // non-zero divisor.
    logCount += hosts.size(); // agent log for each host
    logCount += 1; // server log

    // share the capped bundle size among all logs
    long fileByteLimit = searchParams.size() > 0 ?
        Math.min(10737418240L, arguments.getBundleSizeBytes()) *
            12 / logCount : 0;
    return fileByteLimit;
  }

  private DataArchiver createServerLogArchiver(File archiveDir,
      ServiceDataProvider sdp, GlobalCollectHostStatCmdArgs arguments,
      ServiceHandlerRegistry shr, List<DbHost> hosts, List<DbRole> roles) {
    // The root logger's appenders are captured at the moment the archiver is built. Appenders
    // attached later are not seen.
    Collection<Appender> appenders = Collections.list(
        org.apache.log4j.Logger.getRootLogger().getAllAppenders());
    long fileByteLimit = findFileByteLimit(arguments, shr, hosts, roles);
    return new ServerLogArchiver(archiveDir, sdp, appenders, fileByteLimit);
  }

  private DataArchiver createMetricsArchiver(File archiveDir, ServiceDataProvider sdp,
      DiagnosticsDataUploadCmdArgs arguments, EntityManagerFactory emf,
      ServiceHandlerRegistry shr, List<DbHost> hosts, List<DbService> services,
      List<DbRole> roles) {
    // The same host list still goes to MetricsArchiver. Only the metrics requests leave hosts out
    // for free collections.
    Collection<MetricsRequest> metricsRequests = metricsRequestCollectionFactory
        .getMetricsRequestCollection(shr, services, roles,
        // free collection requests no host metrics
        arguments.isFree() ? Collections.<DbHost> emptyList() : hosts);
    return new MetricsArchiver(archiveDir, sdp, metricsRequests,
        new MgmtServiceLocator(emf, shr), hosts);
  }
 
  private List<DbHost> findHosts(DbCluster cluster, CmfEntityManager cmfEM) {
    List<DbHost> hosts;
    if (cluster != null) {
      hosts = cmfEM.findHostsInCluster(cluster);
    } else {
      hosts = cmfEM.findAllHosts();
    }
    // force lazy load of processes list
    for (DbHost h : hosts) {
      h.getImmutableProcesses();
    }
    return hosts;
  }

  private DbCluster findCluster(
      DiagnosticsDataUploadCmdArgs args, CmfEntityManager cmfEM) {
    // Any argument type other than GlobalCollectHostStatCmdArgs means no cluster filter.
    if (!(args instanceof GlobalCollectHostStatCmdArgs)) {
      return null;
    }
    GlobalCollectHostStatCmdArgs arguments = 
        (GlobalCollectHostStatCmdArgs) args;
    DbCluster cluster = null;
    // A blank or null cluster name also leaves the cluster null, so callers then work across all
    // clusters.
    if (StringUtils.isNotBlank(arguments.getClusterName())) {
      cluster = cmfEM.findClusterByName(arguments.getClusterName());
      // A name that matches no cluster is logged and then rejected with a localized
      // CommandException, which stops archiver creation.
      if (cluster == null) {
        LOG.warn("No cluster found for name " + arguments.getClusterName());
        throw new CommandException(I18n.t(
            "message.command.datacollection.errorFindingCluster", 
            arguments.getClusterName()));
      }
    }
    return cluster;
  }

  /*
   * Return list of roles, possibly filtered by the names in the keep list.
   */
  private List<DbRole> filterRolesById(List<DbRole> roles, Collection<String> keepList) {
    if (keepList == null || keepList.isEmpty()) {
      return roles;
    }
    List<DbRole> ret = Lists.newArrayList();
    // Duplicate names in the keep list collapse in the set. Matching is by the role's name and is
    // case-sensitive.
    Set<String> keep = Sets.newHashSet(keepList);
    for (DbRole r : roles) {
      if (keep.contains(r.getName())) {
        ret.add(r);
      }
    }

    // A keep list that matches no role yields an empty list. In that case the log archivers only
    // get host and server logs to work with.
    if (ret.isEmpty()) {
      LOG.warn("Filter of roles leading to no logs to be collectd: {}", keepList);
    }
    return ret;
  }
  
  @VisibleForTesting
  static List<DbRole> getNonMonitoringRoles(List<DbRole> roles) {
    return roles.stream()
            .filter(role -> !isMonitoringRole(role))
            .collect(Collectors.toList());
  }

  @VisibleForTesting
  static List<DbRole> getMonitoringRoles(List<DbRole> roles) {
    return roles.stream()
            .filter(role -> isMonitoringRole(role))
            .collect(Collectors.toList());
  }
  
  @VisibleForTesting
  static boolean isMonitoringRole(DbRole role) {
    // A role counts as monitoring when its role type string equals the name of the SERVICEMONITOR
    // or the HOSTMONITOR constant. A null role type compares unequal to both and counts as
    // non-monitoring.
    return MgmtServiceHandler.RoleNames.SERVICEMONITOR.name()
            .equals(role.getRoleType())
            || MgmtServiceHandler.RoleNames.HOSTMONITOR.name()
            .equals(role.getRoleType());
  }
}
