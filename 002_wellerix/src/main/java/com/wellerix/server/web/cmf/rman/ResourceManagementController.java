/*
 * Serves the cluster resource-management pages (status, detail usage, configuration, reports) as
 * Spring MVC views, plus a POST endpoint that computes a resource allocation from user-entered
 * shares. Each handler creates its own CmfEntityManager, begins a transaction, validates the
 * cluster from the path, and closes the manager in a finally block. The configuration page turns
 * current per-service allocations, supported params grouped by display name, the
 * service-to-role-type map and default rolling-restart arguments into JSON strings for its
 * renderer. The calculation endpoint turns the posted shares into group shares and runs the rules
 * engine through four agenda groups in a fixed order. It then writes every config the session
 * holds through OperationsManager and returns the exported deployment. Its transaction is rolled
 * back rather than committed.
 */
package com.wellerix.server.web.cmf.rman;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.cmf.cluster.ClusterRollingRestartHelpers;
import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rman.GroupResourceShare;
import com.wellerix.cmf.rman.ResourceManagementUtils;
import com.wellerix.cmf.rman.ServiceResourceShare;
import com.wellerix.cmf.rules.ImpalaUsesYarnFact;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.rules.RulesUtils;
import com.wellerix.cmf.rules.ServiceConfiguration;
import com.wellerix.cmf.rules.YarnAutoConfig;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmf.rr.ClusterRRArgsJsonHelper;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class ResourceManagementController extends WebController {

  private static final Logger LOG =
      LoggerFactory.getLogger(ResourceManagementController.class);

  private static final String RESOURCE_URL_PREFIX = "clusters/{clusterId}/rman/";

  /**
   * Only calculateAllocation uses this, opening one rules session per request and disposing of it
   * in its finally block.
   */
  @Autowired
  private RulesEngine rulesEngine;

  /**
   * Receives each config the rules session produces, together with that config's ParamSpec, during
   * calculateAllocation.
   */
  @Autowired
  private OperationsManager operationsManager;

  /**
   * Read directly only by getServiceAllocations; the other methods call
   * getServiceHandlerRegistry() instead.
   */
  @Autowired
  private ServiceHandlerRegistry serviceHandlerRegistry;

  /**
   * Every page calls copy() on the predefined view it takes from here rather than passing the
   * predefined view itself to the renderer.
   */
  @Autowired
  private ViewFactory viewFactory;

  /**
   * Shared by the status and detail-usage pages: an interactive, session-bound time control with
   * both the range and the marker shown.
   */
  private TimeControlModel getTimeControlModel(HttpSession session) {
    TimeControlModel timeControlModel = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, true);
    timeControlModel.setShowRange(true);
    timeControlModel.setShowMarker(true);
    return timeControlModel;
  }

  /**
   * Reads the ENABLED flag from the hosts config container map. A parse failure is logged and
   * reported as disabled, so the pages then pick their no-cgroups views.
   */
  private boolean isResourceManagementEnabled(CmfEntityManager cmfEM) {
    try {
      return ResourceManagementParams.ENABLED.extractFromStringMapNoVersion(
          cmfEM.getHostsConfigProvider().getConfigContainerConfigsMap());
    } catch (ParamParseException ex) {
      LOG.error("ParamSpec parse exception.", ex);
      return false;
    }
  }

  /**
   * Returns the resource management status page.
   */
  @RequestMapping(RESOURCE_URL_PREFIX + "status")
  public ModelAndView getStatusPage(HttpSession session,
      @PathVariable long clusterId) {
    // Per-request entity manager; every exit path, including an exception from validation or
    // rendering, reaches the close in finally.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The page handlers only read, so the transaction is opened read-only and is never
      // committed.
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);

      RmanStatusPage page = new RmanStatusPage();

      TimeControlModel timeControlModel = getTimeControlModel(session);
      // This flag picks between the with-cgroups and no-cgroups variants for both the main view
      // and the table view. The summary view is the same in either case.
      boolean isResourceManagementEnabled = isResourceManagementEnabled(cmfEM);

      View view = isResourceManagementEnabled ?
          viewFactory.getPredefinedViews().getRmanStatusWithCgroupsView().copy() :
          viewFactory.getPredefinedViews().getRmanStatusNoCgroupsView().copy();
      View summaryView = viewFactory.getPredefinedViews().getRmanSummaryView().copy();
      View tableView = isResourceManagementEnabled ?
          viewFactory.getPredefinedViews().getRmanTableWithCgroupsView().copy() :
          viewFactory.getPredefinedViews().getRmanTableNoCgroupsView().copy();

      page.setTimeControlModel(timeControlModel);
      return JamonModelAndView.of(page.makeRenderer(cluster, view, summaryView,
          tableView, isResourceManagementEnabled));
    } finally {
      // NOTE: important to close an EntityManager
      cmfEM.close();
    }
  }

  /**
   * Builds one template context per service whose type has a role with cgroup-based control. For a
   * service named hdfs1 in cluster 3, the context is $SERVICENAME=hdfs1,
   * $SERVICE_NAME_PATTERN=hdfs1.* and $CLUSTERID=3. Services of other types get no context.
   */
  @RequestMapping(RESOURCE_URL_PREFIX + "detailUsage")
  public ModelAndView getDetailUsagePage(HttpSession session,
      @PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);

      RmanDetailUsagePage page = new RmanDetailUsagePage();

      TimeControlModel timeControlModel = getTimeControlModel(session);
      boolean isResourceManagementEnabled = isResourceManagementEnabled(cmfEM);

      List<DbService> services = cmfEM.findServicesInCluster(cluster);
      List<Map<String, String>> contexts = Lists.newArrayList();
      // Keys are service types that have at least one role handler supporting CPU shares, a memory
      // hard limit or blkio weight; the role sets themselves are not needed here.
      Set<String> supportedServiceTypes = getRoleTypesWithCgroupsSupport(cluster).keySet();
      for (DbService service : services) {
        if (supportedServiceTypes.contains(service.getServiceType())) {
          Map<String, String> context = Maps.newHashMap();
          context.put("$SERVICENAME", service.getName());
          context.put("$SERVICE_NAME_PATTERN", service.getName() + ".*");
          context.put("$CLUSTERID", service.getCluster().getId().toString());
          contexts.add(context);
        }
      }

      View view = isResourceManagementEnabled ?
          viewFactory.getPredefinedViews().getRmanDetailWithCgroupsView().copy() :
          viewFactory.getPredefinedViews().getRmanDetailNoCgroupsView().copy();

      page.setTimeControlModel(timeControlModel);
      return JamonModelAndView.of(page.makeRenderer(cluster, view, contexts,
          isResourceManagementEnabled));
    } finally {
      // NOTE: important to close an EntityManager
      cmfEM.close();
    }
  }

  /**
   * Admin-only page whose renderer gets JSON strings, not objects: the initial allocations, the
   * supported properties, the supported types and a rolling-restart argument set.
   */
  @RequestMapping(value = RESOURCE_URL_PREFIX + "configuration",
      method = RequestMethod.GET)
  public ModelAndView getConfigurationPage(@PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      // The authorization check runs before any allocation, property or restart data is gathered.
      verifyUserAnyAuth(cluster, "ROLE_ADMIN");

      ServiceHandlerRegistry serviceHandlerRegistry = getServiceHandlerRegistry();

      // Unlike the cgroup-based map used by the other pages, this map is derived from the
      // resource-management params. Its keys filter both the allocation rows and the restart
      // targets below.
      Map<String, Set<String>> supportedTypes =
          getSupportedTypesForConfiguration(serviceHandlerRegistry, cluster);

      boolean isResourceManagementEnabled = isResourceManagementEnabled(cmfEM);

      // The services are loaded once and used for both the allocation rows and the restart target
      // ids.
      List<DbService> services = cmfEM.findServicesInCluster(cluster);
      List<ServiceAllocation> initialAllocation = getServiceAllocations(cmfEM,
          services, supportedTypes.keySet());
      String serviceAllocationJson = JsonUtil2.valueAsString(initialAllocation);

      List<Property> supportedProperties = getSupportedProperties(cmfEM,
          serviceHandlerRegistry, cluster);
      String supportedPropertiesJson = JsonUtil2.valueAsString(supportedProperties);

      String supportedTypesJson = JsonUtil2.valueAsString(supportedTypes);

      RollingRestartClusterCmdArgs arguments =
          ClusterRollingRestartHelpers.makeDefaultRRArgs(cmfEM, serviceHandlerRegistry, cluster);
      // A TreeSet keeps the target ids in ascending order and drops duplicates.
      Set<Long> serviceIds = Sets.newTreeSet();
      for (DbService service : services) {
        if (supportedTypes.containsKey(service.getServiceType())) {
          serviceIds.add(service.getId());
        }
      }
      // The defaults from makeDefaultRRArgs are narrowed: the stale-configs-only flag is set, and
      // only services of configuration-supported types are targeted.
      arguments.setStaleConfigsOnly(true);
      arguments.setTargetServices(serviceIds);
      String rollingRestartJson = ClusterRRArgsJsonHelper.getJsonForClusterRRArgs(cmfEM,
          serviceHandlerRegistry, cluster, arguments);

      // Stays null when the cluster has no YARN service. With several YARN services, the URL of
      // the last one returned wins.
      String poolsConfigUrl = null;
      for (DbService service : cmfEM.findServicesInClusterByType(cluster, "YARN")) {
        poolsConfigUrl = CmfPath.Pools.buildGetUrl(service, "configuration");
      }

      RmanConfigurationPage page = new RmanConfigurationPage();
      return JamonModelAndView.of(page.makeRenderer(
          cluster, serviceAllocationJson, isResourceManagementEnabled,
          supportedTypesJson, supportedPropertiesJson, rollingRestartJson,
          poolsConfigUrl));
    } finally {
      // NOTE: important to close an EntityManager
      cmfEM.close();
    }
  }

  /**
   * Needs only the validated cluster: no views, time control or service data.
   */
  @RequestMapping(RESOURCE_URL_PREFIX + "reports")
  public ModelAndView getReportsPage(HttpSession session,
      @PathVariable long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);

      RmanReportsPage page = new RmanReportsPage();
      return JamonModelAndView.of(page.makeRenderer(cluster));
    } finally {
      // NOTE: important to close an EntityManager
      cmfEM.close();
    }
  }

  /**
   * Groups params by display name (LinkedHashMultimap keeps first-seen order), combines their
   * service-to-role maps, and builds one Property per display name from the first param in the
   * group.
   */
  private List<Property> getSupportedProperties(CmfEntityManager cmfEM,
      ServiceHandlerRegistry serviceHandlerRegistry, DbCluster cluster) {
    ConfigWidgetManager configManager = new ConfigWidgetManager(cmfEM,
        getServiceHandlerRegistry());
    // The cluster's version is passed to every Property so that each one reports the default value
    // for this release.
    Release version = cluster.getCdhVersion();
    List<Property> properties = Lists.newArrayList();

    // We group by display name because we may have multiple params
    // that we want to show together.
    Multimap<String, ResourceManagementParams.ParamAndHandlers> pahByDisplayName =
        LinkedHashMultimap.create();
    for (ResourceManagementParams.ParamAndHandlers pah : ResourceManagementUtils
        .getAllParamsAndHandlers(serviceHandlerRegistry, cluster)) {
      pahByDisplayName.put(pah.getParamSpec().getDisplayName(), pah);
    }

    for (Map.Entry<String, Collection<ResourceManagementParams.ParamAndHandlers>> entry :
        pahByDisplayName.asMap().entrySet()) {
      // A linked map keeps the service types in the order the grouped params contribute them.
      Map<String, Set<String>> result = Maps.newLinkedHashMap();
      for (ResourceManagementParams.ParamAndHandlers pah : entry.getValue()) {
        result.putAll(convertParamAndHandlersToMap(pah));
      }
      // Since all the ParamAndHandlers are presenting the same param, we pick
      // one to display.
      ResourceManagementParams.ParamAndHandlers pah = entry.getValue().iterator().next();
      properties.add(new Property(pah, version, result, configManager));
    }

    return properties;
  }

  /**
   * YARN presence is computed once across all the given services and passed to every row. Rows are
   * built only for supported types, in the order of the services list.
   */
  private List<ServiceAllocation> getServiceAllocations(CmfEntityManager cmfEM,
      List<DbService> services, Set<String> supportedServiceTypes) {
    List<ServiceAllocation> serviceAllocations = Lists.newArrayList();
    boolean hasYarnService = false;
    for (DbService service : services) {
      if ("YARN".equals(service.getServiceType())) {
        hasYarnService = true;
        break;
      }
    }
    for (DbService service : services) {
      if (supportedServiceTypes.contains(service.getServiceType())) {
        serviceAllocations.add(new ServiceAllocation(
            cmfEM, serviceHandlerRegistry, service, hasYarnService));
      }
    }
    return serviceAllocations;
  }

  /**
   * Calculate the resource allocation given the allocation percentages
   * specified by the user. Returns the JSON representation of the deployment.
   */
  @RequestMapping(value = RESOURCE_URL_PREFIX + "calculateAllocation",
      method = RequestMethod.POST)
  public void getAllocationResult(HttpSession session,
      @PathVariable long clusterId,
      @RequestParam(value="serviceIdAndValues", required=true)
          String serviceIdAndValuesJson,
      HttpServletResponse response) {
    // Unlike the page handlers, this one uses a full begin() because calculateAllocation writes
    // configs through operationsManager; the finally block rolls those writes back.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      verifyUserAnyAuth(cluster, "ROLE_ADMIN");

      // Expects a JSON array such as [{"serviceId":12,"value":40,"isUsingYARN":false}], which is
      // bound through ServiceIdAndValue's @JsonCreator constructor.
      List<ServiceIdAndValue> serviceIdAndValues = JsonUtil2.valueFromString(
          new TypeReference<List<ServiceIdAndValue>>() {},
          serviceIdAndValuesJson);
      try {
        // Both serialization and I/O failures are rethrown unchecked; the finally block still
        // rolls back and closes.
        writeJackson2JsonToHttpResponse(calculateAllocation(cmfEM, cluster,
            serviceIdAndValues), response);
      } catch (JsonProcessingException e) {
        throw new RuntimeException(e);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }

    } finally {
      // NOTE: important to close an EntityManager
      cmfEM.rollback();
      // The rollback just above always runs before close, on success as well as on failure.
      cmfEM.close();
    }
  }

  /**
   * Builds the rules context from the cluster's services plus eligible non-cluster services, adds
   * facts for the requested services and their shares, then fires the agenda groups. Only services
   * named in the request get a ServiceConfiguration fact.
   */
  @VisibleForTesting
  ApiDeployment calculateAllocation(CmfEntityManager cmfEM, DbCluster cluster,
      List<ServiceIdAndValue> serviceIdAndValues) {
    // Get all the resource shares for the given services.
    Collection<ServiceResourceShare> serviceShares = Lists.newArrayList();
    // Create a separate set of services just for computing the constraints.
    // We cannot use the serviceShares since it may be missing some of the
    // user-specified services.
    Set<DbService> servicesToConfigure = Sets.newHashSet();
    // The services that use YARN.
    Set<DbService> servicesUsingYarn = Sets.newHashSet();
    // Read once; it decides only whether a YarnAutoConfig fact is inserted.
    ScmParams.CdpEnv env = ScmHandler.getScmConfigValue(ScmParams.CDP_ENV, cmfEM.getScmConfigProvider());
    // Each requested service is validated and marked for configuration. A service flagged
    // isUsingYARN contributes no share, and its value is ignored. Any other service gets a share
    // of (int) value, so 40 becomes 40; a value outside the int range wraps under the cast.
    for (ServiceIdAndValue siav : serviceIdAndValues) {
      DbService service = validateService(cmfEM, siav.serviceId);
      servicesToConfigure.add(service);
      if (siav.isUsingYARN) {
        servicesUsingYarn.add(service);
      } else {
        serviceShares.add(new ServiceResourceShare(service, (int)siav.value));
      }
    }
    // Convert them into group-level resource shares.
    Collection<GroupResourceShare> groupShares =
        ResourceManagementUtils.convertShares(getSupportedTypesAsMultimap(cluster),
            cluster, serviceShares);

    // Run the RMAN engine to get the resource allocation and compute
    // the result.
    RulesEngine.RulesSession session = rulesEngine.begin();
    try {
      ServiceHandlerRegistry serviceHandlerRegistry = getServiceHandlerRegistry();
      // Makes the registry available to rules under the global name shr.
      session.setGlobal("shr", serviceHandlerRegistry);
      // The context is the cluster's services and the hosts they are on
      Set<DbService> services = Sets.newHashSet(cmfEM.findServicesInCluster(cluster));
      // Additionally, we need to bring in non-cluster services that can run on
      // the cluster.
      services.addAll(RulesUtils.getEligibleNonClusterServices(cmfEM, cluster.getHosts()));
      // In the public cloud, YARN gets auto-configured if present.
      if (env == ScmParams.CdpEnv.PUBLIC_CLOUD &&
          services.stream().anyMatch(s -> "YARN".equals(s.getServiceType()))) {
        // Inserted only in the public-cloud environment, and only when the gathered services,
        // which include the eligible non-cluster ones, contain a YARN service.
        session.insert(new YarnAutoConfig());
      }
      // Every context service is inserted with its groups, roles and hosts. The ImpalaUsesYarnFact
      // and ServiceConfiguration facts are added only for services that were in the request.
      for (DbService service : services) {
        insertIntoSession(session, service);
        if (servicesUsingYarn.contains(service)) {
          session.insert(new ImpalaUsesYarnFact(service));
        }
        if (servicesToConfigure.contains(service)) {
          session.insert(new ServiceConfiguration(service));
        }
      }
      // Group shares are inserted after all the entities and facts, just before the rules fire.
      for (GroupResourceShare share : groupShares) {
        session.insert(share);
      }

      // The four agenda groups are fired one after another in this order within the same session:
      // resource management, memory allocation, memory configuration, then post-configuration.
      session.fireRules(RulesEngine.AgendaGroup.RESOURCE_MANAGEMENT);
      session.fireRules(RulesEngine.AgendaGroup.MEMORY_ALLOCATION_RM);
      session.fireRules(RulesEngine.AgendaGroup.MEMORY_CONFIGURATION);
      session.fireRules(RulesEngine.AgendaGroup.POST_CONFIGURATION);

      // Every config left in the session is written through operationsManager with the ParamSpec
      // that the registry returns for it.
      for (DbConfig c : session.findAllConfigs()) {
        operationsManager.setConfig(
            cmfEM, serviceHandlerRegistry.getParamSpecFatal(c), c);
      }
      // The result is the latest root's deployment, taken with the EXPORT_REDACTED data view after
      // the writes above.
      return new ApiRootResourceImpl(ScmDAOFactory.getSingleton()).getLatestRoot()
          .getClouderaManagerResource().getDeployment(DataView.EXPORT_REDACTED);
    } finally {
      // Always clean up.
      session.dispose();
    }
  }

  /**
   * Inserts the service, each of its role config groups, and each role with its host. A host that
   * runs several roles is inserted once per role.
   */
  void insertIntoSession(RulesEngine.RulesSession session, DbService service) {
    session.insert(service);
    for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
      session.insert(group);
      for (DbRole role : group.getRoles()) {
        session.insert(role);
        session.insert(role.getHost());
      }
    }
  }

  /**
   * Flattens getRoleTypesWithCgroupsSupport into a HashMultimap of service type to role type, the
   * form convertShares takes.
   */
  private final Multimap<String, String> getSupportedTypesAsMultimap(DbCluster cluster) {
    Multimap<String, String> results = HashMultimap.create();
    for (Map.Entry<String, Set<String>> e : getRoleTypesWithCgroupsSupport(cluster).entrySet()) {
      String serviceType = e.getKey();
      for (String roleType : e.getValue()) {
        results.put(serviceType, roleType);
      }
    }
    return results;
  }

  /**
   * Maps each service type of the cluster's version to the role names whose handler supports at
   * least one of CPU shares, memory hard limit or blkio weight. For a service with role A (CPU
   * shares) and role B (none of the three), the entry is type to {A}. A type with no such role
   * gets no key at all, not an empty set.
   */
  private final Map<String, Set<String>> getRoleTypesWithCgroupsSupport(DbCluster cluster) {
    Map<String, Set<String>> result = Maps.newHashMap();
    ServiceHandlerRegistry serviceHandlerRegistry = getServiceHandlerRegistry();
    // Iterate through the role handlers for the cluster's version and collect
    // the role types that support any cgroup-based resource control.
    for (ServiceHandler sh : serviceHandlerRegistry.getAllByVersion(
        cluster.getCdhVersion())) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        ResourceManagementHandler rmh = rh.getResourceManagementHandler();
        // Roles with none of the three controls are skipped, so they never create a key for their
        // service type.
        if (!rmh.cpuShares() && !rmh.memoryHardLimit() && !rmh.blkioWeight()) {
          continue;
        }

        String key = sh.getServiceType();
        Set<String> roleTypes;
        if (result.containsKey(key)) {
          roleTypes = result.get(key);
        } else {
          roleTypes = Sets.newHashSet();
          result.put(key, roleTypes);
        }
        roleTypes.add(rh.getRoleName());
      }
    }
    return result;
  }

  /**
   * Build a map of service type to role type based on the code's supported
   * params.
   */
  private Map<String, Set<String>> getSupportedTypesForConfiguration(
      ServiceHandlerRegistry serviceHandlerRegistry, DbCluster cluster) {
    // Unions the role sets per service type across all params. The first set seen for a type is
    // stored as is, and later ones are added into it. That set is always fresh from
    // convertParamAndHandlersToMap, so the mutation touches no shared state. For example, S to
    // {R1}, then S to {R2}, then a service-level T gives {S: {R1, R2}, T: {}}.
    Map<String, Set<String>> total = Maps.newHashMap();
    // Get all the supported params.
    for (ResourceManagementParams.ParamAndHandlers pah : ResourceManagementUtils
        .getAllParamsAndHandlers(serviceHandlerRegistry, cluster)) {
      Map<String, Set<String>> result = convertParamAndHandlersToMap(pah);
      for (Map.Entry<String, Set<String>> e : result.entrySet()) {
        String serviceType = e.getKey();
        Set<String> roleTypes = e.getValue();
        Set<String> totalRoleTypes = total.get(serviceType);
        if (totalRoleTypes != null) {
          // add
          totalRoleTypes.addAll(roleTypes);
        } else {
          // put
          total.put(serviceType, roleTypes);
        }
      }
    }
    return total;
  }

  /**
   * Role handlers win when present: every handler pair adds its role name under its service type.
   * Only when they are null does a service-level param add its type with an empty set. If both are
   * null, the result is an empty map.
   */
  private static Map<String, Set<String>> convertParamAndHandlersToMap(
      ResourceManagementParams.ParamAndHandlers pah) {
    Map<String, Set<String>> result = Maps.newHashMap();
    if (pah.getRoleHandlers() != null) {
      for (Map.Entry<ServiceHandler, RoleHandler> e :
               pah.getRoleHandlers().entries()) {
        String serviceType = e.getKey().getServiceType();
        String roleType = e.getValue().getRoleName();

        Set<String> roleTypes = result.get(serviceType);
        if (roleTypes == null) {
          roleTypes = Sets.newHashSet();
          result.put(serviceType, roleTypes);
        }

        roleTypes.add(roleType);
      }
    } else if (pah.getServiceType() != null) {
      // service config. Only the key is interesting.
      result.put(pah.getServiceType(), Sets.<String> newHashSet());
    }
    return result;
  }

  /**
   * One JSON row for the configuration page: the service summary, the last stored allocation
   * percentage, its dirty flag and the two YARN flags.
   */
  private static class ServiceAllocation {
    @JsonProperty public final Service service;
    @JsonProperty public final Long value;
    @JsonProperty public final boolean isDirty;
    @JsonProperty public final boolean isUsingYARN;
    @JsonProperty public final boolean allowUsingYARN;

    public ServiceAllocation(CmfEntityManager cmfEM,
        ServiceHandlerRegistry serviceHandlerRegistry,
        DbService service, boolean hasYarnService) {
      this.service = new Service(service);
      this.value = getLastAllocationPercentage(cmfEM, serviceHandlerRegistry, service);
      this.isDirty = isLastAllocationPercentageDirty(cmfEM, serviceHandlerRegistry, service);
      // YARN use is allowed only when the cluster has a YARN service, the service is IMPALA and
      // the cluster version is at least 5. isUsingYARN additionally needs a LLAMA role, and the
      // short-circuit skips the role lookup when use is not allowed.
      this.allowUsingYARN = hasYarnService && allowUsingYARN(cmfEM, service);
      this.isUsingYARN = this.allowUsingYARN && isUsingYARN(cmfEM, service);
    }

    private Long getLastAllocationPercentage(CmfEntityManager cmfEM,
        ServiceHandlerRegistry serviceHandlerRegistry, DbService service) {
      // Preconditions.checkNotNull throws NullPointerException when the service type's config spec
      // has no such param, which aborts the page.
      NumericParamSpec ps =
          serviceHandlerRegistry.get(service).getConfigSpec().getParam(
              ResourceManagementParams.LAST_ALLOCATION_PERCENTAGE);
      Preconditions.checkNotNull(ps);

      try {
        // Returns null on a parse failure, so the row's value serializes as null instead of
        // failing the page.
        return ps.extractFromStringMapNoVersion(service.getServiceConfigsMap());
      } catch (ParamParseException ex) {
        LOG.error("ParamSpec parse exception.", ex);
        return null;
      }
    }

    private boolean isLastAllocationPercentageDirty(CmfEntityManager cmfEM,
        ServiceHandlerRegistry serviceHandlerRegistry, DbService service) {
      BooleanParamSpec ps =
          serviceHandlerRegistry.get(service).getConfigSpec().getParam(
              ResourceManagementParams.DIRTY);
      Preconditions.checkNotNull(ps);

      try {
        // A parse failure is logged and the row is shown as not dirty.
        return ps.extractFromStringMapNoVersion(service.getServiceConfigsMap());
      } catch (ParamParseException ex) {
        LOG.error("ParamSpec parse exception.", ex);
        return false;
      }
    }

    /**
     * True when the service has at least one role of the LLAMA type.
     */
    private boolean isUsingYARN(CmfEntityManager cmfEM, DbService impalaService) {
      Set<DbRole> llamaRoles = impalaService.getRolesWithType(
              ImpalaServiceHandler.RoleNames.LLAMA.name());
      return !llamaRoles.isEmpty();
    }

    private boolean allowUsingYARN(CmfEntityManager cmfEM, DbService service) {
      return "IMPALA".equals(service.getServiceType()) &&
          service.getCluster().getVersion() >= 5;
    }
  }

  /**
   * Minimal JSON summary of a service: display name, name, id and type.
   */
  static class Service {
    @JsonProperty public final String displayName;
    @JsonProperty public final String name;
    @JsonProperty public final long id;
    @JsonProperty public final String serviceType;

    public Service(DbService service) {
      this.displayName = service.getDisplayName();
      this.name = service.getName();
      this.serviceType = service.getServiceType();
      this.id= service.getId();
    }
  }

  /**
   * One element of the calculateAllocation request. Value is the user's allocation share for the
   * service and is unused when isUsingYARN is true.
   */
  static class ServiceIdAndValue {
    @JsonProperty public final long serviceId;
    @JsonProperty public final long value;
    @JsonProperty public final boolean isUsingYARN;

    @JsonCreator
    public ServiceIdAndValue(@JsonProperty("serviceId") long serviceId,
        @JsonProperty("value") long value,
        @JsonProperty("isUsingYARN") boolean isUsingYARN) {
      this.serviceId = serviceId;
      this.value = value;
      this.isUsingYARN = isUsingYARN;
    }
  }

  /**
   * JSON description of one display-name group of params: units, limits, default and the
   * service-to-role types it applies to.
   */
  private static class Property {
    @JsonProperty public final String propertyName;
    @JsonProperty public final String displayName;
    @JsonProperty public final List<ParamUnits.ParamUnitAndScale> unitsWithScales;
    @JsonProperty public final String description;
    @JsonProperty public final Comparable<?> minValue;
    @JsonProperty public final Comparable<?> maxValue;
    @JsonProperty public final Map<String,String> nameToValues;
    @JsonProperty public final boolean isNumeric;
    @JsonProperty public final boolean isBoolean;
    @JsonProperty public final Map<String, Set<String>> supportedTypes;
    @JsonProperty public final boolean showPercentage;
    @JsonProperty public final Object defaultValue;

    public Property(ResourceManagementParams.ParamAndHandlers pah, Release version,
        Map<String, Set<String>> supportedTypes, ConfigWidgetManager configManager) {
      ParamSpec<?> ps = pah.getParamSpec();
      // Numeric and boolean kind and the min and max limits come from the config widget, while
      // names, units, description and default come from the ParamSpec.
      ConfigWidgetManager.ConfigWidget widget = configManager.getWidget(ps);
      this.propertyName = ps.getTemplateName();
      this.displayName = ps.getDisplayName();
      this.unitsWithScales = ps.getUnit().getRelatedUnitsWithScales();
      this.description = ps.getDescription();
      // Always an empty immutable map.
      this.nameToValues = ImmutableMap.of();
      this.isBoolean = widget.isBoolean();
      this.isNumeric = widget.isNumeric();
      this.minValue = widget.getMinValue();
      this.maxValue = widget.getMaxValue();
      this.supportedTypes = supportedTypes;
      this.defaultValue = ps.getDefaultValue(version);
      // True only when the param's id is among ResourceManagementParams.ROLE_PARAMS.
      this.showPercentage = ResourceManagementParams.ROLE_PARAMS.contains(ps.getId());
    }
  }
}
