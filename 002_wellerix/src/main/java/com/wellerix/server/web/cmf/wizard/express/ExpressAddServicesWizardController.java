/*
 * Drives a multi-step web wizard that adds services to an existing cluster, keeping each user's
 * choices in the HTTP session under one key per cluster. The index page clears any earlier state
 * and renders the wizard. The POST steps (selectServices, roleAssignments, checkDbTestConn) only
 * write into that state. The GET steps read it to build role-assignment and database-test data
 * inside transactions that are always rolled back. The update step builds a Cluster from the
 * state, saves its auto-configuration and commits. firstRun, deleteServices and cleanUp then run,
 * undo or discard the result; service selection must come first, since every later step reads the
 * package name and service types it stores.
 */
package com.wellerix.server.web.cmf.wizard.express;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DfsWebInterface;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.cmf.cluster.ClusterFactory;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.ExpressWizardServiceHelper;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.config.ConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnInfo;
import com.wellerix.server.web.cmf.dbsetup.DbTestConnUtil;
import com.wellerix.server.web.cmf.wizard.AccsAndValidations;
import com.wellerix.server.web.cmf.wizard.AddWizardState;
import com.wellerix.server.web.cmf.wizard.AddWizardStateHelper;
import com.wellerix.server.web.cmf.wizard.WizardTestDatabaseData;
import com.wellerix.server.web.cmf.wizard.common.WizardRoleAssignmentData;
import com.wellerix.server.web.cmf.wizard.service.AddServiceWizardController2;
import com.wellerix.server.web.cmf.wizard.service.ServiceEntry;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the express add-services wizard.
 */
@Controller
public class ExpressAddServicesWizardController extends BaseCmonController {

  /**
   * Used only on the index page, to check whether the NAVIGATOR feature is available.
   */
  @Autowired private FeatureManager fm;
  @Autowired private EmbeddedDbManager embeddedDb;
  /**
   * Checks global ROLE_ADMIN, which gates the management service and adds MGMT to the role
   * ordering, and AUTH_NAVIGATOR.
   */
  @Autowired private CurrentUserManager userMgr;
  /**
   * Supplies the manage-krb5.conf flag and the KDC host that decide the Kerberos options on the
   * index page.
   */
  @Autowired private ScmParamTrackerStore scmParamTrackerStore;

  /**
   * Created directly rather than injected, so one instance serves every request handled by this
   * controller.
   */
  private ExpressWizardServiceHelper helper = new ExpressWizardServiceHelper();
  private AddWizardStateHelper stateHelper = new AddWizardStateHelper();
  @Autowired private GenericConfigHelper genericConfigHelper;

  private static final String URL_PREFIX = "clusters/{clusterId}/express-add-services/";

  /**
   * Scoping the key by cluster lets one session run separate wizards for different clusters; for
   * example, cluster 7 uses the key "express:7".
   */
  private static String makeWizardStateKey(long clusterId) {
    return "express:" + clusterId;
  }

  /**
   * Returns wizard status for a particular wizard.
   */
  private ExpressAddServicesWizardState getWizardState(HttpSession session, long clusterId) {
    String sessionKey = makeWizardStateKey(clusterId);
    // The state is created on first access, so any step can be called first; an attribute of
    // another type under the key fails checkArgument with IllegalArgumentException.
    Object obj = session.getAttribute(sessionKey);
    if (obj == null) {
      obj = new ExpressAddServicesWizardState();
      session.setAttribute(sessionKey, obj);
    }
    Preconditions.checkArgument(obj instanceof ExpressAddServicesWizardState);
    return (ExpressAddServicesWizardState)obj;
  }

  private void deleteWizardState(HttpSession session, long clusterId) {
    String sessionKey = makeWizardStateKey(clusterId);
    session.removeAttribute(sessionKey);
  }

