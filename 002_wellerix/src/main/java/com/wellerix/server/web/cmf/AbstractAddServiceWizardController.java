/*
 * Drives the admin-only add-service wizard, one request mapping per step, and carries the wizard
 * state between steps only in request parameters: clusterId, serviceType, serviceVersion, a
 * space-separated list of dependency service names and "roleType-hostId" assignment strings. The
 * steps run in this order: select-service lists service types with counts of existing services,
 * select-dependencies offers dependency sets or skips itself, and select-hosts proposes role
 * assignments. Autoconfig then builds the service and its roles inside a transaction. It commits
 * only when there is nothing left to review or the user accepts the review page, and otherwise
 * renders a page and rolls back. Each handler opens its own CmfEntityManager and closes it in a
 * finally block.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigCollectionUtils;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.cmf.cluster.ClusterFactory;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Abstract controller for the Add service wizard.
 */
@Controller
@PreAuthorize("hasRole('ROLE_ADMIN')")
public abstract class AbstractAddServiceWizardController
    extends AddServiceWizardControllerBase {

  /** Submit name for accepting the db parameters. */
  protected static final String ACCEPT_DB_PARAMS = "ACCEPT_DB_PARAMS";

  /**
   * Exits the wizard from either the top-level or the services-relative path and goes back to the
   * main page.
   */
  @RequestMapping({"out", "services/out"})
  public ModelAndView wizardOut() {
    return redirectTo("/cmf/");
  }

  /**
   * Takes the role assignments created by the wizard and creates the
   * service together with all the appropriate roles.
   * @return The Cluster object that was created.
   */
  @VisibleForTesting
  protected Cluster createCustomServiceAndRoles(CmfEntityManager cmfEM,
      OperationsManager opsManager, DbCluster cluster, String serviceType,
      Long serviceVersion, Map<String, String> dependencies,
      List<String> roleTypeHostIds) {
    // A null cluster is allowed only for the MGMT service type. In that case the whole host set
    // from the entity manager replaces the cluster's hosts.
    validateClusterNullIfMgmt(cluster, serviceType);
    Collection<DbHost> allHosts =
      cluster == null ? cmfEM.findAllHosts() : cluster.getHosts();
    // Cluster creation needs at least one host.
    if (allHosts.isEmpty()) {
      throw new MessageException("No hosts found");
    }

    // Builds the in-memory Cluster model for just this one service type, at the requested version,
    // wired to the given dependency map (service type to service name). The role assignments below
    // are placed on this model.
    Cluster ccluster = ClusterFactory.getCluster(getServiceDataProvider(),
        cluster, allHosts, Lists.newArrayList(serviceType), false,
        serviceVersion, dependencies);

    // Add all of the custom role assignments.
    // For a HUE service, the other roles are derived from the Hue server's host.
    List<String> createdRoleTypeHostIds = Lists.newArrayList(roleTypeHostIds);
    // For HUE the caller passes exactly one assignment, and the checkArgument throws
    // IllegalArgumentException otherwise. The host id is everything after the first dash, so
    // "HUE_SERVER-12" gives "12".
    if (serviceType.equals("HUE")) {
      Preconditions.checkArgument(roleTypeHostIds.size() == 1);
      String hostId =
        Iterables.getOnlyElement(roleTypeHostIds).split("-",2)[1];

      boolean isSecure = false;
      // Version 3 looks up the MAPREDUCE dependency and every other version looks up OOZIE. If no
      // such service is found, isSecure stays false.
      String dependencyType = serviceVersion == 3L ?
          "MAPREDUCE" : "OOZIE";
      DbService depSvc = cmfEM.findServiceByName(dependencies.get(dependencyType));
      if (depSvc != null) {
        isSecure = getServiceHandlerRegistry().get(depSvc).requiresCredentials(cmfEM, depSvc);
      }

      // The derived assignments go onto a copy, so the caller's roleTypeHostIds list is left
      // unchanged.
      createdRoleTypeHostIds.addAll(HueServiceHandler.deriveOtherRoleHostFromHueServer(
          hostId, serviceVersion, isSecure));
    }
    // Each entry is split at its first dash only. "DATANODE-7" yields role type DATANODE on host
    // 7, so a role type must not contain a dash. A host id that is not numeric makes Long.valueOf
    // throw NumberFormatException.
    for (String roleTypeHostId : createdRoleTypeHostIds) {
      String[] roleTypeHostIdArray = roleTypeHostId.split("-",2);
      String roleType = roleTypeHostIdArray[0];
      String hostId = roleTypeHostIdArray[1];

      ccluster.assignRole(serviceType, roleType, cmfEM.findHost(Long.valueOf(hostId)));
    }

    // Persists the services and roles through the caller's entity manager. The caller decides
    // whether they are committed or rolled back.
    ccluster.createAndConfigureServices(cmfEM, opsManager);

    return ccluster;
  }

  /**
   *  Select Service in the wizard.
   */
  @RequestMapping(value = {"select-service"})
  public ModelAndView wizardSelectService(HttpSession session,
      @RequestParam(value = "clusterId", required = true) Long clusterId,
      @RequestParam(value = "errorMessage", required = false) String errorMessage) {
    CmfEntityManager em = createCmfEntityManager();
    try {
      // The read-only transaction is never committed. The finally block just closes it.
      em.beginForRollbackAndReadonly();

      DbCluster cluster = em.findCluster(clusterId);

      long version;
      // clusterId 0 stands for the management service and uses version -1 whatever findCluster
      // returned. Any other id must resolve to a cluster.
      if (clusterId == 0) {
        version = -1;
      } else if (cluster != null) {
        version = cluster.getVersion();
      } else {
        throw new MessageException("Non-existent cluster specified");
      }


      Collection<ServiceHandler> shs =
          getServiceHandlerRegistry().getAllByVersion(version);
      // Records, for every handler available at this version, how many services of its type the
      // cluster already has. The renderer receives these counts.
      Map<String, Integer> serviceCount = Maps.newHashMap();
      for (ServiceHandler sh : shs) {
        String serviceType = sh.getServiceType();
        serviceCount.put(serviceType,
                         em.findServicesInClusterByType(cluster, serviceType).size());
      }

      // When clusterId is 0 there is no cluster (the management service), so no CDH component
      // can be missing; HostUtils needs a cluster and its version.
      Multimap<String,String> missing = cluster == null
        ? ImmutableMultimap.<String,String>of()
        : HostUtils.getServicesAffectedByMissingComponents(cluster, false);

      return JamonModelAndView.of(new AddServiceWizardServices()
        .makeRenderer(clusterId, serviceCount, shs, missing, errorMessage, version));
    } finally {
      em.close();
    }
  }

  /**
   *  Select Service Dependencies in the wizard.
   */
  @RequestMapping(value = {"select-dependencies"})
  public ModelAndView wizardSelectDependencies(
      @RequestParam(value = "clusterId", required = true) long clusterId,
      @RequestParam(value = "serviceType", required = true) String serviceType,
      @RequestParam(value = "serviceVersion", required = true) long serviceVersion,
      @RequestParam(value = "isBack", required = false) boolean isBack) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbCluster cluster = cmfEM.findCluster(clusterId);
      validateClusterNullIfMgmt(cluster, serviceType);

      Set<Set<DbService>> candidates =
        DependencyUtils.findPossibleDependencies(cmfEM,
                                                 getServiceHandlerRegistry(),
                                                 cluster,
                                                 serviceType,
                                                 serviceVersion);
      // An empty set among the candidates means the service can run without dependencies, and no
      // candidates means none apply. Either way the page is skipped: going back leads to
      // select-service, and going forward leads to select-hosts with no dependencies parameter.
      if (candidates.contains(Collections.emptySet()) ||
          candidates.isEmpty()) {
        if (isBack) {
          return redirectTo("select-service" +
              "?clusterId=" + clusterId);
        } else {
          return redirectTo("select-hosts" +
              "?clusterId=" + clusterId +
              "&serviceType=" + serviceType +
              "&serviceVersion=" + serviceVersion);
        }
      } else {
        return JamonModelAndView.of(new AddServiceWizardDependencies()
          .makeRenderer(clusterId, serviceType, Long.valueOf(serviceVersion), candidates));
      }
    } catch (DependencyUtils.UnsatisfiedDependencyException e) {
      // The exception message is treated as the missing dependency's service type and humanized
      // for the error text. That text goes back to select-service as the errorMessage parameter.
      String errorMessage =
        I18n.t("error.noDependencyTypeAvailable",
               new Object[] { Humanize.humanizeServiceType( serviceType),
                              Humanize.humanizeServiceType(e.getMessage())} );
      return redirectTo("select-service" +
                        "?clusterId=" + clusterId +
                        "&errorMessage=" + errorMessage);
    } finally {
      cmfEM.close();
    }
  }

  /**
   *  Service Assignment in the wizard.
   */
  @RequestMapping("select-hosts")
  public ModelAndView wizardSelectHosts(
      @RequestParam(value = "clusterId", required = true) long clusterId,
      @RequestParam(value = "serviceType", required = true) String serviceType,
      @RequestParam(value = "serviceVersion", required = true) Long serviceVersion,
      @RequestParam(value = "dependencies", required = false) String dependencies,
      @RequestParam(value = "roleTypeHostIds", required = false) List<String> roleTypeHostIds) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = cmfEM.findCluster(clusterId);
      validateClusterNullIfMgmt(cluster, serviceType);
      Collection<DbHost> allHosts =
        cluster == null ? cmfEM.findAllHosts() : cluster.getHosts();
      // Cluster creation needs at least one host.
      if (allHosts.isEmpty()) {
        throw new MessageException("No hosts found");
      }

      // Only healthy hosts are candidates for new roles. allHosts is still passed to the
      // assignment page.
      List<DbHost> healthyHosts =
        getHealthyHosts(getHostHandler(), allHosts, cmfEM);

      // Get the list of dependencies (needed when computing host mappings)
      Map<String, String> dependencyMap = Maps.newLinkedHashMap();
      List<String> dependencyNames = Lists.newLinkedList();
      // The dependencies parameter is a space-separated list of service names, and an unknown name
      // fails checkNotNull with NullPointerException. The map is keyed by service type, so a
      // second dependency of the same type replaces the first there but stays in dependencyNames.
      if (dependencies != null && !dependencies.isEmpty()) {
        for (String depName : dependencies.split(" ")) {
          DbService depService = cmfEM.findServiceByName(depName);
          Preconditions.checkNotNull(depService);
          dependencyMap.put(depService.getServiceType(), depName);
          dependencyNames.add(depName);
        }
      }

      HostHandler hostHandler = getServiceHandlerRegistry().getHostHandler();
      // Summarises the roles already on each host, keyed by host id, taking the chosen
      // dependencies into account. The assignment page displays this summary.
      Map<Long, Map<Boolean, List<String>>> hostsToExistingRoles =
        hostHandler.getRoleSummaryForHosts(allHosts, dependencyNames, Collections.<String>emptyList());

      // Prevent assignment of roles on hosts that already have a role of this service type.
      List<DbHost> validHosts = Lists.newLinkedList(healthyHosts);
      // The loop walks healthyHosts while removing from the separate validHosts copy. A host drops
      // out when any of its roles belongs to a service of the type being added.
      for (DbHost host : healthyHosts) {
        for (DbRole role : host.getRoles()) {
          if (role.getService().getServiceType().equals(serviceType)) {
            // Prevent host from being considered for assignment.
            validHosts.remove(host);
            // Break out of role loop: single role makes host invalid.
            break;
          }
        }
      }

      // Use the assignments (roletype-hostid) passed in, or compute them
      // when none are provided.
      Set<String> roleTypeHostIdsSet = Sets.newHashSet();
      // With no assignments passed in, as on the first visit, the default role layout is computed
      // over the valid hosts only. If no host is valid the set stays empty. Assignments that are
      // passed in are shown as given.
      if (roleTypeHostIds == null) {
        if (!validHosts.isEmpty()) {
          Cluster acluster = ClusterFactory.getCluster(getServiceDataProvider(),
              cluster, validHosts, Lists.newArrayList(serviceType), false,
              serviceVersion, dependencyMap);
          acluster.computeServiceRoleHostMap();
          for (ServiceRoleHost e : acluster.getServiceRoleHostList()) {
            roleTypeHostIdsSet.add(e.getRoleTypeHostId());
          }
        }
      } else {
        roleTypeHostIdsSet.addAll(roleTypeHostIds);
      }

      // The final flag is true when at least one healthy host was excluded for already running
      // this service type.
      return JamonModelAndView.of(new AddServiceWizardAssign()
        .makeRenderer(clusterId, serviceType, serviceVersion,
                      dependencies,
                      getServiceHandlerRegistry().get(serviceType, serviceVersion),
                      allHosts,
                      hostsToExistingRoles,
                      hostHandler,
                      roleTypeHostIdsSet,
                      (healthyHosts.size() != validHosts.size())));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Validates the user's service configuration, and create the service itself.
   */
  @RequestMapping(value = {"autoconfig"}, method = RequestMethod.POST)
  @SuppressWarnings("unchecked")
  public ModelAndView wizardAutoConfig(
      @RequestParam(value = "clusterId", required = true) long clusterId,
      @RequestParam(value = "serviceType", required = true) String serviceType,
      @RequestParam(value = "serviceVersion", required = true) Long serviceVersion,
      @RequestParam(value = "dependencies", required = false) String dependencies,
      @RequestParam(value = "assignments", required = false) List<String> roleTypeHostIds,
      @RequestParam(value = "submit", required = true) String submitValue,
      WebRequest request) {
    // A form with no assignments is treated as an empty list rather than null.
    if (roleTypeHostIds == null) {
      roleTypeHostIds = Lists.newArrayList();
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // This transaction is read-write. Every path below ends in commit or rollback, and any
      // RuntimeException rolls back and is rethrown.
      cmfEM.begin();

      DbCluster cluster = cmfEM.findCluster(clusterId);
      validateClusterNullIfMgmt(cluster, serviceType);
      opsManager.beginConfigWork(cmfEM, "Add service wizard autoconfigured");

      Map<String,String> deps = Maps.newLinkedHashMap();
      List<Long> dependencyIds = Lists.newLinkedList();
      // Loads the dependency services in the order their names were given. The type-to-name map
      // feeds cluster creation, and the ids are passed on to the firstrun redirect.
      for (DbService dep : getDependencyServices(cmfEM, dependencies)) {
        deps.put(dep.getServiceType(), dep.getName());
        dependencyIds.add(dep.getId());
      }

      // Create the new service and its roles.
      Cluster acluster = createCustomServiceAndRoles(cmfEM, opsManager, cluster,
          serviceType, serviceVersion, deps, roleTypeHostIds);

      // acc and displayAcc are both built from the same autoconfig list with the same comparator.
      // Both are applied when the user accepts the review.
      ImmutableList<AutoConfig> autoConfigList =
          acluster.getAutoConfigs();
      AutoConfigComparator cmp = getAutoConfigComparator();
      AutoConfigCollection acc =
        new AutoConfigCollection(autoConfigList, cmp);
      AutoConfigCollection displayAcc =
          AutoConfigCollectionUtils.buildDisplayACC(autoConfigList, cmp);
      List<Long> serviceIds = acluster.getCreatedServiceIds(cmfEM);

      // With no autoconfigured values there is nothing to review, so the new service is committed
      // right away.
      if (acc.isEmpty()) {
        // If there's no autoconfig to change, just stop here.
        cmfEM.commit();
        return redirectTo(CmfPath.passServiceIds(
            "firstrun", serviceIds, dependencyIds));
      }

      // If we're leaving the autoconfigured values review page, process the
      // form post.
      if (isLeavingReviewPage(submitValue)) {
        // Apply the user's changes to what was autoconfigured.
        List<String> excludedRequestParamNames = Lists.newArrayList(
            "serviceType", "serviceVersion",
            "dependencies",
            "assignments", "submit", "clusterId");
        displayAcc.updateWithCustomizedValues(request.getParameterMap(),
                                              excludedRequestParamNames);
        Collection<Validation> validations = displayAcc.validateClusterState(
            getServiceHandlerRegistry(), request.getParameterMap(),
            excludedRequestParamNames);

        // Validate user's proposed changes. If there are errors, display
        if (!validations.isEmpty()) {
          ModelAndView mv = JamonModelAndView.of(
              new AddServiceWizardAcceptChanges().makeRenderer(
                  validations, displayAcc, clusterId,
                  serviceType,
                  serviceVersion,
                  dependencies,
                  roleTypeHostIds,
                  new ConfigWidgetManager(cmfEM)));
          cmfEM.rollback();
          return mv;
        }

        // Process the user's updates.
        acc.applyAutoConfigs(cmfEM, opsManager);
        displayAcc.applyAutoConfigs(cmfEM, opsManager);
        acluster.clearAutoConfigs();
        cmfEM.commit();
        return redirectTo(CmfPath.passServiceIds(
            "firstrun", serviceIds, dependencyIds));
      }

      // If we're leaving the service assignment page, the user is asking for
      // the panel for the DB test connection.
      if (isLeavingHostAssignment(submitValue) &&
          DbTestConnUtil.getServiceTypesWithDbParams().contains(serviceType)) {
        ModelAndView mv = getDbTestConnView(cmfEM, acluster, clusterId, serviceType,
            serviceVersion, dependencies, roleTypeHostIds);
        cmfEM.rollback();
        return mv;
      }

      // If we're leaving the DB setup page, process the form post.
      if (isLeavingDbSetupPage(submitValue)) {
        // Process the user's updates.
        DbTestConnUtil.applyDbParamsWithFormData(displayAcc,
            request.getParameterMap());
      }

      // Display the review page.
      ModelAndView mv = JamonModelAndView.of(
          new AddServiceWizardAcceptChanges().makeRenderer(
              Collections.<Validation>emptySet(), displayAcc, clusterId,
              serviceType,
              serviceVersion,
              dependencies,
              roleTypeHostIds,
              new ConfigWidgetManager(cmfEM)));
      cmfEM.rollback();
      return mv;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Each helper below matches the submit button value from one wizard page: "Continue" from host
   * assignment, "accept" from review, and ACCEPT_DB_PARAMS from DB setup.
   */
  private boolean isLeavingHostAssignment(String submitValue) {
    return "Continue".equals(submitValue);
  }

  private boolean isLeavingReviewPage(String submitValue) {
    return "accept".equals(submitValue);
  }

  private boolean isLeavingDbSetupPage(String submitValue) {
    return ACCEPT_DB_PARAMS.equals(submitValue);
  }

  private ModelAndView getDbTestConnView(CmfEntityManager cmfEM, Cluster cluster, long clusterId,
      String serviceType, Long serviceVersion, String dependencies, List<String> roleTypeHostIds) {
    // The first host name of the cluster, or null if it has none, is passed in alongside the
    // role-host list to build one test-connection entry per config locator.
    Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo =
        DbTestConnUtil.getConfigLocator2DbTestConnInfo(
            cluster.getServiceRoleHostListByServiceType(),
            Iterables.getFirst(cluster.getHostNames(), null));
    Multimap<ConfigLocator, DbType> configLocatorToSupportedDbTypes =
        DbTestConnUtil.getConfigLocatorToSupportedDbTypes(serviceVersion);
    // Fills the entries using the management embedded-database properties and the embedded admin
    // properties. The boolean it returns is passed to the view as useEmbeddedDb.
    boolean useEmbeddedDb = DbTestConnUtil.populateDbTestConnInfos(roleType2DbTestConnInfo,
        getMgmtEmbeddedDbProperties(), serviceProvider.getEmbeddedDbAdminProperties());
    AddServiceDbTestConnView page = new AddServiceDbTestConnView();
    return JamonModelAndView.of(page.makeRenderer(roleType2DbTestConnInfo, useEmbeddedDb,
        clusterId, serviceType, serviceVersion, dependencies, roleTypeHostIds,
        configLocatorToSupportedDbTypes));
  }

  /**
   * A null or empty string gives an empty list. Otherwise the names are split on single spaces,
   * and each must resolve to an existing service or checkNotNull throws NullPointerException. The
   * list keeps the given order.
   */
  @VisibleForTesting
  protected static List<DbService> getDependencyServices(CmfEntityManager cmfEM, String dependencies) {
    List<DbService> dependencyServices = Lists.newLinkedList();
    if (dependencies != null && !dependencies.isEmpty()) {
      for (String depName : dependencies.split(" ")) {
        DbService service = cmfEM.findServiceByName(depName);
        Preconditions.checkNotNull(service);
        dependencyServices.add(service);
      }
    }
    return dependencyServices;
  }

  /**
   * Reports "Non-existent cluster specified" through a MessageException when a non-MGMT service
   * type arrives without a cluster.
   */
  private static void validateClusterNullIfMgmt(DbCluster cluster, String serviceType) {
    if (cluster == null && !"MGMT".equals(serviceType)) {
      throw new MessageException("Non-existent cluster specified");
    }

  }
}
