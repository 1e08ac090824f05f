/*
 * Builds the REST API's model objects from internal database entities, monitoring status records,
 * event and audit records, and report results. Each builder chooses which fields to fill from
 * three inputs: the API version held by ApiVersionContext for the current call, the requested
 * DataView, and ApiFeature or FeatureManager flags. The export views (EXPORT, EXPORT_REDACTED)
 * embed nested configuration, roles and schedules. The other views add live state such as health,
 * maintenance mode and UI redirect links. Builders call each other: cluster and service builders
 * call service, role and config builders, and every command builder shares fillInCommand. Health
 * and staleness from several services are combined through the weight maps and the MAX_HEALTH and
 * MAX_STALENESS functions.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiResponseRedaction;
import com.wellerix.api.ApiUtils;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.DownloadableClientConfig;
import com.wellerix.api.dao.ClusterVersionMapper;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.EventUtil;
import com.wellerix.api.dao.ParcelManagerDao;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.dao.TagsManagerDao;
import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.api.dao.impl.snapshots.SnapshotPolicyHandler;
import com.wellerix.api.internal.ApiHdfsFile;
import com.wellerix.api.internal.ApiHdfsSnapshottableDirectoryStatus;
import com.wellerix.api.model.ApiActivity;
import com.wellerix.api.model.ApiActivityStatus;
import com.wellerix.api.model.ApiActivityType;
import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.model.ApiAuditList;
import com.wellerix.api.model.ApiAuthRole;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiCmPeerList;
import com.wellerix.api.model.ApiCmPeerType;
import com.wellerix.api.model.ApiCmServer;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiCommandMetadata;
import com.wellerix.api.model.ApiCommandMetadataList;
import com.wellerix.api.model.ApiCommissionState;
import com.wellerix.api.model.ApiComponentInfo;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiConfigStalenessStatus;
import com.wellerix.api.model.ApiControlPlane;
import com.wellerix.api.model.ApiControlPlaneList;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.api.model.ApiEntityStatus;
import com.wellerix.api.model.ApiEntityType;
import com.wellerix.api.model.ApiEvent;
import com.wellerix.api.model.ApiEventCategory;
import com.wellerix.api.model.ApiEventQueryResult;
import com.wellerix.api.model.ApiEventSeverity;
import com.wellerix.api.model.ApiExternalUserMapping;
import com.wellerix.api.model.ApiExternalUserMappingRef;
import com.wellerix.api.model.ApiExternalUserMappingType;
import com.wellerix.api.model.ApiHdfsSnapshot;
import com.wellerix.api.model.ApiHdfsUsageReport;
import com.wellerix.api.model.ApiHdfsUsageReportRow;
import com.wellerix.api.model.ApiHealthCheck;
import com.wellerix.api.model.ApiHealthSummary;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiHostTemplate;
import com.wellerix.api.model.ApiImpalaQuery;
import com.wellerix.api.model.ApiImpalaQueryAttribute;
import com.wellerix.api.model.ApiImpalaQueryAttributeList;
import com.wellerix.api.model.ApiImpalaQueryResponse;
import com.wellerix.api.model.ApiMapEntry;
import com.wellerix.api.model.ApiMetric;
import com.wellerix.api.model.ApiMetricData;
import com.wellerix.api.model.ApiMetricSchema;
import com.wellerix.api.model.ApiMr2AppInformation;
import com.wellerix.api.model.ApiMrUsageReport;
import com.wellerix.api.model.ApiMrUsageReportRow;
import com.wellerix.api.model.ApiNameservice;
import com.wellerix.api.model.ApiOsDistribution;
import com.wellerix.api.model.ApiOsDistributionType;
import com.wellerix.api.model.ApiParcel;
import com.wellerix.api.model.ApiParcelRef;
import com.wellerix.api.model.ApiParcelState;
import com.wellerix.api.model.ApiParcelUsage;
import com.wellerix.api.model.ApiParcelUsageHost;
import com.wellerix.api.model.ApiParcelUsageParcel;
import com.wellerix.api.model.ApiParcelUsageRack;
import com.wellerix.api.model.ApiParcelUsageRole;
import com.wellerix.api.model.ApiProcess;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationCommandList;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.model.ApiRoleRef;
import com.wellerix.api.model.ApiRoleState;
import com.wellerix.api.model.ApiRoleTypeConfig;
import com.wellerix.api.model.ApiScheduleInterval;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.ApiServiceState;
import com.wellerix.api.model.ApiServiceTypeList;
import com.wellerix.api.model.ApiSnapshotCommand;
import com.wellerix.api.model.ApiSnapshotCommandList;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.api.model.ApiSnapshotPolicyList;
import com.wellerix.api.model.ApiTimeSeries;
import com.wellerix.api.model.ApiTimeSeriesAggregateStatistics;
import com.wellerix.api.model.ApiTimeSeriesCrossEntityMetadata;
import com.wellerix.api.model.ApiTimeSeriesData;
import com.wellerix.api.model.ApiTimeSeriesEntityAttribute;
import com.wellerix.api.model.ApiTimeSeriesEntityType;
import com.wellerix.api.model.ApiTimeSeriesMetadata;
import com.wellerix.api.model.ApiTimeSeriesResponse;
import com.wellerix.api.model.ApiTimeSeriesResponseList;
import com.wellerix.api.model.ApiTimeSeriesRow;
import com.wellerix.api.model.ApiUser;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.api.model.ApiUser2Ref;
import com.wellerix.api.model.ApiYarnApplication;
import com.wellerix.api.model.ApiYarnApplicationAttribute;
import com.wellerix.api.model.ApiYarnApplicationAttributeList;
import com.wellerix.api.model.ApiYarnApplicationResponse;
import com.wellerix.cmf.CDHResources;
import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.cdhclient.cdh5.hdfs.HdfsSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.externalAccounts.ExternalAccountTypeHandler;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbAuthScope;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCmServer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbControlPlane;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DbUserRole;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.Maintainable;
import com.wellerix.cmf.model.MaintenanceMode;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.Distro;
import com.wellerix.cmf.protocol.Hardware;
import com.wellerix.cmf.protocol.firehose.nozzle.AvroContextReportUtil;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectWithHealthStatus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.NameServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.ResourceManagerStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServerStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroContextSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.CrossEntityMetadata;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.yarn.ResourceManagerHAState;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.headlamp.api.HistoricalDiskUsageEntry;
import com.wellerix.headlamp.api.HistoricalDiskUsageResult;
import com.wellerix.headlamp.api.HistoricalDiskUsageSnapshot;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.ParcelActiveStatus;
import com.wellerix.parcel.ParcelError;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ParcelUsageStatus;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.StatusProvider;
import com.wellerix.server.web.cmf.history.HistoryEvent;
import com.wellerix.server.web.cmf.history.HistoryEventIterator;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiModelFactory {

  /**
   * Default cap on the replication history commands that newReplicationSchedule fetches for the
   * SUMMARY view. Other non-export views pass 0 as the limit instead, and a caller-supplied
   * ApiReplicationScheduleDataLimits replaces either value.
   */
  private static final int MAX_SUMMARY_REPLICATION_COMMANDS = 20;
  /**
   * Null placeholders passed by the two-argument newService, so the private overload sees no
   * health summary, no display status and no health check list, and skips the health fields.
   */
  private static final HealthTestResult.Summary NO_HEALTH_SUMMARY = null;
  private static final DisplayStatus NO_DISPLAY_STATUS = null;
  private static final List<ApiHealthCheck> NO_HEALTH_CHECK_LIST = null;

  /**
   * Fixed four-entry mapping from API entity types to internal entity types, the reverse of
   * newEntityType. ImmutableMap rejects any later put.
   */
  public static final Map<ApiEntityType, EntityType> API_TYPE_TO_ENTITY_MAP =
      ImmutableMap.of(
          ApiEntityType.CLUSTER, EntityType.CLUSTER,
          ApiEntityType.SERVICE, EntityType.SERVICE,
          ApiEntityType.ROLE, EntityType.ROLE,
          ApiEntityType.HOST, EntityType.HOST
      );

  /**
   * An instance logger wrapped in ThrottlingLogger with a one-hour window, so repeated errors from
   * these builders are rate limited instead of logged on every request.
   */
  private final Logger LOG =
      new ThrottlingLogger(LoggerFactory.getLogger(ApiModelFactory.class), Duration
          .standardHours(1));

  /**
   * Weighted from best to worst so that staleness from multiple entities can be combined
   * by taking the maximum.
   */
  private static final BiMap<ApiConfigStalenessStatus, Integer> STALENESS_WEIGHTS;
  static {
    // HashBiMap accepts a null key, and null is given weight -1. This makes null the identity for
    // MAX_STALENESS: combining null with FRESH gives max(-1, 0) = 0, which maps back to FRESH.
    STALENESS_WEIGHTS = HashBiMap.create();
    STALENESS_WEIGHTS.put(null, -1);
    STALENESS_WEIGHTS.put(ApiConfigStalenessStatus.FRESH, 0);
    STALENESS_WEIGHTS.put(ApiConfigStalenessStatus.STALE_REFRESHABLE, 1);
    STALENESS_WEIGHTS.put(ApiConfigStalenessStatus.STALE, 2);
  }

  /**
   * Weighted from best to worst so that health from multiple entities can be combined
   * by taking the maximum.
   */
  private static final BiMap<ApiHealthSummary, Integer> HEALTH_WEIGHTS;
  static {
    // Weights rise from no data to worst health, so the maximum of several summaries is the worst
    // real one. For example, GOOD (3) and CONCERNING (4) combine to CONCERNING, and NOT_AVAILABLE
    // (0) loses to any real summary.
    HEALTH_WEIGHTS = HashBiMap.create();
    HEALTH_WEIGHTS.put(null, -1);
    HEALTH_WEIGHTS.put(ApiHealthSummary.NOT_AVAILABLE, 0);
    HEALTH_WEIGHTS.put(ApiHealthSummary.HISTORY_NOT_AVAILABLE, 1);
    HEALTH_WEIGHTS.put(ApiHealthSummary.DISABLED, 2);
    HEALTH_WEIGHTS.put(ApiHealthSummary.GOOD, 3);
    HEALTH_WEIGHTS.put(ApiHealthSummary.CONCERNING, 4);
    HEALTH_WEIGHTS.put(ApiHealthSummary.BAD, 5);
  }

  /**
   * Looks up both weights, takes the larger, and maps it back through the inverse BiMap. For
   * example, STALE_REFRESHABLE (1) and STALE (2) give STALE. An argument that is not a key makes
   * get return null, and unboxing it in Math.max throws NullPointerException.
   */
  @VisibleForTesting
  final static BiFunction<ApiConfigStalenessStatus, ApiConfigStalenessStatus,
      ApiConfigStalenessStatus> MAX_STALENESS =
          (s1, s2) -> STALENESS_WEIGHTS.inverse().get(
              Math.max(STALENESS_WEIGHTS.get(s1), STALENESS_WEIGHTS.get(s2)));

  /**
   * Same max-by-weight rule as MAX_STALENESS, applied to health. For example, newApiDataContext
   * folds GOOD and BAD into BAD (weight 5).
   */
  @VisibleForTesting
  final static BiFunction<ApiHealthSummary, ApiHealthSummary, ApiHealthSummary> MAX_HEALTH =
      (s1, s2) -> HEALTH_WEIGHTS.inverse().get(
          Math.max(HEALTH_WEIGHTS.get(s1), HEALTH_WEIGHTS.get(s2)));

  /**
   * Rejects a null type with NullPointerException. Any peer type other than the two mapped
   * constants throws IllegalArgumentException instead of producing a partial peer.
   */
  private static ApiCmPeerType toApiCmPeerType(CmPeerType type) {
    Preconditions.checkNotNull(type);
    switch (type) {
    case STATUS_AGGREGATION:
      return ApiCmPeerType.STATUS_AGGREGATION;
    case REPLICATION:
      return ApiCmPeerType.REPLICATION;
    default:
      throw new IllegalArgumentException("Invalid CM peer type - " + type.toString());
    }
  }

  // Determine whether the peer should still create the remote user if it was null.
  public static boolean isCreateUserForPeer(ApiCmPeer peer) {
    // if the value is null, still create the remote user.
    return !Boolean.FALSE.equals(peer.getClouderaManagerCreatedUser());
  }

  /**
   * Creates the tag, service, parcel, replication and snapshot DAOs on demand. Each builder that
   * needs one asks for a new instance rather than holding it.
   */
  private final DAOFactory daoFactory;
  /**
   * Supplies the four collaborators below. When it is null they are all null, and builders that
   * touch shr, fm, currentUserMgr or scheduleManager then fail with NullPointerException.
   */
  private final ServiceDataProvider sdp;
  private final ScheduleManager scheduleManager;
  private final ServiceHandlerRegistry shr;
  private final FeatureManager fm;
  private final CurrentUserManager currentUserMgr;
  /**
   * Builds the UI redirect URLs set on clusters, hosts, services and roles in the non-export
   * views.
   */
  private final RedirectLinkGenerator redirectLinkGenerator;

  /**
   * Resolves the schedule manager, handler registry, feature manager and current-user manager from
   * sdp once, so later builders read the fields instead of calling back into the provider.
   */
  public ApiModelFactory(DAOFactory daoFactory, ServiceDataProvider sdp,
      RedirectLinkGenerator redirectLinkGenerator) {
    this.daoFactory = daoFactory;
    this.sdp = sdp;
    if (sdp != null) {
      this.scheduleManager = sdp.getScheduleManager();
      this.shr = sdp.getServiceHandlerRegistry();
      this.fm = sdp.getFeatureManager();
      this.currentUserMgr = sdp.getCurrentUserManager();
    } else {
      this.scheduleManager = null;
      this.shr = null;
      this.fm = null;
      this.currentUserMgr = null;
    }
    this.redirectLinkGenerator = redirectLinkGenerator;
  }

  public ApiModelFactory(DAOFactory daoFactory, ServiceDataProvider sdp) {
    // The two-argument form supplies a RedirectLinkGenerator built with a null argument, so
    // callers without a link base still get a generator.
    this(daoFactory, sdp, new RedirectLinkGenerator(null));
  }

  /**
   * Passes no service list, so newCluster never computes the cluster's entity status on this path.
   */
  public ApiCluster newCluster(DbCluster dbCluster, DataView dataView) {
    return newCluster(dbCluster, null, null, dataView);
  }

  /**
   * Returns null for a null cluster. The export views embed every service and, from version 4,
   * every parcel. The other views add maintenance mode, UI links and, when services are supplied,
   * a combined entity status.
   */
  public ApiCluster newCluster(DbCluster dbCluster, List<DbService> servicesInCluster,
      Map<DbService, ServiceStatus> serviceStatus, DataView dataView) {
    if (dbCluster == null) {
      return null;
    }

    ApiCluster cluster = new ApiCluster();
    // From version 6 the internal name and the display name are separate fields. Older clients
    // receive the display name in the name field.
    if (ApiVersionContext.getVersion() >= 6) {
      cluster.setDisplayName(dbCluster.getDisplayName());
      cluster.setName(dbCluster.getName());
    } else {
      cluster.setName(dbCluster.getDisplayName());
    }
    // The mapped cluster version field exists only below version 30. From version 6 the full
    // release string is sent as well.
    if (ApiVersionContext.getVersion() < 30) {
      cluster.setVersion(
        ClusterVersionMapper.map(dbCluster.getVersion()));
    }
    if (ApiVersionContext.getVersion() >= 6) {
      cluster.setFullVersion(dbCluster.getCdhVersion().getVersion().toString());
    }

    if (ApiVersionContext.getVersion() >= 15) {
      cluster.setUuid(dbCluster.getUuid());
    }


    // A cluster is reported as COMPUTE_CLUSTER with a data context ref only when it is a compute
    // cluster and has a source data context. A compute cluster without a data context is reported
    // as BASE_CLUSTER.
    if (ApiVersionContext.getVersion() >= 32) {
      if ((dbCluster.getClusterType() == ClusterType.COMPUTE_CLUSTER) && (dbCluster.getFromDataContext() != null)) {
        List<ApiDataContextRef> dataContextRefs = Collections.singletonList(
            new ApiDataContextRef(dbCluster.getFromDataContext().getName()));
        cluster.setDataContextRefs(dataContextRefs);
        cluster.setClusterType(ClusterType.COMPUTE_CLUSTER.name());
      } else {
        cluster.setClusterType(ClusterType.BASE_CLUSTER.name());
      }
    }

    // Tags are read through a fresh TagsManagerDao keyed by the entity's database id and type.
    // Host, service and role builders follow the same pattern.
    if (ApiVersionContext.getVersion() >= 41) {
      TagsManagerDao tagsManagerDao = daoFactory.newTagsManagerDao();
      cluster.setTags(tagsManagerDao.getEntityTags(dbCluster.getId(), ApiEntityType.CLUSTER));
    }

    // The export views embed the full service list at the same DataView, so each exported service
    // carries its own config and roles.
    if (dataView == DataView.EXPORT || dataView == DataView.EXPORT_REDACTED) {
      ServiceManagerDao serviceManagerDao = daoFactory.newServiceManager();
      cluster.setServices(serviceManagerDao.getAllServices(dbCluster.getName(), dataView)
          .getServices());

      if (ApiVersionContext.getVersion() >= 4) {
        ParcelManagerDao parcelManagerDao = daoFactory.newParcelManager ();
        // A SecurityException from the parcel DAO is logged and swallowed, so the export still
        // returns with the parcels left unset.
        try {
          cluster.setParcels(parcelManagerDao.getAllParcels(dbCluster.getName(), dataView)
                .getParcels());
        } catch (SecurityException e) {
          LOG.info("Non-admin user " + currentUserMgr.getUsername() + "attempted to view parcels and failed.");
        }
      }
    } else {
      if (ApiVersionContext.getVersion() >= 2) {
        // The maintenance owners list shows which entities put this one into maintenance. The flag
        // reflects the effective state, which can be inherited from an owner.
        MaintenanceMode mm = dbCluster.checkMaintenanceMode();
        cluster.setMaintenanceOwners(getMaintenanceOwners(mm));
        cluster.setMaintenanceMode(mm.isEffectivelyOn());
      }

      if (ApiVersionContext.getVersion() >= 10) {
        // From version 6 the name field holds the internal cluster name, so these links are keyed
        // by that name.
        cluster.setClusterUrl(redirectLinkGenerator.clusterRedirect(cluster.getName()));
      }

      if (ApiVersionContext.getVersion() >= 11) {
        cluster.setHostsUrl(redirectLinkGenerator.clusterHostsRedirect(cluster.getName()));
      }

      // Compute and set the service status if the list of ApiServices is provided
      if (ApiVersionContext.getVersion() >= 11
          && servicesInCluster != null) {
        // Combines the supplied services with their status map into one cluster display status.
        // The map is passed through unchanged.
        DisplayStatus clusterStatus =
            StatusProvider.computeDisplayStatusForCluster(servicesInCluster, serviceStatus);
        cluster.setEntityStatus(newEntityStatus(clusterStatus));
      }
    }

    return cluster;
  }

  /**
   * The reverse of API_TYPE_TO_ENTITY_MAP. Any internal type other than cluster, service, role or
   * host throws RuntimeException, and getMaintenanceOwners inherits that failure.
   */
  public ApiEntityType newEntityType(EntityType<?> entityType) {
    if (EntityType.CLUSTER.equals(entityType)) {
      return ApiEntityType.CLUSTER;
    } else if (EntityType.SERVICE.equals(entityType)) {
      return ApiEntityType.SERVICE;
    } else if (EntityType.ROLE.equals(entityType)) {
      return ApiEntityType.ROLE;
    } else if (EntityType.HOST.equals(entityType)) {
      return ApiEntityType.HOST;
    } else {
      throw new RuntimeException(
          String.format("Cannot map internal entity type %s to API object", entityType));
    }
  }

  /**
   * Returns null for a null role. The role's service must be non-null. A service with no cluster
   * yields a ref whose cluster name is null.
   */
  public ApiRoleRef newRoleRef(DbRole role) {
    if (role == null) {
      return null;
    }

    DbCluster cluster = role.getService().getCluster();
    return new ApiRoleRef(cluster != null ? cluster.getName() : null, role.getService()
        .getName(), role.getName());
  }

  /**
   * Returns null for a null service. The display name and type are added only from version 32.
   */
  public ApiServiceRef newServiceRef(DbService service) {
    if (service == null) {
      return null;
    }

    DbCluster cluster = service.getCluster();
    ApiServiceRef serviceRef = new ApiServiceRef(cluster != null ? cluster.getName() : null, service.getName());
    if (ApiVersionContext.getVersion() >= 32) {
      serviceRef.setServiceDisplayName(service.getDisplayName());
      serviceRef.setServiceType(service.getServiceType());
    }

    return serviceRef;
  }

  /**
   * From version 30 the ref also carries the display name. Older versions get the internal name
   * only.
   */
  public ApiClusterRef newClusterRef(DbCluster cluster) {
    if (cluster == null) {
      return null;
    }
    if (ApiVersionContext.getVersion() >= 30) {
      return new ApiClusterRef(cluster.getName(), cluster.getDisplayName());
    }
    return new ApiClusterRef(cluster.getName());
  }

  /**
   * From version 31 the ref carries the hostname as well as the host id.
   */
  public ApiHostRef newHostRef(DbHost host) {
    if (host == null) {
      return null;
    }
    if (ApiVersionContext.getVersion() >= 31) {
      return new ApiHostRef(host.getHostId(), host.getName());
    } else {
      return new ApiHostRef(host.getHostId());
    }
  }

  /**
   * A null id returns null even when a hostname is given. The hostname may be null, as
   * newImpalaQuery passes it.
   */
  public ApiHostRef newHostRef(String hostId, String hostname) {
    if (hostId == null) {
      return null;
    }
    if (ApiVersionContext.getVersion() >= 31) {
      return new ApiHostRef(hostId, hostname);
    } else {
      return new ApiHostRef(hostId);
    }
  }

  /**
   * A null collection returns null rather than an empty list. Null elements are skipped, and the
   * order follows the collection's iteration.
   */
  public ApiHostRefList newHostRefList(Collection<DbHost> hosts) {
    if (hosts == null) {
      return null;
    }

    ApiHostRefList list = new ApiHostRefList();
    for (DbHost host: hosts) {
      if (host != null) {
        list.add(newHostRef(host));
      }
    }

    return list;
  }

  /**
   * Enum fields (the release and the source) are sent as their constant names.
   */
  public ApiComponentInfo getComponentVersion(ComponentInfo componentInfo) {
    return new ApiComponentInfo(componentInfo.getName(), componentInfo.getCdhVersion().name(),
        componentInfo.getCdhRelease(), componentInfo.getComponentVersion(),
        componentInfo.getComponentRelease(), componentInfo.getSource().name(),
        componentInfo.getActive(), componentInfo.getComponentConfig());
  }

  /**
   * Creates a special command to be used to represent the result of a synchronous command
   * invocation.
   */
  public ApiCommand newSynchronousCommand(String cmdName, boolean success, DbCluster clusterRef,
      DbService serviceRef, DbRole roleRef, DbHost hostRef) {
    // Clients below version 2 have no cluster ref field, so the cluster is dropped before
    // building.
    if (ApiVersionContext.getVersion() < 2) {
      clusterRef = null;
    }
    Date now = new Date();
    // Id -1 marks a command that was never persisted. Start and end are the same instant, and
    // active is false. The last argument is null below version 11 and false from then on.
    return new ApiCommand(Long.valueOf(-1L), cmdName, now, now, Boolean.valueOf(false),
        Boolean.valueOf(success), "Synchronous command has finished",
        null, newClusterRef(clusterRef),
        newServiceRef(serviceRef), newRoleRef(roleRef), newHostRef(hostRef), null,
        null, ApiVersionContext.getVersion() < 11 ? null : Boolean.valueOf(false));
  }

  /**
   * Shared by newCommand, newReplicationCommand and newSnapshotCommand. It copies identity,
   * timing, the result link and entity refs, and in the FULL view it adds the parent and children.
   */
  private void fillInCommand(DbCommand cmd, ApiCommand dst,
      URL baseUrl, DataView view) {
    boolean isActive = cmd.isActive();
    dst.setId(cmd.getId());
    dst.setName(cmd.getName());
    dst.setActive(cmd.isActive());
    dst.setStartTime(new Date(cmd.getStartInstant().getMillis()));
    // Success, end time and result message are set only once the command has finished. A running
    // command leaves them null.
    if (!isActive) {
      dst.setSuccess(cmd.isSuccess());
      dst.setEndTime(new Date(cmd.getEndInstant().getMillis()));
      dst.setResultMessage(cmd.getResultMessage());
    }

    // A download link is offered only while the result data has not been reaped and exists either
    // inline or as a file path. With a baseUrl, URI.resolve turns the relative CmfPath link into
    // an absolute one.
    if (!cmd.isResultDataReaped() &&
        (cmd.getResultData() != null || cmd.getResultDataPath() != null)) {
      String dataUrl = CmfPath.to(CmfPath.Type.DOWNLOAD, cmd);
      if (baseUrl != null) {
        dataUrl = URI.create(baseUrl.toExternalForm()).resolve(dataUrl).toString();
      }
      dst.setResultDataUrl(dataUrl);
    }

    // Entity refs that are null on the command come back null from the ref builders, so only the
    // relevant refs appear.
    dst.setClusterRef(ApiVersionContext.getVersion() < 2 ? null : newClusterRef(cmd.getCluster()));
    dst.setRoleRef(newRoleRef(cmd.getRole()));
    dst.setServiceRef(newServiceRef(cmd.getService()));
    dst.setHostRef(newHostRef(cmd.getHost()));

    // Children and the parent are built at SUMMARY, so they carry no further children or parent.
    // This keeps the recursion to one level in each direction. The children list is set even when
    // it is empty.
    if (view == DataView.FULL) {
      ApiCommandList children = new ApiCommandList();
      for (DbCommand child : cmd.getChildren()) {
        children.add(newCommand(child, DataView.SUMMARY, baseUrl));
      }
      dst.setChildren(children);

      DbCommand dbParent = cmd.getParent();
      if (dbParent != null) {
        dst.setParent(newCommand(dbParent, DataView.SUMMARY, baseUrl));
      }
    }
  }

  public ApiCommand newCommand(DbCommand cmd, DataView view) {
    return newCommand(cmd, view, null);
  }

  /**
   * Passing a baseUrl makes resultDataUrl absolute. The two-argument form leaves it relative.
   */
  public ApiCommand newCommand(DbCommand cmd, DataView view, URL baseUrl) {
    ApiCommand apiCmd = new ApiCommand();
    fillInCommand(cmd, apiCmd, baseUrl, view);
    return apiCmd;
  }

  /**
   * Commands are emitted in the collection's iteration order, each with no baseUrl.
   */
  public ApiCommandList newCommandList(Collection<DbCommand> cmds, DataView view) {
    ApiCommandList list = new ApiCommandList();
    for (DbCommand cmd : cmds) {
      list.add(newCommand(cmd, view));
    }
    return list;
  }

  /**
   * Handlers with no public name are internal-only and return null, so the list builder drops
   * them.
   */
  public ApiCommandMetadata newCommandMetadata(CommandHandler handler) {
    String name = handler.getPublicName();
    if (name == null) {
      return null;
    }

    return new ApiCommandMetadata(name);
  }

  /**
   * Handlers whose metadata is null are left out of the list.
   */
  public ApiCommandMetadataList newCommandMetadataList(Collection<? extends CommandHandler> handlers) {
    ApiCommandMetadataList list = new ApiCommandMetadataList();
    for (CommandHandler handler : handlers) {
      ApiCommandMetadata metadata = newCommandMetadata(handler);
      if (metadata != null) {
        list.add(newCommandMetadata(handler));
      }
    }
    return list;
  }

  /**
   * CHECK maps to OK. A state with no case here is logged and mapped to null, so the config
   * carries no validation state instead of failing.
   */
  @VisibleForTesting
  ApiConfig.ValidationState getApiValidationState(
      Validation.ValidationState state) {
    switch (state) {
    case CHECK:
      return ApiConfig.ValidationState.OK;

    case WARNING:
      return ApiConfig.ValidationState.WARNING;

    case ERROR:
      return ApiConfig.ValidationState.ERROR;

    default:
      LOG.warn("FIXME: need to map new validation state.");
      return null;
    }
  }

  /**
   * Builds one config entry. The value is redacted as needed, and the FULL view adds defaults,
   * descriptions and validation. cfg is null when the parameter has no stored value.
   */
  @VisibleForTesting
  ApiConfig newConfig(DbConfig cfg, ParamSpec<?> pspec, Validation validation,
      DataView view, Release serviceVersion) {
    // Release.NULL stands in for an unknown service version, so the version-aware lookups below
    // never receive null. External account configs take this path.
    Release versionToCheck = (serviceVersion == null) ? Release.NULL : serviceVersion;

    String name = pspec.getTemplateName();
    String value = (cfg != null) ? cfg.getValueCoercingNull() : null;
    // Redact the param if the caller doesn't have the necessary authority to view it
    // or the caller has explicitly requested redaction.
    if (value != null && (view == DataView.EXPORT_REDACTED
        || !currentUserMgr.hasAuthority(pspec.getAuthority())
        || ApiResponseRedaction.getApiRedaction())) {
      // Only non-null values are redacted, so an unset parameter stays null in every view.
      value = ParamSpecUtils.redactInApi(pspec, value);
    }
    Boolean required = null;
    String defaultValue = null;
    String displayName = null;
    String description = null;
    String relatedName = null;
    ApiConfig.ValidationState validationState = null;
    String validationMessage = null;
    Boolean validationWarningsSuppressed = null;

    // Only the FULL view pays for default lookups and validation. SUMMARY and the export views
    // carry name and value alone.
    if (view == DataView.FULL) {
      defaultValue = ParamSpecUtils.getDefaultValue(pspec, versionToCheck);
      // A parameter counts as required only if it has no default. For example, a required
      // parameter with default "10" reports required=false.
      required = (defaultValue == null && pspec.isRequired(versionToCheck));
      displayName = pspec.getDisplayName();
      description = pspec.getDescription();
      relatedName = pspec.getPropertyName(versionToCheck);
      if (validation != null) {
        validationState = getApiValidationState(validation.getState());
        validationMessage = validation.getMessage();
        // The suppressed flag is filled only for suppressible validations. For the rest it stays
        // null rather than false.
        if (validation.isSuppressible()) {
          validationWarningsSuppressed = validation.isSuppressed();
        }
      }
    }
    ApiConfig apiConfig = new ApiConfig(name, value, required, defaultValue, displayName, description,
                      relatedName, validationState,
                      validationMessage);
    // Clients from version 11 receive the warnings-suppressed field. Older clients never see it,
    // even when it was computed.
    if (ApiVersionContext.getVersion() >= 11)  {
      apiConfig.setValidationWarningsSuppressed(validationWarningsSuppressed);
    }
    if (ApiFeature.EXTERNAL_ACCOUNTS.isAvailable()) {
      apiConfig.setSensitive(pspec.isSensitive());
    }
    return apiConfig;
  }

  /**
   * Utility function for calling <tt>newConfig</tt> for every config item in the given
   * collection, filling in the object and returning it.
   */
  public <T extends ApiConfigList> T populateConfigList(T apiConfig, ValidationContext context,
                                                        Collection<DbConfig> config, ConfigSpec spec, ValidationCollection validation,
                                                        DataView dataView, Release serviceVersion, Enums.ConfigScope configScope) {
    // A null spec is allowed only with the EXPORT view. Any other view, EXPORT_REDACTED included,
    // throws IllegalArgumentException here.
    Preconditions.checkArgument(null != spec || dataView == DataView.EXPORT);
    // Get the list of available config items from the config spec
    Map<String, ParamSpec<?>> available = Maps.newHashMap();
    // Hidden parameters are offered only in the export views, so FULL and SUMMARY never show them,
    // either as stored values or as defaults.
    if (spec != null) {
      for (ParamSpec<?> pspec : spec.getParams()) {
        if (pspec.isHidden() && !((dataView == DataView.EXPORT) || (dataView == DataView.EXPORT_REDACTED))) {
          continue;
        }
        available.put(pspec.getTemplateName(), pspec);
      }
    }

    // Iterate over each associated entity config, to return them to the client
    if (config != null) {
      for (DbConfig dbcfg : config) {
        // If EXPORT, only allow certain configs of valid scopes
        if (dataView == DataView.EXPORT || dataView == DataView.EXPORT_REDACTED) {
          // Export emits only configs of the requested scope, so a role config group export does
          // not repeat service-scoped rows.
          if (dbcfg.getConfigScope() != configScope) {
            continue;
          }
        }
        // Removing the spec entry marks it as handled. What remains in available afterwards are
        // the parameters with no stored value. A stored attribute whose spec is missing or hidden
        // is dropped when a spec is given.
        ParamSpec<?> pspec = available.remove(dbcfg.getAttr());
        if (pspec == null && spec == null) {
          // With no spec at all (raw view), a placeholder parameter named after the attribute lets
          // the stored value still be emitted.
          pspec = ParamSpecUtils.createFakeParam(dbcfg.getAttr());
        }
        if (pspec != null) {
          Validation pval =
              (validation != null) ? validation.getSingleParamValidation(pspec, context) : null;
          apiConfig.add(newConfig(dbcfg, pspec, pval, dataView, serviceVersion));
        }
      }
    }

    // Add values that are not present in the entity's association.
    if (dataView == DataView.FULL) {
      // In the FULL view every remaining spec parameter is added with a null stored value, so
      // clients see defaults for parameters that were never set.
      for (ParamSpec<?> pspec : available.values()) {
        Validation pval =
            (validation != null) ? validation.getSingleParamValidation(pspec, context) : null;
        apiConfig.getConfigs().add(newConfig(null, pspec, pval, dataView, serviceVersion));
      }
    }

    // Sort the configs by name.
    if (apiConfig.getConfigs() != null) {
      // Sorting by name makes output order independent of database and HashMap order. A null entry
      // sorts as an empty name.
      Collections.sort(apiConfig.getConfigs(), new Comparator<ApiConfig>() {
        @Override
        public int compare(ApiConfig a, ApiConfig b) {
          String aName = a == null ? "" : a.getName();
          String bName = b == null ? "" : b.getName();
          return aName.compareTo(bName);
        }
      });
    }
    return apiConfig;
  }


  /**
   * Roles whose service is null are skipped so that newRoleRef, which reads the service, is never
   * given one.
   */
  private List<ApiRoleRef> collectRolesFromHost(DbHost dbHost) {
    Set<DbRole> dbRoles = dbHost.getRoles();
    List<ApiRoleRef> roleRefs = Lists.newArrayList();
    if (dbRoles != null) {
      for (DbRole dbRole : dbRoles) {
        DbService service = dbRole.getService();
        if (service != null) { // all roles should have service but double check
          roleRefs.add(newRoleRef(dbRole));
        }
      }
    }
    return roleRefs;
  }

  /**
   * A host with no heartbeat, or no last-seen instant, reports epoch 0 rather than null. For
   * example, a missing heartbeat yields new Date(0).
   */
  private Date collectLastHeartbeat(DbHost dbHost) {
    long lastHeartbeatMillis = 0;
    DbHostHeartbeat dbHostHeartbeat = dbHost.getHeartbeat();
    if (dbHostHeartbeat != null) {
      Instant lastHeartbeatInstant = dbHostHeartbeat.getLastSeen();
      if (lastHeartbeatInstant != null) {
        lastHeartbeatMillis = lastHeartbeatInstant.getMillis();
      }
    }
    return new Date(lastHeartbeatMillis);
  }

  /**
   * Passing no status or report leaves the health fields and entity status unset.
   */
  public ApiHost newHost(DbHost dbHost, DataView view) {
    // Used for APIs where the output the health summary is only generated when asked for
    // like getAllHosts
    return newHost(dbHost, null, null, view);
  }

  /**
   * Returns null for a null host. Identity fields and tags are always set. The view then decides
   * what else is filled, through the switch below.
   */
  public ApiHost newHost(DbHost dbHost, HostStatus hostStatus,
      AvroHealthReport healthReport, DataView dataView) {
    if (dbHost == null) {
      return null;
    }

    ApiHost host = new ApiHost();
    host.setHostname(dbHost.getName());
    host.setHostId(dbHost.getHostId());
    host.setIpAddress(dbHost.getIpAddress());
    host.setRackId(dbHost.getRackId());

    if (ApiVersionContext.getVersion() >= 41) {
      TagsManagerDao tagsManagerDao = daoFactory.newTagsManagerDao();
      host.setTags(tagsManagerDao.getEntityTags(dbHost.getId(), ApiEntityType.HOST));
    }

    // FULL and FULL_WITH_HEALTH_CHECK_EXPLANATION add roles and the last heartbeat, then fall
    // through into SUMMARY on purpose. Views with no case here, such as the export views, get only
    // the identity fields and tags.
    switch (dataView) {
    case FULL_WITH_HEALTH_CHECK_EXPLANATION:
    case FULL:
      // List roles in the host only if it makes sense
      host.setRoleRefs(collectRolesFromHost(dbHost));
      host.setLastHeartbeat(collectLastHeartbeat(dbHost));
    case SUMMARY:
      // The cluster ref appears only for hosts assigned to a cluster, from version 11. The display
      // name is added from version 30.
      if (dbHost.getCluster() != null && ApiVersionContext.getVersion() >= 11) {
        if (ApiVersionContext.getVersion() >= 30) {
          host.setClusterRef(new ApiClusterRef(dbHost.getCluster().getName(), dbHost.getCluster().getDisplayName()));
        } else {
          host.setClusterRef(new ApiClusterRef(dbHost.getCluster().getName()));
        }
      }

      // Health fields come only from a supplied host status. The health report adds per-check
      // explanations when it has them.
      if (hostStatus != null ) {
        host.setHealthSummary(newHealthSummary(hostStatus.getHostHealthSummary()));
        // Set the health checks
        host.setHealthChecks(newHealthCheckList(hostStatus, MonitoringTypes.HOST_SUBJECT_TYPE,
            healthReport));

        if (ApiVersionContext.getVersion() >= 11) {
          DisplayStatus displayStatus = DisplayStatus.create(hostStatus.getHostHealthSummary());
          host.setEntityStatus(newEntityStatus(displayStatus));
        }
      }

      host.setHostUrl(redirectLinkGenerator.hostRedirect(host.getHostId()));

      // Maintenance and commission state arrive with version 2. Core count and memory arrive with
      // version 4.
      if (ApiVersionContext.getVersion() >= 2) {
        MaintenanceMode mm = dbHost.checkMaintenanceMode();
        host.setMaintenanceOwners(getMaintenanceOwners(mm));
        host.setMaintenanceMode(mm.isEffectivelyOn());
        ApiCommissionState commissionState = newCommissionState(dbHost.getCommissionState());
        host.setCommissionState(commissionState);
        if (ApiVersionContext.getVersion() >= 4) {
          host.setNumCores(dbHost.getNumCores());
          host.setTotalPhysMemBytes(dbHost.getTotalPhysMemBytes());
        }
        // Physical cores and OS details come from the last heartbeat's host status, which is null
        // for an unreachable host. In that case these fields stay unset.
        if (ApiVersionContext.getVersion() >= 9) {
          // Host status might be null if host is unavailable
          DbHostHeartbeat hb = dbHost.getHeartbeat();
          if (hb != null && hb.getHostStatus() != null) {
            host.setNumPhysicalCores(hb.getHostStatus().getNumPhysicalCores());
            if (ApiVersionContext.getVersion() >= 40) {
              Distro hbDistro = hb.getHostStatus().getDistroInfo();
              Hardware hbHw = hb.getHostStatus().getHwInfo();
              if (hbDistro != null) {
                // The OS type comes from the distro and hardware pair. It is then matched by
                // constant name in ApiOsDistributionType, and valueOf throws if no constant has
                // that name.
                CDHResources.Distro distroType = ParcelHelpers.getOSForLinuxDistro(hbDistro, hbHw);
                ApiOsDistribution distro = new ApiOsDistribution();
                distro.setDistributionType(ApiOsDistributionType.valueOf(distroType.name()));
                distro.setName(hbDistro.getName());
                distro.setVersion(hbDistro.getVersion());
                host.setDistribution(distro);
              }
            }
          }
        }
      }
    }

    return host;
  }

  /**
   * Display name and description are localized only for the FULL view. Name, context and units are
   * always set.
   */
  public ApiMetric newMetric(String context, SingleMetricData metric, MetricInfo info, DataView view) {
    String displayName = null, description = null;
    if (view == DataView.FULL) {
      displayName = I18n.t(info.getNameI18NDetails());
      description = I18n.t(info.getDescI18nDetails());
    }

    List<ApiMetricData> apiData = null;
    // A null metric gives null data rather than an empty list, so clients can tell "no series"
    // from "series with no points".
    if (metric != null) {
      apiData = Lists.newArrayList();
      for (DoubleMetricValue val : metric.getValues()) {
        // Source timestamps are in seconds and Date needs milliseconds. For example, 90 seconds
        // becomes new Date(90000).
        apiData.add(new ApiMetricData(new Date(val.getTimestampSeconds() * 1000),
            val.getValue()));
      }
    }
    return new ApiMetric(info.getName(), context, I18n.t(info.getUnitsNameI18nDetails()),
        apiData, displayName, description);
  }

  /**
   * Builds refs for each HA role the nameservice info names (active, standby, their failover
   * controllers, secondary). Absent roles stay null. The cluster name is null when the service has
   * no cluster.
   */
  public ApiNameservice newNameservice(DbService service,
      NameserviceInfo nameServiceInfo, NameServiceStatus nameServiceStatus,
      AvroHealthReport nameServiceReport) {
    String svcName = service.getName();
    String cluster = service.getCluster() != null ? service.getCluster().getName() : null;
    ApiRoleRef active = null;
    if (nameServiceInfo.getAnn() != null) {
      active = new ApiRoleRef(cluster, svcName, nameServiceInfo.getAnn().getName());
    }

    ApiRoleRef activeFC = null;
    if (nameServiceInfo.getAnnfc() != null) {
      activeFC = new ApiRoleRef(cluster, svcName, nameServiceInfo.getAnnfc().getName());
    }

    ApiRoleRef standBy = null;
    if (nameServiceInfo.getSbn() != null) {
      standBy = new ApiRoleRef(cluster, svcName, nameServiceInfo.getSbn().getName());
    }

    ApiRoleRef standByFC = null;
    if (nameServiceInfo.getSbnfc() != null) {
      standByFC = new ApiRoleRef(cluster, svcName, nameServiceInfo.getSbnfc().getName());
    }

    ApiRoleRef secondary = null;
    if (nameServiceInfo.getSnn() != null) {
      secondary = new ApiRoleRef(cluster, svcName, nameServiceInfo.getSnn().getName());
    }

    ApiNameservice apiNs = new ApiNameservice(nameServiceInfo.getName(), active, activeFC,
        standBy, standByFC, secondary, nameServiceInfo.getMountPoints());
    // Health is added only when a status is supplied. The subject type is derived from the service
    // type so the right checks are selected.
    if (nameServiceStatus != null) {
        apiNs.setHealthSummary(newHealthSummary(
                nameServiceStatus.getNameServiceHealthSummary()));
        SubjectType nameserviceSubjectType =
                SubjectType.fromServiceType(service.getServiceType());
        apiNs.setHealthChecks(
                newHealthCheckList(nameServiceStatus, nameserviceSubjectType,
                    nameServiceReport));
    }

    return apiNs;
  }

  /**
   * Validation runs only for the FULL view. The role's service version drives defaults and
   * required flags in newConfig.
   */
  public ApiConfigList newRoleConfig(DbRole dbRole, DataView dataView) {
    RoleHandler handler = shr.getRoleHandler(dbRole);
    ValidationCollection validation = null;
    if (dataView == DataView.FULL) {
      validation = handler.validateModel(shr, dbRole);
    }
    ValidationContext context = ValidationContext.of(dbRole);
    return populateConfigList(new ApiConfigList(), context, dbRole.getConfigs(),
        handler.getConfigSpec(), validation, dataView, dbRole.getService().getServiceVersion(), Enums.ConfigScope.ROLE);
  }

  /**
   * External accounts have no service version, so newConfig falls back to Release.NULL.
   */
  public ApiConfigList newExternalAccountConfig(DbExternalAccount externalAccount,
      DataView dataView) {
    ExternalAccountTypeHandler handler =
      shr.getExternalAccountTypeHandler(externalAccount.getType());
    ValidationCollection validation = null;
    if (dataView == DataView.FULL) {
      validation = handler.validateModel(shr, externalAccount);
    }
    ValidationContext context = ValidationContext.of(externalAccount);
    return populateConfigList(new ApiConfigList(), context, externalAccount.getImmutableConfigs(),
        handler.getConfigSpec(), validation, dataView, null, Enums.ConfigScope.EXTERNAL_ACCOUNT);
  }

  /**
   * No stored configs are passed, so only the FULL view returns anything: every visible parameter
   * with its default. Other views return an empty list.
   */
  public ApiConfigList newExternalAccountAllowedConfig(DbExternalAccountType type,
      DataView dataView) {
    ExternalAccountTypeHandler handler = shr.getExternalAccountTypeHandler(type);
    Preconditions.checkArgument(handler != null);
    return populateConfigList(new ApiConfigList(), null, null,
        handler.getConfigSpec(), null, dataView, null, Enums.ConfigScope.ROLE);
  }

  /**
   * With rawView the spec is null, so populateConfigList emits stored values as they are. Its
   * precondition then requires the EXPORT view.
   */
  public ApiServiceConfig newServiceConfig(DbService service, DataView dataView, boolean rawView) {
    ApiServiceConfig serviceConfig = new ApiServiceConfig();
    ValidationCollection validation = null;
    if (dataView == DataView.FULL) {
      ServiceHandler shandler = shr.get(service);
      validation = shandler.validateModel(shr, service);
    }
    ValidationContext context = ValidationContext.of(service);
    populateConfigList(serviceConfig, context, service.getServiceConfigs(),
        rawView ? null : ServiceManagerDaoImpl.getConfigSpec(shr, service, null),
        validation, dataView, service.getServiceVersion(), Enums.ConfigScope.SERVICE);
    // Without role config groups, role-type configs come from each role type's base group and sit
    // under the service config.
    if (!ApiFeature.ROLE_CONFIG_GROUPS.isAvailable()) {
      // Add role type configs. We'll only include roles which have configs.
      ServiceHandler sh = shr.get(service);
      List<ApiRoleTypeConfig> roleTypeConfigs = Lists.newArrayList();
      for (RoleHandler rh : sh.getRoleHandlers()) {
        ApiRoleTypeConfig roleTypeConfig = new ApiRoleTypeConfig();
        String roleType = rh.getRoleName();
        roleTypeConfig.setRoleType(roleType);
        ValidationCollection roleTypeValidation = null;
        DbRoleConfigGroup group = service.getBaseRoleConfigGroup(roleType);
        if (dataView == DataView.FULL) {
          roleTypeValidation = rh.validateModel(shr, service, group);
        }
        // The validation context is switched to the service and group pair, so each role type's
        // parameters validate against its own group.
        context = ValidationContext.of(service, group);
        populateConfigList(roleTypeConfig, context,
            group.getConfigs(),
            rawView ? null : ServiceManagerDaoImpl.getConfigSpec(shr, service, roleType), roleTypeValidation, dataView, service.getServiceVersion(), Enums.ConfigScope.ROLE_CONFIG_GROUP);
        // Role types with no configs in this view are dropped from the list.
        if (roleTypeConfig.size() > 0) {
          roleTypeConfigs.add(roleTypeConfig);
        }
      }
      serviceConfig.setRoleTypeConfigs(roleTypeConfigs);

      // Sort the configs by role type.
      Collections.sort(roleTypeConfigs, new Comparator<ApiRoleTypeConfig>() {
        @Override
        public int compare(ApiRoleTypeConfig a, ApiRoleTypeConfig b) {
          String aType = a == null ? "" : a.getRoleType();
          String bType = b == null ? "" : b.getRoleType();
          return aType.compareTo(bType);
        }
      });
    }

    return serviceConfig;
  }

  /**
   * Returns null for a null service. The export views embed config, roles, role config groups,
   * replication schedules and snapshot policies. The other views add state, staleness, health,
   * maintenance and links.
   */
  private ApiService newService(DbService dbService,
      HealthTestResult.Summary serviceHealthSummary,
      DisplayStatus displayStatus,
      List<ApiHealthCheck> serviceHealthChecks,
      DataView dataView) {
    if (dbService == null) {
      return null;
    }

    ApiService service = new ApiService();
    service.setName(dbService.getName());
    service.setType(dbService.getServiceType());
    if (ApiVersionContext.getVersion() >= 2) {
      service.setDisplayName(dbService.getDisplayName());
    }

    // From version 41 tags and the service version string are included. The service version must
    // be non-null, because toString is called on it.
    if (ApiVersionContext.getVersion() >= 41) {
      TagsManagerDao tagsManagerDao = daoFactory.newTagsManagerDao();
      service.setTags(tagsManagerDao.getEntityTags(dbService.getId(), ApiEntityType.SERVICE));
      service.setServiceVersion(dbService.getServiceVersion().toString());
    }

    if (dataView == DataView.EXPORT || dataView == DataView.EXPORT_REDACTED) {
      ApiServiceConfig config = newServiceConfig(dbService, dataView, false);
      service.setConfig(config);
      service.setRoles(Lists.<ApiRole>newArrayList());
      // Each role is built in the same export view, so it carries its host ref and its own role
      // config.
      for (DbRole dbRole : dbService.getRoles()) {
        service.getRoles().add(newRole(dbRole, dataView));
      }

      // Sort the roles by name.
      Collections.sort(service.getRoles(), new Comparator<ApiRole>() {
        @Override
        public int compare(ApiRole a, ApiRole b) {
          String aName = a == null ? "" : a.getName();
          String bName = b == null ? "" : b.getName();
          return aName.compareTo(bName);
        }
      });

      if (ApiFeature.ROLE_CONFIG_GROUPS.isAvailable()) {
        List<ApiRoleConfigGroup> groups = Lists.newArrayList();
        for (DbRoleConfigGroup dbGroup : dbService.getRoleConfigGroups()) {
          String cluster = dbService.getCluster() != null ? dbService.getCluster().getName() : null;
          // Groups are built without rawView, so their configs are resolved against the role
          // type's spec.
          groups.add(newRoleConfigGroup(cluster, dbService.getName(), dbGroup, dataView, false));
        }
        service.setRoleConfigGroups(groups);

        Collections.sort(service.getRoleConfigGroups(), new Comparator<ApiRoleConfigGroup>() {
          @Override
          public int compare(ApiRoleConfigGroup a, ApiRoleConfigGroup b) {
            String aName = a == null ? "" : a.getName();
            String bName = b == null ? "" : b.getName();
            return aName.compareTo(bName);
          }
        });
      }

      // Replication schedules are exported only when the feature is on and the service supports
      // replication. The lookup uses the cluster name, so the service must belong to a cluster.
      if (ApiFeature.REPLICATION_SCHEDULE_EXPORT.isAvailable() &&
          ReplicationHandler.isSupported(dbService, shr.supportsServiceConnector(DfsConnector.TYPE, dbService))) {
        ApiReplicationScheduleList replicationSchedules =  daoFactory.newReplicationManager().getAllSchedules(dbService.getCluster().getName(), dbService.getName(), dataView);
        service.setReplicationSchedules(replicationSchedules.getSchedules());
      }

      // Snapshot policies are exported through a snapshot DAO scoped to this cluster and service,
      // under the same rules.
      if (ApiFeature.SNAPSHOT_POLICY_EXPORT.isAvailable() && SnapshotPolicyHandler.isSupported(dbService)) {
        ApiSnapshotPolicyList snapshotPolicies = daoFactory.newSnapshotManager(dbService.getCluster().getName(), dbService.getName()).readPolicies(dataView);
        service.setSnapshotPolicies(snapshotPolicies.getPolicies());
      }
    } else {
      service.setClusterRef(newClusterRef(dbService.getCluster()));
      ServiceHandler sh = shr.get(dbService);
      // The service state is computed by the service's handler, not read from storage. A null
      // result becomes UNKNOWN in newServiceState.
      service.setServiceState(newServiceState(sh.computeServiceState(dbService)));

      if (ApiVersionContext.getVersion() >= 6) {
        // From version 6 the staleness enums are converted by constant name. This relies on the
        // API enum naming every internal constant.
        service.setConfigStalenessStatus(ApiConfigStalenessStatus.valueOf(
            dbService.getConfigStalenessStatus().name()));

        service.setClientConfigStalenessStatus(ApiConfigStalenessStatus.valueOf(
            sh.getClientConfigStalenessStatus(dbService).name()));
      } else {
        // Older clients get a single boolean: any staleness other than FRESH counts as stale.
        service.setConfigStale(dbService.getConfigStalenessStatus() !=
            ConfigStalenessStatus.FRESH);
      }

      // A health check list without a health summary is a caller error and throws
      // NullPointerException here.
      if (serviceHealthChecks != null) {
        Preconditions.checkNotNull(serviceHealthSummary);
        service.setHealthSummary(newHealthSummary(serviceHealthSummary));
        service.setHealthChecks(serviceHealthChecks);
      }
      service.setServiceUrl(redirectLinkGenerator.serviceRedirect(service.getName()));

      if (ApiVersionContext.getVersion() >= 2) {
        MaintenanceMode mm = dbService.checkMaintenanceMode();
        service.setMaintenanceOwners(getMaintenanceOwners(mm));
        service.setMaintenanceMode(mm.isEffectivelyOn());
      }

      if (ApiVersionContext.getVersion() >= 11) {
        // A null display status becomes UNKNOWN in newEntityStatus, which is what the two-argument
        // newService produces.
        service.setEntityStatus(newEntityStatus(displayStatus));
        service.setRoleInstancesUrl(redirectLinkGenerator.serviceRoleInstancesRedirect(service.getName()));
      }
    }

    return service;
  }

  /**
   * @param dbService service
   * @param dataView view type
   * @return ApiService
   */
  public ApiService newService(DbService dbService, DataView dataView) {
    // Used in APIs where the health summary and
    // display status are only required when the details are needed
    return newService(dbService, NO_HEALTH_SUMMARY, NO_DISPLAY_STATUS,
        NO_HEALTH_CHECK_LIST, dataView);
  }

  /**
   * @param dbService service
   * @param serviceStatus service status
   * @param healthReport health report
   * @param dataView view type
   * @return ApiService
   */
  public ApiService newService(DbService dbService, ServiceStatus serviceStatus,
      AvroHealthReport healthReport, DataView dataView) {
    // Without a status this falls back to the variant that omits all health data.
    if (serviceStatus == null) {
      return newService(dbService, dataView);
    }
    List<ApiHealthCheck> serviceHealthChecks =
        newHealthCheckList(serviceStatus,
            SubjectType.fromServiceType(dbService.getServiceType()), healthReport);
    // The display status combines the service's run state with its health summary.
    DisplayStatus displayStatus =
        DisplayStatus.create(
            serviceStatus.getScmServiceState(),
            serviceStatus.getServiceHealthSummary()
        );
    return newService(dbService, serviceStatus.getServiceHealthSummary(),
        displayStatus, serviceHealthChecks, dataView);
  }

  /**
   * Like the ServiceStatus variant, but the display status is taken from the nameservice status
   * itself.
   */
  public ApiService newNameService(DbService dbService, NameServiceStatus nameServiceStatus,
      AvroHealthReport healthReport, DataView dataView) {
    if (nameServiceStatus == null) {
      return newService(dbService, dataView);
    }
    List<ApiHealthCheck> serviceHealthChecks =
      newHealthCheckList(nameServiceStatus,
          SubjectType.fromServiceType(dbService.getServiceType()), healthReport);

    return newService(dbService, nameServiceStatus.getNameServiceHealthSummary(),
        nameServiceStatus.getDisplayStatus(), serviceHealthChecks, dataView);
  }

  /**
   * NOT_RUNNING maps to null, so the role carries no HA status. A state with no case here throws
   * IllegalStateException.
   */
  @VisibleForTesting
  ApiRole.HaStatus getHaStatus(NameNodeHAState state) {
    switch (state) {
    case ACTIVE:
      return ApiRole.HaStatus.ACTIVE;

    case STANDBY:
      return ApiRole.HaStatus.STANDBY;

    case INITIALIZING:
    case UNKNOWN:
      return ApiRole.HaStatus.UNKNOWN;

    case NOT_RUNNING:
      return null;

    default:
      throw new IllegalStateException();
    }
  }

  /**
   * Same mapping as the name node variant, for the job tracker HA state.
   */
  @VisibleForTesting
  ApiRole.HaStatus getHaStatus(JTHAServiceState state) {
    switch (state) {
    case ACTIVE:
      return ApiRole.HaStatus.ACTIVE;

    case STANDBY:
      return ApiRole.HaStatus.STANDBY;

    case INITIALIZING:
    case UNKNOWN:
      return ApiRole.HaStatus.UNKNOWN;

    case NOT_RUNNING:
      return null;

    default:
      throw new IllegalStateException();
    }
  }

  /**
   * STOPPING also counts as UNKNOWN. Unlike the other variants, unmapped states return null
   * instead of throwing.
   */
  @VisibleForTesting
  ApiRole.HaStatus getHaStatus(ResourceManagerHAState state) {
    switch (state) {
    case ACTIVE:
      return ApiRole.HaStatus.ACTIVE;

    case STANDBY:
      return ApiRole.HaStatus.STANDBY;

    case INITIALIZING:
    case STOPPING:
    case UNKNOWN:
      return ApiRole.HaStatus.UNKNOWN;

    default:
      return null;
    }
  }

  /**
   * A BACKUP master is reported as STANDBY. NOT_RUNNING gives null.
   */
  @VisibleForTesting
  ApiRole.HaStatus getHaStatus(MasterRoleStatus mode) {
    switch (mode) {
    case ACTIVE:
      return ApiRole.HaStatus.ACTIVE;

    case BACKUP:
      return ApiRole.HaStatus.STANDBY;

    case UNKNOWN:
      return ApiRole.HaStatus.UNKNOWN;

    case NOT_RUNNING:
      return null;

    default:
      throw new IllegalStateException();
    }
  }

  /**
   * Chooses the overload by the status's runtime class. Role types that have no HA state get null.
   */
  private ApiRole.HaStatus getHaStatus(RoleStatus status) {
    ApiRole.HaStatus haStatus = null;
    if (status instanceof MasterStatus) {
      haStatus = getHaStatus(((MasterStatus)status).getMasterRoleStatus());
    } else if (status instanceof NameNodeStatus) {
      haStatus = getHaStatus(((NameNodeStatus)status).getHAState());
    } else if (status instanceof JobTrackerStatus) {
      haStatus = getHaStatus(((JobTrackerStatus)status).getJTHAServiceState());
    } else if (status instanceof ResourceManagerStatus) {
      haStatus = getHaStatus(((ResourceManagerStatus)status).getHAState());
    }

    return haStatus;
  }

  /**
   * A null mode is rejected. NOT_RUNNING maps to null, and an unmapped mode throws
   * IllegalStateException.
   */
  @VisibleForTesting
  ApiRole.ZooKeeperServerMode getZooekeeperServerMode(ZooKeeperServerMode serverMode) {
    Preconditions.checkNotNull(serverMode);
    switch (serverMode) {
      case STANDALONE:
        return ApiRole.ZooKeeperServerMode.STANDALONE;

      case REPLICATED_FOLLOWER:
        return ApiRole.ZooKeeperServerMode.REPLICATED_FOLLOWER;

      case REPLICATED_LEADER:
        return ApiRole.ZooKeeperServerMode.REPLICATED_LEADER;

      case REPLICATED_LEADER_ELECTION:
        return ApiRole.ZooKeeperServerMode.REPLICATED_LEADER_ELECTION;

      case REPLICATED_OBSERVER:
        return ApiRole.ZooKeeperServerMode.REPLICATED_OBSERVER;

      case UNKNOWN:
        return ApiRole.ZooKeeperServerMode.UNKNOWN;

      case NOT_RUNNING:
        return null;

      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Only server statuses carry a server mode. Every other role status gives null.
   */
  private ApiRole.ZooKeeperServerMode getZooKeeperServerMode(RoleStatus status) {
    Preconditions.checkNotNull(status);
    ApiRole.ZooKeeperServerMode serverMode = null;
    if (status instanceof ServerStatus) {
      serverMode = getZooekeeperServerMode(
          ((ServerStatus)status).getZooKeeperServerMode());
    }
    return serverMode;
  }

  /**
   * Without a role status the health fields, HA status and entity status are left unset.
   */
  public ApiRole newRole(DbRole dbRole, DataView view) {
    // Used in APIs where the output of the HealthSummary/EntityStatus is only
    // needed for the full view.
    return newRole(dbRole, null, null, view);
  }

  /**
   * Returns null for a null role. The export views carry only the host ref and config. The other
   * views add state, staleness, health, HA data and maintenance.
   */
  public ApiRole newRole(DbRole dbRole, RoleStatus roleStatus,
      AvroHealthReport healthReport, DataView dataView) {
    if (dbRole == null) {
      return null;
    }

    ApiRole role = new ApiRole();
    role.setName(dbRole.getName());
    role.setType(dbRole.getRoleType());
    if (ApiFeature.ROLE_CONFIG_GROUPS.isAvailable()) {
      // When role config groups are available the role must have a group, because its name is read
      // without a null check.
      role.setRoleConfigGroupRef(new ApiRoleConfigGroupRef(dbRole.getRoleConfigGroup().getName()));
    }

    if (ApiVersionContext.getVersion() >= 41) {
      TagsManagerDao tagsManagerDao = daoFactory.newTagsManagerDao();
      role.setTags(tagsManagerDao.getEntityTags(dbRole.getId(), ApiEntityType.ROLE));
    }

    if (dataView == DataView.EXPORT || dataView == DataView.EXPORT_REDACTED) {
      // Only need to set the host ref and role config for export
      role.setHostRef(newHostRef(dbRole.getHost()));
      role.setConfig(newRoleConfig(dbRole, dataView));
    } else {
      role.setServiceRef(newServiceRef(dbRole.getService()));
      role.setHostRef(newHostRef(dbRole.getHost()));
      // The role state comes from the stored configured status. A null status maps to UNKNOWN.
      role.setRoleState(newRoleState(dbRole.getConfiguredStatusEnum()));

      if (ApiVersionContext.getVersion() >= 6) {
        role.setConfigStalenessStatus(ApiConfigStalenessStatus.valueOf(
            dbRole.getConfigStalenessStatus().name()));
      } else {
        role.setConfigStale(dbRole.getConfigStalenessStatus() !=
            ConfigStalenessStatus.FRESH);
      }

      if (roleStatus != null) {
        role.setHealthSummary(newHealthSummary(roleStatus.getRoleHealthSummary()));
        // The health subject is derived from the service type and role type, so only checks for
        // this kind of role are listed.
        SubjectType roleSubject =
            SubjectType.fromRoleType(dbRole.getService().getServiceType(), dbRole.getRoleType());
        role.setHealthChecks(
            newHealthCheckList(roleStatus, roleSubject, healthReport));
        // HA status is set for every API version. The server mode waits for version 6, and the
        // display status for version 11.
        role.setHaStatus(getHaStatus(roleStatus));
        if (ApiVersionContext.getVersion() >= 6) {
          role.setZooKeeperServerMode(getZooKeeperServerMode(roleStatus));
        }
        if (ApiVersionContext.getVersion() >= 11) {
          // The entity status combines run state, process state, commission state and health into
          // one value.
          DisplayStatus displayStatus =
              DisplayStatus.create(roleStatus.getScmRoleState(),
                  roleStatus.getProcessState(),
                  roleStatus.getCommissionState(),
                  roleStatus.getRoleHealthSummary());
          role.setEntityStatus(newEntityStatus(displayStatus));
        }
      }

      role.setRoleUrl(redirectLinkGenerator.roleRedirect(role.getName()));

      if (ApiVersionContext.getVersion() >= 2) {
        MaintenanceMode mm = dbRole.checkMaintenanceMode();
        role.setMaintenanceOwners(getMaintenanceOwners(mm));
        role.setMaintenanceMode(mm.isEffectivelyOn());

        ApiCommissionState commissionState = newCommissionState(dbRole.getCommissionState());
        role.setCommissionState(commissionState);
      }
    }

    return role;
  }

  /**
   * Each entity that holds this one in maintenance is converted through newEntityType, so an owner
   * of any other type throws.
   */
  private List<ApiEntityType> getMaintenanceOwners(MaintenanceMode mm) {
    List<ApiEntityType> maintenanceOwners = Lists.newArrayList();
    for (Maintainable owner : mm.getOwners()) {
      maintenanceOwners.add(newEntityType(owner.getEntityType()));
    }
    return maintenanceOwners;
  }

  /**
   * Produces "<base role label> on <clusters>". For example, label "Operator" with clusters A and
   * B gives "Operator on A, B". The base role name must match a UserRole constant, or valueOf
   * throws.
   */
  private String findDisplayName(DbAuthRole dbRole) {
    String baseName = I18n.t(UserRole.valueOf(dbRole.getBaseRoleId().getName()).getLabel());
    String scopes = getScopesString(dbRole.getScopes());
    return baseName + " on " + scopes;
  }

  /**
   * Cluster display names are joined with ", " in the set's iteration order. Each scope must have
   * a cluster.
   */
  private String getScopesString(Set<DbAuthScope> scopes) {
    StringJoiner joiner = new StringJoiner(", ");
    for (DbAuthScope s : scopes) {
      joiner.add(s.getCluster().getDisplayName());
    }
    return joiner.toString();
  }

  /**
   * Custom roles have a base role and a display name built from it and their scopes. Built-in
   * roles are labelled from their own name as a UserRole.
   */
  public ApiAuthRole newAuthRole(DbAuthRole aRole, DataView dataView) {
    ApiAuthRole apiRole = new ApiAuthRole();
    apiRole.setUuid(aRole.getUuid());

    if (ApiVersionContext.getVersion() >= 32) {
      apiRole.setName(aRole.getName());
    }

    if (aRole.getBaseRoleId() != null) {
      ApiAuthRoleRef ref = new ApiAuthRoleRef();
      ref.setDisplayName(I18n.t(UserRole.valueOf(aRole.getBaseRoleId().getName()).getLabel()));
      ref.setUuid(aRole.getBaseRoleId().getUuid());
      if (ApiVersionContext.getVersion() >= 32) {
        ref.setName(aRole.getBaseRoleId().getName());
      }
      apiRole.setBaseRole(ref);
      apiRole.setDisplayName(findDisplayName(aRole));
    } else {
      apiRole.setDisplayName(I18n.t(UserRole.valueOf(aRole.getName()).getLabel()));
      apiRole.setBaseRole(null);
    }

    // An empty scope set leaves clusters unset rather than setting an empty set.
    if (!aRole.getScopes().isEmpty()) {
      Set<ApiClusterRef> clusters = Sets.newHashSet();
      for (DbAuthScope scope : aRole.getScopes()) {
        ApiClusterRef cRef = new ApiClusterRef();
        cRef.setClusterName(scope.getCluster().getName());
        if (ApiVersionContext.getVersion() >= 30) {
          cRef.setDisplayName(scope.getCluster().getDisplayName());
        }
        clusters.add(cRef);
      }
      apiRole.setClusters(clusters);
    }

    if (!aRole.getImmutableUsers().isEmpty()) {
      Set<ApiUser2Ref> users = Sets.newHashSet();
      for (DbUser u : aRole.getImmutableUsers()) {
        // Internal users are left out. If all users are internal, an empty set is still sent.
        if (!u.isInternal()) {
          ApiUser2Ref uRef = new ApiUser2Ref(u.getName());
          users.add(uRef);
        }
      }
      apiRole.setUsers(users);
    }

    if (!aRole.getImmutableExts().isEmpty()) {
      Set<ApiExternalUserMappingRef> exts = Sets.newHashSet();
      for (DbExternalMapping ext : aRole.getExternalMappings()) {
        // The mapping type is converted by constant name between the internal and API enums.
        ApiExternalUserMappingRef eRef = new ApiExternalUserMappingRef(ext.getUuid(),
            ext.getCode(), ApiExternalUserMappingType.valueOf(
            ext.getExternalMappingType().toString()));
        exts.add(eRef);
      }
      apiRole.setExternalUserMappings(exts);
    }
    apiRole.setIsCustom(aRole.isCustom());
    return apiRole;
  }
  /**
   * Populates an instance of ApiUser with information contained in a db object.
   *
   * @param dbUser The db user information.
   * @param dataView the dataView requested
   * @return The api object.
   */
  public ApiUser newUser(DbUser dbUser, DataView dataView) {
    // Role names are sent as enum constant names. Password fields appear only in the export views.
    ApiUser user = new ApiUser();
    user.setName(dbUser.getName());
    for (DbUserRole dbUserRole : dbUser.getUserRoles()) {
      user.addRole(dbUserRole.getUserRole().name());
    }
    if (dataView == DataView.EXPORT || dataView == DataView.EXPORT_REDACTED) {
      user.setPwLogin(dbUser.getPasswordLogin());
      if (dataView == DataView.EXPORT_REDACTED
          || ApiResponseRedaction.getApiRedaction()) {
        // Redaction replaces the hash with the literal "REDACTED" and the salt with -1, either
        // when EXPORT_REDACTED is requested or when redaction is on for the request.
        user.setPwHash("REDACTED");
        user.setPwSalt(-1L);
      } else {
        user.setPwHash(dbUser.getPasswordHash());
        user.setPwSalt(dbUser.getPasswordSalt());
      }
    }
    return user;
  }

  /**
   * Populates an instance of ApiUser2 with information contained in a db object.
   *
   * @param dbUser The db user information.
   * @param dataView The requested data view.
   * @return The api object.
   */
  public ApiUser2 newUser2(DbUser dbUser, DataView dataView) {
    ApiUser2 user = new ApiUser2();
    user.setName(dbUser.getName());
    // Built-in roles are labelled from their own name. Custom roles use findDisplayName, which
    // also lists their clusters.
    for (DbAuthRole dbRole: dbUser.getImmutableAuthRole()) {
      ApiAuthRoleRef role = new ApiAuthRoleRef();
      role.setUuid(dbRole.getUuid());
      if (!dbRole.isCustom()) {
        role.setDisplayName(I18n.t(UserRole.valueOf(dbRole.getName()).getLabel()));
      } else {
        role.setDisplayName(findDisplayName(dbRole));
      }

      if (ApiVersionContext.getVersion() >= 32) {
        role.setName(dbRole.getName());
      }

      user.addAuthRole(role);
    }

    // Same password export and redaction rules as newUser.
    if (dataView == DataView.EXPORT || dataView == DataView.EXPORT_REDACTED) {
      user.setPwLogin(dbUser.getPasswordLogin());
      if (dataView == DataView.EXPORT_REDACTED
          || ApiResponseRedaction.getApiRedaction()) {
        user.setPwHash("REDACTED");
        user.setPwSalt(-1L);
      } else {
        user.setPwHash(dbUser.getPasswordHash());
        user.setPwSalt(dbUser.getPasswordSalt());
      }
    }
    return user;
  }

  /**
   * Unlike newUser2, each role ref always gets its name, whatever the API version.
   */
  public ApiExternalUserMapping newExternalUserMapping(DbExternalMapping dbExt, DataView view) {
    ApiExternalUserMapping apiExt = new ApiExternalUserMapping();
    apiExt.setUuid(dbExt.getUuid());
    apiExt.setName(dbExt.getCode());
    apiExt.setType(ApiExternalUserMappingType.valueOf(dbExt.getExternalMappingType().toString()));
    Set<ApiAuthRoleRef> aRoles = Sets.newHashSet();
    for (DbAuthRole role : dbExt.getImmutableAuthRole()) {
      ApiAuthRoleRef aRef = new ApiAuthRoleRef();
      aRef.setUuid(role.getUuid());
      if (!role.isCustom()) {
        aRef.setDisplayName(I18n.t(UserRole.valueOf(role.getName()).getLabel()));
      } else {
        aRef.setDisplayName(findDisplayName(role));
      }
      aRef.setName(role.getName());
      aRoles.add(aRef);
    }
    apiExt.setAuthRoles(aRoles);
    return apiExt;

  }
  /**
   * These one-argument forms default to SUMMARY, so they never include password fields.
   */
  public ApiUser2 newUser2(DbUser user) {
    return newUser2(user, DataView.SUMMARY);
  }

  public ApiUser newUser(DbUser user) {
    return newUser(user, DataView.SUMMARY);
  }

  public ApiAuthRole newAuthRole (DbAuthRole role) {
      return newAuthRole (role, DataView.SUMMARY);
  }

  public ApiExternalUserMapping newExternalUserMapping (DbExternalMapping ext) {
      return newExternalUserMapping (ext, DataView.SUMMARY);
  }

  /**
   * A null summary means no health data and maps to NOT_AVAILABLE. Any other unmapped value throws
   * IllegalArgumentException.
   */
  public ApiHealthSummary newHealthSummary(HealthTestResult.Summary summary) {
    if (summary == null) {
      return ApiHealthSummary.NOT_AVAILABLE;
    }
    switch (summary) {
    case DISABLED:
      return ApiHealthSummary.DISABLED;
    case GREEN:
      return ApiHealthSummary.GOOD;
    case YELLOW:
      return ApiHealthSummary.CONCERNING;
    case RED:
      return ApiHealthSummary.BAD;
    case HISTORY_NOT_AVAIL:
      return ApiHealthSummary.HISTORY_NOT_AVAILABLE;
    case NOT_AVAIL:
      return ApiHealthSummary.NOT_AVAILABLE;
    default:
      throw new IllegalArgumentException("Failed to create ApiHealthSummary from Summary "
          + summary);
    }
  }

  /**
   * A null status maps to UNKNOWN. Each other DisplayStatus constant maps to the constant of the
   * same name, and anything unmapped throws.
   */
  @VisibleForTesting
  protected ApiEntityStatus newEntityStatus(DisplayStatus status) {
    if (status == null) {
      return ApiEntityStatus.UNKNOWN;
    }

    switch (status) {
    case UNKNOWN:
      return ApiEntityStatus.UNKNOWN;
    case NONE:
      return ApiEntityStatus.NONE;
    case STOPPED:
      return ApiEntityStatus.STOPPED;
    case DOWN:
      return ApiEntityStatus.DOWN;
    case UNKNOWN_HEALTH:
      return ApiEntityStatus.UNKNOWN_HEALTH;
    case DISABLED_HEALTH:
      return ApiEntityStatus.DISABLED_HEALTH;
    case CONCERNING_HEALTH:
      return ApiEntityStatus.CONCERNING_HEALTH;
    case BAD_HEALTH:
      return ApiEntityStatus.BAD_HEALTH;
    case GOOD_HEALTH:
      return ApiEntityStatus.GOOD_HEALTH;
    case STARTING:
      return ApiEntityStatus.STARTING;
    case STOPPING:
      return ApiEntityStatus.STOPPING;
    case HISTORY_NOT_AVAILABLE:
      return ApiEntityStatus.HISTORY_NOT_AVAILABLE;
    default:
      throw new IllegalArgumentException("Failed to create ApiEntityStatus from DisplayStatus "
          + status);
    }

  }

  /**
   * RUNNING is reported as STARTED. Null maps to UNKNOWN.
   */
  @VisibleForTesting
  protected ApiServiceState newServiceState(ServiceState state) {
    if (state == null) {
      return ApiServiceState.UNKNOWN;
    }

    switch (state) {
    case HISTORY_NOT_AVAILABLE:
      return ApiServiceState.HISTORY_NOT_AVAILABLE;
    case UNKNOWN:
      return ApiServiceState.UNKNOWN;
    case STARTING:
      return ApiServiceState.STARTING;
    case RUNNING:
      return ApiServiceState.STARTED;
    case STOPPING:
      return ApiServiceState.STOPPING;
    case STOPPED:
      return ApiServiceState.STOPPED;
    case NA:
      return ApiServiceState.NA;
    default:
      throw new IllegalArgumentException(
          "Failed to create ApiServiceState from ServiceState " + state);
    }
  }

  /**
   * Same mapping as newServiceState, plus BUSY.
   */
  @VisibleForTesting
  protected ApiRoleState newRoleState(RoleState state) {
    if (state == null) {
      return ApiRoleState.UNKNOWN;
    }

    switch (state) {
    case HISTORY_NOT_AVAILABLE:
      return ApiRoleState.HISTORY_NOT_AVAILABLE;
    case UNKNOWN:
      return ApiRoleState.UNKNOWN;
    case STARTING:
      return ApiRoleState.STARTING;
    case RUNNING:
      return ApiRoleState.STARTED;
    case BUSY:
      return ApiRoleState.BUSY;
    case STOPPING:
      return ApiRoleState.STOPPING;
    case STOPPED:
      return ApiRoleState.STOPPED;
    case NA:
      return ApiRoleState.NA;
    default:
      throw new IllegalArgumentException(
          "Failed to create ApiRoleState from RoleState " + state);
    }
  }

  /**
   * There is no null check: switching on a null enum throws NullPointerException. Any unmapped
   * value throws IllegalArgumentException.
   */
  protected ApiCommissionState newCommissionState(CommissionState state) {
    switch (state) {
    case COMMISSIONED:
      return ApiCommissionState.COMMISSIONED;
    case DECOMMISSIONING:
      return ApiCommissionState.DECOMMISSIONING;
    case DECOMMISSIONED:
      return ApiCommissionState.DECOMMISSIONED;
    case OFFLINING:
      return ApiCommissionState.OFFLINING;
    case OFFLINED:
      return ApiCommissionState.OFFLINED;
    case UNKNOWN:
      return ApiCommissionState.UNKNOWN;
    default:
      throw new IllegalArgumentException(
          "Failed to create ApiCommissionState from CommissionState " + state);
    }
  }

  /**
   * Removes an attribute from an attribute map, and returns the first value of the attribute, or
   * null if it's not found.
   * The intent is to allow callers to remove fields they're interested in from an attributes map,
   * and be left with only the attributes they're not interested in.
   *
   *  @param attrs the attribute map
   * @param attrName the name of the attribute to extract
   * @return the first value for the attribute, or null if not found
   */
  private String removeAttribute(Map<String, List<String>> attrs, String attrName) {
    // Only the first value is returned. Any further values for the attribute are discarded with
    // the entry.
    List<String> attrValues = attrs.remove(attrName);
    if (attrValues == null || attrValues.size() == 0) {
      return null;
    } else {
      return attrValues.get(0);
    }
  }

  public ApiEvent newEvent(Event event) {
    // The attribute map is copied, so removing the known attributes never changes the event. What
    // remains is sent as the event's extra attributes.
    Map<String, List<String>> attrsCopy = Maps.newHashMap(event.getAttributes());
    String uuid = removeAttribute(attrsCopy, SystemTag.UUID.getTagName());
    Date timeReceived;
    try {
      // A missing timestamp gives null, and Long.parseLong(null) throws NumberFormatException.
      // Both that case and a malformed value fall back to epoch 0.
      timeReceived = new Date(Long.parseLong(removeAttribute(attrsCopy,
            SystemTag.PERSIST_TIMESTAMP.getTagName())));
    } catch (NumberFormatException e) {
      LOG.error("Parsing event persist timestamp failure", e);
      timeReceived = new Date(0L);
    }
    String categoryName = removeAttribute(attrsCopy, EventAttribute.CATEGORY.name());
    // safeCategory and safeSeverity take the raw attribute strings, which may be null or unknown.
    ApiEventCategory category = EventUtil.mapEventCategory(
            EventCategory.safeCategory(categoryName));
    String severityName = removeAttribute(attrsCopy, EventAttribute.SEVERITY.name());
    ApiEventSeverity severity = EventUtil.mapEventSeverity(
            EventSeverity.safeSeverity(severityName));
    // A missing alert attribute is null, and Boolean.parseBoolean(null) is false.
    boolean isAlert = Boolean.parseBoolean(removeAttribute(attrsCopy, EventAttribute.ALERT.name()));
    return new ApiEvent(uuid, event.getTimestamp(), timeReceived, category,
            severity, event.getContent(), isAlert, attrsCopy);
  }

  /**
   * A null event list yields an empty list. The total is taken from the query result, not the list
   * size, so it can exceed one page.
   */
  public ApiEventQueryResult newEventQueryResult(EventStoreQueryAPI.QueryResult result) {
    List<ApiEvent> apiEvents = Lists.newArrayList();
    List<Event> events = result.getEvents();
    if (events != null) {
      for (Event event : events) {
        apiEvents.add(newEvent(event));
      }
    }
    return new ApiEventQueryResult(new Long(result.getTotalResults()), apiEvents);
  }

  /**
   * Create a list of API health checks. If the subject has no health check summaries or the subject
   * is null, an empty list is returned.
   *
   */
  public List<ApiHealthCheck> newHealthCheckList(AbstractSubjectWithHealthStatus subject,
      SubjectType subjectType, AvroHealthReport healthReport) {

    List<ApiHealthCheck> checkList = Lists.newArrayList();
    if (subject == null) {
      return checkList;
    }
    // Only the summaries for the given subject type are used. A null list returns the empty
    // result.
    List<HealthTestSummary> testSummaries = subject.getHealthCheckSummaries(subjectType);
    if (testSummaries == null) {
      return checkList;
    }

    Map<String, AvroHealthTestResult> healthTestResults = getHealthResultMap(healthReport);

    for (HealthTestSummary testSummary : testSummaries) {
      if (testSummary != null) {
        HealthTestDescriptor descriptor = testSummary.getTestDescriptor();
        // Checks without a descriptor, or whose required feature is off, are left out.
        if (descriptor != null && hasRequiredFeature(descriptor)) {
          String name = descriptor.getUniqueName();
          HealthTestResult.Summary summary = testSummary.getTestSummary();
          if (name != null && summary != null) {
            ApiHealthSummary apiHealthSummary = newHealthSummary(summary);
            ApiHealthCheck apiHealthCheck = new ApiHealthCheck(name, apiHealthSummary);

            // From version 11 checks carry their suppressed flag, plus an explanation when the
            // report has a result with the same test name.
            if (ApiVersionContext.getVersion() >= 11) {
              apiHealthCheck.setSuppressed(testSummary.isSuppressed());
              if (healthTestResults.containsKey(name)) {
                AvroHealthTestResult avroTestResult = healthTestResults.get(name);
                apiHealthCheck.setExplanation(avroTestResult.getExplanation());
              }
            }
            checkList.add(apiHealthCheck);
          }
        }
      }
    }

    // Sort the checks by name.
    Collections.sort(checkList, new Comparator<ApiHealthCheck>() {
      @Override public int compare(ApiHealthCheck a, ApiHealthCheck b) {
        String aName = a == null ? "" : a.getName();
        String bName = b == null ? "" : b.getName();
        return aName.compareTo(bName);
      }
    });

    return checkList;
  }

  /**
   * Produces a map of health test names to results from the given AvroHealthReport.
   */
  private Map<String, AvroHealthTestResult> getHealthResultMap(AvroHealthReport healthReport) {
    // A null report gives an empty map, so no explanations are added. If two results share a name,
    // the later one wins.
    Map<String, AvroHealthTestResult> ret = Maps.newHashMap();
    if (healthReport == null) {
      return ret;
    }

    for (AvroHealthTestResult testResult : healthReport.getTestResults()) {
      ret.put(testResult.getTestName(), testResult);
    }

    return ret;
  }

  @VisibleForTesting
  protected boolean hasRequiredFeature(HealthTestDescriptor descriptor) {
    // A check that depends on an optional feature is only included when that
    // feature is available.
    Preconditions.checkNotNull(descriptor);
    ProductState.Feature featureDependency = descriptor.getFeatureDependency();
    // fm comes from sdp, so this needs a factory built with a non-null provider.
    return (featureDependency == null || fm.hasFeature(featureDependency));
  }


  /**
   * The string holds an ordinal. Non-numeric input, including null since parseInt(null) throws
   * NumberFormatException, is logged and mapped to UNKNOWN. A null lookup result is also UNKNOWN.
   */
  public ApiActivityType newActivityType(String activityTypeString) {
    MetricSchema.ActivityType type;

    try {
      type = MetricSchema.ActivityType.getByOrdinal(Integer.parseInt(activityTypeString));
    } catch (NumberFormatException e) {
      // Huh? We received something strange
      LOG.error(String.format("Received a strange activity type ordinal=[%s]", activityTypeString));
      return ApiActivityType.UNKNOWN;
    }

    if (type == null) {
      return ApiActivityType.UNKNOWN;
    }

    switch (type) {
      case OOZIE:
        return ApiActivityType.OOZIE;
      case PIG:
        return ApiActivityType.PIG;
      case HIVE:
        return ApiActivityType.HIVE;
      case MR:
        return ApiActivityType.MR;
      case STREAMING:
        return ApiActivityType.STREAMING;
      default:
        return ApiActivityType.UNKNOWN;
    }
  }

  /**
   * Same ordinal parsing as newActivityType. CMF_SUCCEEDED is reported as ASSUMED_SUCCEEDED.
   */
  public ApiActivityStatus newActivityStatus(String activityStatusString) {
    ActivityStatus status;

    try {
      status = ActivityStatus.getByOrdinal(Integer.parseInt(activityStatusString));
    } catch (NumberFormatException e) {
      // Huh? We received something strange
      LOG.error(String.format("Received a strange activity status=[%s]", activityStatusString));
      return ApiActivityStatus.UNKNOWN;
    }

    if (status == null) {
      return ApiActivityStatus.UNKNOWN;
    }
    switch (status) {
      case SUBMITTED:
        return ApiActivityStatus.SUBMITTED;
      case STARTED:
        return ApiActivityStatus.STARTED;
      case SUSPENDED:
        return ApiActivityStatus.SUSPENDED;
      case FAILED:
        return ApiActivityStatus.FAILED;
      case KILLED:
        return ApiActivityStatus.KILLED;
      case SUCCEEDED:
        return ApiActivityStatus.SUCCEEDED;
      case CMF_SUCCEEDED:
        return ApiActivityStatus.ASSUMED_SUCCEEDED;
      case CMF_UNKNOWN:
        return ApiActivityStatus.UNKNOWN;

      default:
        return ApiActivityStatus.UNKNOWN;
    }
  }

  /**
   * Returns null for a missing context or a non-activity context. The latter is logged as an
   * error.
   */
  ApiActivity newActivity(AvroContextReport context, DataView dataView) {
    if (context == null) {
      return null;
    }

    ContextType type = context.getContext();
    if (type != ContextType.ACTIVITY) {
      LOG.error("Likely bug in Activity Monitor. Request for activity returned type="+type);
      // This should never happen.
      return null;
    }

    String activityId = AvroContextReportUtil.getStringMetric(context, MetricEnum.ID.getUniqueMetricId());
    String activityName = AvroContextReportUtil.getStringMetric(context, MetricEnum.ACTIVITY_NAME.getUniqueMetricId());
    String activityParent = AvroContextReportUtil.getStringMetric(context, MetricEnum.PARENT_ID.getUniqueMetricId());
    String typeString = AvroContextReportUtil.getStringMetric(context, MetricEnum.ACTIVITY_TYPE.getUniqueMetricId());
    String statusString = AvroContextReportUtil.getStringMetric(context, MetricEnum.ACTIVITY_STATUS.getUniqueMetricId());
    String user = AvroContextReportUtil.getStringMetric(context, MetricEnum.USER.getUniqueMetricId());
    String group = AvroContextReportUtil.getStringMetric(context, MetricEnum.GROUP.getUniqueMetricId());

    ApiActivityType activityType = newActivityType(typeString);
    ApiActivityStatus activityStatus = newActivityStatus(statusString);
    Date activityStartTime = AvroContextReportUtil.getDateMetric(context, MetricEnum.START_TIME.getUniqueMetricId());
    Date activityFinishTime = AvroContextReportUtil.getDateMetric(context, MetricEnum.FINISH_TIME.getUniqueMetricId());

    // FULL adds job details such as directories, mapper, reducer and queue. Only FULL and SUMMARY
    // are accepted; any other view throws IllegalArgumentException.
    switch(dataView) {
      case FULL:
        String inputDir = AvroContextReportUtil.getStringMetric(context, MetricEnum.INPUT_DIR.getUniqueMetricId());
        String outputDir = AvroContextReportUtil.getStringMetric(context, MetricEnum.OUTPUT_DIR.getUniqueMetricId());
        String mapper = AvroContextReportUtil.getStringMetric(context, MetricEnum.MAPPER.getUniqueMetricId());
        String combiner = AvroContextReportUtil.getStringMetric(context, MetricEnum.COMBINER.getUniqueMetricId());
        String reducer = AvroContextReportUtil.getStringMetric(context, MetricEnum.REDUCER.getUniqueMetricId());
        String queueName = AvroContextReportUtil.getStringMetric(context, MetricEnum.QUEUE_NAME.getUniqueMetricId());
        String schedulerPriority = AvroContextReportUtil.getStringMetric(context, MetricEnum.PRIORITY.getUniqueMetricId());
        return new ApiActivity(activityId, activityName, activityType, activityStatus, activityParent,
                               activityStartTime, activityFinishTime, user, group,
                               inputDir, outputDir, mapper, combiner, reducer, queueName, schedulerPriority);
      case SUMMARY:
        return new ApiActivity(activityId, activityName, activityType, activityStatus, activityParent,
                               activityStartTime, activityFinishTime, user, group);
      default:
        throw new IllegalArgumentException("Illegal data view requested: "+dataView);

    }
  }

  /**
   * A null summarization gives an empty list. Reports that newActivity rejects are dropped.
   */
  List<ApiActivity> newActivityList(AvroContextSummarization summarization, DataView dataView) {
    List<ApiActivity> activities = Lists.newArrayList();
    if (summarization != null) {
      for (AvroContextReport report : summarization.getContextReports()) {
        ApiActivity activity = newActivity(report, dataView);
        if (activity != null) {
          activities.add(activity);
        }
      }
    }
    return activities;
  }

  /**
   * From version 11 the peer type and the created-user flag are set. Username and password appear
   * only for FULL and the export views.
   */
  public ApiCmPeer newCmPeer(DbCmPeer peer, DataView view) {
    ApiCmPeer apiPeer = new ApiCmPeer();
    apiPeer.setName(peer.getName());
    apiPeer.setUrl(peer.getUrl());
    if (ApiVersionContext.getVersion() >= 11) {
      apiPeer.setType(toApiCmPeerType(peer.getType()));
      apiPeer.setClouderaManagerCreatedUser(peer.getCreatedRemoteUser());
    }
    if (view == DataView.FULL || view == DataView.EXPORT || view == DataView.EXPORT_REDACTED) {
      apiPeer.setUsername(peer.getUsername());
      if (view == DataView.EXPORT_REDACTED
          || ApiResponseRedaction.getApiRedaction()) {
        apiPeer.setPassword("REDACTED");
      } else {
        apiPeer.setPassword(peer.getPassword());
      }
    }
    return apiPeer;
  }

  /**
   * Peers keep their input order, each built at the same view.
   */
  public ApiCmPeerList newCmPeerList(List<DbCmPeer> peers, DataView view) {
    ApiCmPeerList apiPeers = new ApiCmPeerList();
    for (DbCmPeer peer : peers) {
      apiPeers.add(newCmPeer(peer, view));
    }
    return apiPeers;
  }

  /**
   * Switching on a null unit throws NullPointerException. An unmapped unit throws
   * IllegalArgumentException.
   */
  public static ApiScheduleInterval toScheduleIntervalUnit(ScheduleRepeatIntervalUnit unit) {
    switch (unit) {
    case MINUTE:
      return ApiScheduleInterval.MINUTE;
    case HOUR:
      return ApiScheduleInterval.HOUR;
    case DAY:
      return ApiScheduleInterval.DAY;
    case WEEK:
      return ApiScheduleInterval.WEEK;
    case MONTH:
      return ApiScheduleInterval.MONTH;
    case YEAR:
      return ApiScheduleInterval.YEAR;
    default:
      throw new IllegalArgumentException("Invalid schedule interval unit - " + unit);
    }
  }

  /**
   * Defaults to no data limits, with the replication result filled in.
   */
  public ApiReplicationCommand newReplicationCommand(DbCommand cmd, DataView view) {
    return newReplicationCommand(cmd, view, null, true);
  }

  public ApiReplicationCommand newReplicationCommand(DbCommand cmd, DataView view,
      boolean fillInResult) {
    return newReplicationCommand(cmd, view, null, fillInResult);
  }

  /**
   * Fills the common command fields, then optionally the replication result.
   */
  public ApiReplicationCommand newReplicationCommand(DbCommand cmd, DataView view,
      ApiReplicationScheduleDataLimits limits, boolean fillInReplicationResult) {
    ApiReplicationCommand apiCmd = new ApiReplicationCommand();
    fillInCommand(cmd, apiCmd, null, view);
    if (fillInReplicationResult) {
      // The result comes either from the in-memory data or from a file on disk.
      if (cmd.getResultData() != null) {
        fillInReplicationResult(cmd, apiCmd, view, limits);
      } else if (! StringUtils.isEmpty(cmd.getResultDataPath())) {
        if (! new File(cmd.getResultDataPath()).isFile()) {
          LOG.error("Replication result file '{}' for command '{}' is missing.",
              cmd.getResultDataPath(), cmd.getId());
        } else {
          fillInReplicationResult(cmd, apiCmd, view, limits);
        }
      }
    }
    return apiCmd;
  }

  /**
   * Picks the replication handler for the command's service. A RuntimeException while building the
   * result is logged and stored as the command's result message, so one bad command does not fail
   * a whole list.
   */
  private void fillInReplicationResult(DbCommand cmd, ApiReplicationCommand apiCmd,
      DataView view, ApiReplicationScheduleDataLimits limits) {
    ReplicationHandler rHandler = ReplicationHandler.getHandler(cmd.getService(),
        shr.supportsServiceConnector(DfsConnector.TYPE, cmd.getService()));
    try {
      rHandler.createReplicationResult(sdp, cmd, apiCmd, view, limits);
    } catch (RuntimeException re) {
      String msg;
      if (cmd.getResultData() != null) {
        msg = I18n.t("message.command.service.replication.createResultFailedFromCmd",
            Utf8Utils.newString(cmd.getResultData()));
      } else {
        msg = I18n.t("message.command.service.replication.createResultFailedFromJson",
            cmd.getResultDataPath().toString());
      }
      LOG.error(msg, re);
      apiCmd.setResultMessage(msg);
    }
  }

  /**
   * Every command uses the same view and result flag, with no data limits.
   */
  public ApiReplicationCommandList newReplicationCommandList(List<DbCommand> commands,
      DataView view, boolean fillInReplicationResult) {
    ApiReplicationCommandList list = new ApiReplicationCommandList();
    for (DbCommand command: commands) {
      list.add(newReplicationCommand(command, view, fillInReplicationResult));
    }
    return list;
  }

  public ApiReplicationSchedule newReplicationSchedule(DbCommandSchedule schedule,
      DataView view) {
    return newReplicationSchedule(schedule, view, null);
  }

  /**
   * The schedule must be non-null, have command arguments and belong to a service. Otherwise a
   * Preconditions exception is thrown before anything is built.
   */
  public ApiReplicationSchedule newReplicationSchedule(DbCommandSchedule schedule,
      DataView view, ApiReplicationScheduleDataLimits limits) {
    Preconditions.checkNotNull(schedule);
    // This is a service-specific schedule
    Preconditions.checkArgument(!StringUtils.isEmpty(schedule.getCommandArguments()),
        "Missing command arguments.");
    DbService service = schedule.getService();
    Preconditions.checkState(service != null, "Non-service schedules not supported.");
    // A missing repeat interval becomes 0. Missing start and end times stay null.
    ApiReplicationSchedule sch = new ApiReplicationSchedule(schedule.getId(),
        schedule.getStartTime() == null ? null : schedule.getStartTime().toDate(),
        schedule.getEndTime() == null ? null : schedule.getEndTime().toDate(),
        schedule.getRepeatInterval() == null ? 0 : schedule.getRepeatInterval(),
        toScheduleIntervalUnit(schedule.getRepeatIntervalUnit()),
        schedule.isPaused());

    if (ApiFeature.REPLICATION_NAME.isAvailable()) {
      sch.setDisplayName(schedule.getDisplayName());
      sch.setDescription(schedule.getDescription());
    }

    ReplicationHandler rHandler = ReplicationHandler.getHandler(service,
        shr.supportsServiceConnector(DfsConnector.TYPE, service));
    SvcCmdArgs cmdArgs = null;
    // The stored JSON arguments are parsed by the service's replication handler, which also fills
    // the schedule's arguments. Failures are logged with the JSON and rethrown.
    try {
      cmdArgs = rHandler.createCommandArguments(schedule.getCommandArguments(), false);
      rHandler.createReplicationArguments(service, cmdArgs, sch);
    } catch (RuntimeException re) {
      String fmt =
          "Error creating replication arguments from schedule data. JSON data: \n%s";
      LOG.error(String.format(fmt, schedule.getCommandArguments()), re);
      throw re;
    }
    // Alert flags are copied only when the parsed arguments include an alert config.
    if (cmdArgs != null && cmdArgs.getAlertConfig() != null) {
      CmdAlertConfig ac = cmdArgs.getAlertConfig();
      sch.setAlertOnStart(ac.getAlertOnStart());
      sch.setAlertOnSuccess(ac.getAlertOnSuccess());
      sch.setAlertOnFail(ac.getAlertOnFail());
      sch.setAlertOnAbort(ac.getAlertOnAbort());
    }
    // The next run time comes from the schedule manager, which is null when the factory was built
    // without a provider.
    sch.setNextRun(scheduleManager.getNextFireTime(schedule));

    if (view != DataView.EXPORT && view != DataView.EXPORT_REDACTED) {
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      // The limit is 20 for SUMMARY and 0 for other views, and caller limits replace both. For
      // example, FULL with limits allowing 5 commands passes 5.
      int limit = (view == DataView.SUMMARY) ? MAX_SUMMARY_REPLICATION_COMMANDS : 0;
      if (limits != null) {
        limit = limits.getMaxCommandsPerSchedule();
      }

      // History comes either from stored commands or from the handler's own query. The
      // preconditions tie the second source to the "HIVE_ON_TEZ" service type and the first to
      // every other type.
      if (rHandler.getHistoryFromCommands()) {
        Preconditions.checkState(!service.getServiceType().equals("HIVE_ON_TEZ"), "Hive On Tez should not get history from COMMANDS");
        List<DbCommand> commands = em.findCommandsBySchedule(schedule, 0, limit);
        if (commands != null) {
          List<ApiReplicationCommand> apiCommands = Lists.newArrayList();
          for (DbCommand cmd : commands) {
            apiCommands.add(newReplicationCommand(cmd, view, limits, true));
          }
          sch.setHistory(apiCommands);
        }
      } else {
        Preconditions.checkState(service.getServiceType().equals("HIVE_ON_TEZ"), "Only Hive On Tez should get history from COMMANDS");
        sch.setHistory(rHandler.getHistory(em, sdp, schedule, 0, limit));
      }
    }

    if (ApiVersionContext.getVersion() >= 11) {
      // The active flag is computed by the handler from version 11.
      sch.setActive(rHandler.isScheduleActive(schedule));
    }

    return sch;
  }

  /**
   * Without data limits, each schedule's history uses the per-view default cap.
   */
  public ApiReplicationScheduleList newReplicationScheduleList(List<DbCommandSchedule> schedules,
      DataView view) {
    ApiReplicationScheduleList apiSchedules = new ApiReplicationScheduleList();
    for (DbCommandSchedule s : schedules) {
      apiSchedules.add(newReplicationSchedule(s, view));
    }
    return apiSchedules;
  }

  /**
   * The same limits are passed to every schedule and, through it, to each history command.
   */
  public ApiReplicationScheduleList newReplicationScheduleList(List<DbCommandSchedule> schedules,
      DataView view, ApiReplicationScheduleDataLimits limits) {
    ApiReplicationScheduleList apiSchedules = new ApiReplicationScheduleList();
    for (DbCommandSchedule s : schedules) {
      apiSchedules.add(newReplicationSchedule(s, view, limits));
    }
    return apiSchedules;
  }

  public DownloadableClientConfig newClientConfig(DbClientConfig cc) {
    // The config archive, MIME type and filename are passed through unchanged.
    DownloadableClientConfig res = new DownloadableClientConfig(cc.getConfigArchive(),
        cc.getMimeType(), cc.getFilename());
    return res;
  }

  /**
   * The stage is always set. Display name and description are added from version 40, and progress
   * state only for the FULL view.
   */
  public ApiParcel newParcel(DbCluster cluster, ClusterParcelStatus.Info info,
      DataView dataView) {
    Preconditions.checkNotNull(info);
    ApiParcel parcel = new ApiParcel();
    parcel.setClusterRef(newClusterRef(cluster));
    parcel.setProduct(info.getParcel().product);
    parcel.setVersion(info.getParcel().version);
    parcel.setStage(info.getStage().getName());
    if (ApiVersionContext.getVersion() >= 40) {
      parcel.setDisplayName(info.getParcelDisplayName());
      parcel.setDescription(info.getParcelDescription());
    }
    if (dataView == DataView.FULL) {
      parcel.setState(newParcelState(info));
    }
    // Older API versions report ACTIVATING as ACTIVATED, with no progress.
    if (ApiVersionContext.getVersion() < 7 && info.getStage() == ParcelStage.ACTIVATING) {
      // State exists only in the FULL view, which is why the zeroing is guarded. Without the guard
      // getState() would return null here.
      parcel.setStage(ParcelStage.ACTIVATED.getName());
      if (dataView == DataView.FULL) {
        parcel.getState().setCount(0L);
        parcel.getState().setTotalCount(0L);
        parcel.getState().setProgress(0L);
        parcel.getState().setTotalProgress(0L);
      }
    }
    return parcel;
  }

  /**
   * Builds a parcel from a release with a caller-given stage and no progress state.
   */
  public ApiParcel newParcel(DbCluster cluster, DbRelease release, String stage) {
    ApiParcel parcel = new ApiParcel();
    parcel.setClusterRef(newClusterRef(cluster));
    parcel.setProduct(release.getProduct());
    parcel.setVersion(release.getVersion());
    parcel.setStage(stage);
    return parcel;
  }

  /**
   * Errors come from per-repository availability failures and per-host distribution failures.
   * Warnings come from processes still running old parcel content. Empty lists are left unset.
   */
  public ApiParcelState newParcelState(ClusterParcelStatus.Info info) {
    Preconditions.checkNotNull(info);
    ApiParcelState state = new ApiParcelState();
    state.setCount(info.getCount());
    state.setTotalCount(info.getTotalCount());
    state.setProgress(info.getProgress());
    state.setTotalProgress(info.getTotalProgress());

    // Add status information about the errors & warnings
    List<String> errors = Lists.newArrayList();
    List<String> warnings = Lists.newArrayList();
    for (Map.Entry<String, Throwable> e : info.getAvailErrors().entrySet()) {
      errors.add(I18n.t("message.parcel.download.error", e.getKey(),
          e.getValue().getMessage()));
    }
    for (Map.Entry<DbHost, ParcelError> e : info.getMgmtErrors().entrySet()) {
      errors.add(I18n.t("message.parcel.distribute.error",
          e.getKey().getDisplayName(), e.getValue().getMsg()));
    }
    for (ParcelActiveStatus.StaleProcess procException : info.getActiveExceptions()) {
      // Processes tied to a role get the message that names the role. Others get the message with
      // the process name only.
      if (procException.roleDisplayName == null)
        warnings.add(I18n.t("message.parcel.active.exception",
            procException.processName));
      else
        warnings.add(I18n.t("message.parcel.active.exception.role",
            procException.processName, procException.roleDisplayName));
    }

    if (!errors.isEmpty()) {
      state.setErrors(errors);
    }
    if (!warnings.isEmpty()) {
      state.setWarnings(warnings);
    }
    return state;
  }

  /**
   * Builds a rack, host, role, parcel tree for one cluster, plus a flat list of parcels with
   * activation state and process counts. ImmutableSet builders keep insertion order.
   */
  public ApiParcelUsage newParcelUsage(DbCluster cluster) {
    ParcelUsageStatus status = ParcelUsageStatus.of(cluster);

    ImmutableSet.Builder<ApiParcelUsageRack> racks = ImmutableSet.builder();
    for (ParcelUsageStatus.Rack rack : status.racks) {
      ApiParcelUsageRack apiRack = new ApiParcelUsageRack();
      apiRack.setRackId(rack.name);

      ImmutableSet.Builder<ApiParcelUsageHost> hosts = ImmutableSet.builder();
      for (ParcelUsageStatus.Host host : rack.hosts) {
        ApiParcelUsageHost apiHost = new ApiParcelUsageHost();
        apiHost.setHostRef(newHostRef(host.hostIdentifier, host.name));

        ImmutableSet.Builder<ApiParcelUsageRole> roles = ImmutableSet.builder();
        for (ParcelUsageStatus.Role role : host.roles) {
          ApiParcelUsageRole apiRole = new ApiParcelUsageRole();
          apiRole.setRoleRef(new ApiRoleRef(cluster.getName(),
                                            role.serviceName, role.roleName));

          // Role-level parcel refs always have a null display name, whatever the API version.
          ImmutableSet.Builder<ApiParcelRef> parcelRefs = ImmutableSet.builder();
          for (ParcelUsageStatus.Process process : role.processes) {
            for (ProductVersion pv : process.parcels) {
              parcelRefs.add(new ApiParcelRef(cluster.getName(),
                                              pv.product, pv.version, null));
            }
          }
          apiRole.setParcelRefs(parcelRefs.build());
          roles.add(apiRole);
        }
        apiHost.setRoles(roles.build());
        hosts.add(apiHost);
      }
      apiRack.setHosts(hosts.build());
      racks.add(apiRack);
    }

    ImmutableSet.Builder<ApiParcelUsageParcel> parcels = ImmutableSet.builder();
    for (ParcelUsageStatus.Parcel parcel : status.parcels) {
      ApiParcelUsageParcel apiParcel = new ApiParcelUsageParcel();
      apiParcel.setActivated(parcel.activated);
      apiParcel.setProcessCount(parcel.processCount);
      String parcelDisplayName = null; // parcel.parcelDisplayName is only available for ApiVersion 40 or higher
      if (ApiVersionContext.getVersion() >= 40) {
        parcelDisplayName = parcel.parcelDisplayName;
      }
      apiParcel.setParcelRef(new ApiParcelRef(cluster.getName(), parcel.pv.product, parcel.pv.version, parcelDisplayName));
      parcels.add(apiParcel);
    }

    ApiParcelUsage usage = new ApiParcelUsage();
    usage.setRacks(racks.build());
    usage.setParcels(parcels.build());

    return usage;
  }

  /**
   * The service ref is built from the given names, not from the group, so callers must pass the
   * group's own cluster and service.
   */
  public ApiRoleConfigGroup newRoleConfigGroup(String clusterName,
      String serviceName, DbRoleConfigGroup group, DataView dataView, boolean rawView) {
    ApiRoleConfigGroup apiGroup = new ApiRoleConfigGroup();
    apiGroup.setName(group.getName());
    apiGroup.setDisplayName(group.getDisplayName());
    apiGroup.setRoleType(group.getRoleType());
    apiGroup.setBase(group.isBase());
    apiGroup.setServiceRef(new ApiServiceRef(clusterName, serviceName));
    apiGroup.setConfig(newRoleConfigGroupConfig(group, dataView, rawView));
    return apiGroup;
  }

  /**
   * Uses the role type's spec unless rawView is set. Validation runs for FULL only, against this
   * group.
   */
  public ApiConfigList newRoleConfigGroupConfig(DbRoleConfigGroup group, DataView dataView,
      boolean rawView) {
    DbService service = group.getService();
    RoleHandler handler = shr.get(service).getRoleHandler(group.getRoleType());
    ConfigSpec cfgSpec = handler.getConfigSpec();
    ApiConfigList apiConfig = new ApiConfigList();
    ValidationContext context = ValidationContext.of(service, group);
    ValidationCollection validation = null;
    if (dataView == DataView.FULL) {
      validation = handler.validateModel(shr, service, group);
    }
    return populateConfigList(apiConfig, context, group.getConfigs(),
        rawView ? null : cfgSpec, validation, dataView, service.getServiceVersion(), Enums.ConfigScope.ROLE_CONFIG_GROUP);

  }

  /**
   * From version 30 the cluster ref carries the display name. Group refs follow the template's
   * group order.
   */
  public ApiHostTemplate newHostTemplate(DbHostTemplate hostTemplate) {
    ApiHostTemplate apiHostTemplate = new ApiHostTemplate();
    String clusterName = hostTemplate.getCluster().getName();
    String displayName = hostTemplate.getCluster().getDisplayName();
    if (ApiVersionContext.getVersion() >= 30) {
      apiHostTemplate.setClusterRef(new ApiClusterRef(clusterName, displayName));
    } else {
      apiHostTemplate.setClusterRef(new ApiClusterRef(clusterName));
    }
    apiHostTemplate.setName(hostTemplate.getName());

    List<ApiRoleConfigGroupRef> apiRCGs = Lists.newArrayList();
    for (DbRoleConfigGroup rcg : hostTemplate.getRoleConfigGroups()) {
      apiRCGs.add(new ApiRoleConfigGroupRef(rcg.getName()));
    }
    apiHostTemplate.setRoleConfigGroups(apiRCGs);

    return apiHostTemplate;
  }

  /**
   * Operation text is included only when the feature is available. The event timestamp is used
   * directly as epoch milliseconds.
   */
  public ApiAudit newAudit(HistoryEvent e) {
    String operationText = null;
    if (ApiFeature.AUDIT_INCLUDES_OPERATION_TEXT.isAvailable()) {
      operationText = e.getOperationText();
    }
    return new ApiAudit (
        e.getService(),
        e.getUsername(),
        e.getImpersonator(),
        e.getCommand(),
        e.getIpAddress (),
        e.getResource (),
        e.getAllowed(),
        new Date(e.getTimestamp()),
        operationText,
        e.getExtraValues()
    );
  }

  /**
   * The iterator is closed in finally, so it is released even if building an entry fails. An
   * IOException from close propagates.
   */
  public ApiAuditList newAuditList(HistoryEventIterator heIterator) throws IOException {
    List<ApiAudit> apiAuditList = Lists.newArrayList();
    try {
      while (heIterator.hasNext()) {
        HistoryEvent hEvent = heIterator.next();
        apiAuditList.add(newAudit(hEvent));
      }
    } finally {
      heIterator.close();
    }

    return new ApiAuditList(apiAuditList);
  }

  /**
   * Lists the file names inside the zipped configuration data. An IOException while reading it
   * becomes an IllegalStateException carrying the message.
   */
  public ApiProcess newProcess(DbProcess dbProcess) {
    ApiProcess process = new ApiProcess();
    try {
      process.setConfigFiles(Lists.newArrayList(
          ZipUtil.unzipListing(dbProcess.getConfigurationData())));
      return process;
    } catch (IOException e) {
      throw new IllegalStateException("Unable to get config file names for the role's process: " +
          e.getMessage());
    }
  }

  /**
   * Creates an <code>ApiHdfsUsageReport</code> from a <code>HistoricalDiskUsageResult</code>,
   * with one row per owner of each available snapshot.
   */
  public ApiHdfsUsageReport newHdfsUsageReport(HistoricalDiskUsageResult du) {
    List<ApiHdfsUsageReportRow> rows =
        Lists.newArrayListWithExpectedSize(du.getEntries().size());
    for (HistoricalDiskUsageSnapshot snap : du.getEntries()) {
      Map<String, HistoricalDiskUsageEntry> byOwner = snap.getByOwner();
      // Missing snapshots, or snapshots with no per-owner breakdown, add no rows.
      if (snap.isMissing() || byOwner == null) {
        continue;
      }

      // Converts seconds to milliseconds. The L suffix makes the product a long, so a second count
      // beyond about 2.1 million does not overflow an int.
      Date snapDate = new Date(snap.getDate() * 1000L);
      for (Map.Entry<String, HistoricalDiskUsageEntry> e : byOwner.entrySet()) {
        HistoricalDiskUsageEntry entry = e.getValue();
        ApiHdfsUsageReportRow row = new ApiHdfsUsageReportRow(
            snapDate, e.getKey(), entry.getBytes(), entry.getRawBytes(),
            entry.getFiles());
        rows.add(row);
      }
    }
    return new ApiHdfsUsageReport(new Date(du.getIndexTimestamp()), rows);
  }

  public ApiMrUsageReport newMrUsageReport(AvroMRUsageSummarization summary) {
    List<ApiMrUsageReportRow> rows =
        Lists.newArrayListWithExpectedSize(summary.getMruRecords().size());
    for (AvroMRUsageRecord record : summary.getMruRecords()) {
      ApiMrUsageReportRow row = new ApiMrUsageReportRow(record.getTimeGroupBy(),
          record.getGroupBy(), record.getGroup(), record.getCpuMilliseconds(),
          record.getPhysicalMemoryBytes(), record.getJobCount(),
          record.getTotalTasks(), record.getDuration());

      // The per-task and byte counters appear from version 11.
      if (ApiVersionContext.getVersion() >= 11) {
        row.setFailedMaps(record.getFailedMaps());
        row.setTotalMaps(record.getTotalMaps());
        row.setFailedReduces(record.getFailedReduces());
        row.setTotalReduces(record.getTotalReduces());
        row.setMapInputBytes(record.getMapInputBytes());
        row.setMapOutputBytes(record.getMapOutputBytes());
        row.setHdfsBytesRead(record.getHdfsBytesRead());
        row.setHdfsBytesWritten(record.getHdfsBytesWritten());
        row.setLocalBytesRead(record.getLocalBytesRead());
        row.setLocalBytesWritten(record.getLocalBytesWritten());
        row.setDataLocalMaps(record.getDataLocalMaps());
        row.setRackLocalMaps(record.getRackLocalMaps());
      }
      rows.add(row);
    }
    return new ApiMrUsageReport(rows);
  }

  /**
   * Converts the stream's metadata, then maps each data point in order.
   */
  public ApiTimeSeries newTimeSeries(TimeSeriesStream stream) {
    TimeSeriesMetadata meta = stream.getMetadata();
    Units units = meta.getUnits();
    ApiTimeSeriesMetadata resultMeta = createApiTimeSeriesMetadata(meta
        .getMetricExpression(), meta.getEntityDisplayName(), ApiUtils
        .newDateFromMillis(meta.getStartTime()), ApiUtils.newDateFromMillis(meta
        .getEndTime()), meta.getAttributes(), units.getNumerators(), units
        .getDenominators(), meta.getLabel(), meta.getAlias(), meta.getMetricCollectionFrequencyMs(),
        meta.getRollup());
    List<ApiTimeSeriesData> resultData = Lists.newArrayList();
    for (TimeSeriesDataPoint data : stream.getData()) {
      resultData.add(newApiTimeSeriesData(data));
    }
    return new ApiTimeSeries(resultMeta, resultData);
  }

  private ApiTimeSeriesData newApiTimeSeriesData(TimeSeriesDataPoint source) {
    Preconditions.checkNotNull(source);
    ApiTimeSeriesData ret = new ApiTimeSeriesData();
    ret.setTimestamp(ApiUtils.newDateFromMillis(source.getTimestampMs()));
    ret.setValue(source.getValue());
    TimeSeriesDataPointType dataType = source.getType();
    // A missing data point type is sent as null instead of failing on toString.
    ret.setType(dataType != null ? dataType.toString(): null);
    TimeSeriesRollupStatistics rollupStats = source.getRollupStatistics();
    // Aggregate statistics are added from version 6, and only for points that carry rollup data.
    if ((ApiVersionContext.getVersion() >= 6) && (null != rollupStats)) {
      ret.setAggregateStatistics(newRollupStatistics(rollupStats));
    }
    return ret;
  }

  private ApiTimeSeriesAggregateStatistics newRollupStatistics(TimeSeriesRollupStatistics rollupStatistics) {
    Preconditions.checkNotNull(rollupStatistics);
    ApiTimeSeriesAggregateStatistics ret = new ApiTimeSeriesAggregateStatistics();

    // Min, max and sample timestamps are converted from epoch milliseconds. Cross-entity metadata
    // is added only when present.
    ret.setCount(rollupStatistics.getCount());
    CrossEntityMetadata xEntityMetadata = rollupStatistics.getCrossEntityMetadata();
    if (null != xEntityMetadata) {
      ret.setCrossEntityMetadata(newCrossEntityMetadata(xEntityMetadata));
    }
    ret.setMax(rollupStatistics.getMax());
    ret.setMaxTime(ApiUtils.newDateFromMillis(rollupStatistics.getMaxTimestampMs()));
    ret.setMean(rollupStatistics.getMean());
    ret.setMin(rollupStatistics.getMin());
    ret.setMinTime(ApiUtils.newDateFromMillis(rollupStatistics.getMinTimestampMs()));
    ret.setSampleTime(ApiUtils.newDateFromMillis(rollupStatistics.getSampleTimestampMs()));
    ret.setSampleValue(rollupStatistics.getSampleValue());
    ret.setStdDev(rollupStatistics.getStdDev());
    return ret;
  }

  private ApiTimeSeriesCrossEntityMetadata newCrossEntityMetadata(CrossEntityMetadata xEntityMetadata) {
    Preconditions.checkNotNull(xEntityMetadata);
    ApiTimeSeriesCrossEntityMetadata ret = new ApiTimeSeriesCrossEntityMetadata();

    // Older API versions only get the display names.
    ret.setMaxEntityDisplayName(xEntityMetadata.getMaxEntityName());
    ret.setMinEntityDisplayName(xEntityMetadata.getMinEntityName());

    if (ApiVersionContext.getVersion() >= 11) {
      // From version 11 the link names go into the name fields. The display names stay in the
      // display-name fields.
      ret.setMaxEntityName(xEntityMetadata.getMaxLinkName());
      ret.setMinEntityName(xEntityMetadata.getMinLinkName());
    }

    ret.setNumEntities(xEntityMetadata.getNumEntities());
    return ret;
  }

  private ApiTimeSeriesMetadata createApiTimeSeriesMetadata(String metricExpression,
          String entityDisplayName, Date startTime, Date endTime,
          Map<String, String> attributes, List<String> unitNumerators,
          List<String> unitDenominators, String label, String alias, Long metricCollectionFrequencyMs,
          String rollupUsed) {
    ApiTimeSeriesMetadata ret = new ApiTimeSeriesMetadata();
    ret.setMetricName(metricExpression);
    ret.setEntityName(entityDisplayName);
    ret.setStartTime(startTime);
    ret.setEndTime(endTime);
    ret.setAttributes(attributes);
    ret.setUnitNumerators(unitNumerators);
    ret.setUnitDenominators(unitDenominators);
    // The label is sent as the expression. It and the alias, collection frequency and rollup
    // fields appear from version 6.
    if (ApiVersionContext.getVersion() >= 6) {
      ret.setExpression(label);
      ret.setAlias(alias);
      ret.setMetricCollectionFrequencyMs(metricCollectionFrequencyMs);
      ret.setRollupUsed(rollupUsed);
    }

    return ret;
  }

  public ApiTimeSeriesResponse newTimeSeriesResponse(TimeSeriesSingleQueryResponse singleResponse, TimeSeriesDaoImpl dao) {
    // Each warning is turned into a message by the DAO in the context of the original query text.
    String tsquery = singleResponse.getTsquery();
    List<String> resultWarnings = Lists.newArrayList();
    for (TimeSeriesWarning warning : singleResponse.getWarnings()) {
      resultWarnings.add(dao.getMessage(warning, tsquery));
    }
    List<ApiTimeSeries> apiTimeSeriesList = Lists.newArrayList();
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      apiTimeSeriesList.add(newTimeSeries(stream));
    }

    return new ApiTimeSeriesResponse(apiTimeSeriesList, resultWarnings, tsquery);
  }

  /**
   * Flattens every point of every stream into a row with entity, metric, time and value, in stream
   * order.
   */
  private List<ApiTimeSeriesRow> getRowsForSingleTimeSeriesResponse(
          TimeSeriesSingleQueryResponse singleResponse) {
    Preconditions.checkNotNull(singleResponse);
    List<ApiTimeSeriesRow> rows = Lists.newArrayList();
    for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
      for (TimeSeriesDataPoint point : stream.getData()) {
        rows.add(new ApiTimeSeriesRow(stream.getMetadata().getEntityDisplayName(),
            stream.getMetadata().getMetricExpression(),
            new Date(point.getTimestampMs()), point.getValue()));
      }
    }

    return rows;
  }

  /**
   * Each single response is added twice: once as a structured response and once as flat rows
   * appended to one shared row list.
   */
  public ApiTimeSeriesResponseList newTimeSeriesResponseList(TimeSeriesQueryResponse response,
      TimeSeriesDaoImpl dao) throws IOException {
    List<ApiTimeSeriesResponse> resultResponses = Lists.newArrayList();
    List<ApiTimeSeriesRow> rows = Lists.newArrayList();
    for (TimeSeriesSingleQueryResponse singleResponse : response.getResponses()) {
      resultResponses.add(newTimeSeriesResponse(singleResponse, dao));
      rows.addAll(getRowsForSingleTimeSeriesResponse(singleResponse));
    }
    ApiTimeSeriesResponseList result = new ApiTimeSeriesResponseList(resultResponses, rows);
    return result;
  }

  /**
   * The end time is null while a query is still running. The front-end host ref has no hostname.
   */
  private ApiImpalaQuery newImpalaQuery(ImpalaQuery query) {
    return new ApiImpalaQuery(query.getQueryId(), query.getStatement(),
        query.getQueryType().toString(), query.getQueryState().toString(),
        new Date(query.getStartTime().getMillis()),
        query.getEndTime() == null ? null : new Date(query.getEndTime().getMillis()),
        query.getRowsProduced(), query.getSyntheticAttributes(),
        query.getUser(), newHostRef(query.getFrontEndHostId(), null),
        query.getRuntimeProfileAvailable(), query.getDefaultDatabase(),
        query.getDuration());
  }

  /**
   * The filter type is sent as its string form. The other fields are copied as they are.
   */
  private ApiImpalaQueryAttribute newImpalaQueryAttribute(AvroFilterMetadata filter) {
    Preconditions.checkNotNull(filter);
    return new ApiImpalaQueryAttribute(filter.getName(),
                                       filter.getFilterType().toString(),
                                       filter.getDisplayName(),
                                       filter.getSupportsHistograms(),
                                       filter.getDescription());
  }

  private ApiYarnApplicationAttribute newYarnApplicationAttribute(AvroFilterMetadata filter) {
    Preconditions.checkNotNull(filter);
    return new ApiYarnApplicationAttribute(filter.getName(),
                                           filter.getFilterType().toString(),
                                           filter.getDisplayName(),
                                           filter.getSupportsHistograms(),
                                           filter.getDescription());
  }

  /**
   * Queries keep their input order. Warnings are passed through unchanged.
   */
  public ApiImpalaQueryResponse newImpalaQueryResponse(List<ImpalaQuery> queries,
      List<String> warnings) {
    List<ApiImpalaQuery> apiQueries = Lists.newArrayList();
    for (ImpalaQuery query : queries) {
      apiQueries.add(newImpalaQuery(query));
    }
    return new ApiImpalaQueryResponse(apiQueries, warnings);
  }

  /**
   * A null metadata list throws NullPointerException. Each filter becomes one attribute.
   */
  public ApiImpalaQueryAttributeList newImpalaQueryAttributeResponse(List<AvroFilterMetadata> metadata) {
    Preconditions.checkNotNull(metadata);
    List<ApiImpalaQueryAttribute> attributes = Lists.newArrayList();
    for (AvroFilterMetadata filter : metadata) {
      attributes.add(newImpalaQueryAttribute(filter));
    }
    return new ApiImpalaQueryAttributeList(attributes);
  }

  public ApiYarnApplicationAttributeList newYarnApplicationAttributeResponse(List<AvroFilterMetadata> metadata) {
    Preconditions.checkNotNull(metadata);
    List<ApiYarnApplicationAttribute> attributes = Lists.newArrayList();
    for (AvroFilterMetadata filter : metadata) {
      attributes.add(newYarnApplicationAttribute(filter));
    }
    return new ApiYarnApplicationAttributeList(attributes);
  }

  /**
   * The policy must be non-null. Retention counts, timing, alerts and the hourly-snapshot hours
   * come straight from the stored policy.
   */
  public ApiSnapshotPolicy newSnapshotPolicy(DbSnapshotPolicy policy, DataView view) {
    Preconditions.checkArgument(policy != null);
    ApiSnapshotPolicy apiPolicy =
        new ApiSnapshotPolicy(policy.getName(), policy.getDescription(),
                              policy.getHourlySnapshots(),
                              policy.getDailySnapshots(),
                              policy.getWeeklySnapshots(),
                              policy.getMonthlySnapshots(),
                              policy.getYearlySnapshots());
    apiPolicy.setMinuteOfHour(policy.getMinuteOfHour());
    apiPolicy.setHourOfDay(policy.getHourOfDay());
    apiPolicy.setDayOfWeek(policy.getDayOfWeek());
    apiPolicy.setDayOfMonth(policy.getDayOfMonth());
    apiPolicy.setMonthOfYear(policy.getMonthOfYear());
    apiPolicy.setAlertOnStart(policy.getAlertOnStart());
    apiPolicy.setAlertOnSuccess(policy.getAlertOnSuccess());
    apiPolicy.setAlertOnFail(policy.getAlertOnFail());
    apiPolicy.setAlertOnAbort(policy.getAlertOnAbort());
    apiPolicy.setHoursForHourlySnapshots(policy.getHoursForHourlySnapshots());
    if (ApiFeature.SNAPSHOT_PAUSE.isAvailable()) {
      apiPolicy.setPaused(policy.getPaused());
    }

    SnapshotPolicyHandler spHandler = SnapshotPolicyHandler.getHandler(policy.getService());
    // The stored JSON list of entities is parsed by the service's snapshot handler into the
    // policy. Failures are logged with the JSON and rethrown.
    try {
      spHandler.deserializeApiServiceArgs(policy.getEntitiesToSnapshot(), apiPolicy);
    } catch (RuntimeException re) {
      String fmt =
          "Error creating service specific api arguments from policy JSON data: \n%s";
      LOG.error(String.format(fmt, policy.getEntitiesToSnapshot()), re);
      throw re;
    }

    if (view != DataView.EXPORT &&
        view != DataView.EXPORT_REDACTED) {
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      // The query is limited to one command, which getOnlyElement needs, and it returns null when
      // there are none.
      DbCommand cmd = Iterables.getOnlyElement(em.findCommandsBySchedule(
          policy.getSchedule(), 0, 1), null);
      if (cmd != null) {
        ApiSnapshotCommand latestCommand = newSnapshotCommand(cmd, DataView.SUMMARY);
        apiPolicy.setLastCommand(latestCommand);
        // If the latest command finished successfully it is also the last successful one.
        // Otherwise a second query filtered by success finds it.
        if (!latestCommand.isActive() && latestCommand.getSuccess()) {
          apiPolicy.setLastSuccessfulCommand(latestCommand);
        } else {
          cmd = Iterables.getOnlyElement(em.findCommandsByScheduleBySuccess(
              policy.getSchedule(), true, 0, 1), null);
          if (cmd != null) {
            apiPolicy.setLastSuccessfulCommand(newSnapshotCommand(cmd, DataView.SUMMARY));
          }
        }
      }
    }

    return apiPolicy;
  }

  /**
   * Each policy is built at the same view, so each non-export entry costs up to two command
   * queries.
   */
  public ApiSnapshotPolicyList newSnapshotPolicyList(List<DbSnapshotPolicy> policies, DataView view) {
    ApiSnapshotPolicyList apiPolicies = new ApiSnapshotPolicyList();
    for (DbSnapshotPolicy s : policies) {
      apiPolicies.add(newSnapshotPolicy(s, view));
    }
    return apiPolicies;
  }

  /**
   * The result is read only from an existing result file. Unlike replication commands, a parse
   * failure is logged and rethrown.
   */
  public ApiSnapshotCommand newSnapshotCommand(DbCommand cmd, DataView view) {
    ApiSnapshotCommand apiCmd = new ApiSnapshotCommand();
    fillInCommand(cmd, apiCmd, null, view);
    if (! StringUtils.isEmpty(cmd.getResultDataPath())) {
      File resultFile = new File(cmd.getResultDataPath());
      if (resultFile.isFile()) {
        SnapshotPolicyHandler spHandler = SnapshotPolicyHandler.getHandler(cmd.getService());
        try {
          spHandler.createCmdResult(resultFile, apiCmd, view);
        } catch (RuntimeException re) {
          String msg =
              String.format("Error creating snapshot command result from file %s.",
              cmd.getResultDataPath());
          LOG.error(msg, re);
          throw re;
        }
      }
    }

    return apiCmd;
  }

  /**
   * Commands keep their input order. A failure on any one aborts the list.
   */
  public ApiSnapshotCommandList newSnapshotCommandList(List<DbCommand> commands,
      DataView view) {
    ApiSnapshotCommandList list = new ApiSnapshotCommandList();
    for (DbCommand command: commands) {
      list.add(newSnapshotCommand(command, view));
    }
    return list;
  }

  public ApiHdfsFile newHdfsFile(FileStatus file) {
    Preconditions.checkNotNull(file);
    // Only the path part of the URI is kept, so scheme and authority are dropped.
    ApiHdfsFile f = new ApiHdfsFile(file.getPath().toUri().getPath());
    f.setLength(file.getLen());
    f.setDir(file.isDir());
    f.setReplication(file.getReplication());
    f.setBlockSize(file.getBlockSize());
    f.setModificationTime(new Date(file.getModificationTime()));
    f.setAccessTime(new Date(file.getAccessTime()));
    // Permissions are sent as their short form. Times are used as epoch milliseconds.
    f.setPermission(file.getPermission().toShort());
    f.setOwner(file.getOwner());
    f.setGroup(file.getGroup());
    return f;
  }

  public ApiHdfsSnapshot newHdfsSnapshot(HdfsSnapshotDescriptor snapshot) {
    // A null descriptor throws NullPointerException. The creation time is used as epoch
    // milliseconds.
    Preconditions.checkNotNull(snapshot);
    ApiHdfsSnapshot s = new ApiHdfsSnapshot(snapshot.getPath(), snapshot.getName(),
        snapshot.getSnapshotPath(), new Date(snapshot.getCreationTime()));
    return s;
  }

  /**
   * Map a SnapshottableDirectoryStatus to API.
   */
  public ApiHdfsSnapshottableDirectoryStatus newHdfsSnapshottableDirectoryStatus(
      SnapshottableDirectoryStatus dir) {
    // Keeps only the path part of the directory URI. The nested status goes through newHdfsFile,
    // which rejects null.
    ApiHdfsSnapshottableDirectoryStatus ret = new ApiHdfsSnapshottableDirectoryStatus(
        dir.getFullPath().toUri().getPath());
    ret.setSnapshotNumber(dir.getSnapshotNumber());
    ret.setSnapshotQuota(dir.getSnapshotQuota());
    ret.setParentFullPath(dir.getParentFullPath());
    ret.setDirStatus(newHdfsFile(dir.getDirStatus()));
    return ret;
  }

  /**
   * Map YarnApplication to API.
   */
  public ApiYarnApplication newYarnApplication(YarnApplication app) {
    Preconditions.checkNotNull(app);
    // The API version is read once. Resource usage fields appear from version 12 and maximum
    // container memory from version 16; older clients get null for each.
    ApiMr2AppInformation mr2Information = new ApiMr2AppInformation(app.getJobState());
    int apiVersion = ApiVersionContext.getVersion();
    return new ApiYarnApplication(
        app.getId(),
        app.getName(),
        new Date(app.getStartTime().getMillis()),
        app.getEndTime() == null ? null : new Date(app.getEndTime().getMillis()),
        app.getUser(),
        app.getPool(),
        app.getState(),
        app.getProgress(),
        mr2Information,
        app.getSyntheticAttributes(),
        (apiVersion >= 12) ? app.getApplicationTags() : null,
        (apiVersion >= 12) ? app.getAllocatedMemorySeconds() : null,
        (apiVersion >= 12) ? app.getAllocatedVcoreSeconds() : null,
        (apiVersion >= 12) ? app.getAllocatedMB() : null,
        (apiVersion >= 12) ? app.getAllocatedVCores() : null,
        (apiVersion >= 12) ? app.getRunningContainers() : null,
        (apiVersion >= 12) ? app.getContainerUsedMemorySeconds() : null,
        (apiVersion >= 16) ? app.getContainerUsedMemoryMax() : null,
        (apiVersion >= 12) ? app.getContainerUsedCpuSeconds() : null,
        (apiVersion >= 12) ? app.getContainerUsedVcoreSeconds() : null,
        (apiVersion >= 12) ? app.getContainerAllocatedMemorySeconds() : null,
        (apiVersion >= 12) ? app.getContainerAllocatedVcoreSeconds() : null
    );
  }


  /**
   * Both lists must be non-null. Applications keep their input order.
   */
  public ApiYarnApplicationResponse newYarnApplicationResponse(List<YarnApplication> apps,
      List<String> warnings) {
    Preconditions.checkNotNull(apps);
    Preconditions.checkNotNull(warnings);
    List<ApiYarnApplication> apiApps = Lists.newArrayList();
    for (YarnApplication app : apps) {
      apiApps.add(newYarnApplication(app));
    }

    return new ApiYarnApplicationResponse(apiApps, warnings);
  }

  /**
   * Only each handler's service type string is listed, in iteration order.
   */
  public ApiServiceTypeList newServiceTypeList(Collection<ServiceHandler> handlers) {
    ApiServiceTypeList list = new ApiServiceTypeList();
    for (ServiceHandler handler : handlers) {
      list.add(handler.getServiceType());
    }
    return list;
  }

  public static ApiMetricSchema newMetricSchema(MetricInfo metric) {
    // Build map of versions to their names
    Map<Long, String> versionNames = Maps.newHashMap();
    for (Map.Entry<String, Long> entry : CdhVersionUtils.VERSIONS.entrySet())
      versionNames.put(entry.getValue(), entry.getKey());

    // Convert metric aliases to a List
    ImmutableSet<String> aliases = metric.getAliases();
    ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> sources = metric.getVersionedMetricSources();
    // Aliases are copied into a list, and sources are converted per entity type. Either stays null
    // when the metric has none.
    ApiMetricSchema schema = new ApiMetricSchema(metric.getNameForUserFacingReadPath(), I18n
        .t(metric.getNameI18NDetails()), I18n.t(metric.getDescI18nDetails()), metric.isCounter(),
        metric.getNumerator(), metric.getDenominatorForUserFacingRead(),
        aliases == null ? null : Lists.newArrayList(aliases),
        sources == null ? null : newMetricSources(sources));
    return schema;
  }

  /**
   * Maps each entity type name to the release ranges where the metric exists. Each range is
   * clipped to the disjoint parts covered by the current schema.
   */
  private static Map<String, List<String>> newMetricSources(
      ImmutableMap<TimeSeriesEntityType, ReleaseRangeMap<String>> sources) {
    Preconditions.checkNotNull(sources);

    Map<String, List<String>> result = Maps.newHashMap();
    for (Map.Entry<TimeSeriesEntityType, ReleaseRangeMap<String>> entry : sources.entrySet()) {
      List<String> versions = Lists.newArrayList();
      ReleaseRangeMap<String> rangeMap = entry.getValue();
      for (Range<Release> range : rangeMap.asMapOfRanges().keySet()) {
        // Add only the version ranges covered by the current schema.
        MetricSchema.getCurrentSchema().getDisjointRangesCovered(entry.getKey(), range)
            .forEach((disjointRange) -> {
          versions.add(disjointRange.toString());
        });
      }
      result.put(entry.getKey().toString(), versions);
    }

    return result;
  }

  /**
   * The attribute's identifier is its toString form. The display name, case sensitivity and
   * description come from the attribute.
   */
  public static ApiTimeSeriesEntityAttribute newMetricEntityAttribute(TimeSeriesAttribute timeSeriesAttribute) {

    ApiTimeSeriesEntityAttribute apiAttr  = new ApiTimeSeriesEntityAttribute();

    apiAttr.setName(timeSeriesAttribute.toString());
    apiAttr.setDisplayName(timeSeriesAttribute.getDisplayName());
    apiAttr.setIsValueCaseSensitive(timeSeriesAttribute.isValueCaseSensitive());
    apiAttr.setDescription(timeSeriesAttribute.getDescription());

    return apiAttr;
  }

  /**
   * Related attributes, parent types and name components are sent as their toString names.
   */
  public static ApiTimeSeriesEntityType newMetricEntityType(TimeSeriesEntityType type) {
    Preconditions.checkNotNull(type);

    ApiTimeSeriesEntityType apiType = new ApiTimeSeriesEntityType();

    apiType.setName(type.toString());
    apiType.setCategory(type.getCategory());
    apiType.setDisplayName(type.getDisplayName());
    apiType.setDescription(type.getDescription());
    apiType.setEntityDisplayNameFormat(type.getEntityDisplayNameFormat());
    apiType.setNameForCrossEntityAggregateMetrics(type.getNameForAggregateMetrics());
    apiType.setEntityNameFormat(convertNameComponentsToNames(type.getNameFormat()));
    apiType.setImmutableAttributeNames(convertEntityAttributesToNames(type.getImmutableAttributes()));
    apiType.setMutableAttributeNames(convertEntityAttributesToNames(type.getMutableAttributes()));
    apiType.setParentMetricEntityTypeNames(convertEntityTypesToNames(type.getParents()));

    return apiType;
  }

  private static List<String> convertEntityAttributesToNames(Set<TimeSeriesAttribute> attributes) {
    List<String> ret = Lists.newArrayList();
    for (TimeSeriesAttribute attribute : attributes) {
      ret.add(attribute.toString());
    }
    return ret;
  }

  private static List<String> convertEntityTypesToNames(Set<TimeSeriesEntityType> types) {
    List<String> ret = Lists.newArrayList();
    for (TimeSeriesEntityType type : types) {
      ret.add(type.toString());
    }
    return ret;
  }

  /**
   * A null component list yields an empty list, so entity types without a name format still
   * convert.
   */
  private static List<String> convertNameComponentsToNames(List<TimeSeriesEntityType.NameComponent> nameComponents) {
    List<String> ret = Lists.newArrayList();
    if (nameComponents == null) {
      return ret;
    }

    for (TimeSeriesEntityType.NameComponent nameComponent : nameComponents) {
      ret.add(nameComponent.getAttribute().toString());
    }

    return ret;
  }

  /**
   * Defaults to the SUMMARY view for each base service.
   */
  public ApiDataContext newApiDataContext(DbDataContext dbDataContext,
      Function<DbService, ServiceStatus> serviceStatusProvider,
      Function<DbService, AvroHealthReport> healthReportProvider) {
    return newApiDataContext(dbDataContext,
        serviceStatusProvider, healthReportProvider, DataView.SUMMARY);
  }

  public ApiDataContext newApiDataContext(DbDataContext dbDataContext,
      Function<DbService, ServiceStatus> serviceStatusProvider,
      Function<DbService, AvroHealthReport> healthReportProvider,
      DataView dataView) {
    ApiDataContext apiDataContext = new ApiDataContext();

    apiDataContext.setName(dbDataContext.getName());
    apiDataContext.setDisplayName(dbDataContext.getDisplayName());
    apiDataContext.setCreatedTime(dbDataContext.getCreatedInstant().toDate());
    apiDataContext.setLastModifiedTime(dbDataContext.getLastModifiedInstant().toDate());

    Set<DbService> baseServices = dbDataContext.getBaseServices();
    // An empty or null base service set sends null services rather than an empty list.
    if (CollectionUtils.isEmpty(baseServices)) {
      apiDataContext.setServices(null);
    } else {
      apiDataContext.setServices(baseServices.stream().map(
          s -> newServiceRef(s)).collect(Collectors.toList()));
    }

    // Staleness starts at null, the identity for MAX_STALENESS, so the result is the worst
    // staleness among the services, or null if none report it.
    ApiConfigStalenessStatus configStalenessStatus = null;
    ApiConfigStalenessStatus clientConfigStalenessStatus = null;
    // Health starts at NOT_AVAILABLE (weight 0). For example, services GOOD and CONCERNING give
    // CONCERNING, and no statuses at all leave NOT_AVAILABLE.
    ApiHealthSummary healthSummary = ApiHealthSummary.NOT_AVAILABLE;
    List<ApiService> servicesDetails = Lists.newArrayList();
    apiDataContext.setServicesDetails(servicesDetails);

    apiDataContext.setNameservice(dbDataContext.getNameservice());

    for (DbService dbService : baseServices) {
      ServiceStatus status = serviceStatusProvider.apply(dbService);
      // Each base service is built with its own status and report, which the two provider
      // functions supply per service.
      ApiService apiService = newService(dbService, status, healthReportProvider.apply(dbService), dataView);
      servicesDetails.add(apiService);

      configStalenessStatus = MAX_STALENESS.apply(configStalenessStatus,
          apiService.getConfigStalenessStatus());
      clientConfigStalenessStatus = MAX_STALENESS.apply(clientConfigStalenessStatus,
          apiService.getClientConfigStalenessStatus());

      // Only services with a status take part in the health max. Services without one do not lower
      // or raise it.
      if (status != null) {
        healthSummary = MAX_HEALTH.apply(healthSummary,
            newHealthSummary(status.getServiceHealthSummary()));
      }
    }

    apiDataContext.setConfigStalenessStatus(configStalenessStatus);
    apiDataContext.setClientConfigStalenessStatus(clientConfigStalenessStatus);
    apiDataContext.setHealthSummary(healthSummary);

    // Each base cluster adds one entry: the product name mapped to its major.minor version.
    apiDataContext.setAllowedClusterVersions(
        dbDataContext.getBaseClusters().stream().map(c -> new ApiMapEntry(c.getCdhVersion().getProduct(),
            c.getCdhVersion().majorMinor())).collect(Collectors.toList()));

    return apiDataContext;
  }

  /**
   * A public, mutable static map filled once when the class loads. Each supplier resolves names
   * and ids through the current thread's CmfEntityManager and throws IllegalArgumentException when
   * the entity is not found.
   */
  public static Map<ApiEntityType, EntityInfoSupplier> ENTITY_INFO_MAP = new HashMap<ApiEntityType, EntityInfoSupplier>();
  static {
    ENTITY_INFO_MAP.put(ApiEntityType.CLUSTER, new EntityInfoSupplier() {
      @Override
      public String supplyName(Long id) {
        DbCluster cluster =
            CmfEntityManager.currentCmfEntityManager().findCluster(id);
        Preconditions.checkArgument(cluster != null, "Invalid cluster provided");
        return cluster.getName();
      }
      @Override
      public Long supplyId(String name) {
        DbCluster cluster =
            CmfEntityManager.currentCmfEntityManager().findClusterByName(name);
        Preconditions.checkArgument(cluster != null, "Invalid cluster provided " + name);
        return cluster.getId();
      }
    });

    ENTITY_INFO_MAP.put(ApiEntityType.SERVICE, new EntityInfoSupplier() {
      @Override
      public String supplyName(Long id) {
        DbService service =
            CmfEntityManager.currentCmfEntityManager().findService(id);
        Preconditions.checkArgument(service != null, "Invalid service provided");
        return service.getName();
      }
      @Override
      public Long supplyId(String name) {
        DbService service =
            CmfEntityManager.currentCmfEntityManager().findServiceByName(name);
        Preconditions.checkArgument(service != null, "Invalid service provided " + name);
        return service.getId();
      }
    });

    ENTITY_INFO_MAP.put(ApiEntityType.ROLE, new EntityInfoSupplier() {
      @Override
      public String supplyName(Long id) {
        DbRole role =
            CmfEntityManager.currentCmfEntityManager().findRole(id);
        Preconditions.checkArgument(role != null, "Invalid role provided");
        return role.getName();
      }

      @Override
      public Long supplyId(String name) {
        DbRole role =
            CmfEntityManager.currentCmfEntityManager().findRoleByName(name);
        Preconditions.checkArgument(role != null, "Invalid role provided " + name);
        return role.getId();
      }
    });

    ENTITY_INFO_MAP.put(ApiEntityType.HOST, new EntityInfoSupplier() {
      @Override
      public String supplyName(Long id) {
        DbHost host =
            CmfEntityManager.currentCmfEntityManager().findHost(id);
        Preconditions.checkArgument(host != null, "Invalid host provided");
        return host.getName();
      }
      @Override
      public Long supplyId(String name) {
        DbHost host =
            CmfEntityManager.currentCmfEntityManager().findHostByHostName(name);
        Preconditions.checkArgument(host != null, "Invalid host provided " + name);
        return host.getId();
      }
    });
  }

  /**
   * Converts between an entity's database id and its name, for one entity type.
   */
  public interface EntityInfoSupplier {
    public abstract String supplyName(Long param);
    public abstract Long supplyId(String param);
  }

  public Long fetchEntityIdFromName(String entityName, int entityType) {
    // entityType is an ordinal of ApiEntityType. An out-of-range value throws
    // ArrayIndexOutOfBoundsException, and a type without a supplier throws NullPointerException.
    ApiEntityType type = ApiEntityType.values()[entityType];
    return ENTITY_INFO_MAP.get(type).supplyId(entityName);
  }

  public ApiCmServer newCmServer(DbCmServer entity) {
    // Created and last-updated instants are converted to Date. Both must be non-null.
    return new ApiCmServer(entity.getCmServerId(), entity.getName(),
        entity.getIpAddress(), entity.getCreatedInstant().toDate(),
        entity.getLastUpdatedInstant().toDate());
  }

  /**
   * Copies namespace, DNS suffix, repository, type, version, manifest and values YAML as they are.
   */
  public ApiControlPlane newApiControlPlane(DbControlPlane controlPlane) {
    ApiControlPlane cp = new ApiControlPlane();
    cp.setNamespace(controlPlane.getNamespace());
    cp.setDnsSuffix(controlPlane.getDnsSuffix());
    cp.setUuid(controlPlane.getUuid());
    cp.setRemoteRepoUrl(controlPlane.getRemoteRepoUrl());
    cp.setKubernetesType(controlPlane.getK8Type());
    cp.setVersion(controlPlane.getVersion());
    cp.setManifest(controlPlane.getManifest());
    cp.setValuesYaml(controlPlane.getValuesYaml());
    return cp;
  }

  /**
   * Control planes keep their input order.
   */
  public ApiControlPlaneList newApiControlPlaneList(List<DbControlPlane> controlPlanes) {
    List<ApiControlPlane> apiControlPlanes = Lists.newArrayList();
    for (DbControlPlane controlPlane : controlPlanes) {
      apiControlPlanes.add(newApiControlPlane(controlPlane));
    }
    return new ApiControlPlaneList(apiControlPlanes);
  }
}
