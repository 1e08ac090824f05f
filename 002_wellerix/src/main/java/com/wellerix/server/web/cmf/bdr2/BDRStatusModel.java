package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiReplicationCommandList;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hive.HiveReplicationCommand;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a model of the created replications and their corresponding status for HDFS and Hive
 * replications.
 */
public class  BDRStatusModel {
  /**
   * The logger is keyed to HiveReplicationCommand, so messages from this class appear under that
   * logger's name and level settings.
   */
  private static final Logger LOG = LoggerFactory.getLogger(HiveReplicationCommand.class);

  private final ApiReplicationScheduleList schedules;
  private final Map<Long, ServiceModel> servicesMap;
  private final Set<ServiceModel> services;

  private static final int DEFAULT_HISTORY_LIMIT = 20;
  /**
   * Sentinel meaning no filter; real schedule ids are compared against it, so a schedule whose id
   * equals -1 could not be selected alone.
   */
  private static final long ALL_SCHEDULES = -1;

  /**
   * Encapsulates a reference to a potential replication destination.
   */
  public static class ServiceRef {
    public String clusterName;
    public String clusterDisplayName;
    public String serviceName;
    public String serviceDisplayName;
    public boolean allowReplicateImpalaMeta;
    public boolean allowReplicateXAttrs;
    public boolean allowInvalidateMetadata;

    ServiceRef(String clusterName, String clusterDisplayName,
               String serviceName, String serviceDisplayName,
               boolean allowReplicateImpalaMeta,
               boolean allowReplicateXAttrs,
               boolean allowInvalidateMetadata) {
      this.clusterName = clusterName;
      this.clusterDisplayName = clusterDisplayName;
      this.serviceName = serviceName;
      this.serviceDisplayName = serviceDisplayName;
      this.allowReplicateImpalaMeta = allowReplicateImpalaMeta;
      this.allowReplicateXAttrs = allowReplicateXAttrs;
      this.allowInvalidateMetadata = allowInvalidateMetadata;
    }
  }

  /**
   * Encapsulates a potential replication destination.
   */
  public static class ServiceModel {
    public ServiceRef value;
    public String serviceType;

    ServiceModel(ServiceRef value, String serviceType) {
      this.value = value;
      this.serviceType = serviceType;
    }
  }

  public BDRStatusModel() {
    this(ScmDAOFactory.getSingleton(), DEFAULT_HISTORY_LIMIT);
  }

  public BDRStatusModel(DAOFactory daoFactory) {
    this(daoFactory, DEFAULT_HISTORY_LIMIT);
  }

  public BDRStatusModel(DAOFactory daoFactory, int historyLimit) {
    this(daoFactory, historyLimit, ALL_SCHEDULES);
  }

  /**
   * Creates the model with BDR replications.
   * @param daoFactory The DAOFactory to be used.
   * @param historyLimit The number of history runs per schedule to load.
   * @param scheduleId The schedule to load or ALL_SCHEDULES to load all schedules.
   */
  public BDRStatusModel(DAOFactory daoFactory, int historyLimit, long scheduleId) {
    // Built locally and only assigned to the final fields after loading, so the model is never
    // seen half filled.
    List<ApiReplicationSchedule> schedules = Lists.newArrayList();
    Set<ServiceModel> services = Sets.newHashSet();

    // Maps each loaded schedule id to the service that owns it.
    Map<Long, ServiceModel> replicationIdToDestination = Maps.newHashMap();
    // Fills all three collections in place; a cluster or service without schedules still
    // contributes its services.
    loadSchedules(daoFactory, schedules, services, replicationIdToDestination,
        historyLimit, scheduleId);
    this.schedules = new ApiReplicationScheduleList(schedules);
    this.servicesMap = replicationIdToDestination;
    this.services = services;
  }

