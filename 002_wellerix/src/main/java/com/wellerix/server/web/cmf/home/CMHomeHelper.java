/*
 * Gathers the data behind the home page: cluster and service states, health and actionable counts,
 * data contexts grouped by cluster, and a top-level summary, and also builds the landing page
 * buttons. build() drives this. It groups data contexts by cluster id, then walks every service
 * once to compute states and health, keeping services without a cluster apart. It then counts
 * actionables by cluster and service name, and finally walks every cluster to assemble display
 * models, adding host health into the same maps. Maps and summary objects made in one step are
 * passed to later steps and changed there, so the order of calls inside build() matters.
 * getPageButtonsOnLandingPage is static and separate; it picks menu items from the current user's
 * global authorities.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.MaintenanceMode;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.actionables.Actionable;
import com.wellerix.server.cmf.actionables.ActionablesProvider;
import com.wellerix.server.cmf.actionables.EntityType;
import com.wellerix.server.cmf.actionables.FacetableAttributes;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.StatusProvider;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.menu.ClusterActionsMenuHelper;
import com.wellerix.server.web.cmf.menu.ServiceMiniActionsMenuHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.menu.ButtonMenuItem;
import com.wellerix.server.web.common.menu.CompositeMenuItem;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Support class for building CMHomeDisplay object.
 */
public class CMHomeHelper {
  /**
   * Collaborators fixed at construction. build() queries cmfEM afresh on each call, while
   * healthInfo, the actionables provider and the registry stay the ones passed in here.
   */
  private final CmfEntityManager cmfEM;
  private final SystemHealth.HealthInfo healthInfo;
  private final ActionablesProvider actionablesProvider;
  private final ServiceHandlerRegistry serviceHandlerRegistry;

  public CMHomeHelper(CmfEntityManager cmfEM, SystemHealth.HealthInfo healthInfo,
      ActionablesProvider actionablesProvider,
      ServiceHandlerRegistry serviceHandlerRegistry) {
    this.cmfEM = cmfEM;
    this.healthInfo = healthInfo;
    this.actionablesProvider = actionablesProvider;
    this.serviceHandlerRegistry = serviceHandlerRegistry;
  }

  /**
   * Protected so a subclass can change the handler lookup. getServiceState resolves handlers
   * through this method, while getAllClusterServiceInfo calls its registry parameter directly when
   * it builds service menus.
   */
  protected ServiceHandler getServiceHandler(DbService service) {
    return serviceHandlerRegistry.get(service);
  }

  /**
   * Both conditions must hold. The && short-circuits, so the SCM config value is read only for
   * users with global ROLE_USER authority.
   */
  private boolean getEnableEmbeddedDBCheck(CmfEntityManager cmfEM) {
    return CurrentUser.hasGlobalAuthority("ROLE_USER") &&
        ScmHandler.getScmConfigValue(ScmParams.ENABLE_EMBEDDED_DB_CHECK,
        cmfEM.getScmConfigProvider());
  }

  /**
   * Returns mapping of data context display objects to the cluster ids.
   */
  public Map<Long, List<DataContextDisplayModel>> getAllClusterDataContextInfo(
      List<DbDataContext> dataContextList) {

    // Keyed by cluster id. A data context is added under its base cluster and again under each of
    // its compute clusters, each time as a new model labelled with the base cluster's display
    // name.
    Map<Long, List<DataContextDisplayModel>> dataContextByClusterIdMap
        = Maps.newHashMap();

    for (DbDataContext dataContext: dataContextList) {
      // Precondition: every data context has at least one base service with a cluster, because the
      // returned cluster is dereferenced at once.
      DbCluster baseCluster = getDataContextBaseCluster(dataContext);
      String baseClusterDisplayName = baseCluster.getDisplayName();
      addDataContextForCluster(baseCluster,
          dataContext,
          baseClusterDisplayName,
          dataContextByClusterIdMap);
      // Example: a context whose base cluster has id 1 and whose compute clusters have ids 5 and 7
      // produces one model each under keys 1, 5 and 7, all carrying cluster 1's display name.
      dataContext.getComputeClusters().stream()
        .forEach(cc -> addDataContextForCluster(
            cc,
            dataContext,
            baseClusterDisplayName,
            dataContextByClusterIdMap));
    }

    return dataContextByClusterIdMap;
  }

