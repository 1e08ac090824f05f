/*
 * Runs a multi-step add-service wizard for one cluster. The index GET resets and seeds a
 * per-session state object, stored under a key built from the cluster id, and the later AJAX
 * endpoints read and update that same object. selectDependencies and roleAssignments each offer a
 * GET that computes options and a POST that stores the choice; checkDbTestConn builds
 * database-connection data; update builds the service and saves it; firstRun launches a command;
 * cleanUp drops the state. The dependencies and assignments stored by earlier POSTs are what
 * buildCluster later reads, so the update step expects those steps to have run first. Each
 * database handler opens its own entity manager and closes it in finally, and only handleReview
 * and getFirstRunCommand commit.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.cmf.cluster.ClusterFactory;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.wellerix.server.cmf.components.EmbeddedDbManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.SimplePage;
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
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the entire AJAX based Add Service Wizard.
 *
 * The initial home page is rendered via Jamon templates; subsequent steps of
 * the wizard rely on AJAX interactions returning JSON objects with info for
 * client side rendering.
 */
@Controller
@PreAuthorize("@authorizer.addAnyService(authentication, #clusterId)")
public class AddServiceWizardController2 extends BaseCmonController {

  /**
   * Each mapping appends a step name to this prefix, so every endpoint receives the clusterId path
   * variable that also keys the session state.
   */
  private static final String URL_PREFIX = "clusters/{clusterId}/add-service/";

  /**
   * Display name that removeDuplicates uses to pick out the SOLR service that takes the place of
   * other SOLR services.
   */
  public static final String CDP_INFRA_SOLR = "CDP-INFRA-SOLR";

  /**
   * Keying by cluster id keeps wizards for different clusters apart within one session; for
   * example, cluster 7 yields "addService:7".
   */
  private static String makeWizardStateKey(long clusterId) {
    return "addService:" + clusterId;
  }

  /*
   * Get or create a new AddServiceWizardState object
   */
  private AddServiceWizardState getWizardState(HttpSession session,
      long clusterId) {
    // Lazily creates the state on first access, so every handler can call this without checking
    // whether the wizard was started.
    String sessionKey = makeWizardStateKey(clusterId);
    Object obj = session.getAttribute(sessionKey);
    if (obj == null) {
      obj = new AddServiceWizardState();
      session.setAttribute(sessionKey, obj);
    }
    // If some other object sits under the key, this throws IllegalArgumentException instead of a
    // ClassCastException on the cast.
    Preconditions.checkArgument(obj instanceof AddServiceWizardState);
    return (AddServiceWizardState) obj;
  }

  private void deleteWizardState(HttpSession session, long clusterId) {
    // After removal, the next getWizardState call for this cluster starts from a fresh, empty
    // state.
    String sessionKey = makeWizardStateKey(clusterId);
    session.removeAttribute(sessionKey);
  }