  @RequestMapping(value = URL_PREFIX + "index",
                  method = RequestMethod.GET)
  public ModelAndView
  renderWizardPage(HttpSession session,
                   @PathVariable long clusterId,
                   @RequestParam(value="proceed", required=false,defaultValue="false") boolean proceed) {
    // Opening the index always discards the earlier state, so reloading the wizard starts from an
    // empty selection.
    deleteWizardState(session,clusterId);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Only reads are needed to render the page; the entity manager is closed in finally even
      // when a redirect is returned.
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateAndHasAuth(clusterId, cmfEM, "AUTH_CREATE_CLUSTER");

      // Serves both as the redirect target and as the return link passed to the renderer.
      String returnUrl = "/cmf/home";
      List<DbService> existingServices = cmfEM.findServicesInCluster(cluster);
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      // With proceed=true the checks below are skipped, and the wizard opens even for a cluster
      // that already has services.
      if (!proceed) {
        if (ClusterType.BASE_CLUSTER.equals(cluster.getClusterType())) {
          // Redirect to default page if services have already been added
          if (!existingServices.isEmpty()) {
            return redirectTo(returnUrl);
          }
        } else if (ClusterType.COMPUTE_CLUSTER.equals(cluster.getClusterType())) {
          // A compute cluster passes only if it has exactly one service and that service is
          // DATA_CONTEXT_CONNECTOR; zero services, or two services of any types, redirect home.
          // Cluster types other than base and compute are not checked.
          if (existingServices.isEmpty() || existingServices.size() > 1 ||
              !"DATA_CONTEXT_CONNECTOR".equals(existingServices.get(0).getServiceType())) {
            return redirectTo(returnUrl);
          }
        }
      }

      List<ServiceHandler> allServiceHandlers = helper.getAllServiceHandlers(cluster, shr, true);
      allServiceHandlers = Humanize.sortServiceHandlersByName(allServiceHandlers);
      List<ServiceEntry> availableServices = AddServiceWizardController2.getServicesData(null, allServiceHandlers);

      // The management service is offered only when the helper allows it and the user holds global
      // ROLE_ADMIN.
      boolean canAddMgmtService = helper.isAddMgmtServiceAllowed(cmfEM) &&
          userMgr.hasAuthority(AuthScope.global(), "ROLE_ADMIN");
      LOG.info(String.format("canAddMgmtService %s", canAddMgmtService));
      boolean canAddNavigator = fm.hasFeature(ProductState.Feature.NAVIGATOR) &&
          userMgr.hasAuthority("AUTH_NAVIGATOR");
      Multimap<String, String> packageServices = helper.getPackageToServiceTypes(shr, cluster);
      Multimap<String, String> missing =
          HostUtils.getServicesAffectedByMissingComponents(cluster, false);

      // For a compute cluster, Kerberos follows the base cluster's handler and is then mandatory;
      // for a base cluster it is possible when a KDC host is set, but never mandatory.
      boolean canEnableKerberos = false;
      boolean mustEnableKerberos = false;
      boolean manageKrb = scmParamTrackerStore.get(ScmParams.KRB_MANAGE_KRB5_CONF).booleanValue();
      boolean isAutoTLSEnabled = getIsCertManagerToolRun();
      boolean isHDFSUsingSSL = false;
      DbCluster baseCluster = getBaseCluster(cluster);
      // The values 1004 and 1006 are kept when HDFS is not using SSL; otherwise they are replaced
      // by the HdfsParams defaults for this cluster's version.
      long defaultDatanodeTranceiverPort = 1004L;
      long defaultDatanodeWebPort = 1006L;
      if (baseCluster != null) {
        canEnableKerberos = shr.get(baseCluster).requiresCredentials(shr, cmfEM, baseCluster);
        mustEnableKerberos = canEnableKerberos;
        DbService remoteHDFS = getHDFSInCluster(cmfEM, baseCluster);
        if (remoteHDFS != null) {
          // Auto-TLS counts as SSL only when an HDFS service exists; with no HDFS service,
          // isHDFSUsingSSL stays false even when auto-TLS is on.
          isHDFSUsingSSL  = isAutoTLSEnabled || isSSLEnabledOnHDFS(remoteHDFS);
        }
      } else { // for base cluster
        canEnableKerberos = scmParamTrackerStore.get(ScmParams.KDC_HOST) != null;
        mustEnableKerberos = false;
        DbService localHDFS = getHDFSInCluster(cmfEM, cluster);
        if (localHDFS != null) {
          isHDFSUsingSSL = isAutoTLSEnabled || isSSLEnabledOnHDFS(localHDFS);
        }
      }

      if (isHDFSUsingSSL) {
        defaultDatanodeTranceiverPort = HdfsParams.DATANODE_TRANSCEIVER_PORT
            .getDefaultValue(cluster.getCdhVersion()).longValue();
        defaultDatanodeWebPort = HdfsParams.DATANODE_HTTPS_PORT
            .getDefaultValue(cluster.getCdhVersion()).longValue();
      } else {
        defaultDatanodeTranceiverPort = 1004L;
        defaultDatanodeWebPort = 1006L;
      }

      ExpressAddServicesWizard page =
          new ExpressAddServicesWizard();
      return JamonModelAndView.of(
          page.makeRenderer(returnUrl, cluster, allServiceHandlers, availableServices,
                            canAddMgmtService, canAddNavigator, packageServices, missing,
                            defaultDatanodeTranceiverPort, defaultDatanodeWebPort,
                            isHDFSUsingSSL, canEnableKerberos, mustEnableKerberos, manageKrb));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the cluster of the first base service in a compute cluster's data context, because the
   * loop returns on its first pass. It returns null for other cluster types, or when the context
   * lists no base services.
   */
  private DbCluster getBaseCluster(DbCluster cluster) {
    if (ClusterType.COMPUTE_CLUSTER.equals(cluster.getClusterType())) {
      DbDataContext fromDataContext = cluster.getFromDataContext();
      for (DbService baseService : fromDataContext.getBaseServices()) {
        return baseService.getCluster();
      }
    }
    return null;
  }

  private DbService getHDFSInCluster(CmfEntityManager cmfEM, DbCluster cluster) {
    // Takes the first HDFS service found, or null when the cluster has none.
    return Iterables.getFirst(cmfEM.findServicesInClusterByType(cluster, "HDFS"), null);
  }

  private boolean isSSLEnabledOnHDFS(DbService hdfs) {
    // A null argument fails here with NullPointerException before the SSL check runs.
    Preconditions.checkNotNull(hdfs);
    return (hdfs != null) ? DependencyUtils.isDfsSslEnabled(hdfs, getServiceHandlerRegistry()) : false;
  }

  @RequestMapping(value = URL_PREFIX + "getServicesPackages",
                  method = RequestMethod.GET)
  @ResponseBody
  public ServicesPackagesData getServicesPackagesData() {
    // The response is whatever a newly constructed ServicesPackagesData holds; the cluster id in
    // the path is not read.
    return new ServicesPackagesData();
  }

  @RequestMapping(value = URL_PREFIX + "selectServices",
                  method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> updateServicesSelection(HttpSession session,
                              @PathVariable long clusterId,
                              @RequestParam(value="package",
                                            required=true) String pkgName,
                              @RequestParam(value="addNavigatorRole",
                                            required=false,
                                            defaultValue="false") boolean addNavigatorRole,
                              @RequestParam(value="serviceType",
                                            required=false) List<String> serviceTypes) {
    // Authorization runs in its own read-only transaction before the session state is touched.
    adminAuthCheckOnCluster(clusterId);

    ExpressAddServicesWizardState state = getWizardState(session, clusterId);
    state.setPackageName(pkgName);
    // serviceType is optional, so the state may receive null here; the package name is always
    // present.
    state.setServiceTypes(serviceTypes);
    state.setAddNavigatorRole(addNavigatorRole);
    return new JsonResponse<Object>("OK", null);
  }

  @RequestMapping(value = URL_PREFIX + "roleAssignments",
                  method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<WizardRoleAssignmentData>
  renderRoleAssignmentsStep(HttpSession session,
                            @PathVariable long clusterId) {
    ExpressAddServicesWizardState state = getWizardState(session, clusterId);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is never committed, because the finally block rolls it back, so any entity
      // changes made while building the data are discarded.
      cmfEM.begin();
      DbCluster dbCluster = validateAndHasAuth(clusterId, cmfEM, "AUTH_CREATE_CLUSTER");
      WizardRoleAssignmentData data =
        buildRoleAssignmentsData(cmfEM, state, dbCluster);
      return new JsonResponse<WizardRoleAssignmentData>("OK", data);
    } catch (RuntimeException ex) {
      ex.printStackTrace();
      throw ex;
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  private WizardRoleAssignmentData buildRoleAssignmentsData(
      CmfEntityManager cmfEM,
      ExpressAddServicesWizardState state,
      DbCluster dbCluster) {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    // Gather all hosts in the cluster.
    Collection<DbHost> allHosts = dbCluster.getHosts();

    // Role placement needs at least one host, so an empty cluster is reported to the user as a
    // message.
    if (allHosts.isEmpty()) {
      throw new MessageException("Cluster does not contain any hosts");
    }

    // Only hosts judged healthy by the host handler are offered for role placement.
    List<DbHost> healthyHosts = getHealthyHosts(shr.getHostHandler(), allHosts, cmfEM);
    // Build an unassigned cluster for all services that are conformant.
    List<String> conformantServiceTypes = getConformantServiceTypes(cmfEM, state, dbCluster);
    Set<String> conformantServiceTypesSet = Sets.newHashSet(conformantServiceTypes);
    // Builds a not-yet-assigned Cluster from the conformant service types, with an empty override
    // map.
    Cluster cluster =
      ClusterFactory.getCluster(getServiceDataProvider(),
                                dbCluster,
                                healthyHosts,
                                conformantServiceTypes,
                                state.isAddNavigatorRole(),
                                dbCluster.getCdhVersion(),
                                ImmutableMap.of());
    // We need to compute the role to host mapping.
    cluster.computeServiceRoleHostMap();
    // Get the service roles by service type.
    Map<String, List<ServiceRoleHost>> srhsByServiceType =
      cluster.getServiceRoleHostListByServiceType();

    // The release ordering sets the order of assignments, and only types that are both ordered and
    // conformant are emitted; a conformant type missing from the ordered list is dropped.
    List<String> orderedServiceTypes = getOrderedServiceTypes(dbCluster);
    List<WizardRoleAssignmentData.Assignment> assignments =
      Lists.newArrayList();
    // Add conformant assignments in this order and add them to the
    // additional data object.
    for (String serviceType : orderedServiceTypes) {
      if (conformantServiceTypesSet.contains(serviceType)) {
        // This wizard attaches no dependency names to any assignment.
        Set<String> dependencyNames = ImmutableSet.of();
        List<ServiceRoleHost> srhList =
            stateHelper.filterExcludedServiceRoleHosts(dbCluster,
                                                       serviceType,
                                                       srhsByServiceType.get(serviceType));
        assignments.add(
            new WizardRoleAssignmentData.Assignment(
                serviceType,
                dependencyNames,
                srhList));
      }
    }
    return WizardRoleAssignmentData.of(cmfEM, shr, healthyHosts, dbCluster,
                                       assignments, state.isAddNavigatorRole());
  }

  /**
   * Returns a list of service types in the proper ordering.
   */
  List<String> getOrderedServiceTypes(DbCluster dbCluster) {
    // Find current service handlers.
    List<ServiceHandler> shs = helper.getAllServiceHandlers(dbCluster,
        getServiceHandlerRegistry(), true);
    // Handlers are ordered by the full service list of the cluster's CDH version; MGMT is then
    // appended last, for global admins only.
    shs = helper.sortServiceHandlersByFullServiceListInRelease(
        dbCluster.getCdhVersion(), shs);
    List<String> result = Lists.newArrayList();
    for (ServiceHandler sh : shs) {
      result.add(sh.getServiceType());
    }
    if (userMgr.hasAuthority(AuthScope.global(), "ROLE_ADMIN")) {
      result.add("MGMT");
    }
    return result;
  }


  @RequestMapping(value = URL_PREFIX + "roleAssignments",
                  method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?>
  postAssignment(HttpSession session,
                 @PathVariable long clusterId,
                 @RequestParam(value="assignment",
                               required=false) List<String> assignments) {
    adminAuthCheckOnCluster(clusterId);
    AddWizardState state = getWizardState(session, clusterId);
    state.setAssignments(assignments);
    return new JsonResponse<Object>("OK", null);
  }

  @RequestMapping(value = URL_PREFIX + "checkDbTestConn",
                  method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<?>
  getDbSetupData(HttpSession session, @PathVariable long clusterId) {
    ExpressAddServicesWizardState state = getWizardState(session, clusterId);
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbCluster dbCluster = validateAndHasAuth(clusterId, cmfEM, "AUTH_CREATE_CLUSTER");
      WizardTestDatabaseData data =
          buildTestDatabaseData(cmfEM, state, dbCluster);
      return new JsonResponse<WizardTestDatabaseData>("OK", data);
    } catch (RuntimeException ex) {
      // Any runtime failure, including a cluster with no hosts, is returned to the client as an
      // error response instead of being thrown.
      return new JsonResponse<Object>(ex);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  private WizardTestDatabaseData buildTestDatabaseData(
      CmfEntityManager cmfEM,
      ExpressAddServicesWizardState state,
      DbCluster dbCluster) {
    // buildCluster may create service entities; they are discarded by the rollback in
    // getDbSetupData.
    Cluster acluster = buildCluster(cmfEM, state, dbCluster);
    Map<String, List<ServiceRoleHost>> roleAssignments =
        acluster.getServiceRoleHostListByServiceType();
    Collection<DbHost> hosts = dbCluster.getHosts();
    // The first host's name is the default database host; with no hosts, getFirst returns null and
    // getName throws NullPointerException, which the caller returns as an error.
    String serviceDefaultHost = Iterables.getFirst(hosts, null).getName();

    // Initially fill out the preresponse based on the server configs.
    final Map<ConfigLocator,DbTestConnInfo> roleType2DbTestConnInfo =
        DbTestConnUtil.getConfigLocator2DbTestConnInfo(
            dbCluster.getCdhVersion(),
            roleAssignments, serviceDefaultHost);
    final Multimap<ConfigLocator,DbType> configLocatorToSupportedDbTypes =
        DbTestConnUtil.getConfigLocatorToSupportedDbTypes(dbCluster.getCdhVersion());
    // Fills the connection infos from the embedded database's properties and reports whether the
    // embedded database is in use.
    boolean useEmbeddedDb =
        DbTestConnUtil.populateDbTestConnInfos(roleType2DbTestConnInfo,
            embeddedDb.getDbProperties(),
            embeddedDb.getDbAdminProperties());

    return new WizardTestDatabaseData(roleType2DbTestConnInfo,
        configLocatorToSupportedDbTypes, useEmbeddedDb);
  }

  @RequestMapping(value = URL_PREFIX + "checkDbTestConn",
                  method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?>
  postDbSetupData(HttpSession session,
                  @PathVariable long clusterId,
                  WebRequest request) {
    adminAuthCheckOnCluster(clusterId);
    AddWizardState state = getWizardState(session, clusterId);
    // Stores the whole request parameter map; it is read later by the review and save logic held
    // in the state helper.
    state.setDatabaseSetupMap(request.getParameterMap());
    return new JsonResponse<Object>("OK", null);
  }

  @RequestMapping(value = URL_PREFIX + "reviewRequiredConfig",
                  method = RequestMethod.GET)
  public void
  getRequiredGenericConfigData(HttpSession session,
                               @PathVariable long clusterId,
                               @RequestParam(value="serviceId",
                                             required=true)
                               List<Long> serviceIds,
                               HttpServletResponse response)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      validateAndHasAuth(clusterId, cmfEM, "ROLE_ADMIN");
      // Same flow as reviewConfig below, but with the filter that keeps only required configs.
      ConfigFilterStrategy filterStrategy =
          stateHelper.getRequiredConfigFilterStrategy(
                serviceProvider.getFeatureManager());
      GenericConfigResponse configResponse =
          getGenericConfigData(cmfEM, serviceIds, filterStrategy);
      // The JSON is written straight to the servlet response, so the method returns void.
      writeJackson2JsonToHttpResponse(configResponse, response);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "reviewConfig",
                  method = RequestMethod.GET)
  public void getGenericConfigData(HttpSession session,
                                          @PathVariable long clusterId,
                                          @RequestParam(value="serviceId",
                                                        required=true)
                                          List<Long> serviceIds,
                                          HttpServletResponse response)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      validateAndHasAuth(clusterId, cmfEM, "ROLE_ADMIN");
      ConfigFilterStrategy filterStrategy =
          stateHelper.getConfigFilterStrategy(
              serviceProvider.getFeatureManager());
      GenericConfigResponse configResponse =
          getGenericConfigData(cmfEM, serviceIds, filterStrategy);
      writeJackson2JsonToHttpResponse(configResponse, response);
    } finally {
      cmfEM.close();
    }
  }

  private GenericConfigResponse getGenericConfigData(CmfEntityManager cmfEM,
                                                     List<Long> serviceIds,
                                                     ConfigFilterStrategy filterStrategy) {
    // Configs of every requested service are added cascaded into one builder, so a single response
    // covers all ids; an empty list yields a response with no services.
    GenericConfigResponse.Builder responseBuilder =
        GenericConfigResponse.builder().suppressNonParamValidations().
        filterStrategy(filterStrategy);
    for (Long serviceId : serviceIds) {
      // Each id is checked through validateService before its configs are read.
      DbService service = validateService(cmfEM, serviceId);
      genericConfigHelper.addConfigForServiceCascaded(cmfEM, service, responseBuilder);
    }
    return responseBuilder.build();
  }

  @RequestMapping(value = URL_PREFIX + "update",
                  method = RequestMethod.POST)
  public ModelAndView updateReviewStep(HttpSession session,
                                       @PathVariable long clusterId,
                                       WebRequest request) {
    adminAuthCheckOnCluster(clusterId);
    // handleReview is reached only from here, always with isUpdate set to true.
    return handleReview(session, clusterId, request, true /*isUpdate*/);
  }

  /**
   * Fills Hue's WEBHDFS setting from the DFS connector only when the user left it unset; a null
   * cluster or a cluster without Hue is a no-op.
   */
  private void setConfigsDerivedFromManualConfigs(DbCluster cluster, CmfEntityManager cmfEM) {
    if (cluster == null) {
      return;
    }
    List<DbService> hues = cmfEM.findServicesInClusterByType(cluster, "HUE");
    if (hues.isEmpty()) {
      return;
    }
    // getOnlyElement throws IllegalArgumentException if the cluster holds more than one Hue
    // service.
    DbService hue = Iterables.getOnlyElement(hues);
    DbConfig cfg = hue.getServiceConfig(HueParams.WEBHDFS.getTemplateName());
    if (cfg != null) {
      // The user manually set it.
      return;
    }
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();
    DfsConnector dfs = DependencyUtils.getDfsConnectorForService(hue, shr, cmfEM);
    List<DfsWebInterface> dwi = dfs.getAvailableWebInterfaces();
    // With no web interfaces available, WEBHDFS stays unset.
    if (!dwi.isEmpty()) {
      // Always uses the first available web interface.
      opsManager.setConfig(cmfEM, HueParams.WEBHDFS,
                            new DbConfig(hue,
                                         HueParams.WEBHDFS.getTemplateName(),
                                         dwi.get(0).getName()));
    }
  }

  private ModelAndView handleReview(HttpSession session,
                                    @PathVariable long clusterId,
                                    WebRequest request,
                                    boolean isUpdate) {
    ExpressAddServicesWizardState state = getWizardState(session, clusterId);
    // The parameters are saved into the session before the transaction, so they remain there even
    // if the save below fails.
    state.setParameterMap(request.getParameterMap());
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      // The Cluster and its auto-configs are built and saved in one transaction, which is
      // committed only after skipReviewStepAndSave returns.
      AccsAndValidations accv =
          buildAccs(cmfEM, state, cluster, isUpdate);
      ModelAndView mv =
          stateHelper.skipReviewStepAndSave(cmfEM, state, accv,
                                            opsManager, getServiceHandlerRegistry());
      cmfEM.commit();
      return mv;
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = URL_PREFIX + "firstRun",
                  method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> executeFirstRun(
      @RequestParam(value="serviceId",
                    required=true)
      List<Long> serviceIds) {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    CmfEntityManager cmfEM = createCmfEntityManager();
    // Assigned inside the first transaction and read after it commits, so the command is looked up
    // only once it is committed.
    long cmdId;
    try {
      cmfEM.begin();
      DbCluster cluster = null;
      // The loop stops at the first found service that has a cluster, and that cluster's Hue
      // config is derived; if none is found, cluster stays null and the derivation is skipped.
      for (Long sId : serviceIds) {
        DbService s = cmfEM.findService(sId);
        verifyUserAnyAuth(s, "ROLE_ADMIN");
        if (s != null && s.getCluster() != null) {
          cluster = s.getCluster();
          break;
        }
      }
      setConfigsDerivedFromManualConfigs(cluster, cmfEM);
      DbCommand command = stateHelper.firstRun(cmfEM, opsManager, serviceIds);
      cmdId = command.getId();
      cmfEM.commit();
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse<Object>(ex);
    } finally {
      cmfEM.close();
    }

    // A fresh read-only entity manager reads the committed command to build the first-run
    // response.
    cmfEM = createCmfEntityManager();
    cmfEM.beginForRollbackAndReadonly();
    try {
      return stateHelper.getFirstRunJsonResponse(cmfEM, shr, cmdId);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Mapped outside URL_PREFIX, so no cluster id is involved; services are authorized one by one,
   * and any failure rolls back every deletion in the request.
   */
  @RequestMapping(value = "express-add-services/deleteServices",
                  method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> deleteServices(
      @RequestParam(value="serviceId",
                    required=true)
      List<Long> serviceIds) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();
      for (Long sId : serviceIds) {
        DbService s = cmfEM.findService(sId);
        verifyUserAnyAuth(s, "ROLE_ADMIN");
        opsManager.deleteService(cmfEM, sId.longValue());
      }
      cmfEM.commit();
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      return new JsonResponse<Object>(ex);
    } finally {
      cmfEM.close();
    }
    return new JsonResponse<Object>("OK", null);
  }

  @RequestMapping(value = URL_PREFIX + "cleanUp",
                  method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> cleanUp(HttpSession session,
                                 @PathVariable long clusterId) {
    adminAuthCheckOnCluster(clusterId);
    // Discards the session state so that the next visit starts over.
    deleteWizardState(session, clusterId);
    return new JsonResponse<Object>("OK", null);
  }
  /**
   * Builds the Validations and AutoConfigs object by building an appropriate Cluster.
   */
  private AccsAndValidations
  buildAccs(CmfEntityManager cmfEM,
            ExpressAddServicesWizardState state,
            DbCluster dbCluster,
            boolean isUpdate) {
    Cluster acluster = buildCluster(cmfEM, state, dbCluster);
    AutoConfigComparator cmp = getAutoConfigComparator();
    // Auto-configs from the built Cluster are compared and validated, then the Cluster is attached
    // so later save steps can use it.
    AccsAndValidations accv = stateHelper.buildAccs(cmfEM, acluster.getAutoConfigs(), cmp, isUpdate);
    accv.setCluster(acluster);
    return accv;
  }

  private List<String> getConformantServiceTypes(CmfEntityManager cmfEM,
                                                 ExpressAddServicesWizardState state,
                                                 DbCluster dbCluster) {
    // The selection is derived from the stored package name and service types, filtered for the
    // cluster's CDH version.
    return helper.getSelectedServices(cmfEM,
                                      getServiceHandlerRegistry(),
                                      state.getPackageName(),
                                      dbCluster.getCdhVersion(),
                                      state.getServiceTypes(),
                                      dbCluster);
  }

  private Cluster buildCluster(CmfEntityManager cmfEM,
                               ExpressAddServicesWizardState state,
                               DbCluster dbCluster) {
    // Config work is opened before any service is created, so the changes made below are grouped
    // under this message.
    opsManager.beginConfigWork(cmfEM, "Express wizard autoconfigured");
    List<String> conformantServiceTypes = getConformantServiceTypes(cmfEM, state, dbCluster);
    Cluster acluster;
    // With no stored assignments, the helper places roles itself; otherwise the user's placements
    // are used.
    if (state.getAssignments().isEmpty()) {
      acluster = buildPremadeCluster(cmfEM, conformantServiceTypes, state.isAddNavigatorRole(), dbCluster);
    } else {
      acluster = buildCustomCluster(cmfEM, conformantServiceTypes, state.isAddNavigatorRole(), dbCluster,
                                    state.getAssignments());
    }
    return acluster;
  }

  private Cluster buildPremadeCluster(CmfEntityManager cmfEM,
                                      List<String> serviceTypes,
                                      boolean addNavigatorRole,
                                      DbCluster dbCluster) {
    // Uses a new helper instance rather than the shared field.
    return
      new ExpressWizardServiceHelper().createAllNewServicesAndRoles(cmfEM, dbCluster, serviceTypes, addNavigatorRole,
          dbCluster.getVersion(), getServiceDataProvider());
  }

  /**
   * A struct for the custom wizard assignment strings.
   */
  private static class ServiceRoleType {
    /**
     * Holds the first two parts of one assignment string; it has no equals, so identical pairs
     * stay separate entries in the multimap.
     */
    String serviceType;
    String roleType;
  }

  /**
   * The purpose of this method is to convert the custom assignments into a Cluster object.
   * The actual strings are service-roleType-hostId.
   * We parse these and set up the cluster, then create the necessary objects.
   */
  private Cluster buildCustomCluster(CmfEntityManager cmfEM,
                                     List<String> serviceTypes,
                                     boolean addNavigatorRole,
                                     DbCluster dbCluster,
                                     List<String> assignments) {
    // Browse the assignments and build up a list of who they go on. First, we have to
    // group them by host, because we want a final list of list of service->roleType pairs.
    Multimap<DbHost,ServiceRoleType> hostsToServiceRoleTypes =
        LinkedHashMultimap.<DbHost, ServiceRoleType>create();
    for (String assignment : assignments) {
      // For example, "HDFS-NAMENODE-12" gives service HDFS, role NAMENODE and host 12. A hyphen
      // inside any part breaks the three-part count, and checkState throws IllegalStateException;
      // a non-numeric host id throws NumberFormatException.
      String[] parsedAssignment = assignment.split("-");
      Preconditions.checkState(parsedAssignment.length == 3);
      ServiceRoleType srt = new ServiceRoleType();
      srt.serviceType = parsedAssignment[0];
      srt.roleType = parsedAssignment[1];
      Long hostId = Long.parseLong(parsedAssignment[2]);
      // LinkedHashMultimap keeps insertion order, so hosts and their roles are processed in the
      // order the assignments arrived.
      hostsToServiceRoleTypes.put(cmfEM.findHost(hostId), srt);
    }

    // Create the Cluster object.
    Cluster acluster =
      ClusterFactory.getCluster(getServiceDataProvider(),
                                dbCluster,
                                Lists.newArrayList(hostsToServiceRoleTypes.keySet()),
                                serviceTypes,
                                addNavigatorRole,
                                dbCluster.getCdhVersion(),
                                ImmutableMap.of());

    // Now, assign roles appropriate to the hosts they are on.
    for (Map.Entry<DbHost, ServiceRoleType> e : hostsToServiceRoleTypes.entries()) {
      DbHost host = e.getKey();
      ServiceRoleType srt = e.getValue();
      // Roles are assigned only after the Cluster exists, because assignRole places them on hosts
      // it already holds.
      acluster.assignRole(srt.serviceType, srt.roleType, host);
    }

    // Instantiate all the DbServices for the configure.
    acluster.createAndConfigureServices(cmfEM, opsManager);
    return acluster;
  }

  /**
   * Validates ROLE_ADMIN on the cluster in a separate read-only transaction; a failed check
   * propagates from the calling endpoint.
   */
  private void adminAuthCheckOnCluster(long clusterId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      validateAndHasAuth(clusterId, cmfEM, "ROLE_ADMIN");
    } finally {
      cmfEM.close();
    }
  }
}