  private void addDataContextForCluster(DbCluster cluster,
      DbDataContext dataContext,
      String baseClusterDisplayName,
      Map<Long, List<DataContextDisplayModel>> dataContextByClusterIdMap) {
    DataContextDisplayModel dcModel
      = new DataContextDisplayModel(dataContext, baseClusterDisplayName);

    // The list for a cluster is created on first use. A cluster reached more than once, from
    // several contexts or twice from one context, collects one model per visit.
    Long clusterId = cluster.getId();
    List<DataContextDisplayModel> dcList = dataContextByClusterIdMap.get(clusterId);
    if (dcList == null) {
      dcList = Lists.newArrayList();
      dataContextByClusterIdMap.put(clusterId, dcList);
    }
    dcList.add(dcModel);
  }

  /** Get base cluster of a data context. */
  private DbCluster getDataContextBaseCluster(DbDataContext dataContext) {
    // Takes the cluster of whichever base service the set's iterator returns first. If base
    // services belonged to different clusters, the choice would follow set iteration order. An
    // empty set returns null.
    DbCluster cluster = null;
    Set<DbService> baseServices = dataContext.getBaseServices();
    if (!baseServices.isEmpty()) {
      DbService service = baseServices.iterator().next();
      cluster = service.getCluster();
    }
    return cluster;
  }

  private ServiceStatus getServiceStatusByName(SystemHealth.HealthInfo healthInfo,
      String serviceName) {
    // A service that has no entry in the health name map gets an unknown status instead of null,
    // so callers can always read its display status and SCM state.
    ServiceStatus status = healthInfo.serviceName2Status.get(serviceName);
    if (status == null) {
      status = ServiceStatus.createUnknownServiceStatus();
    }

    return status;
  }

  /** Format display status for use in web UI. */
  private String formatDisplayStatus(DisplayStatus status) {
    // Use the lower case for status, and replace '_' with '-':
    return status.toString().toLowerCase().replaceAll("_", "-");
  }

  /**
   * Returns ServiceStateModel for the given service.
   */
  private ServiceStateModel getServiceState(DbService service,
      SystemHealth.HealthInfo healthInfo) {
    // The status comes from the health info, looked up by service name. Its display status becomes
    // the lower-case, hyphenated string the web UI uses; for example, a constant SOME_STATE
    // becomes "some-state".
    ServiceStatus serviceStatus = getServiceStatusByName(
        healthInfo, service.getName());
    DisplayStatus status = serviceStatus.getDisplayStatus();
    String displayStatus = formatDisplayStatus(status);

    ConfigStalenessStatus stalenessStatus = service.getConfigStalenessStatus();
    ServiceState serviceState = serviceStatus.getScmServiceState();
    // The staleness stored on the service is passed through the live SCM service state, which
    // returns the value to use. Only STALE and STALE_REFRESHABLE set a flag; any other result
    // leaves both flags false.
    stalenessStatus = serviceState.getConfigStalenessStatus(stalenessStatus);
    boolean isStale = stalenessStatus == ConfigStalenessStatus.STALE;
    boolean isStaleRefreshable =
        stalenessStatus == ConfigStalenessStatus.STALE_REFRESHABLE;

    // Generate display status for client config.
    ServiceHandler serviceHandler = getServiceHandler(service);
    // Client config staleness is asked of the service's handler, not of the health status, and
    // only STALE marks the client config as stale.
    ConfigStalenessStatus clientStaleness =
        serviceHandler.getClientConfigStalenessStatus(service);
    boolean isClientStale = (clientStaleness == ConfigStalenessStatus.STALE);

    // A state of NA counts as stopped, the same as STOPPED.
    boolean isStopped = (serviceState == ServiceState.STOPPED ||
        serviceState == ServiceState.NA);

    boolean isMaintenanceModeOn = service.checkMaintenanceMode().isOn();

    return new ServiceStateModel(
        serviceStatus, displayStatus, isStale, isStaleRefreshable,
        isClientStale, isStopped, isMaintenanceModeOn);
  }