  /*
   * Render the first step of the AddService wizard.
   */
  @RequestMapping(
      value = URL_PREFIX + "index",
      method = RequestMethod.GET)
  public ModelAndView renderWizardPage(HttpSession session,
      @PathVariable long clusterId,
      @RequestParam(value = "serviceType", required = false) String serviceType,
      @RequestParam(value = "serviceVersion", required = false) String serviceVersion,
      @RequestParam(value = "proposedServiceDisplayName", required = false) String proposedServiceDisplayName,
      @RequestParam(value = "returnUrl", required = false,
          defaultValue = "/cmf/home") String returnUrl) {

    /*
     * Opening the index page always starts the wizard over, so any existing
     * state is reset.
     */
    deleteWizardState(session, clusterId);
    // The state was just deleted, so this call always creates a new one.
    AddServiceWizardState state = getWizardState(session, clusterId);

    // Only parameters that are present overwrite the state; missing ones leave the new state's
    // defaults.
    if (serviceType != null) {
      state.setServiceType(serviceType);
    }
    if (serviceVersion != null) {
      state.setServiceVersion(serviceVersion);
    }
    // Blank or whitespace-only names are ignored, so they never become the proposed display name.
    if (StringUtils.isNotBlank(proposedServiceDisplayName)) {
      state.setProposedServiceDisplayName(proposedServiceDisplayName);
    }

    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      // A read-only transaction is used; nothing on this page is committed.
      cmfEM.beginForRollbackAndReadonly();
      // For a non-cluster service type the cluster may not exist and comes back null; for other
      // types a missing cluster throws MessageException.
      DbCluster cluster =
          validateClusterNullIfMgmt(cmfEM, clusterId, state.getServiceType());

      // Options are computed from the raw request parameters rather than from the state, although
      // for a fresh state the two agree.
      AddServiceWizardOptions wizardOptions =
          new AddServiceWizardOptions(cmfEM, getServiceDataProvider(),
              getServiceHandlerRegistry(), cluster, serviceType, serviceVersion,
              0);
      // Without a service type, the initial selection page lists the available services; with one,
      // the wizard page for that type is rendered directly below.
      if (serviceType == null) {
        Map<String, Collection<String>> missingServiceTypes =
            wizardOptions.missingServiceTypes;
        Map<String, Integer> serviceCount = wizardOptions.serviceCount;
        List<ServiceHandler> serviceHandlers = wizardOptions.serviceHandlers;
        String getDependenciesUrl = wizardOptions.selectDependenciesUrl;
        // The license prompt is shown only when licensed and the first handler's version is below
        // CDH7_0_0; the first handler stands in for the whole list, and an empty list yields
        // false.
        Boolean needLicenseInfo = LicenseData.isLicensed()
            && !serviceHandlers.isEmpty() && serviceHandlers.get(0).getVersion()
                .lessThan(CdhReleases.CDH7_0_0);
        // Same check against CDH7_1_1 for the database warning; for example, a first handler at
        // 7.0.3 sets it to true.
        Boolean needDatabaseWarning = !serviceHandlers.isEmpty() && serviceHandlers.get(0).getVersion()
            .lessThan(CdhReleases.CDH7_1_1);
        Boolean isComputeCluster = cluster.isCompute();

        List<ServiceEntry> servicesData =
            getServicesData(serviceCount, serviceHandlers);

        // The cluster-specific entries are added only when a cluster exists, so the client must
        // handle their absence.
        ImmutableMap.Builder paramBuilder = ImmutableMap.builder();
        if (cluster != null) {
          paramBuilder.put("clusterDisplayName", cluster.getDisplayName());
          paramBuilder.put("selectDependenciesUrl",
              CmfPath.AddServiceWizard2.buildGetUrl(cluster,
                  "selectDependencies"));
        }
        paramBuilder.put("services", servicesData);
        paramBuilder.put("missingServiceTypes", missingServiceTypes);
        paramBuilder.put("returnUrl", returnUrl);
        paramBuilder.put("needLicenseInfo", needLicenseInfo);
        paramBuilder.put("needDatabaseWarning", needDatabaseWarning);
        paramBuilder.put("isComputeCluster", isComputeCluster);

        String jsPath =
            "cloudera/cmf/wizard/service/AddServiceInitialSelectionPage";

        // The page is rendered client-side by the module at jsPath, using these parameters.
        SimplePage p = JSPageController.getWizardPage(jsPath);
        p.setParameters(paramBuilder.build());
        return JamonModelAndView.of(p.makeRenderer());

      }

      AddServiceWizardPage page = new AddServiceWizardPage();
      return JamonModelAndView
          .of(page.makeRenderer(cluster, returnUrl, wizardOptions));

    } finally {
      // The read-only transaction is never committed; closing in finally covers both return paths.
      cmfEM.close();
    }
  }

  /**
   * Builds one entry per handler, in handler order. A null serviceCount gives every entry a count
   * of 0, but a type missing from a non-null map gets the null that Map.get returns.
   */
  public static List<ServiceEntry> getServicesData(
      Map<String, Integer> serviceCount, List<ServiceHandler> serviceHandlers) {
    List<ServiceEntry> servicesData =
        Lists.newArrayListWithCapacity(serviceHandlers.size());
    for (ServiceHandler serviceHandler : serviceHandlers) {
      String serviceType = serviceHandler.getServiceType();
      // The display text is derived from the handler: the humanized type name plus an i18n lookup
      // of its description resource.
      String displayName = Humanize.humanizeServiceType(serviceType);
      String description =
          I18n.t(serviceHandler.getServiceDescriptionResourceId());

      Integer count;
      if (serviceCount != null) {
        count = serviceCount.get(serviceType);
      } else {
        count = 0;
      }

      // The maximum is passed through beside the current count so the client can compare the two.
      Integer maxInstanceCount = serviceHandler.getMaxInstanceCount();
      servicesData.add(new ServiceEntry(serviceType, displayName, description,
          count, maxInstanceCount));
    }
    return servicesData;
  }

  /*
   * Computes feasible dependency options for a service and returns them as JSON
   * data. User updates his dependencies selection by calls to
   * updateDependencySelection which just stores the input in the AddWizardState.
   */
  @RequestMapping(
      value = URL_PREFIX + "selectDependencies",
      method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<?> selectDependencies(HttpSession session,
      @PathVariable long clusterId,
      @RequestParam(value = "serviceType", required = true) String serviceType) {

    AddServiceWizardState state = getWizardState(session, clusterId);
    // The type chosen here is what roleAssignments and buildCluster read later from the state.
    state.setServiceType(serviceType);

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster =
          validateClusterNullIfMgmt(cmfEM, clusterId, serviceType);

      // Uses the state's serviceVersion when set; otherwise the cluster's release, or the
      // management release when there is no cluster.
      Release version = getVersion(cluster, state.getServiceVersion());
      // Each inner set is one alternative combination of existing services that can satisfy the
      // new service's dependencies; a null result passes through to DependencyInfo unchanged.
      Set<Set<DbService>> candidates =
          DependencyUtils.findPossibleDependenciesForAddServiceWizard(cmfEM,
              getServiceHandlerRegistry(), cluster, serviceType, version);

      if (candidates != null) {
        boolean isUpgrade = false;
        // An upgrade means the cluster's own release is older than the requested one; for example,
        // a cluster at 6.3 adding a service at 7.1.1.
        if (cluster != null && cluster.getCdhVersion() != null &&
            cluster.getCdhVersion().lessThan(version)) {
          isUpgrade = true;
        }
        if (isUpgrade) {
          // remove deprecated services and handle special service types like
          // SOLR for RANGER and ATLAS
          candidates = removeExpiredServices(version, candidates);
          if ("RANGER".equals(serviceType)
              || "ATLAS".equals(serviceType)) {
            // Only these two types get SOLR candidates rewritten to the infra SOLR service.
            candidates = removeDuplicates(candidates);
          }
        }
      }
      DependencyInfo dependencyInfo = new DependencyInfo(candidates);
      return new JsonResponse<Object>("OK", dependencyInfo);

    } catch (DependencyUtils.UnsatisfiedDependencyException e) {
      // The message names the new service and lists every unmet dependency type, humanized and
      // joined with ", ". The payload is null in place of dependency info.
      String errorMessage =
          I18n.t("error.noDependencyTypeAvailable",
              Humanize.humanizeServiceType(serviceType),
              Joiner.on(", ")
                  .join(e.getUnsatisfiedDependencyServiceTypes().stream().map(
                      depServiceType -> Humanize
                          .humanizeServiceType(depServiceType))
                      .collect(Collectors.toList())));

      return new JsonResponse<Object>(errorMessage, null);

    } finally {
      cmfEM.close();
    }
  }

  /**
   * Sorts so the largest dependency sets come first; the comparator takes its arguments in reverse
   * order. Collections.sort is stable, so sets of equal size keep their input order. Because the
   * elements are sets, candidates that became equal collapse into one in the LinkedHashSet.
   * Example: sizes [1, 3, 2] come out as [3, 2, 1]. Both branches return an unmodifiable set.
   */
  private Set<Set<DbService>> sortAndReturn(
      List<Set<DbService>> newCandidates) {
    Collections.sort(newCandidates, (o1, o2) -> Ints.compare(o2.size(),
        o1.size()));

    if (!newCandidates.isEmpty()) {
      return Collections.unmodifiableSet(Sets.newLinkedHashSet(newCandidates));
    }
    return Collections.unmodifiableSet(Sets.newLinkedHashSet());
  }

  /**
   * remove the deprecated service candidates
   *
   * Currently we check if a service candidate exists in the handler registry
   * for the target CDH version, if it does not exist, we think the service is
   * deprecated and should not be returned to the client.
   */
  private Set<Set<DbService>> removeExpiredServices(Release version,
      Set<Set<DbService>> candidates) {
    // A list, not a set, is used here so insertion order survives until sortAndReturn.
    List<Set<DbService>> newCandidates = Lists.newLinkedList();

    for (Set<DbService> candidate : candidates) {
      Set<DbService> newCandidate = Sets.newLinkedHashSet();

      for (DbService service : candidate) {
        // A null handler for this type at the target version marks the service as unsupported
        // there, so it is left out of the candidate.
        ServiceDataProvider sdp = getServiceDataProvider();
        ServiceHandler serviceHandler =
            sdp.getServiceHandlerRegistry()
                .get(service.getServiceType(), version);
        if (serviceHandler != null) {
          newCandidate.add(service);
        }
      }

      // A candidate whose services were all removed is dropped entirely, so the client may receive
      // fewer alternatives than were found.
      if (!newCandidate.isEmpty()) {
        newCandidates.add(newCandidate);
      }
    }
    return sortAndReturn(newCandidates);
  }

  /**
   * When we upgrade, we have to remove SOLR from the dependency list and add
   * INFRA SOLR instead if it exists.
   */
  private Set<Set<DbService>> removeDuplicates(
      Set<Set<DbService>> candidates) {

    List<Set<DbService>> newCandidates = Lists.newLinkedList();

    // Searches every candidate for a SOLR service carrying the infra display name. If several
    // match, any one of them may be chosen; if none match, the result is null.
    DbService infraSolr = candidates.stream().flatMap(Set::stream).
        filter(s -> "SOLR".equals(s.getServiceType())
            && CDP_INFRA_SOLR.equals(s.getDisplayName())).findAny()
        .orElse(null);

    for (Set<DbService> candidate : candidates) {
      Set<DbService> newCandidate = Sets.newLinkedHashSet();

      for (DbService service : candidate) {
        // Example: {HDFS, old SOLR} and {HDFS, infra SOLR} both become {HDFS, infra SOLR} and then
        // merge into one entry in sortAndReturn.
        if ("SOLR".equals(service.getServiceType())) {
          if (service.equals(infraSolr)) {
            /*
             * keep infra solr, continue
             */
            newCandidate.add(service);
          } else {
            /*
             * if infra solr is installed, add it to the candidate in place of
             * the old solr; otherwise the old solr is dropped
             */
            if (null != infraSolr) {
              // newCandidate is a set, so adding infraSolr again when it is already present has no
              // effect.
              newCandidate.add(infraSolr);
            }
          }
        } else {
          /*
           * keep other services
           */
          newCandidate.add(service);
        }
      }

      // A candidate can end up empty only when it held nothing but non-infra SOLR services and no
      // infra service exists.
      if (!newCandidate.isEmpty()) {
        newCandidates.add(newCandidate);
      }
    }
    // When every candidate ends up empty, the original candidates are returned unsorted and
    // unchanged.
    if (!newCandidates.isEmpty()) {
      return sortAndReturn(newCandidates);
    }
    /*
     * If no candidates remain, return the original candidate set
     */
    return candidates;
  }

  /*
   * Set the selected dependencies in the Wizard state.
   */
  @RequestMapping(
      value = URL_PREFIX + "selectDependencies",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> updateDependencySelection(HttpSession session,
      @PathVariable long clusterId,
      @RequestParam(value = "dependencies", required = false) String dependencies) {
    AddServiceWizardState state = getWizardState(session, clusterId);
    // The dependencies are stored as sent; later steps split them on single spaces into service
    // names, and every name must resolve.
    state.setDependencies(dependencies);
    return new JsonResponse<Object>("OK", null);
  }

  /*
   * Builds the Role Assignments data to be supplied to the client once the
   * dependency info is accepted.
   */
  @RequestMapping(
      value = URL_PREFIX + "roleAssignments",
      method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<WizardRoleAssignmentData> renderAssignmentsStep(
      HttpSession session, @PathVariable long clusterId) {

    AddServiceWizardState state = getWizardState(session, clusterId);
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();
      // A read-only transaction suffices because the suggested assignments are computed in memory
      // and returned, not persisted.
      DbCluster dbCluster =
          validateClusterNullIfMgmt(cmfEM, clusterId, state.getServiceType());
      WizardRoleAssignmentData data =
          buildRoleAssignmentsData(cmfEM, state, dbCluster);
      return new JsonResponse<WizardRoleAssignmentData>("OK", data);
    } catch (RuntimeException ex) {
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  /*
   * Compute assignment data for this service. Uses the Cluster concept of
   * ServiceRoleHost.
   */
  private WizardRoleAssignmentData buildRoleAssignmentsData(
      CmfEntityManager cmfEM, AddServiceWizardState state, DbCluster cluster) {

    String serviceType = state.getServiceType();
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    // A null cluster means a non-cluster service, which is placed against every known host.
    Collection<DbHost> allHosts =
        cluster == null ? cmfEM.findAllHosts() : cluster.getHosts();

    // Throws when there are no hosts at all; an empty healthy subset instead yields no suggestions
    // below.
    if (allHosts.isEmpty()) {
      throw new MessageException("No hosts found");
    }

    Release serviceVersion = getVersion(cluster, state.getServiceVersion());

    List<DbHost> healthyHosts = BaseCmonController
        .getHealthyHosts(shr.getHostHandler(), allHosts, cmfEM);

    /*
     * Build the dependency list.
     */
    Map<String, String> dependencyMap = Maps.newLinkedHashMap();
    // Each name must resolve to a service or checkNotNull throws NullPointerException. The type
    // map keeps only the last name per type, while the name set keeps every name.
    Set<String> dependencyNames = Sets.newHashSet();
    String dependencies = state.getDependencies();
    if (dependencies != null && !dependencies.isEmpty()) {
      for (String depName : dependencies.split(" ")) {
        DbService depService = cmfEM.findServiceByName(depName);
        Preconditions.checkNotNull(depService);
        dependencyMap.put(depService.getServiceType(), depName);
        dependencyNames.add(depName);
      }
    }

    // Starts from the healthy hosts and drops any host that already runs a role of the new
    // service's type, so suggestions avoid hosts used by an existing instance.
    List<DbHost> validHosts = Lists.newLinkedList(healthyHosts);

    for (DbHost host : healthyHosts) {
      for (DbRole role : host.getRoles()) {
        if (role.getService().getServiceType().equals(serviceType)) {
          validHosts.remove(host);
          // One matching role is enough to exclude the host, so the inner loop stops at the first
          // one.
          break;
        }
      }
    }

    // Stays empty when no host is left, so the client receives no suggested placements.
    List<ServiceRoleHost> srhList = ImmutableList.of();
    if (!validHosts.isEmpty()) {
      // Compute suggested assignments for the new service.
      Cluster acluster = ClusterFactory.getCluster(getServiceDataProvider(),
          cluster, validHosts, Lists.newArrayList(serviceType), false,
          serviceVersion, dependencyMap);

      // Suggested role placements are computed on the valid hosts only; the result for the new
      // type is then read out of the per-type map.
      acluster.computeServiceRoleHostMap();

      Map<String, List<ServiceRoleHost>> srhListByServiceType =
          acluster.getServiceRoleHostListByServiceType();
      srhList = srhListByServiceType.get(serviceType);
    }
    // The full host list is sent, so the client can offer every host even though suggestions came
    // only from the valid ones.
    List<DbHost> hosts = Lists.newArrayList(allHosts);
    List<WizardRoleAssignmentData.Assignment> assignments = ImmutableList.of(
        new WizardRoleAssignmentData.Assignment(serviceType, dependencyNames,
            srhList));

    return WizardRoleAssignmentData.of(cmfEM, shr, hosts, cluster,
        serviceVersion, assignments, true);
  }

  /*
   * Update the assignments state in the wizard.
   */
  @RequestMapping(
      value = URL_PREFIX + "roleAssignments",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> updateRoleAssignments(HttpSession session,
      @PathVariable long clusterId,
      @RequestParam(value = "assignment", required = false) List<String> assignments) {
    // Each string is later parsed by createCustomServiceAndRoles: it is split on "-" into at most
    // three parts, and the second and third give the role type and host id.
    AddWizardState state = getWizardState(session, clusterId);
    state.setAssignments(assignments);
    return new JsonResponse<Object>("OK", null);
  }

  @RequestMapping(
      value = URL_PREFIX + "wizardState",
      method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<AddWizardState> getCurrentWizardState(
      HttpSession session, @PathVariable long clusterId) {
    AddWizardState state = getWizardState(session, clusterId);
    // The whole state object is serialized, so the client sees every value stored so far.
    return new JsonResponse<AddWizardState>("OK", state);
  }

  @Autowired
  private EmbeddedDbManager embeddedDb;

  /**
   * A single helper instance is shared by all requests to this controller.
   */
  private AddWizardStateHelper stateHelper = new AddWizardStateHelper();

  @Autowired
  private GenericConfigHelper genericConfigHelper;

  /*
   * Build the Database data request.
   */
  private WizardTestDatabaseData buildTestDatabaseData(CmfEntityManager cmfEM,
      AddServiceWizardState state, DbCluster dbCluster) {
    // buildCluster creates the service and its roles inside the caller's transaction;
    // getDbSetupData rolls that back afterwards.
    Cluster acluster = buildCluster(cmfEM, state, dbCluster);
    Release serviceVersion = getVersion(dbCluster, state.getServiceVersion());
    Map<String, List<ServiceRoleHost>> roleAssignments =
        acluster.getServiceRoleHostListByServiceType();
    /*
     * The first relevant host serves as the default host for databases that
     * aren't part of the service itself.
     */
    Collection<DbHost> allHosts = getRelevantHosts(cmfEM, dbCluster);
    // The first host in the relevant-host collection's iteration order becomes the default for
    // databases placed outside the service's own roles.
    String serviceDefaultHost = Iterables.getFirst(allHosts, null).getName();
    // Maps each database config locator to its test-connection info, seeded from the role
    // assignments and the default host.
    Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo =
        DbTestConnUtil.getConfigLocator2DbTestConnInfo(serviceVersion,
            roleAssignments, serviceDefaultHost);
    Multimap<ConfigLocator, DbType> configLocatorToSupportedDbTypes =
        DbTestConnUtil.getConfigLocatorToSupportedDbTypes(serviceVersion);
    // Fills the connection infos from the embedded database properties and reports whether the
    // embedded database is in use; the flag is passed to the client.
    boolean useEmbeddedDb = DbTestConnUtil.populateDbTestConnInfos(
        roleType2DbTestConnInfo, embeddedDb.getDbProperties(),
        embeddedDb.getDbAdminProperties());
    return new WizardTestDatabaseData(roleType2DbTestConnInfo,
        configLocatorToSupportedDbTypes, useEmbeddedDb);
  }

  /*
   * Get the database data setup by the user.
   */
  @RequestMapping(
      value = URL_PREFIX + "checkDbTestConn",
      method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<?> getDbSetupData(HttpSession session,
      @PathVariable long clusterId,
      @RequestParam(value = "dependencies", required = false) String dependencies,
      @RequestParam(value = "assignment", required = false) List<String> assignments) {

    AddServiceWizardState state = getWizardState(session, clusterId);

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // A full transaction is begun because building the data creates the service; the rollback in
      // finally always discards it.
      cmfEM.begin();

      DbCluster dbCluster =
          validateClusterNullIfMgmt(cmfEM, clusterId, state.getServiceType());
      WizardTestDatabaseData data =
          buildTestDatabaseData(cmfEM, state, dbCluster);
      return new JsonResponse<Object>("OK", data);
    } catch (RuntimeException ex) {
      // Runtime failures are returned as a JSON error rather than propagated.
      return new JsonResponse<Object>(ex);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /*
   * Set the database setup info in the wizard.
   */
  @RequestMapping(
      value = URL_PREFIX + "checkDbTestConn",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> postDbSetupData(HttpSession session,
      @PathVariable long clusterId, WebRequest request) {
    AddWizardState state = getWizardState(session, clusterId);
    // The entire request parameter map is stored as the database setup, with no filtering.
    state.setDatabaseSetupMap(request.getParameterMap());
    return new JsonResponse<Object>("OK", null);
  }

  /**
   * Review submitted updates
   *
   * @param session
   * @param clusterId
   * @param request
   * @return Add Wizard ModelandView
   */
  @RequestMapping(
      value = URL_PREFIX + "update",
      method = RequestMethod.POST)
  public ModelAndView updateReviewStep(HttpSession session,
      @PathVariable long clusterId, WebRequest request) {

    // The shared review logic runs with isUpdate set to true.
    return handleReview(session, clusterId, request, true /* isUpdate */);
  }

  /**
   * Get the generic config page info
   */

  @RequestMapping(
      value = URL_PREFIX + "reviewConfig",
      method = RequestMethod.GET)
  public void getGenericConfigData(HttpSession session,
      @PathVariable long clusterId,
      @RequestParam(value = "serviceId", required = true) long serviceId,
      HttpServletResponse response) throws IOException {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbService service = validateService(cmfEM, serviceId);

      // The filter strategy depends on the feature manager, so the configs shown can vary with
      // enabled features.
      ConfigFilterStrategy strategy =
          stateHelper.getConfigFilterStrategy(serviceProvider.getFeatureManager());
      GenericConfigResponse.Builder responseBuilder = GenericConfigResponse
          .builder().suppressNonParamValidations().filterStrategy(strategy);

      // Adds the service's configuration together with the configuration cascaded down to its
      // parts.
      genericConfigHelper.addConfigForServiceCascaded(cmfEM, service,
          responseBuilder);
      
      // JSON is written straight to the servlet response, which is why the method returns void.
      writeJackson2JsonToHttpResponse(responseBuilder.build(), response);

    } finally {
      cmfEM.close();
    }
  }

  /**
   * Update and launch the individual step of Add Wizard after the step is
   * submitted
   *
   * @param session
   * @param clusterId
   * @param request
   * @return Add Wizard ModelandView
   */
  private ModelAndView handleReview(HttpSession session,
      @PathVariable long clusterId, WebRequest request, boolean isUpdate) {
    AddServiceWizardState state = getWizardState(session, clusterId);
    // The submitted parameters are saved into the state before building, so the helper sees them
    // through the state.
    state.setParameterMap(request.getParameterMap());
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // A read-write transaction: the service created by buildAccs and the saved review are
      // committed together, or rolled back on any RuntimeException, which is then rethrown.
      cmfEM.begin();
      DbCluster cluster =
          validateClusterNullIfMgmt(cmfEM, clusterId, state.getServiceType());
      AccsAndValidations accv = buildAccs(cmfEM, state, cluster, isUpdate);
      ModelAndView mv = stateHelper.skipReviewStepAndSave(cmfEM, state, accv,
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

  /*
   * Run first run. Returns a JSON response to the client with the different
   * service OPs that are expected to be run as part of the First Run command.
   */
  @RequestMapping(
      value = URL_PREFIX + "firstRun",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> getFirstRunCommand(
      @PathVariable long clusterId,
      @RequestParam(value = "serviceId", required = true) List<Long> serviceIds) {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    CmfEntityManager cmfEM = createCmfEntityManager();
    long cmdId;
    try {
      // The command is created and committed in its own transaction, and only its id is kept for
      // the second phase.
      cmfEM.begin();
      DbCommand command = stateHelper.firstRun(cmfEM, opsManager, serviceIds);
      cmdId = command.getId();
      cmfEM.commit();
    } catch (RuntimeException ex) {
      cmfEM.rollback();
      // On failure the error is returned as JSON and the second phase never runs.
      return new JsonResponse<Object>(ex);
    } finally {
      cmfEM.close();
    }

    // Retrieve the firstRun JsonResponse data.
    cmfEM = createCmfEntityManager();
    cmfEM.beginForRollbackAndReadonly();
    try {
      return stateHelper.getFirstRunJsonResponse(cmfEM, shr, cmdId);
    } finally {
      cmfEM.close();
    }
  }

  /*
   * Deletes the wizard state.
   */
  @RequestMapping(
      value = URL_PREFIX + "cleanUp",
      method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> cleanUp(HttpSession session, @PathVariable long clusterId) {
    // Removes this cluster's state, so the next request for it starts an empty wizard.
    deleteWizardState(session, clusterId);
    return new JsonResponse<Object>("OK", null);
  }

  private AccsAndValidations buildAccs(CmfEntityManager cmfEM,
      AddServiceWizardState state, DbCluster dbCluster, boolean isUpdate) {
    // Builds the service and roles first, then compares the resulting auto-configured values and
    // attaches the built cluster to the result for saving.
    Cluster acluster = buildCluster(cmfEM, state, dbCluster);
    AutoConfigComparator cmp = getAutoConfigComparator();
    AccsAndValidations accv =
        stateHelper.buildAccs(cmfEM, acluster.getAutoConfigs(), cmp, isUpdate);
    accv.setCluster(acluster);
    return accv;
  }

  private Cluster buildCluster(CmfEntityManager cmfEM,
      AddServiceWizardState state, DbCluster dbCluster) {
    // Config work is opened before createCustomServiceAndRoles makes any configuration changes,
    // under the given description.
    opsManager.beginConfigWork(cmfEM, "Add service wizard autoconfigured");

    List<DbService> dbDependencies =
        getDependencyServices(cmfEM, state.getDependencies());
    // Keyed by service type, so two dependencies of the same type keep only the last name.
    Map<String, String> deps = Maps.newLinkedHashMap();
    for (DbService dep : dbDependencies) {
      deps.put(dep.getServiceType(), dep.getName());
    }

    Release serviceVersion = getVersion(dbCluster, state.getServiceVersion());
    // Services created for this one use the requested version only when the user actually supplied
    // a serviceVersion.
    Cluster acluster = createCustomServiceAndRoles(cmfEM, opsManager,
        dbCluster, state.getServiceType(), serviceVersion, deps,
        state.getAssignments(), state.getServiceVersion() != null,
        state.getProposedServiceDisplayName());
    return acluster;
  }

  private List<DbService> getDependencyServices(CmfEntityManager cmfEM,
      String dependencies) {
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

  private Collection<DbHost> getRelevantHosts(CmfEntityManager cmfEM,
      DbCluster cluster) {
    // A null cluster means a non-cluster service, which draws on every host.
    return cluster == null ? cmfEM.findAllHosts() : cluster.getHosts();
  }

  /**
   * Create service roles for a Cluster Service type. The assignments are
   * specified as roleId->hostID pairs.
   *
   * Only one service is added per invocation, so we only handle one serviceId
   * and its corresponding roleIds.
   */
  @VisibleForTesting
  private Cluster createCustomServiceAndRoles(CmfEntityManager cmfEM,
      OperationsManager opsManager, DbCluster cluster, String serviceType,
      Release serviceVersion, Map<String, String> dependencies,
      List<String> roleTypeHostIds, boolean useServiceVersionForNewServices,
      String proposedServiceDisplayName) {
    // Unlike the suggestions, which used healthy hosts only, every relevant host is considered
    // here because the submitted assignments may name any of them.
    Collection<DbHost> allHosts = getRelevantHosts(cmfEM, cluster);
    if (allHosts.isEmpty()) {
      throw new MessageException("No hosts found");
    }

    Cluster ccluster = ClusterFactory.getCluster(getServiceDataProvider(),
        cluster, allHosts, Lists.newArrayList(serviceType), false,
        serviceVersion, dependencies, useServiceVersionForNewServices);
    // Example: "x-DATANODE-12" gives role type DATANODE on host 12. The first part is ignored, and
    // with a limit of 3 any later dashes stay in the host part.
    for (String roleTypeHostId : roleTypeHostIds) {
      String[] roleTypeHostIdArray = roleTypeHostId.split("-", 3);
      String roleType = roleTypeHostIdArray[1];
      String hostId = roleTypeHostIdArray[2];
      ccluster.assignRole(serviceType, roleType,
          cmfEM.findHost(Long.parseLong(hostId)));
    }
    // Services are created and configured only after every role has been assigned.
    ccluster.createAndConfigureServices(cmfEM, opsManager);
    if (proposedServiceDisplayName != null) {
      // The display name is applied after creation, so it replaces the default name.
      ccluster.assignServiceDisplayName(serviceType, proposedServiceDisplayName);
    }
    return ccluster;
  }

  private DbCluster validateClusterNullIfMgmt(CmfEntityManager cmfEM,
      long clusterId, String serviceType) {
    DbCluster cluster = cmfEM.findCluster(clusterId);
    // A missing cluster is allowed only for non-cluster service types, whose handlers then receive
    // null.
    if (cluster == null
        && !ServiceHandlerRegistry.isNonClusterService(serviceType)) {
      throw new MessageException("Non-existent cluster specified");
    }
    return cluster;
  }

  /*
   * Determine the release to use for the service. If serviceVersion is
   * specified it is parsed as a CDH release; otherwise it defaults to the
   * cluster's CDH version, or the management release when there is no
   * cluster.
   */
  private Release getVersion(DbCluster cluster, String serviceVersion) {
    if (serviceVersion != null) {
      // An explicit version wins and is parsed as a release of the cluster distribution, for
      // example "7.1.1".
      return Release.parse("CDH", serviceVersion);
    } else {
      return cluster != null ? cluster.getCdhVersion() : CmReleases.MGMT;
    }
  }

}
