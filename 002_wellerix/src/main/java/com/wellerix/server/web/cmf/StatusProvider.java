package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.protocol.firehose.nozzle.TimeoutNozzleIPC;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.ClusterStatus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.NameServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceNotRunningException;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroClusterStatus;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.firehose.nozzle.AvroNameServiceStatusV2;
import com.wellerix.cmon.firehose.nozzle.Subject;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusRequest;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResponse;
import com.wellerix.cmon.firehose.nozzle.SubjectStatusResult;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.MoreExecutors;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accessor to find the status of a managed subject (host, role,
 * service, nameservice, or cluster) at a given instant.
 */
public class StatusProvider {
  private static final Logger LOG = LoggerFactory
      .getLogger(StatusProvider.class);
  /**
   * Nozzle failures are expected to repeat on every status poll, so warnings are throttled to at
   * most one per 30 minutes.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  private final MgmtServiceLocator mgmtServiceLocator;
  private final ExecutorService executor;

  /**
   * A successful answer with no subjects, returned when a nozzle exists but was given nothing to
   * look up. Its schema version must equal the only version safeGetResponse accepts (9), or it
   * would be treated as an error.
   */
  private static final SubjectStatusResponse EMPTY_NOZZLE_RESPONSE = SubjectStatusResponse
      .newBuilder().setSubjectsStatus(Collections.<String, SubjectStatusResult>emptyMap())
      .setSubjectRecordSchemaVersion(9L)
      .build();

  /**
   * Histograms are static, so figures from every StatusProvider instance in the process are
   * pooled.
   */
  private static final Histogram getStatusHistogram = Metrics.newHistogram(
      StatusProvider.class, "getStatus", true);
  private static final Histogram smonStatusRequestHistogram = Metrics.newHistogram(
      StatusProvider.class, "smonStatusRequest", true);
  private static final Histogram hmonStatusRequestHistogram = Metrics.newHistogram(
      StatusProvider.class, "hmonStatusRequest", true);
  private static final Histogram smonReportRequestHistogram = Metrics.newHistogram(
      StatusProvider.class, "smonReportRequest", true);
  private static final Histogram hmonReportRequestHistogram = Metrics.newHistogram(
      StatusProvider.class, "hmonReportRequest", true);

  /**
   * Create a new StatusProvider object using the given ServiceDataProvider.
   * 
   * @param sdp The service data provider used by this class to locate service
   *          handlers and access the database. Cannot be null.
   */
  public static StatusProvider newStatusProvider(ServiceDataProvider sdp) {
    Preconditions.checkNotNull(sdp);

    EntityManagerFactory entityManagerFactory = sdp.getEntityManagerFactory();
    ServiceHandlerRegistry serviceHandlerRegistry = sdp.getServiceHandlerRegistry();
    MgmtServiceLocator mgmtServiceLocator = new MgmtServiceLocator(
        entityManagerFactory, serviceHandlerRegistry);

    return new StatusProvider(mgmtServiceLocator, sdp.getFirehoseRequestService()
        .getExecutorService());
  }

  /**
   * Create a new StatusProvider object using the given MgmtServiceLocator. Uses
   * a direct executor for fetching all information.
   * 
   * @param mgmtServiceLocator The manager service locator object used to
   *          contact Nozzles. Cannot be null.
   */
  public StatusProvider(MgmtServiceLocator mgmtServiceLocator) {
    // With a direct executor each nozzle call runs on the caller's thread during construction of
    // its future, so the four fetches in getStatus run one after another instead of in parallel.
    this(mgmtServiceLocator, MoreExecutors.newDirectExecutorService());
  }

  /**
   * Create a new StatusProvider object using the given MgmtServiceLocator and
   * an executor used to fan out status gathering.
   * 
   * @param mgmtServiceLocator The manager service locator object used to
   *          contact Nozzles. Cannot be null.
   * @param executor The executor used for status gathering. Cannot be null.
   */
  public StatusProvider(MgmtServiceLocator mgmtServiceLocator,
      ExecutorService executor) {
    Preconditions.checkNotNull(mgmtServiceLocator);
    Preconditions.checkNotNull(executor);

    this.mgmtServiceLocator = mgmtServiceLocator;
    this.executor = executor;
  }

  /**
   * Represents a name service, which has a unique (service-instanceName, name)
   * key.
   */
  public static class NameService {
    final DbService service;
    final String nameservice;

    /**
     * Create a name service with the given service and name.
     * 
     * @param service the service for which the nameservice is defined. Cannot
     *          be null.
     * @param nameservice the name of the nameservice. Cannot be null.
     */
    public NameService(DbService service, String nameservice) {
      Preconditions.checkNotNull(service);
      Preconditions.checkNotNull(nameservice);

      this.service = service;
      this.nameservice = nameservice;
    }