  private void addServiceStateToCluster(
      Map<Long, ClusterServiceState> serviceStateByClusterIdMap,
      long clusterId, ClusterType clusterType,
      DbService service, ServiceStateModel serviceState,
      boolean dataConnectorBaseService) {
    // The per-cluster accumulator is made when the cluster's first service arrives. Its
    // base-cluster flag is fixed then, from the cluster type passed in.
    ClusterServiceState clusterServiceState =
        serviceStateByClusterIdMap.get(clusterId);
    if (clusterServiceState == null) {
      clusterServiceState =
          new ClusterServiceState(clusterType == ClusterType.BASE_CLUSTER);
      serviceStateByClusterIdMap.put(clusterId, clusterServiceState);
    }

    clusterServiceState.add(
        service,
        serviceState,
        dataConnectorBaseService);
  }

  /**
   * Returns mapping of computed service states to cluster ids.
   */
  protected ClusterServiceInfo getAllClusterServiceInfo(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr,
      SystemHealth.HealthInfo healthInfo) {
    // Every service is fetched, including those with no cluster. Those become the unattached list
    // shown at the top level.
    List<DbService> services = cmfEM.findAllServices();

    List<UnattachedServiceDisplayModel> unattachedServiceList =
        Lists.newArrayList();
    Map<Long, CompleteClusterHealth> healthByClusterIdMap = Maps.newHashMap();
    Map<Long, ClusterServiceState> serviceStateByClusterIdMap = Maps.newHashMap();
    boolean managementServiceExists = false;
    Map<String, ServiceStateModel> serviceStateByServiceNameMap =
        Maps.newHashMap();
    int totalCriticalHealth = 0;
    int totalWarningHealth = 0;

    for (DbService service: services) {
      DbCluster cluster = service.getCluster();
      // Services of proxy clusters are skipped entirely. They add nothing to the health totals,
      // the service states or the unattached list.
      if (cluster != null && cluster.isProxy()) {
        // ignore proxy clusters.
        continue;
      }

      // Add health summary for this service.
      int numRedIssues = healthInfo.getAnalyzer().getCheckCountForService(
          service.getName(), HealthTestResult.Summary.RED, false);
      // Service health counts are added to the running totals whether or not the service has a
      // cluster. Host-level counts are added later, in createClusterDisplayModels.
      totalCriticalHealth += numRedIssues;
      int numYellowIssues = healthInfo.getAnalyzer()
          .getCheckCountForService(service.getName(),
              HealthTestResult.Summary.YELLOW, false);
      totalWarningHealth += numYellowIssues;

      // Create service state and insert into function internal state.
      ServiceStateModel serviceState = getServiceState(service, healthInfo);
      serviceStateByServiceNameMap.put(service.getName(), serviceState);

      // Add the service and its service state according to its cluster.
      if (cluster != null) {
        long clusterId = cluster.getId();
        // Marks services of type DATA_CONTEXT_CONNECTOR. The flag is passed with the service into
        // the cluster's accumulated state.
        boolean dataConnectorBaseService =
            "DATA_CONTEXT_CONNECTOR".equals(service.getServiceType());
        addServiceStateToCluster(serviceStateByClusterIdMap, clusterId,
            cluster.getClusterType(), service, serviceState,
            dataConnectorBaseService);
        // updateClusterHealth ignores zero counts, so a cluster whose services report no red or
        // yellow issues gets no health entry here.
        updateClusterHealth(clusterId, healthByClusterIdMap,
            HealthTestResult.Summary.RED, numRedIssues);
        updateClusterHealth(clusterId, healthByClusterIdMap,
            HealthTestResult.Summary.YELLOW, numYellowIssues);
      } else {
        // managementServiceExists is set only by an unattached MGMT service. A MGMT service inside
        // a cluster does not count for the check below.
        if (service.getServiceType().equals("MGMT")) {
          managementServiceExists = true;
        }

        String healthSummary;
        int numHealthIssues;

        // Red wins over yellow. Example: 2 red and 5 yellow issues give the RED tag with count 2.
        // Yellow shows only when red is 0, and 0 red with 0 yellow give an empty tag and 0.
        if (numRedIssues > 0) {
          numHealthIssues = numRedIssues;
          healthSummary = HealthTestResult.Summary.RED.tag();
        } else if (numYellowIssues > 0) {
          numHealthIssues = numYellowIssues;
          healthSummary = HealthTestResult.Summary.YELLOW.tag();
        } else {
          numHealthIssues = 0;
          healthSummary = "";
        }

        // Create actions menu for this service.
        ServiceHandler handler = shr.get(service);
        // The service's mini actions menu is built with an empty string as its third argument, and
        // the unattached model keeps it.
        MenuItem menuItem =
            new ServiceMiniActionsMenuHelper(service, handler, "").getMenuItem();

        // Save the service to display at top-level.
        UnattachedServiceDisplayModel uService =
            new UnattachedServiceDisplayModel(
                service, serviceState.getStatus(), healthSummary, numHealthIssues,
                serviceState.getIsStale(), serviceState.getIsStaleRefreshable(),
                serviceState.getIsClientStale(), menuItem);
        unattachedServiceList.add(uService);
      }
    }

    // Unattached services are at most two, and one of them must be MGMT.
    if (unattachedServiceList.size() > 0) {
      // A failed check throws IllegalStateException from Guava and stops the whole build(). With
      // no unattached services, neither check runs.
      Preconditions.checkState(unattachedServiceList.size() <= 2);
      Preconditions.checkState(managementServiceExists);
    }

    // The health summary holds only service-level totals at this point. createClusterDisplayModels
    // adds each cluster's host counts to the same object later.
    return new ClusterServiceInfo(healthByClusterIdMap,
        serviceStateByClusterIdMap,
        unattachedServiceList,
        new TopLevelSummary.HealthSummary(totalCriticalHealth, totalWarningHealth));
  }