  /**
   * Loads the HDFS and Hive replications for all services.
   * @param schedules The collection of schedules.
   * @param services The collection of all services.
   * @param replicationIdToDestination Mapping from schedule to destination.
   * @param historyLimit The number of history items per schedule to load.
   * @param specificId Load only this schedule id or ALL_SCHEDULES to load all schedules.
   */
  private static void loadSchedules(
      DAOFactory daoFactory,
      List<ApiReplicationSchedule> schedules,
      Set<ServiceModel> services,
      Map<Long, ServiceModel> replicationIdToDestination,
      int historyLimit, long specificId) {
    // The schedules list is not checked here; a null list would fail only when the first schedule
    // is added.
    Preconditions.checkNotNull(services);
    Preconditions.checkNotNull(replicationIdToDestination);
    // Load the list of clusters
    ApiRootResourceImpl root = new ApiRootResourceImpl(daoFactory);
    ApiClusterList clusters = root.getLatestRoot().getClustersResource()
        .readClusters(DataView.EXPORT);

    // iterate over clusters
    for (ApiCluster cluster : clusters) {
      // Release is parsed with the "CDH" product name, so the atLeast checks below compare against
      // the cluster's full version string.
      Release cdhVersion = Release.parse("CDH", cluster.getFullVersion());
      boolean allowReplicateImpalaMeta =
          ReplicationUtils.isImpalaUDFReplicationAvailable(cdhVersion);
      // Capability flags are computed once per cluster and shared by every service on it.
      boolean allowReplicateXAttrs = cdhVersion.atLeast(DistCpCommand.MIN_ACLXATTRS_VERSION);
      // Invalidate metadata is only allowed from the minimum Impala version on.
      boolean allowInvalidateMetadata =
          cdhVersion.atLeast(HiveReplicationCommand.MIN_IMPALA_VERSION);

      // iterate over services and add their schedules to the list
      for (ApiService service : cluster.getServices()) {
        ServiceRef serviceRef = new ServiceRef(
            cluster.getName(), cluster.getDisplayName(),
            service.getName(), service.getDisplayName(),
            allowReplicateImpalaMeta,
            allowReplicateXAttrs,
            allowInvalidateMetadata);

        ServiceModel sm = new ServiceModel(serviceRef, service.getType());
        // Every service is recorded, even one with no replication schedules, so the destination
        // list includes services that own nothing yet.
        services.add(sm);

        // A null schedule list is treated as no schedules rather than an error.
        if (service.getReplicationSchedules() == null) {
          continue;
        }

        // iterate over service replication schedules and add them to the
        // list
        for (ApiReplicationSchedule schedule : service.getReplicationSchedules()) {
          // If we are looking for a specific id, skip all other schedules.
          if (specificId != ALL_SCHEDULES && schedule.getId() != specificId) {
            continue;
          }
          // If we are looking for a specific id, then load replications result info (not
          // just status + errors) as well.
          boolean fillReplicationResult = specificId != ALL_SCHEDULES;

          // Each schedule costs one history query limited to historyLimit commands, starting at
          // offset 0; with 20 schedules and the default limit that is up to 400 commands.
          try {
            // get the latest historyLimit replication commands
            ApiReplicationCommandList list = daoFactory.newReplicationManager()
                .getReplicationHistory(cluster.getName(), service.getName(), schedule.getId(), historyLimit, 0,
                    DataView.SUMMARY, fillReplicationResult);

            // A schedule is added below only after its history is set, so every returned schedule
            // carries its history.
            schedule.setHistory(list.getCommands());
          } catch (NoSuchElementException e) {
            // Cannot find schedule. We still report the rest of
            // the schedules.
            LOG.info("schedule " + schedule.getId() + " not found in service " + service.getName() + ". ignoring...");
            // Skipping here also keeps the id out of replicationIdToDestination, so both
            // collections stay in step.
            continue;
          }
          schedules.add(schedule);
          replicationIdToDestination.put(schedule.getId(), sm);
          // Return as soon as the requested schedule has been found.
          if (specificId != ALL_SCHEDULES && schedule.getId() == specificId) {
            // Returning early leaves later clusters unvisited, so the services set holds only
            // services seen up to this point, not all services.
            return;
          }
        }
      }
    }
  }

  /**
   * @return The HDFS and Hive replication schedules for all services.
   */
  public ApiReplicationScheduleList getSchedules() {
    return schedules;
  }

  /**
   * @return The mapping of each loaded schedule id to the service that owns that
   * schedule.
   */
  public Map<Long, ServiceModel> getServicesMap() {
    return servicesMap;
  }

  /**
   * @return Reference to all existing services in the cluster.
   */
  public Set<ServiceModel> getServices() {
    return services;
  }
}