    @Override
    public int hashCode() {
      // Used as a map key in Request sets and Response maps; equality is by the owning service and
      // the nameservice name together.
      return Objects.hashCode(service, nameservice);
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof NameService)) {
        return false;
      }
      NameService other = (NameService) obj;
      return (Objects.equal(other.service, service) && (Objects.equal(
          other.nameservice, nameservice)));
    }
  }

  /** Represents a request to the StatusProvider. */
  public static class Request {
    public final ImmutableSet<DbHost> hosts;
    public final ImmutableSet<DbRole> roles;
    public final ImmutableSet<DbService> services;
    public final ImmutableSet<NameService> nameservices;
    public final ImmutableSet<DbCluster> clusters;
    public final boolean includeHealthReports;

    /**
     * A Request to get status. This class is immutable. Use the Builder to
     * create non-empty requests.
     */
    public Request(ImmutableSet<DbHost> hosts, ImmutableSet<DbRole> roles,
        ImmutableSet<DbService> services, ImmutableSet<NameService> nameservices,
        ImmutableSet<DbCluster> clusters, boolean includeHealthReports) {
      Preconditions.checkNotNull(hosts);
      Preconditions.checkNotNull(roles);
      Preconditions.checkNotNull(services);
      Preconditions.checkNotNull(nameservices);
      Preconditions.checkNotNull(clusters);
      this.hosts = hosts;
      this.roles = roles;
      this.services = services;
      this.nameservices = nameservices;
      this.clusters = clusters;
      this.includeHealthReports = includeHealthReports;
    }

    /**
     * Convenience builder for Request. Example usage:
     * 
     * Request request = (new Request.Builder()) .addRole(role1)
     * .addRole(role2) .addHost(host) .build();
     */
    public static class Builder {
      public final ImmutableSet.Builder<DbHost> hosts = ImmutableSet.builder();
      public final ImmutableSet.Builder<DbRole> roles = ImmutableSet.builder();
      public final ImmutableSet.Builder<DbService> services = ImmutableSet.builder();
      public final ImmutableSet.Builder<NameService> nameservices = ImmutableSet
          .builder();
      public final ImmutableSet.Builder<DbCluster> clusters = ImmutableSet.builder();
      public boolean includeHealthReports = false;

      public Builder addRole(DbRole role) {
        // ImmutableSet.Builder drops duplicates, so adding the same subject twice yields a single
        // entry and a single status.
        roles.add(role);
        return this;
      }

      public Builder addRoles(Collection<DbRole> roles) {
        this.roles.addAll(roles);
        return this;
      }

      public Builder addHost(DbHost host) {
        hosts.add(host);
        return this;
      }

      public Builder addHosts(Collection<DbHost> hosts) {
        this.hosts.addAll(hosts);
        return this;
      }

      public Builder addService(DbService service) {
        services.add(service);
        return this;
      }

      public Builder addServices(Collection<DbService> services) {
        this.services.addAll(services);
        return this;
      }

      public Builder addNameService(StatusProvider.NameService nameservice) {
        nameservices.add(nameservice);
        return this;
      }

      public Builder addNameServices(Collection<StatusProvider.NameService> nameservices) {
        this.nameservices.addAll(nameservices);
        return this;
      }

      public Builder addCluster(DbCluster cluster) {
        clusters.add(cluster);
        return this;
      }

      public Builder addClusters(Collection<DbCluster> clusters) {
        this.clusters.addAll(clusters);
        return this;
      }

      public Builder setIncludeHealthReports(boolean includeHealthReports) {
        this.includeHealthReports = includeHealthReports;
        return this;
      }

      /**
       * The Builder is not reset by build(), so further adds to the same Builder also carry over
       * into the next Request it builds.
       */
      public Request build() {
        return new Request(hosts.build(), roles.build(), services.build(),
            nameservices.build(), clusters.build(), includeHealthReports);
      }
    }
  }

  /**
   * A response from the StatusProvider. This will contain a map from every
   * subject specified in the {@code Request} to its status. Even if an error
   * prevented the status from being fetched, this will be returned in the
   * response.
   */
  public static class Response {

    private boolean smonFailed;
    private boolean hmonFailed;

    /**
     * Create the response from a request and the status. This is package
     * private -- general users should call StatusProvider#getStatus to get a
     * status response.
     * @param request The request used to generate the response.
     * @param status A map from each entity to its status.
     */
    Response(ServiceHandlerRegistry registry, Request request,
        Map<SubjectRecordId, AbstractSubjectStatus> status,
        Map<Object, AvroHealthReport> reports, boolean currentMode, boolean smonFailed,
        boolean hmonFailed) {
      Preconditions.checkNotNull(registry);
      Preconditions.checkNotNull(request);
      Preconditions.checkNotNull(status);
      Preconditions.checkNotNull(reports);
      this.smonFailed = smonFailed;
      this.hmonFailed = hmonFailed;

      // The hosts map is insertion-ordered, so getHosts iterates in request order; the other maps
      // are unordered.
      for (DbHost host : request.hosts) {
        // A host whose status is absent gets null here; updateStatusFromSCM, called last, replaces
        // every null with an unknown status, so it must stay the final step.
        hosts.put(host, (HostStatus) status.get(getSubjectRecordId(host)));
        if (reports.containsKey(host)) {
            hostReports.put(host, reports.get(host));
        }

      }
      for (DbRole role : request.roles) {
        SubjectRecordId id = getSubjectRecordId(role);
        // Roles with no subject record id are not put in yet; updateStatusFromSCM always adds an
        // unknown status for them afterwards.
        if (id != null) {
          roles.put(role, (RoleStatus) status.get(getSubjectRecordId(role)));
        }
        if (reports.containsKey(role)) {
            roleReports.put(role, reports.get(role));
        }
      }
      for (DbService service : request.services) {
        SubjectRecordId id = getSubjectRecordId(service);
        if (id != null) {
          services.put(service,
              (ServiceStatus) status.get(getSubjectRecordId(service)));
        }
        if (reports.containsKey(service)) {
            serviceReports.put(service, reports.get(service));
        }
      }
      for (NameService nameservice : request.nameservices) {
        nameservices.put(nameservice, (NameServiceStatus) status
            .get(getSubjectRecordId(nameservice)));
        // Unlike the other kinds, nameservices always get a report entry, which is null when no
        // report was fetched, so getNameserviceReports can hold null values.
        nameserviceReports.put(nameservice, reports.get(nameservice));
      }
      // Cluster reports are never requested, so clusters only get a status.
      for (DbCluster cluster : request.clusters) {
        clusters.put(cluster, (ClusterStatus) status.get(getSubjectRecordId(cluster)));
      }

      // Must run after the maps are filled from the nozzle data. It both fills every missing entry
      // and overlays live database state, which would otherwise be lost.
      updateStatusFromSCM(registry, request, currentMode);
    }

    /**
     * Update SCM status fields in statuses in local maps from up to date
     * database information.
     */
    private void updateStatusFromSCM(ServiceHandlerRegistry registry, Request request,
        boolean currentMode) {
      for (DbHost host : request.hosts) {
        HostStatus hostStatus = hosts.get(host);
        if (hostStatus == null) {
          hostStatus = HostStatus.createUnknownHostStatus();
          hosts.put(host, hostStatus);
        }
        // Maintenance and commission state come from the database as it is now, so they are only
        // applied when observing the present; replayed statuses keep what the nozzle recorded.
        if (currentMode) {
          hostStatus.setInActualMaintenanceMode(host.checkMaintenanceMode().isOn());
          hostStatus.setInEffectiveMaintenanceMode(host.checkMaintenanceMode()
              .isEffectivelyOn());
          hostStatus.setCommissionState(host.getCommissionState());
        }
      }

      for (DbRole role : request.roles) {
        RoleStatus roleStatus = roles.get(role);
        if (roleStatus == null) {
          roleStatus = StatusProvider.createUnknownStatus(role);
          roles.put(role, roleStatus);
        }
        // Non-monitored roles have no nozzle-computed health, so it is taken from the role handler
        // in current mode and marked unavailable in replay mode.
        boolean monitored = SubjectType.safeIsMonitoredRoleType(role.getService()
            .getServiceType(), role.getRoleType());

        if (currentMode) {
          roleStatus.setInActualMaintenanceMode(role.checkMaintenanceMode().isOn());
          roleStatus.setInEffectiveMaintenanceMode(role.checkMaintenanceMode()
              .isEffectivelyOn());
          roleStatus.setCommissionState(role.getCommissionState());
          roleStatus.setScmRoleState(role.getConfiguredStatusEnum());
          roleStatus.setProcessState(role.getProcessState());
          roleStatus.setConfigStalenessStatus(role.getConfigStalenessStatus());
          if (!monitored) {
            ServiceHandler handler = registry.get(role.getService());
            // Only reached in current mode, since the handler reports present health and has
            // nothing to say about a past instant.
            Enums.ScmHealth health = handler.getRoleHandler(role.getRoleType()).getHealth(role);
            roleStatus.setRoleHealthSummary(Summary.safeFromScmHealth(health));
          }
        } else {
          // Non-current health is not available for non-monitored roles
          if (!monitored) {
            roleStatus.setRoleHealthSummary(Summary.HISTORY_NOT_AVAIL);
          }
        }
      }

      for (DbService service : request.services) {
        ServiceStatus serviceStatus = services.get(service);
        if (serviceStatus == null) {
          serviceStatus = StatusProvider.createUnknownStatus(service);
          services.put(service, serviceStatus);
        }
        // Non-current health is not available for non-monitored services
        boolean monitored = SubjectType.safeIsMonitoredServiceType(service
            .getServiceType());

        if (currentMode) {
          updateServiceStatusFromSCM(registry, service, serviceStatus);
          if (!monitored) {
            ServiceHandler handler = registry.get(service);
            Enums.ScmHealth health = handler.getHealth(service);
            serviceStatus.setServiceHealthSummary(Summary.safeFromScmHealth(health));
          }
        } else {
          if (!monitored) {
            serviceStatus.setServiceHealthSummary(Summary.HISTORY_NOT_AVAIL);
          }
        }
      }

      for (NameService nameservice : request.nameservices) {
        NameServiceStatus nameServiceStatus = nameservices.get(nameservice);
        if (nameServiceStatus == null) {
          nameServiceStatus = NameServiceStatus.createUnknownNameServiceStatus();
          nameservices.put(nameservice, nameServiceStatus);
        }
        // NameServiceStatus embeds the HDFS service status, which is updated
        // from SCM as well.
        if (currentMode) {
          // Only the embedded HDFS service status is overlaid; the nameservice's own health stays
          // as the nozzle gave it.
          updateServiceStatusFromSCM(registry, nameservice.service,
              nameServiceStatus.getHdfsStatus());
        }
      }

      for (DbCluster cluster : request.clusters) {
        ClusterStatus clusterStatus = clusters.get(cluster);
        if (clusterStatus == null) {
          clusterStatus = ClusterStatus.createUnknownClusterStatus();
          clusters.put(cluster, clusterStatus);
        }
        if (currentMode) {
          clusterStatus.setInActualMaintenanceMode(cluster.checkMaintenanceMode()
              .isOn());
          clusterStatus.setInEffectiveMaintenanceMode(cluster.checkMaintenanceMode()
              .isEffectivelyOn());
        }
      }
    }

    /**
     * Updates the status object for a given service taking information from the
     * database. Also updates the state of the service using the corresponding
     * ServiceHandler.
     * 
     * @param serviceStatus The application status. Cannot be null.
     */
    private void updateServiceStatusFromSCM(ServiceHandlerRegistry registry,
        DbService service, ServiceStatus serviceStatus) {
      Preconditions.checkNotNull(registry);
      Preconditions.checkNotNull(service);
      Preconditions.checkNotNull(serviceStatus);

      serviceStatus
          .setInActualMaintenanceMode(service.checkMaintenanceMode().isOn());
      serviceStatus.setInEffectiveMaintenanceMode(service.checkMaintenanceMode()
          .isEffectivelyOn());
      serviceStatus.setScmServiceState(registry.get(service)
          .computeServiceState(service));
      serviceStatus.setConfigStalenessStatus(service.getConfigStalenessStatus());
    }

    /** A map from hosts to their statuses */
    private final Map<DbHost, HostStatus> hosts = Maps.newLinkedHashMap();

    /** A map from roles to their statuses */
    private final Map<DbRole, RoleStatus> roles = Maps.newHashMap();

    /** A map from services to their statuses */
    private final Map<DbService, ServiceStatus> services = Maps.newHashMap();

    /** A map from nameservices to their statuses */
    private final Map<NameService, NameServiceStatus> nameservices = Maps.newHashMap();

    /** A map from clusters to their statuses */
    private final Map<DbCluster, ClusterStatus> clusters = Maps.newHashMap();

    /** A map from hosts to their health reports */
    private final Map<DbHost, AvroHealthReport> hostReports = Maps.newHashMap();

    /** A map from roles to their health reports */
    private final Map<DbRole, AvroHealthReport> roleReports = Maps.newHashMap();

    /** A map from services to their health reports */
    private final Map<DbService, AvroHealthReport> serviceReports = Maps.newHashMap();

    /** A map from nameservices to their health reports */
    private final Map<NameService, AvroHealthReport> nameserviceReports = Maps
        .newHashMap();

    /**
     * Gets the current status of all the queried hosts. This map contains
     * HostStatus object for every host in the {@code Request}. These should
     * never be null, but in the case of an error, the status objects returned
     * are not guaranteed to be complete. Therefore, if any status object is
     * needed where an interruption may occur, a pessimistic
     * {@code HostStatus#createUnknown...} status will be returned, rather than a
     * null object, or a partially populated HostStatus object.
     * 
     * @return The status for each host. Cannot be null. No value in the map can
     *         be null.
     */
    public Map<DbHost, HostStatus> getHosts() {
      return hosts;
    }

    /**
     * Gets the current status of all the queried roles. This map contains
     * RoleStatus object for every role in the {@code Request}. These should
     * never be null, but in the case of an error, the status objects returned
     * are not guaranteed to be complete. Therefore, if any status object is
     * needed where an interruption may occur, a pessimistic
     * {@code RoleStatus#createUnknown...} status will be returned, rather than a
     * null object, or a partially populated RoleStatus object.
     * 
     * @return The status for each role. Cannot be null. No value in the map can
     *         be null.
     */
    public Map<DbRole, RoleStatus> getRoles() {
      return roles;
    }

    /**
     * Gets the current status of all the queried services. This map contains
     * ServiceStatus object for every service in the {@code Request}. These
     * should never be null, but in the case of an error, the status objects
     * returned are not guaranteed to be complete. Therefore, if any status
     * object is needed where an interruption may occur, a pessimistic
     * {@code ServiceStatus#createUnknown...} status will be returned, rather
     * than a null object, or a partially populated ServiceStatus object.
     * 
     * @return The status for each service. Cannot be null. No value in the map
     *         can be null.
     */
    public Map<DbService, ServiceStatus> getServices() {
      return services;
    }

    /**
     * Gets the current status of all the queried nameservices. This map
     * contains NameServiceStatus object for every nameservice in the
     * {@code Request}. These should never be null, but in the case of an error,
     * the status objects returned are not guaranteed to be complete. Therefore,
     * if any status object is needed where an interruption may occur, a
     * pessimistic {@code NameServiceStatus#createUnknown...} status will be
     * returned, rather than a null object, or a partially populated
     * NameServiceStatus object.
     * 
     * @return The status for each nameservice. Cannot be null. No value in the
     *         map can be null.
     */
    public Map<NameService, NameServiceStatus> getNameservices() {
      return nameservices;
    }

    /**
     * Gets the current status of all the queried clusters. This map contains
     * ClusterStatus object for every cluster in the {@code Request}. These
     * should never be null, but in the case of an error, the status objects
     * returned are not guaranteed to be complete. Therefore, if any status
     * object is needed where an interruption may occur, a pessimistic
     * {@code ClusterStatus#createUnknown...} status will be returned, rather
     * than a null object, or a partially populated ClusterStatus object.
     * 
     * @return The status for each cluster. Cannot be null. No value in the map
     *         can be null.
     */
    public Map<DbCluster, ClusterStatus> getClusters() {
      return clusters;
    }
    
    /**
     * @return The health reports for each host. Can be empty but not null.
     */
    public Map<DbHost, AvroHealthReport> getHostReports() {
        return hostReports;
    }

    /**
     * @return The health reports for each role. Can be empty but not null.
     */
    public Map<DbRole, AvroHealthReport> getRoleReports() {
        return roleReports;
    }

    /**
     * @return The health reports for each service. Can be empty but not null.
     */
    public Map<DbService, AvroHealthReport> getServiceReports() {
        return serviceReports;
    }

    /**
     * @return The health reports for each nameservice. Can be empty but not null.
     */
    public Map<NameService, AvroHealthReport> getNameserviceReports() {
        return nameserviceReports;
    }
    
    /**
     * Check if status and report pollers for smon failed.
     */
    public boolean isSmonFailed() {
      return smonFailed;
    }
    
    /**
     * Check if status and report pollers for hmon failed.
     * @return true if a status or report poller for hmon failed.
     */
    public boolean isHmonFailed() {
      return hmonFailed;
    }
  }

    /**
     * A helper that will send a status request to the nozzle in the scope of a
     * FutureTask. Use {@link #safeGetResponse()} to retrieve the response. That
     * method is guaranteed to always return a status response, even in the case
     * of errors.
     */
    private static class SubjectStatusCustomFuture {

        private Future<SubjectStatusResponse> future;
        private final boolean nozzleExist, currentMode;
        /**
         * Kept so that a failed or skipped fetch can still build a pessimistic entry for every
         * subject of this nozzle type.
         */
        private final Request request;
        private final NozzleType nozzleType;
        private final Instant instant;
        /**
         * Read directly by getStatus after safeGetResponse to set the smon and hmon failure flags.
         * Both stay false when the nozzle is simply absent.
         */
        private boolean errorSubmitTask = false, errorGettingResult = false;


        /**
     * Create a new SubjectStatusCustomFuture object that uses the given
     * executor to get status over the nozzle protocol.
     * 
     * @param executor The executor used to send the status request. Cannot be
     *     null.
     * @param mgmtServiceLocator The management service locator. Cannot be null.
     * @param request A normal getStatus status request. Cannot be null.
     * @param nozzleType The type of nozzle to contact. 
     * @param instant Request status of this time instant
     * @param currentMode whether this is going to be a current user observation
     * or a status log replay, e.g. of an alert.
     * @param histogram record duration of overall nozzle status call
     */
    public SubjectStatusCustomFuture(ExecutorService executor,
        MgmtServiceLocator mgmtServiceLocator, Request request,
        NozzleType nozzleType, Histogram histogram, Instant instant,
        boolean currentMode) {
      Preconditions.checkNotNull(executor);
      Preconditions.checkNotNull(mgmtServiceLocator);
      Preconditions.checkNotNull(request);
      Preconditions.checkNotNull(nozzleType);
      Preconditions.checkNotNull(histogram);
      Preconditions.checkNotNull(instant);

      // Save arguments needed for error case
      this.request = request;
      this.nozzleType = nozzleType;
      this.instant = instant;
      this.currentMode = currentMode;

      // Send the nozzle request in a future
      this.nozzleExist = mgmtServiceLocator.nozzleServerExists(nozzleType);
      SubjectStatusRequest nozzleRequest = buildNozzleStatusRequest(request,
          nozzleType, instant);
      // No future is created when there is nothing to ask or no nozzle server exists;
      // safeGetResponse then answers without blocking. A missing server is not counted as a submit
      // error, but it still yields pessimistic statuses, because nozzleExist is false.
      if (nozzleRequest.getSubjects().isEmpty() || !nozzleExist) {
        future = null;
      } else {
        try {
          Callable<SubjectStatusResponse> callable = getStatusResponseCallable(
              nozzleRequest,
              (TimeoutNozzleIPC) mgmtServiceLocator.getNozzleIPC(nozzleType, true),
              histogram, instant, currentMode);
          future = executor.submit(callable);
        } catch (MgmtServiceNotRunningException mgmtEx) {
          future = null;
          errorSubmitTask = true;
          THROTTLED_LOG.warn("Could not get status from " + nozzleType
              + " because the role is not running");
        } catch (Exception ex) {
          future = null;
          errorSubmitTask = true;
          THROTTLED_LOG
              .warn("Failed to submit task for getting status from " + nozzleType, ex);
        }
      }
    }

    /**
     * Get the subject status response. On FutureTask error it create a no
     * status response for the given nozzle. If the poller is unused, it
     * returns an empty response
     * 
     * @return a static response
     * @throws InterruptedException if the thread is interrupted while waiting
     *   for task completion
     * @throws ExecutionException if a task exception is thrown during execution
     */
    public SubjectStatusResponse safeGetResponse() throws InterruptedException,
        ExecutionException {
      // If missing subjects, return empty list immediately with possible error
      if (future != null) {
        try {
          SubjectStatusResponse response = future.get();
          // Validate the response
          if (response.getSubjectRecordSchemaVersion() == 9L) {
            return response;
          } else {
            THROTTLED_LOG.warn("Unsupported subject record schema version from "
                + nozzleType + ": " + response.getSubjectRecordSchemaVersion());
          }
        } catch (Exception ex) {
          THROTTLED_LOG.warn("Failed to get status from " + nozzleType, ex);
        }
        // Reached only when a future existed and either threw or returned an unsupported schema
        // version; both count as a result error for the smon/hmon failure flags.
        errorGettingResult = true;
      }

      // The empty response is returned only when the nozzle exists and nothing went wrong, which
      // means there were simply no subjects to ask. In every other case each requested subject
      // gets an explicit unknown entry so the caller still sees a status for it.
      if (nozzleExist && !errorSubmitTask && !errorGettingResult) {
        return EMPTY_NOZZLE_RESPONSE;
      }
      // Reached when the nozzle is missing, submission failed, or the result could not be used.
      // With a missing nozzle and no errors, both failure flags stay false even though the
      // statuses are pessimistic.
      return createNoNozzleStatusResponse(request, instant, currentMode, nozzleType);
    }

        /**
         * Build the list of subject status requests for the specified nozzle.
         * 
         * @param request The status request. Cannot be null.
         * @param nozzleType The type of nozzle. Cannot be null
         * @param instant The time for which status is being requested.
         * @return {@code SubjectStatusRequest} for the scoped nozzle. It can
         *   contain no subjects.
         */
        private static SubjectStatusRequest buildNozzleStatusRequest(Request request,
            NozzleType nozzleType, Instant instant) {
          Preconditions.checkNotNull(request);
          Preconditions.checkNotNull(nozzleType);
          Preconditions.checkNotNull(instant);

          List<Subject> subjects = Lists.newArrayList();
          // Host monitoring only handles hosts; service monitoring handles roles, services,
          // nameservices and clusters. Any other nozzle type yields a request with no subjects,
          // and so no future.
          if (nozzleType == NozzleType.HOST_MONITORING) {
            for (DbHost host : request.hosts) {
              subjects.add(Subject.newBuilder()
                  .setId(getSubjectRecordId(host).toString()).build());
            }
          } else if (nozzleType == NozzleType.SERVICE_MONITORING) {
            for (DbRole role : request.roles) {
              // Roles and services whose type has no subject type get a null id and are left out
              // of the request rather than sent with an invalid id.
              SubjectRecordId id = getSubjectRecordId(role);
              if (id != null) {
                subjects.add(Subject.newBuilder().setId(id.toString()).build());
              }
            }
            for (DbService service : request.services) {
              SubjectRecordId id = getSubjectRecordId(service);
              if (id != null) {
                subjects
                    .add(Subject.newBuilder().setId(id.toString()).build());
              }
            }
            for (NameService nameservice : request.nameservices) {
              subjects.add(Subject.newBuilder()
                  .setId(getSubjectRecordId(nameservice).toString()).build());
            }
            for (DbCluster cluster : request.clusters) {
              subjects.add(Subject.newBuilder()
                  .setId(getSubjectRecordId(cluster).toString()).build());
            }
          }
          // The validity window is left unset (null), so the nozzle applies its own default for
          // how stale an answer may be.
          return SubjectStatusRequest.newBuilder().setSubjects(subjects)
              .setWhen(instant.getMillis()).setValidityWindowMs(null).build();
        }

        /**
         * @param nozzleRequest The status request to send to the nozzle. Cannot be null.
         * @param nozzle The nozzle to which the request will be sent. Cannot be null.
         * @param requestHistogram record nozzle poll time. Cannot be null.
         * @param instant of status to return
         * @param currentMode whether this is a current user observation or a status log replay, e.g. of an alert.
         * @return {@code Callable} that sends the given nozzle request to the given nozzle when called.
         */
        private static Callable<SubjectStatusResponse> getStatusResponseCallable(
            final SubjectStatusRequest nozzleRequest, final TimeoutNozzleIPC nozzle,
            final Histogram requestHistogram, final Instant instant, final boolean currentMode) {
          return new Callable<SubjectStatusResponse>() {
            @Override
            public SubjectStatusResponse call() throws Exception {
              // The nozzle call is timed inside the task, so the per-nozzle histogram measures
              // only the remote call and not the time spent queued on the executor.
              Instant start = new Instant();
              SubjectStatusResponse response = nozzle.getSubjectStatus(nozzleRequest, currentMode);
              // A Duration with a null end uses the current time as its end.
              Duration duration = new Duration(start, null);
              requestHistogram.update(duration.getMillis());
              return response;
            }
          };
        }

        /**
         * Create a pessimistic status response in case there was no usable
         * nozzle for a particular nozzle type. The response complies with the
         * nozzle API return object semantics.
         * 
         * @param request The request originally sent to the status provider. Cannot
         *   be null.
         * @param instant The time for which the status is being requested
         * @param nozzleType The type of nozzle.
         * @param currentMode whether an user observation or a status log replay, e.g. of an alert.
         * @return A response containing pessimistic status for the given nozzle
         *   type and the given request. 
         */
        private static SubjectStatusResponse createNoNozzleStatusResponse(Request request,
            Instant instant, boolean currentMode, NozzleType nozzleType) {
          Preconditions.checkNotNull(request);
          Preconditions.checkNotNull(instant);
          Preconditions.checkNotNull(nozzleType);

          Map<String, SubjectStatusResult> status = Maps.newHashMap();
          if (nozzleType == NozzleType.HOST_MONITORING) {
            for (DbHost host : request.hosts) {
              HostStatus hostStatus = HostStatus.createUnknownHostStatus();
              // In replay mode the unknown placeholder says history is unavailable instead of
              // leaving the default unknown health. This matches what updateStatusFromSCM later
              // does for non-monitored subjects.
              if (!currentMode) {
                  hostStatus.setHostHealthSummary(HealthTestResult.Summary.HISTORY_NOT_AVAIL);
              }
              byte[] bytes = HostStatus.encode(hostStatus
                  .getAvroRecord(AvroHostStatus.class));
              status.put(
                  getSubjectRecordId(host).toString(),
                  SubjectStatusResult.newBuilder()
                      .setStatus(ByteBuffer.wrap(bytes))
                      .setVersion(9L)
                    .setWhen(instant.getMillis()).build());
            }
          } else if (nozzleType == NozzleType.SERVICE_MONITORING) {
            for (DbRole role : request.roles) {
              // Non-monitored roles get no placeholder here because their health is filled in from
              // SCM by the Response. An entry here would be decoded as a nozzle status for a role
              // the nozzle never reports on.
              if(!SubjectType.safeIsMonitoredRoleType(role.getService().getServiceType(), 
                  role.getRoleType())) {
                // Skip all non-monitored roles as they are not fetched using this
                // call.
                continue;
              }

              RoleStatus roleStatus = createUnknownStatus(role);
              if (!currentMode) {
                  roleStatus.setRoleHealthSummary(HealthTestResult.Summary.HISTORY_NOT_AVAIL);
              }
              byte[] bytes = roleStatus.encode();
              status.put(
                  getSubjectRecordId(role).toString(),
                  SubjectStatusResult.newBuilder()
                      .setStatus(ByteBuffer.wrap(bytes))
                      .setVersion(9L)
                      .setWhen(instant.getMillis()).build());
            }
            for (DbService service : request.services) {
              if(!SubjectType.safeIsMonitoredServiceType(service.getServiceType())) {
                // Skip all non-monitored services as they are not fetched using this
                // call.
                continue;
              }

              ServiceStatus serviceStatus = createUnknownStatus(service);
              if (!currentMode) {
                  serviceStatus.setServiceHealthSummary(HealthTestResult.Summary.HISTORY_NOT_AVAIL);
              }
              byte[] bytes = serviceStatus.encode();
              status.put(
                  getSubjectRecordId(service).toString(),
                  SubjectStatusResult.newBuilder()
                      .setStatus(ByteBuffer.wrap(bytes))
                      .setVersion(9L)
                      .setWhen(instant.getMillis()).build());
            }
            for (NameService nameservice : request.nameservices) {
              NameServiceStatus nameServiceStatus = NameServiceStatus
                  .createUnknownNameServiceStatus();
              if (!currentMode) {
                  nameServiceStatus.setNameServiceHealthSummary(HealthTestResult.Summary.HISTORY_NOT_AVAIL);
              }
              byte[] bytes = NameServiceStatus.encode(nameServiceStatus
                  .getAvroRecord(AvroNameServiceStatusV2.class));
              status.put(
                  getSubjectRecordId(nameservice).toString(),
                  SubjectStatusResult.newBuilder()
                      .setStatus(ByteBuffer.wrap(bytes))
                      .setVersion(9L)
                      .setWhen(instant.getMillis()).build());
            }
            // Cluster placeholders are not marked as history-not-available in replay mode, unlike
            // the other subject kinds.
            for (DbCluster cluster : request.clusters) {
              ClusterStatus clusterStatus = ClusterStatus
                  .createUnknownClusterStatus();
              // The cast narrows the Avro record so the typed ClusterStatus.encode overload is
              // chosen.
              byte[] bytes = ClusterStatus.encode(clusterStatus
                  .getAvroRecord(AvroClusterStatus.class));
              status.put(
                  getSubjectRecordId(cluster).toString(),
                  SubjectStatusResult.newBuilder()
                      .setStatus(ByteBuffer.wrap(bytes))
                      .setVersion(9L)
                      .setWhen(instant.getMillis()).build());
            }
          }
          // The schema version must match the 9L that safeGetResponse validates and that
          // EMPTY_NOZZLE_RESPONSE carries, so real and placeholder responses are processed the
          // same way.
          return SubjectStatusResponse.newBuilder()
              .setSubjectsStatus(status)
              .setSubjectRecordSchemaVersion(9L)
              .build();
        }
    }
    
    /**
     * A helper that will send a health report request to the nozzle in the scope of a
     * FutureTask. Use {@link #safeGetResponse()} to retrieve the response. That
     * method is guaranteed to always return a status response, even in the case
     * of errors.
     */
    private static class HealthReportCustomFuture {

        private final NozzleType nozzleType;
        private Future<Map<Object, AvroHealthReport>> future;
        private boolean errorSubmitTask = false, errorGettingResult = false;

        /**
         * Create a new HealthReportCustomFuture object that uses the given
         * executor to get reports over the nozzle protocol.
         * 
         * @param executor The executor used to send the status request.
         *   Cannot be null.
         * @param mgmtServiceLocator The management service locator.
         *   Cannot be null.
         * @param registry The service handler registry that knows how
         * to compute service state if necessary.
         * @param request A normal getStatus status request. Cannot be null.
         * @param nozzleType The type of nozzle to contact.
         * @param instant The point in time for which status is being requested
         * @param requestHistogram record poll time.
         */
        public HealthReportCustomFuture(ExecutorService executor,
            MgmtServiceLocator mgmtServiceLocator, ServiceHandlerRegistry registry,
            Request request, NozzleType nozzleType, Histogram requestHistogram,
            Instant instant, boolean currentMode) {
          Preconditions.checkNotNull(executor);
          Preconditions.checkNotNull(mgmtServiceLocator);
          Preconditions.checkNotNull(registry);
          Preconditions.checkNotNull(request);
          Preconditions.checkNotNull(nozzleType);
          Preconditions.checkNotNull(instant);

          this.nozzleType = nozzleType;

          // Request reports only if reports are needed and the nozzle exists
          if (request.includeHealthReports
              && mgmtServiceLocator.nozzleServerExists(nozzleType)) {
            HealthReportHelper reportHelper = new HealthReportHelper(mgmtServiceLocator, registry);
            // Compute entities to be polled and submit the callable
            List<Object> entities = Lists.<Object> newArrayList();
            if (nozzleType == NozzleType.HOST_MONITORING) {
              entities.addAll(request.hosts);
            } else if (nozzleType == NozzleType.SERVICE_MONITORING) {
              // Clusters are never included, so no cluster reports are ever produced.
              entities.addAll(request.roles);
              entities.addAll(request.services);
              entities.addAll(request.nameservices);
            }
            if (entities.size() > 0) {
              try {
                HealthReportHelper.GetHealthReportCallable callable = reportHelper
                    .getHealthReportsCallable(nozzleType, entities,
                        requestHistogram, instant, currentMode);
                future = executor.submit(callable);
              } catch (Exception e) {
                THROTTLED_LOG.warn("Failed to submit task for getting reports from "
                    + nozzleType, e);
                errorSubmitTask = true;
              }
            } else {
              // If submission threw, future stays null and errorSubmitTask is the only trace;
              // safeGetResponse then returns an empty map.
              future = null;
            }
          } else {
            // Reports were not requested or the nozzle does not exist
            future = null;
          }
        }

        public Map<Object, AvroHealthReport> safeGetResponse() throws
            InterruptedException, ExecutionException {
          if (future != null) {
            try {
              return future.get();
            } catch(Exception ex) {
              THROTTLED_LOG.warn("Failed to get reports from " + nozzleType, ex);
              errorGettingResult = true;
            }
          }
          // A fresh mutable map is returned on every non-success path, so the caller may merge
          // into it.
          return Maps.newHashMap();
        }
    }

    /**
     * Compute display status for a cluster based on the status of services in
     * it.
     * 
     * @param servicesInCluster The services in the cluster for which display
     *          status is computed. Cannot be null.
     * @param serviceStatus The health and status of each service in the
     *          cluster. Must contain one {@code ServiceStatus} for each service
     *          in {@code servicesInCluster}.
     * 
     * @return Display status for the cluster. This will be non-null, but the
     *         statuses in it may be NA if they can't be determined.
     */
    public static DisplayStatus computeDisplayStatusForCluster(
        List<DbService> servicesInCluster,
        Map<DbService, ServiceStatus> serviceStatus) {
      Preconditions.checkNotNull(servicesInCluster);
      Preconditions.checkNotNull(serviceStatus);

      // Compute a cluster level status based on a set of rules from services/roles
      // in the cluster.
      boolean serviceRunning = false;
      boolean serviceStarting = false;
      boolean serviceStopping = false;
      boolean serviceStopped = false;
      List<HealthTestResult.Summary> serviceHealth = Lists.newArrayList();
      List<HealthTestResult.Summary> monitoredServicesHealth = Lists.newArrayList();
      for (DbService service : servicesInCluster) {
        // Expect each service to have a status object
        ServiceStatus status = serviceStatus.get(service);
        // Fails fast with NullPointerException if the caller omitted a status for any listed
        // service.
        Preconditions.checkNotNull(status);

        // Go over services in the cluster and see what their status is.
        switch (status.getScmServiceState()) {
        case RUNNING:
          serviceRunning = true;
          break;
        case STARTING:
          serviceStarting = true;
          break;
        case STOPPING:
          serviceStopping = true;
          break;
        case STOPPED:
          serviceStopped = true;
          break;
        default:
          break;
        }
        serviceHealth.add(status.getServiceHealthSummary());
        if (SubjectType.safeIsMonitoredServiceType(service.getServiceType())) {
          monitoredServicesHealth.add(status.getServiceHealthSummary());
        }
      }
      ServiceState state = ServiceState.NA;
      // Precedence is RUNNING over STARTING over STOPPING over STOPPED, so a single running
      // service makes the cluster RUNNING. With no services, or only other states, the state stays
      // NA.
      if (serviceRunning) {
        state = ServiceState.RUNNING;
      } else if (serviceStarting) {
        state = ServiceState.STARTING;
      } else if (serviceStopping) {
        state = ServiceState.STOPPING;
      } else if (serviceStopped) {
        state = ServiceState.STOPPED;
      }

      // If there is at least one monitored service, all monitored services are
      // NOT_AVAIL and the summarized health is GREEN, then set cluster health to
      // NOT_AVAIL.
      boolean allMonitoredServicesUnknown = monitoredServicesHealth.size() > 0;
      for (Summary health : monitoredServicesHealth) {
        if (health != Summary.NOT_AVAIL) {
          allMonitoredServicesUnknown = false;
          break;
        }
      }
      Summary health = Summary.summarize(serviceHealth);
      if (allMonitoredServicesUnknown && health == Summary.GREEN) {
        health = Summary.NOT_AVAIL;
      }

      return DisplayStatus.create(state, health);
    }

    /**
     * Gets the status for the given subjects in the specified request.
     * Occasionally it will block waiting to communicate with other nodes in
     * the cluster.
     * 
     * @param registry The service handle registry that knows how to compute
     *          service state. Cannot be null.
     * @param request The subjects to return status for. Cannot be null, but can
     *          be empty.
     * @param instant Get status report at this point in time
     * @param currentMode whether an user observation or a status log replay, e.g. of an alert.
     * @return A response for the specified getSatus request. This will contain a
     *         mapping for every field in the {@code request}, with the exact
     *         status for fields that could be fetched and pessimistic NA
     *         statuses for fields which were not fetched.
     */
    public Response getStatus(ServiceHandlerRegistry registry,
        Request request, Instant instant, boolean currentMode) {
      Preconditions.checkNotNull(registry);
      Preconditions.checkNotNull(request);
      Preconditions.checkNotNull(instant);

      boolean hmonFailed = false, smonFailed = false;

      Instant start = Instant.now();
      Map<SubjectRecordId, AbstractSubjectStatus> status;
      Map<Object, AvroHealthReport> reports = Maps.newHashMap();
      // Every nozzle task is submitted before any result is awaited, so with a pooled executor the
      // four fetches overlap.
      try {
        SubjectStatusCustomFuture hmonStatusFuture =  new SubjectStatusCustomFuture(executor,
            mgmtServiceLocator, request, NozzleType.HOST_MONITORING,
            hmonStatusRequestHistogram, instant, currentMode);
        SubjectStatusCustomFuture smonStatusFuture =  new SubjectStatusCustomFuture(executor,
            mgmtServiceLocator, request, NozzleType.SERVICE_MONITORING,
            smonStatusRequestHistogram, instant, currentMode);
        HealthReportCustomFuture hmonReportFuture = new HealthReportCustomFuture(executor,
          mgmtServiceLocator, registry, request, NozzleType.HOST_MONITORING,
          hmonReportRequestHistogram, instant, currentMode);
        HealthReportCustomFuture smonReportFuture = new HealthReportCustomFuture(executor,
          mgmtServiceLocator, registry, request, NozzleType.SERVICE_MONITORING,
          smonReportRequestHistogram, instant, currentMode);

        // Wait for and process the responses
        SubjectStatusResponse hmonStatusResponse = hmonStatusFuture.safeGetResponse();
        Map<Object, AvroHealthReport> hmonReports = hmonReportFuture.safeGetResponse();
        // The host monitoring result is awaited and flagged first; this order matters only for
        // latency, not for the result.
        hmonFailed = hmonStatusFuture.errorSubmitTask || hmonStatusFuture.errorGettingResult
            || hmonReportFuture.errorSubmitTask || hmonReportFuture.errorGettingResult;

        SubjectStatusResponse smonStatusResponse = smonStatusFuture.safeGetResponse();
        Map<Object, AvroHealthReport> smonReports = smonReportFuture.safeGetResponse();
        smonFailed = smonStatusFuture.errorSubmitTask || smonStatusFuture.errorGettingResult
            || smonReportFuture.errorSubmitTask || smonReportFuture.errorGettingResult;

        // Map response to appropriate objects
        status = processResponses(Lists.newArrayList(
            hmonStatusResponse,
            smonStatusResponse));

        // Merge the reports
        reports.putAll(hmonReports);
        reports.putAll(smonReports);

      } catch (Exception e) {
        THROTTLED_LOG.warn("Failed to get status.", e);
        status = createUnknownStatus(request);
      }

      Response response = new Response(registry, request, status, reports,
          currentMode, smonFailed, hmonFailed);
      Duration duration = new Duration(start, null);
      // The timing includes the database overlay done by the Response constructor, not just the
      // nozzle calls.
      getStatusHistogram.update(duration.getMillis());

      return response;
    }

    /**
     * Convert a collection of subject status responses retrieved from various
     * nozzle sources to subject status objects.
     * 
     * @param responses A list of responses retrieved from the managers.
     *   Cannot be null.
     * @return A map from subject record ids to subject status objects. The
     * number of entries in the map is equal to the sum of subjects in all
     * responses.
     * @throws IOException if any error occurs during status decoding
     */
    private Map<SubjectRecordId, AbstractSubjectStatus> processResponses(
        Collection<SubjectStatusResponse> responses) throws IOException {
      Preconditions.checkNotNull(responses);

      Map<SubjectRecordId, AbstractSubjectStatus> status = Maps.newHashMap();
      for (SubjectStatusResponse response : responses) {
        for (Map.Entry<String, SubjectStatusResult> entry : response
            .getSubjectsStatus().entrySet()) {
          SubjectRecordId id = SubjectRecordId.createFromSubjectId(entry.getKey());
          // The id is parsed back from the response key, so keys must come from
          // SubjectRecordId.toString, as in buildNozzleStatusRequest. If a key appears twice
          // across responses, the later response wins.
          status.put(id, StatusUtil.decodeResult(id, entry.getValue()).status);
        } 
      }
      return status;
    }

    /**
     * Create a set of pessimistic unknown status objects for all the requested
     * subjects.
     * 
     * @param request The status request. Cannot be null.
     * @return pessimistic statuses.
     */
    private Map<SubjectRecordId, AbstractSubjectStatus> createUnknownStatus(Request request) {
      Preconditions.checkNotNull(request);

      Map<SubjectRecordId, AbstractSubjectStatus> status = Maps.newHashMap();
      for (DbHost host : request.hosts) {
        status.put(getSubjectRecordId(host), HostStatus.createUnknownHostStatus());
      }
      for (DbRole role : request.roles) {
        // A role or service with no subject type gets a null key here. Several such subjects
        // collapse into one null-keyed entry, which the Response never looks up.
        status.put(getSubjectRecordId(role), createUnknownStatus(role));
      }
      for (DbService service : request.services) {
        status.put(getSubjectRecordId(service), createUnknownStatus(service));
      }
      for (NameService nameservice : request.nameservices) {
        status.put(getSubjectRecordId(nameservice),
            NameServiceStatus.createUnknownNameServiceStatus());
      }
      for (DbCluster cluster : request.clusters) {
        status.put(getSubjectRecordId(cluster),
            ClusterStatus.createUnknownClusterStatus());
      }
      return status;
    }

    /**
     * Convert a {@code DbHost} to a subject record id.
     * 
     * @param host Database model of the host. Cannot be null.
     * @return a subject record id object.
     */
    private static SubjectRecordId getSubjectRecordId(DbHost host) {
      Preconditions.checkNotNull(host);

      return SubjectRecordId.createForSubjectType(host.getHostId(),
                                                  MonitoringTypes.HOST_SUBJECT_TYPE);
    }

    /**
     * Convert a {@code DbRole} to a subject record id.
     * @param role Database model of the role. Cannot be null.
     * @return a subject record id. Returns null if no id can be generated.
     */
    private static SubjectRecordId getSubjectRecordId(DbRole role) {
      Preconditions.checkNotNull(role);
 
      SubjectType subjectType = SubjectType.fromRoleType(role.getService()
          .getServiceType(), role.getRoleType());
      if (subjectType == null) {
        // The role type has no subject type, so no id can be generated.
        return null;
      }
      // Roles are identified to the nozzle by name, hosts by host id, and clusters by numeric
      // database id.
      return SubjectRecordId.createForSubjectType(role.getName(), subjectType);
    }

    /**
     * Convert a {@code DbService} to a subject record id. 
     * @param service Database model of the service. Cannot be null.
     * @return a subject record id. Returns null if no id can be generated.
     */
    private static SubjectRecordId getSubjectRecordId(DbService service) {
      Preconditions.checkNotNull(service);

      SubjectType subjectType = SubjectType.fromServiceType(service
          .getServiceType());
      if (subjectType == null) {
        // The service type has no subject type, so no id can be generated.
        return null;
      }

      return SubjectRecordId.createForSubjectType(service.getName(),
          subjectType);
    }

    /**
     * Convert a {@code NameService} to a subject record id.
     * 
     * @param nameservice Model of the nameservice. Cannot be null.
     * @return a subject record id.
     */
    private static SubjectRecordId getSubjectRecordId(NameService nameservice) {
      Preconditions.checkNotNull(nameservice);
      return SubjectRecordId.createForNameService(
          nameservice.service.getName(), nameservice.nameservice);
    }

    /**
     * Convert a {@code DbCluster} to a subject record id. 
     * 
     * @param cluster Database model of the cluster. Cannot be null.
     * @return a subject record id.
     */
    private static SubjectRecordId getSubjectRecordId(DbCluster cluster) {
      Preconditions.checkNotNull(cluster);

      return SubjectRecordId.createForCluster(cluster.getId().toString());
    }

    /**
     * Creates an unknown status object for a given role.
     * 
     * @param role the role for which to create a status object.
     *        Cannot be null.
     * 
     * @return a status object.
     */
    private static RoleStatus createUnknownStatus(DbRole role) {
      Preconditions.checkNotNull(role);
      SubjectType subjectType = SubjectType.fromRoleType(role.getService().getServiceType(),
                                                         role.getRoleType());
      if (subjectType == null) {
        // Roles without a subject type get a generic unknown role status.
        return RoleStatus.createUnknownRoleStatus();
      }

      // The cast assumes StatusUtil returns a RoleStatus for every role subject type.
      return (RoleStatus)StatusUtil.createUnknownStatus(subjectType);
    }
    
    /**
     * Creates an unknown status object for a given service.
     * 
     * @param service The service for which to create a status object.
     *        Cannot be null.
     * 
     * @return a status object.
     */
    private static ServiceStatus createUnknownStatus(DbService service) {
      Preconditions.checkNotNull(service);

      SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());

      if (subjectType == null) {
        // Services without a subject type get a generic unknown service status.
        return ServiceStatus.createUnknownServiceStatus();
      }
      
      return (ServiceStatus)StatusUtil.createUnknownStatus(subjectType);
    }
    
    /**
     * Convenience method for getting the status of a single host.
     * 
     * @param registry The service handle registry that knows how to compute
     *          service state. Cannot be null.
     * @param host The host to get the status of.
     * @param instant get status at a given point in time
     * @param currentMode whether an user observation or a status log replay, e.g. of an alert.
     * @return The status of the host.
     */
    public HostStatus getHostStatus(ServiceHandlerRegistry registry, DbHost host, Instant instant, boolean currentMode) {
      Request request = (new Request.Builder()).addHost(host).build();
      Response response = getStatus(registry, request, instant, currentMode);
      // The Response always fills every requested host, so this does not return null for a host it
      // was given.
      return response.hosts.get(host);
    }

    /**
     * Convenience method for getting the status of a multiple hosts.
     * 
     * @param registry The service handle registry that knows how to compute
     *          service state. Cannot be null.
     * @param hosts The hosts to get the status of.
     * @param instant get status at this point in time
     * @param currentMode whether an user observation or a status log replay, e.g. of an alert.
     * @return The statuses of the hosts.
     */
    public Map<DbHost, HostStatus> getHostsStatus(ServiceHandlerRegistry registry,
        Collection<DbHost> hosts, Instant instant, boolean currentMode) {
      Request request = (new Request.Builder()).addHosts(hosts).build();
      Response response = getStatus(registry, request, instant, currentMode);
      return response.hosts;
    }

    /**
     * Convenience method for getting the status of a single role.
     * 
     * @param registry The service handle registry that knows how to compute
     *          service state. Cannot be null.
     * @param role The role to get the status of.
     * @param instant get status at this point in time
     * @param currentMode whether an user observation or a status log replay, e.g. of an alert.
     * @return The status of the role.
     */
    public RoleStatus getRoleStatus(ServiceHandlerRegistry registry,
        DbRole role, Instant instant, boolean currentMode) {
      Request request = (new Request.Builder()).addRole(role).build();
      Response response = getStatus(registry, request, instant, currentMode);
      return response.roles.get(role);
    }

    /**
     * Convenience method for getting the status of multiple roles.
     * 
     * @param registry The service handle registry that knows how to compute
     *          service state. Cannot be null.
     * @param roles The roles to get the status of. Cannot be null.
     * @param instant get status at this point in time
     * @param currentMode whether an user observation or a status log replay, e.g. of an alert.
     * @return The status of the roles.
     */
    public Map<DbRole, RoleStatus> getRolesStatus(ServiceHandlerRegistry registry,
        Collection<DbRole> roles, Instant instant, boolean currentMode) {
      Request request = (new Request.Builder()).addRoles(roles).build();
      Response response = getStatus(registry, request, instant, currentMode);
      return response.roles;
    }

    /**
     * Convenience method for getting the status of a single service.
     * 
     * @param registry The service handle registry that knows how to compute
     *          service state. Cannot be null.
     * @param service The service to get the status of.  Cannot be null.
     * @param instant get status at this point in time
     * @param currentMode whether an user observation or a status log replay, e.g. of an alert.
     * @return The status of the service.
     */
    public ServiceStatus getServiceStatus(ServiceHandlerRegistry registry,
        DbService service, Instant instant, boolean currentMode) {
      Request request = (new Request.Builder()).addService(service).build();
      Response response = getStatus(registry, request, instant, currentMode);
      return response.services.get(service);
    }

    /**
     * Convenience method for getting the status of multiple services.
     * 
     * @param registry The service handle registry that knows how to compute
     *          service state. Cannot be null.
     * @param services The services to get the status of. Cannot be null.
     * @param instant get status at this point in time
     * @param currentMode whether an user observation or a status log replay, e.g. of an alert.
     * @return The status of the services.
     */
    public Map<DbService, ServiceStatus> getServicesStatus(ServiceHandlerRegistry registry,
        Collection<DbService> services, Instant instant, boolean currentMode) {
      Request request = (new Request.Builder()).addServices(services).build();
      Response response = getStatus(registry, request, instant, currentMode);
      return response.services;
    }

    /**
     * Convenience method for getting the status of a single nameservice.
     * 
     * @param registry The service handle registry that knows how to compute
     *          service state. Cannot be null.
     * @param service The service instance to which the nameservice belongs. Cannot be null.
     * @param nameserviceName The name of the nameservice. Cannot be null.
     * @param instant get status at this point in time
     * @param currentMode whether an user observation or a status log replay, e.g. of an alert.
     * @return The status of the nameservice.
     */
    public NameServiceStatus getNameServiceStatus(ServiceHandlerRegistry registry,
        DbService service, String nameserviceName, Instant instant, boolean currentMode) {
      NameService nameservice = new NameService(service, nameserviceName);
      Request request = (new Request.Builder()).addNameService(nameservice).build();
      Response response = getStatus(registry, request, instant, currentMode);
      return response.nameservices.get(nameservice);
    }

    /**
     * Convenience method for getting the status of multiple nameservices.
     * 
     * @param registry The service handle registry that knows how to compute
     *          service state. Cannot be null.
     * @param nameservices The nameservices to get the status of. Cannot be null.
     * @param instant get status at this point in time
     * @param currentMode whether an user observation or a status log replay, e.g. of an alert.
     * @return The status of the nameservices.
     */
    public Map<NameService, NameServiceStatus> getNameServicesStatus(
        ServiceHandlerRegistry registry, Collection<NameService> nameservices,
        Instant instant, boolean currentMode) {
      Request request = (new Request.Builder()).addNameServices(nameservices).build();
      Response response = getStatus(registry, request, instant, currentMode);
      return response.nameservices;
    }
}