  private void updateClusterHealth(long clusterId,
      Map<Long, CompleteClusterHealth> healthByClusterIdMap,
      HealthTestResult.Summary health,
      int numIssues) {
    // Zero counts create no entry. A cluster missing from the map is later shown as GREEN with 0
    // issues.
    if (numIssues == 0) {
      return;
    }

    CompleteClusterHealth completeClusterHealth =
        healthByClusterIdMap.get(clusterId);
    if (completeClusterHealth == null) {
      // Example: cluster 4 first reports RED with 3 issues, which creates the entry, and then
      // YELLOW with 4, which is added to the same entry. getMostSevere later picks one of them for
      // display.
      completeClusterHealth = new CompleteClusterHealth(health, numIssues);
      healthByClusterIdMap.put(clusterId, completeClusterHealth);
    } else {
      completeClusterHealth.add(health, numIssues);
    }
  }

  /**
   * Returns mapping of actionable counts to cluster names.
   */
  private Map<String, ActionableModel> getActionableInfo(
      List<UnattachedServiceDisplayModel> unattachedServiceList,
      ActionableModel globalActionable,
      ActionableModel totalActionables) {
    // Only the cluster-keyed map is returned. The service-keyed map is used locally to attach
    // counts to unattached services.
    Map<String, ActionableModel> actionableByClusterNameMap =
        Maps.newHashMap();
    Map<String, ActionableModel> actionableByServiceNameMap =
        Maps.newHashMap();

    List<Actionable> allActionables = actionablesProvider.getActionables();
    for (Actionable actionable: allActionables) {
      FacetableAttributes metadata = actionable.getMetadata();

      // Suppressed actionables and those without metadata are left out of every count, the total
      // included.
      if (actionable.isSuppressed() || metadata == null) {
        continue;
      }

      String clusterName = metadata.getClusterName();
      // The total counts every remaining actionable, even one that lands in none of the cluster,
      // service or global buckets below.
      totalActionables.updateCount(actionable.getLevel());

      // Each actionable goes into at most one bucket. The cluster name is checked first, then the
      // service name, then the GLOBAL entity type. An empty name is treated the same as a missing
      // one.
      if (clusterName != null && clusterName.length() != 0) {
        ActionableModel actionableModel =
            actionableByClusterNameMap.get(clusterName);
        if (actionableModel == null) {
          actionableModel = new ActionableModel();
          actionableByClusterNameMap.put(clusterName, actionableModel);
        }
        actionableModel.updateCount(actionable.getLevel());
      } else {
        // Counts keyed by service name are read only for unattached services in the loop below.
        // Other service names found here add only to the total.
        String serviceName = metadata.getServiceName();
        if (serviceName != null && serviceName.length() > 0) {
          ActionableModel actionableModel =
              actionableByServiceNameMap.get(serviceName);
          if (actionableModel == null) {
            actionableModel = new ActionableModel();
            actionableByServiceNameMap.put(serviceName, actionableModel);
          }
          actionableModel.updateCount(actionable.getLevel());
        } else {
          if (metadata.getEntityType() == EntityType.GLOBAL) {
            globalActionable.updateCount(actionable.getLevel());
          }
        }
      }
    }

    // For each unattached service, update its actionable info, if necessary.
    for (UnattachedServiceDisplayModel uService: unattachedServiceList) {
      // Matched by service name. Unattached services with no matching actionables are not touched.
      ActionableModel actionableModel =
          actionableByServiceNameMap.get(uService.getName());
      if (actionableModel != null) {
        uService.setConfigIssues(actionableModel);
      }
    }

    return actionableByClusterNameMap;
  }

  /**
   * Returns mapping of computed cluster display models to the cluster types.
   */
  private Map<ClusterType, List<ClusterDisplayModel>>
      createClusterDisplayModels(
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr,
      SystemHealth.HealthInfo healthInfo,
      Map<Long, ClusterServiceState> serviceStateByClusterIdMap,
      Map<Long, CompleteClusterHealth> healthByClusterIdMap,
      Map<String, ActionableModel> actionableByClusterNameMap,
      TopLevelSummary.HealthSummary healthSummary,
      Map<Long, List<DataContextDisplayModel>> dataContextByClusterIdMap) {
    // Both cluster type keys are filled with empty lists first, so callers find both even when no
    // cluster of a type exists. The add below expects every cluster's type to be one of these two.
    Map<ClusterType, List<ClusterDisplayModel>> clusterDisplayByTypeMap =
        Maps.newHashMap();
    clusterDisplayByTypeMap.put(ClusterType.BASE_CLUSTER,
        Lists.<ClusterDisplayModel>newArrayList());
    clusterDisplayByTypeMap.put(ClusterType.COMPUTE_CLUSTER,
        Lists.<ClusterDisplayModel>newArrayList());

    // Display lists follow the order from Humanize.sortClusters, because models are appended in
    // this loop's order.
    List<DbCluster> clusters = Humanize.sortClusters(cmfEM.findAllClusters());
    for (DbCluster cluster: clusters) {
      long clusterId = cluster.getId();
      String clusterName = cluster.getName();
      String clusterDisplayName = cluster.getDisplayName();

      // Collect service display model and status for services in this cluster.
      String statusIcon = "";
      // There is no entry when no service of this cluster was recorded in
      // getAllClusterServiceInfo, for example a cluster with no services.
      ClusterServiceState clusterState = serviceStateByClusterIdMap.get(clusterId);

      if (clusterState != null) {
        // The cluster's status icon is computed from all of its recorded services and their
        // statuses. Clusters without services keep the empty icon.
        DisplayStatus clusterDisplayStatus =
            StatusProvider.computeDisplayStatusForCluster(
                clusterState.getServiceList(),
                clusterState.getServiceStatusByServiceMap());
        statusIcon = formatDisplayStatus(clusterDisplayStatus);
        // Sorts the accumulator's own service display list in place by display name, and that same
        // list is handed to the display model.
        clusterState.getServiceDisplayList().sort(
            Comparator.comparing(ServiceDisplayModel::getDisplayName));
      } else {
        // Create empty information for cluster that does not have a service.
        clusterState = new ClusterServiceState(/* baseCluster= */ false);
      }

      // Create alphabetical list of data context display objects for this cluster.
      List<DataContextDisplayModel> dataContextList = dataContextByClusterIdMap.get(clusterId);
      // Sorted in place by display name. A cluster with no data contexts passes null on to its
      // display model.
      if (dataContextList != null && dataContextList.size() > 0) {
        dataContextList.sort(
            Comparator.comparing(DataContextDisplayModel::getDisplayName));
      }

      // Whether the cluster has any services.
      boolean servicesExist = clusterState.getServiceList().size() > 0;

      // Create actions menu for the cluster.
      MenuItem menuItem = new ClusterActionsMenuHelper(
          cluster, shr, servicesExist,
          clusterState.getAllServicesStopped(), "",
          clusterState.getContainsHdfsService(),
          clusterState.getAllowsAddComputeCluster())
          .getMenuItem();

      // Counts the hosts assigned to the cluster.
      long numHosts = cluster.getHosts().size();

      boolean usingParcels = ParcelHelpers.usingParcels(cluster);
      boolean isCDHCluster = Util.isCDHCluster(cluster);
      Release version = cluster.getCdhVersion();
      // Version text is shown only for CDH clusters; any other cluster gets an empty string, and
      // its version is not converted.
      String versionText = isCDHCluster ? version.toString() : "";

      // Host check counts for the cluster go into the same per-cluster health map as its service
      // counts, so host issues alone are enough to create a health entry.
      int numRedIssues =
          healthInfo.getAnalyzer().getHostCheckCountForCluster(cluster.getName(),
              HealthTestResult.Summary.RED, /* isCM= */false);
      updateClusterHealth(clusterId, healthByClusterIdMap,
          HealthTestResult.Summary.RED, numRedIssues);

      int numYellowIssues =
          healthInfo.getAnalyzer().getHostCheckCountForCluster(cluster.getName(),
              HealthTestResult.Summary.YELLOW, /* isCM= */false);
      updateClusterHealth(clusterId, healthByClusterIdMap,
          HealthTestResult.Summary.YELLOW, numYellowIssues);

      // Adds this cluster's host counts to the summary returned by getAllClusterServiceInfo. The
      // object is shared with build(), which reads it after this method returns.
      healthSummary.update(numRedIssues, numYellowIssues);

      // Collect health summaries for each cluster.
      ClusterHealth clusterHealth = null;
      CompleteClusterHealth completeClusterHealth =
          healthByClusterIdMap.get(clusterId);
      if (completeClusterHealth != null) {
        // Shows only the most severe entry of the cluster's combined service and host health. A
        // cluster with no entry is shown as GREEN with 0.
        clusterHealth = completeClusterHealth.getMostSevere();
      } else {
        clusterHealth = new ClusterHealth(HealthTestResult.Summary.GREEN, 0);
      }

      // Collect actionable summaries for each cluster.
      ActionableModel configIssues = null;
      // A cluster with no actionables gets a new, empty model instead of null.
      if (actionableByClusterNameMap.containsKey(clusterName)) {
        configIssues = actionableByClusterNameMap.get(clusterName);
      } else {
        configIssues = new ActionableModel();
      }

      // Collect maintenance mode data for each cluster.
      MaintenanceMode maintenanceMode = cluster.checkMaintenanceMode();

      // Create cluster display model for this cluster.
      ClusterDisplayModel displayModel = new ClusterDisplayModel(
          clusterId, clusterName, clusterDisplayName, versionText,
          statusIcon, clusterState.getServiceDisplayList(),
          numHosts, usingParcels, isCDHCluster, clusterHealth,
          configIssues, clusterState.getIsStale(),
          clusterState.getIsStaleRefreshable(),
          clusterState.getIsClientStale(), maintenanceMode.isOn(),
          clusterState.getIsAnyServiceMaintenanceModeOn(),
          menuItem, dataContextList);

      // Add the display model to the list for its cluster type.
      ClusterType clusterType = cluster.getClusterType();
      // Appends to the list for this cluster's type, so each type's list keeps the sorted cluster
      // order.
      List<ClusterDisplayModel> clusterDisplayModels =
          clusterDisplayByTypeMap.get(clusterType);
      clusterDisplayModels.add(displayModel);
    }

    return clusterDisplayByTypeMap;
  }

  /**
   * Returns a new list in the original order, keeping only commands that have a handler that is
   * not hidden. The input list is not changed.
   */
  private List<DbCommand> filterHiddenCommands(List<DbCommand> commands) {
    List<DbCommand> results = Lists.newArrayList();
    for (DbCommand cmd : commands) {
      CommandHandler ch = serviceHandlerRegistry.getCommandHandler(cmd);
      // Commands without a handler are skipped, as are hidden ones.
      if (ch != null && !ch.isHidden()) {
        results.add(cmd);
      }
    }
    return results;
  }

  /**
   * Build CMHomeDisplay based on current system state.
   */
  public CMHomeDisplay build() {
    // Create  display object.
    CMHomeDisplay displayInfo = null;

    // Data contexts are fetched once. The grouping below uses them, and their count is passed to
    // the display object.
    List<DbDataContext> dataContextList = cmfEM.findAllDataContexts();
    // Construct list of data context display models for each cluster.
    Map<Long, List<DataContextDisplayModel>> dataContextByClusterIdMap =
        getAllClusterDataContextInfo(dataContextList);

    // Construct list of unattached services and collect individual services' status.
    ClusterServiceInfo clusterServiceInfo =
        getAllClusterServiceInfo(cmfEM, serviceHandlerRegistry, healthInfo);
    // Unpacks the results of the service pass. These objects are passed on and changed further by
    // createClusterDisplayModels.
    Map<Long, CompleteClusterHealth> healthByClusterIdMap =
        clusterServiceInfo.getHealthByClusterIdMap();
    Map<Long, ClusterServiceState> serviceStateByClusterIdMap =
        clusterServiceInfo.getServiceStateByClusterIdMap();
    List<UnattachedServiceDisplayModel> unattachedServiceList =
        clusterServiceInfo.getUnattachedServiceList();
    TopLevelSummary.HealthSummary healthSummary =
        clusterServiceInfo.getHealthSummary();

    // Get the global/custom service configuration issues.
    ActionableModel globalActionableModel = new ActionableModel();
    // The global and total models are output parameters that getActionableInfo fills, so both must
    // exist before the call.
    ActionableModel totalActionableModel = new ActionableModel();
    // Must run after getAllClusterServiceInfo, because it attaches actionable counts to the
    // unattached service models built there.
    Map<String, ActionableModel> actionableByClusterNameMap =
        getActionableInfo(unattachedServiceList, globalActionableModel,
            totalActionableModel);

    // Create cluster display models for each cluster in the system,
    // organizing them by their base/compute cluster type.
    Map<ClusterType, List<ClusterDisplayModel>> clusterDisplayByTypeMap =
        createClusterDisplayModels(cmfEM, serviceHandlerRegistry,
        healthInfo, serviceStateByClusterIdMap, healthByClusterIdMap,
        actionableByClusterNameMap, healthSummary, dataContextByClusterIdMap);

    // Monitor failures are only reported to users with ROLE_USER.
    boolean smonFailed = false;
    // For users without ROLE_USER, both flags stay false whatever the health info reports.
    boolean hmonFailed = false;

    if (CurrentUser.hasGlobalAuthority("ROLE_USER")) {
      smonFailed = healthInfo.getSmonFailed();
      hmonFailed = healthInfo.getHmonFailed();
    }

    // Specify whether or not to report on the embedded DB check.
    boolean enableEmbeddedDBCheck = getEnableEmbeddedDBCheck(cmfEM);

    // Create commands summary.
    // Only the number of top level commands is displayed.
    int toplevelCommandCount =
        filterHiddenCommands(cmfEM.getCommandDao().getActiveToplevelCommands()).size();
    // Counts active top-level commands left after hidden and handler-less ones are removed.
    TopLevelSummary.CommandsSummary commandsSummary =
        new TopLevelSummary.CommandsSummary(toplevelCommandCount);

    // The global config badge shows only the highest severity and its count from the GLOBAL
    // bucket.
    String globalConfigSeverity = globalActionableModel.getMaxSeverity();
    int numGlobalConfigIssues = globalActionableModel.getMaxSeverityNumIssues();

    // Built after createClusterDisplayModels so that healthSummary already includes the host
    // counts added there. The actionable figures are the critical and warning totals over all
    // buckets.
    TopLevelSummary topLevelSummary = new TopLevelSummary(healthSummary,
        new TopLevelSummary.ActionablesSummary(totalActionableModel.getNumCritical(),
            totalActionableModel.getNumWarning()),
        commandsSummary);
    // Combines all results: clusters grouped by type, the data context count, the global config
    // badge, the summaries, the unattached services, the monitor flags, the embedded DB flag and a
    // help link.
    displayInfo = new CMHomeDisplay(
        clusterDisplayByTypeMap,
        dataContextList.size(),
        globalConfigSeverity,
        numGlobalConfigIssues,
        topLevelSummary,
        unattachedServiceList,
        smonFailed, hmonFailed,
        enableEmbeddedDBCheck,
        CmfPath.Help.generateTinyUrlWithMajor("cm_db_config"));

    return displayInfo;
  }

  public static List<MenuItem> getPageButtonsOnLandingPage(CmfEntityManager cmfEM,
      boolean toClassic,
      TrialManager trialMgr,
      CmServerState serverState) {

    // The switch view button always comes first. The Add dropdown follows only if at least one of
    // its items applies.
    List<MenuItem> pageButtons = Lists.newLinkedList();

    // Add switch view link.
    Link switchViewLink = EntityLinkHelper.generateSwitchViewLink(toClassic);
    pageButtons.add(new ButtonMenuItem(switchViewLink,
        "btn btn-link"));

    // Add "Add" menu item.
    List<MenuItem> addMenuItems = Lists.newLinkedList();

    // Each Add item depends on a separate global authority, so a user may see any subset of them.
    if (CurrentUser.hasGlobalAuthority("AUTH_CREATE_CLUSTER")) {
      addMenuItems.add(new LinkMenuItem(EntityLinkHelper.getAddClusterLink()));
    }

    if (CurrentUser.hasGlobalAuthority("AUTH_SEE_AVAILABLE_HOSTS")) {
      addMenuItems.add(new LinkMenuItem(EntityLinkHelper.getAddHostsLink()));
    }

    // Admins see "add MGMT" only while no MGMT service exists, and "add AUTH" only when single
    // sign-on is enabled and no AUTH service exists.
    if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
      // Check to see whether the MGMT service exists.
      if (cmfEM.findServicesByType("MGMT").isEmpty()) {
        addMenuItems.add(new LinkMenuItem(
            EntityLinkHelper.getAddMgmtServiceLink()));
      }
      // SSO: add option to create an AUTH service.
      FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
      // The FeatureManager is fetched from the application context on each call, because this
      // method is static and has no injected fields.
      if (fm.hasFeature(ProductState.Feature.SINGLE_SIGN_ON) &&
          cmfEM.findServicesByType("AUTH").isEmpty()) {
        addMenuItems.add(new LinkMenuItem(
            EntityLinkHelper.getAddAuthServiceLink()));
      }
    }

    // A user who qualifies for no Add item gets no Add dropdown at all, only the switch view
    // button.
    if (!addMenuItems.isEmpty()) {
      Link addMenuLink = new Link(I18n.t("label.add"), "#");
      addMenuLink.setIconClass("fa fa-plus-circle");
      CompositeMenuItem addMenu = new CompositeMenuItem(
          addMenuLink, addMenuItems, /* pullRight= */ true);
      // The dropdown uses the "label.add" text, a plus-circle icon, right-aligned items and
      // default button styling, unlike the link-styled switch view button.
      addMenu.setClazz("btn btn-default");

      pageButtons.add(addMenu);
    }

    return pageButtons;
  }
}
