package com.wellerix.server.web.cmf;

import com.wellerix.cmf.aggregator.EntityId;
import com.wellerix.cmf.aggregator.RoleTypeHealthReport;
import com.wellerix.cmf.aggregator.ServiceHostsHealthReport;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.notification.Notification;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.NotificationSuppressionConfig;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.graph.util.HealthCheckDetails;
import com.wellerix.cmon.kaiser.graph.util.HealthGraphAnalyzer;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.actionables.Actionable;
import com.wellerix.server.cmf.actionables.ActionablesProvider;
import com.wellerix.server.cmf.actionables.FacetableAttributes;
import com.wellerix.server.cmf.actionables.MessageLevel;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.web.cmf.home.CMHomeController;
import com.wellerix.server.web.cmf.home.CMHomeHelper;
import com.wellerix.server.web.cmf.home.SystemHealth;
import com.wellerix.server.web.cmf.home.SystemHealth.ExtendedHealthEntityDetails;
import com.wellerix.server.web.cmf.home.SystemHealth.HealthInfo;
import com.wellerix.server.web.cmf.home.TopLevelSummary;
import com.wellerix.server.web.cmf.include.ClusterDisplayStatus;
import com.wellerix.server.web.cmf.include.ClusterStatusContent;
import com.wellerix.server.web.cmf.include.ConfigIssuesPopup;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.include.HealthIssuesPopup;
import com.wellerix.server.web.cmf.include.LandingPageStatusContent;
import com.wellerix.server.web.cmf.menu.ClusterActionsMenuHelper;
import com.wellerix.server.web.cmf.menu.ServiceMiniActionsMenuHelper;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;
import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for aggregate status pages (landing page, cluster status, etc).
 */
@Controller
@RequestMapping("/*")
public class AggregateStatusController extends BaseCmonController {

  private static final Logger LOG =
      LoggerFactory.getLogger(AggregateStatusController.class);


  public static final String STATUS_CONTENT = "landingPageStatusContent";
  public static final String TOP_LEVEL_SUMMARY = "topLevelSummary";

  /**
   * Sentinel cluster value standing for the Management pseudo-cluster.
   */
  @VisibleForTesting
  protected static final DbCluster MGMT_CLUSTER = null;

  private final TrialManager trialMgr;
  private final CmServerState serverState;
  private final ViewFactory viewFactory;
  private final ActionablesProvider actionablesProvider;

  @VisibleForTesting
  protected SystemHealth systemHealth = null;

  @Autowired
  private CMHomeController cmHomeController;

  @Autowired
  public AggregateStatusController(TrialManager trialMgr,
                            CmServerState serverState,
                            ViewFactory viewFactory,
                            ActionablesProvider actionablesProvider) {
    this.trialMgr = trialMgr;
    this.serverState = serverState;
    this.viewFactory = viewFactory;
    this.actionablesProvider = actionablesProvider;
  }

  @Override
  public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp,
      ClientProtocol cp) {
    super.initialize(emf, sdp, cp);
    // systemHealth stays null until initialize runs, and any handler that reads health before then
    // fails.
    systemHealth = new SystemHealth(getFirehoseRequestPool(),
        getMgmtServiceLocator(), emf,
        sdp);
  }

  private SystemHealth.HealthInfo getHealthInfo() throws Exception {
    return systemHealth.getHealthInfo();
  }

  private boolean getEnableEmbeddedDBCheck(CmfEntityManager em) {
    return CurrentUser.hasGlobalAuthority("ROLE_USER") &&
        ScmHandler.getScmConfigValue(ScmParams.ENABLE_EMBEDDED_DB_CHECK,
        em.getScmConfigProvider()).booleanValue();
  }

  private class InitialRouting {
    public final boolean clustersRead;
    public final List<DbCluster> clusters;
    public final boolean redirectToTableHomePage;

    public InitialRouting(boolean clustersRead, List<DbCluster> clusters,
        boolean redirectToTableHomePage) {
      this.clustersRead = clustersRead;
      this.clusters = clusters;
      this.redirectToTableHomePage = redirectToTableHomePage;
    }
  }

  /**
   * Handle the landing page for Cloudera Manager.  The landing page has the form /cmf/home
   * TODO: See if we can avoid using a request parameter here.
   * @param defaultView whether to use the default view or not
   * @param homePageType Optional value to set the new CMS HOME page type.
   * @return a ModelAndView
   */
  @RequestMapping("home")
  public ModelAndView landingPage(
      HttpSession session,
      @RequestParam(value = "defaultView", required = false, defaultValue = "false")
      boolean defaultView,
      @RequestParam(value = "homePageType", required = false) String homePageType)
      throws Exception {

    CmfEntityManager em = createCmfEntityManager();
    InitialRouting initialRouting = null;
    try {
      em.begin();
      initialRouting = handleHomePageRouting(em, homePageType);
      em.commit();
    } catch (Exception ex) {
      em.rollback();
      LOG.error("Exception while determining the landing page:" + ex.getMessage());
      throw ex;
    } finally {
      em.close();
    }

    // The routing commits a write (the stored home page type) in its own transaction before the
    // read-only render transaction starts.
    if (initialRouting.redirectToTableHomePage) {
      return cmHomeController.CMHomePage();
    }

    em = createCmfEntityManager();
    ModelAndView mv;
    try {
      em.beginForRollbackAndReadonly();

      // The clusters are read again only if routing did not read them, which happens when a stored
      // type short-circuited the routing.
      List<DbCluster> clusters = (initialRouting.clustersRead) ? initialRouting.clusters : em.findAllClusters();

      DbUserSettingDao dao = em.getUserSettingDao(null);

      final boolean hasGlobalReadAccess = CurrentUser.hasGlobalAuthority("ROLE_USER");
      // If no global read access, and we have any clusters, then default to cluster status view.
      View defaultLandingPageView;
      // Users with no global read access who can see clusters are sent to the cluster status view
      // by default. A saved view for that page can still override it.
      if (hasGlobalReadAccess || clusters.isEmpty()) {
        defaultLandingPageView = viewFactory.getHomePageView();
      } else {
        defaultLandingPageView = viewFactory.getClusterStatusPageView();
      }
      View currentLandingPageView = ViewUtils.getView(dao, defaultLandingPageView.getName());
      View viewToUse;
      if (defaultView) {
        viewToUse = defaultLandingPageView;
      } else {
        if (currentLandingPageView == null) {
          viewToUse = defaultLandingPageView;
        } else {
          viewToUse = currentLandingPageView;
        }
      }

      List<MenuItem> pageButtons = CMHomeHelper.getPageButtonsOnLandingPage(
          em, false, trialMgr, serverState);
      boolean enableEmbeddedDBCheck = getEnableEmbeddedDBCheck(em);
      LandingPage page = new LandingPage();
      page.setPageButtons(pageButtons);
      mv = JamonModelAndView.of(
        page.makeRenderer(
          getTimeControl(session, true),
          Humanize.sortClusters(clusters),
          viewToUse,
          defaultView,
          getNozzleStatusUrl(em, NozzleType.SERVICE_MONITORING),
          getNozzleStatusUrl(em, NozzleType.HOST_MONITORING),
          hasGlobalReadAccess,
          enableEmbeddedDBCheck));
    } catch (Exception ex) {
      LOG.error("Exception while rendering the landing page:" + ex.getMessage());
      throw ex;
    } finally {
      em.close();
    }
    return mv;
  }

  /**
   * Handle routing on the initial landing page request.  It will determine which homepage to use.
   *
   * If the user explicitly requested a new type of handler, then that value will be saved in the
   * users settings.
   *
   * If no home page type have been explicitly set, then the user's stored value will
   * determine the homePage.  If it's not specified, then our algorithm will determine which homePage
   * type should be saved.
   *
   * @param em entity manager to read/write data
   * @param homePageType the home page type, null means one of the saved settings will be checked
   * @return the routing decision, with the clusters if they were read
   */
  private InitialRouting handleHomePageRouting(CmfEntityManager em, String homePageType) {
    boolean clustersRead = false;
    List<DbCluster> clusters = null;

    DbUser user = opsManager.getLoggedInUser(em);
    DbUserSettingDao dbUserSettingDao = new DbUserSettingDao(em, user);
    boolean redirectToTableHomePage = false;

    // With no explicit type, the stored setting decides the page. If nothing is stored, the choice
    // is computed once and saved. An explicit type is saved as given, even when it is neither
    // known value, and in that case it means classic.
    if (homePageType == null) {
      homePageType = dbUserSettingDao.get(UserSettingsEnum.SCM_HOME_PAGE_TYPE.toString());
      if (EntityLinkHelper.TABLE_HOME_PAGE.equals(homePageType)) {
        // No changes to store, just redirect.
        redirectToTableHomePage = true;
      } else if (EntityLinkHelper.CLASSIC_HOME_PAGE.equals(homePageType)) {
        // No changes to store, just stay on page.
        redirectToTableHomePage = false;
      } else {
        // No value was set to determine the new value.
        long fullLimit = ScmHandler.getScmConfigValue(
            ScmParams.HOME_PAGE_FULL_LIMIT, em.getScmConfigProvider()).longValue();
        // These clusters are handed back so the landing page can reuse them instead of querying
        // again. The routing transaction is already closed by the time they are used.
        clusters = em.findAllClusters();
        clustersRead = true;
        // For example, with a limit of 10, 11 clusters redirect to the table page. With 10 or
        // fewer, the page stays classic unless any data context exists.
        if (clusters != null && clusters.size() > fullLimit) {
          redirectToTableHomePage = true;
        } else {
          // If the user has created any data contexts, redirect to the table home page.
          List<DbDataContext> dataContextList = em.findAllDataContexts();
          redirectToTableHomePage = dataContextList != null && dataContextList.size() > 0;
        }
        // New value was determined, store it to return to home page next time.
        dbUserSettingDao.set(UserSettingsEnum.SCM_HOME_PAGE_TYPE.toString(),
            (redirectToTableHomePage) ? EntityLinkHelper.TABLE_HOME_PAGE : EntityLinkHelper.CLASSIC_HOME_PAGE);
      }
    } else {
      // Save this to the user settings and route accordingly.
      dbUserSettingDao.set(UserSettingsEnum.SCM_HOME_PAGE_TYPE.toString(), homePageType);
      redirectToTableHomePage = homePageType.equals(EntityLinkHelper.TABLE_HOME_PAGE);
    }

    return new InitialRouting(clustersRead, clusters, redirectToTableHomePage);
  }

  /**
   * Handle the cluster status page for a specific cluster.
   * @param clusterId The cluster id.
   * @param defaultView whether to use the default view or not
   * @return a ModelAndView
   */
  @RequestMapping("clusters/{clusterId}/status")
  public ModelAndView clusterStatusPage(
      HttpSession session,
      @PathVariable long clusterId,
      @RequestParam(value = "defaultView", required = false, defaultValue = "false")
        boolean defaultView) {

    CmfEntityManager em = createCmfEntityManager();
    ModelAndView mv;
    try {
      em.beginForRollbackAndReadonly();

      DbCluster cluster = validateCluster(em, clusterId);

      List<DbService> services = em.findServicesInCluster(cluster);
      DbUserSettingDao dao = em.getUserSettingDao(null);

      View defaultClusterStatusPageView = viewFactory.getClusterStatusPageView();
      View currentClusterStatusPageView = ViewUtils.getView(dao, defaultClusterStatusPageView.getName());
      View viewToUse;
      if (defaultView) {
        viewToUse = defaultClusterStatusPageView;
      } else {
        if (currentClusterStatusPageView == null) {
          viewToUse = defaultClusterStatusPageView;
        } else {
          viewToUse = currentClusterStatusPageView;
        }
      }

      boolean enableEmbeddedDBCheck = getEnableEmbeddedDBCheck(em);
      mv = JamonModelAndView.of(new ClusterStatusPage().makeRenderer(
              cluster,
              getTimeControl(session, true),
              services,
              viewToUse,
              defaultView,
              getNozzleStatusUrl(em, NozzleType.SERVICE_MONITORING),
              getNozzleStatusUrl(em, NozzleType.HOST_MONITORING),
              enableEmbeddedDBCheck));
    } catch (RuntimeException ex) {
      LOG.error("Exception while rendering the cluster status page:" + ex.getMessage());
      throw ex;
    } finally {
      em.close();
    }
    return mv;
  }

  private TimeControlModel getTimeControl(HttpSession session, boolean showRange) {
    TimeControlModel timeControlModel =
        new TimeControlModel(session, TimeControlModel.Mode.TIMEONLY, true);
    timeControlModel.setShowRange(showRange);
    timeControlModel.setShowMarker(true);
    return timeControlModel;
  }

  /**
   * Renders the page which shows all the configuration issues.
   *
   * If the cluster id is provided, then the config issues are filtered just for that cluster
   * and related services.
   *
   * @param clusterId The cluster id.  If null return all configuration issues.
   * @return a ModelAndView
   */
  @RequestMapping("allConfigurationIssues")
  public ModelAndView allConfigIssues(
      HttpSession session,
      @RequestParam(value = "clusterId", required = false) Long clusterId) throws Exception {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();

      if (clusterId != null) {
        DbCluster cluster = validateCluster(em, clusterId);
        boolean hasViewAuthority = CurrentUser.hasAuthorityForCluster(cluster, "ROLE_USER");
        List<Actionable> actionables = hasViewAuthority ?
            actionablesProvider.getActionablesForCluster(cluster.getName())
            : ImmutableList.<Actionable>of();
        List<ExtendedActionable> extendedActionables = extendActionables(em, actionables);
        return JamonModelAndView.of(new ClusterConfigIssues().makeRenderer(
                cluster, getTimeControl(session, false),
                JsonUtil.valueAsString(extendedActionables)));
      } else {
        boolean hasViewAuthority = CurrentUser.hasGlobalAuthority("ROLE_USER");
        List<Actionable> actionables = hasViewAuthority ? actionablesProvider.getActionables() :
            ImmutableList.<Actionable>of();
        List<ExtendedActionable> extendedActionables = extendActionables(em, actionables);
        return JamonModelAndView.of(new AllConfigIssues().makeRenderer(
                getTimeControl(session, false),
                JsonUtil.valueAsString(extendedActionables)));
      }
    } finally {
      em.close();
    }
  }

  /**
   * Renders the configurationIssues.html page which shows the configuration issues for the given
   * service or cluster, based on where the link is being opened from.
   *
   * @param serviceName The service name.  If null, then the actionables for the given cluster
   *        are shown
   * @param clusterName the cluster name
   * @return a ModelAndView
   */
  @RequestMapping("configurationIssues")
  public ModelAndView configIssuesPopup(
      @RequestParam(value = "serviceName", required = false) String serviceName,
      @RequestParam(value = "clusterName", required = false) String clusterName) {
    // Supplying both names at once is rejected. If neither is given, the popup shows no issues.
    Preconditions.checkArgument(serviceName == null || clusterName == null);
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      List<Actionable> actionables = ImmutableList.of();
      // TODO: Enforce viewable cluster/service at the entity manager level.
      if (serviceName != null) {
        DbService service = validateServiceByName(em, serviceName);
        if (CurrentUser.hasAuthorityForService(service, "ROLE_USER")) {
          actionables = actionablesProvider.getActionablesForService(service.getName());
        }
      } else if (clusterName != null) {
        DbCluster cluster = validateClusterByName(em, clusterName);
        if (CurrentUser.hasAuthorityForCluster(cluster, "ROLE_USER")) {
          actionables = actionablesProvider.getActionablesForHostsInCluster(cluster.getName());
        }
      }
      List<ExtendedActionable> extendedActionables = extendActionables(em, actionables);
      return JamonModelAndView.of(
        new ConfigIssuesPopup().makeRenderer(
            JsonUtil.valueAsString(extendedActionables)));
    } finally {
      em.close();
    }
  }

  // TODO Combine health issues popups for service and cluster.
  /**
   * Renders the healthIssues.html popup page which shows the health issues for the given
   * service or cluster, based on where the link is being opened from.
   *
   * @param serviceName The service name.  If null, then the health issues for the given cluster
   *        are shown
   * @param clusterName the cluster name
   * @return a ModelAndView
   */
  @RequestMapping("healthIssues")
  public ModelAndView healthIssuesPopup(
      @RequestParam(value = "serviceName", required = false) String serviceName,
      @RequestParam(value = "clusterName", required = false) String clusterName) throws Exception {
    // Same argument rule as the configuration issues popup. When authority is missing, the popup
    // receives empty health issues, with no checks and no unhealthy entities.
    Preconditions.checkArgument(serviceName == null || clusterName == null);

    SystemHealth.HealthInfo info = getHealthInfo();

    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      ExtendedHealthIssues ehi;
      if (serviceName != null) {
        DbService service = validateServiceByName(em, serviceName);
        if (CurrentUser.hasAuthorityForService(service, "ROLE_USER")) {
          ehi = getHealthIssuesForService(info, service);
        } else {
          ehi = getEmptyHealthIssues(info);
        }
      } else if (clusterName != null) {
        DbCluster cluster = validateClusterByName(em, clusterName);
        if (CurrentUser.hasAuthorityForCluster(cluster, "ROLE_USER")) {
          ehi = getHealthIssuesForHostsInCluster(info, cluster);
        } else {
          ehi = getEmptyHealthIssues(info);
        }
      } else {
        ehi = getEmptyHealthIssues(info);
      }
      return JamonModelAndView.of(
          new HealthIssuesPopup().makeRenderer(
              JsonUtil.valueAsString(ehi)));
    } finally {
      em.close();
    }
  }

  /**
   * With no hosts, services or roles to match, every check is discarded. The unhealthy entities
   * are dropped as well.
   */
  private ExtendedHealthIssues getEmptyHealthIssues(HealthInfo info) {
      ExtendedHealthIssues ehi = getExtendedHealthIssues(
          info.getHealthIssues(),
          ImmutableList.of(),
          ImmutableList.of(),
          ImmutableList.of());
      ehi.unhealthyEntities.clear();
      return ehi;
  }

  private ExtendedHealthIssues getHealthIssuesForService(HealthInfo info, DbService service) {
      return getExtendedHealthIssues(info.getHealthIssues(),
          ImmutableList.<DbHost>of(),
          ImmutableList.of(service),
          service.getRoles());
  }

  private ExtendedHealthIssues getHealthIssuesForHostsInCluster(HealthInfo info, DbCluster cluster) {
      return getExtendedHealthIssues(
          info.getHealthIssues(),
          cluster.getHosts(),
          ImmutableList.<DbService>of(),
          ImmutableList.<DbRole>of());
  }

  /**
   * Render the health issues popup page showing all unhealthy entities.
   *
   * @param clusterId The cluster id.  If null, then a list of all health issues is returned.  If
   *                  non-null, the list is filtered for the cluster and related services.
   * @return a ModelAndView
   */
  @RequestMapping("allHealthIssues")
  public ModelAndView allHealthIssues(
      HttpSession session,
      @RequestParam(value = "clusterId", required = false) Long clusterId) throws Exception {
    SystemHealth.HealthInfo info = getHealthInfo();

    // The number of health issues is expected to be limited so this loading for all clusters/roles
    // may not be that inefficient as it seems.
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      if (clusterId != null) {
        DbCluster cluster = validateCluster(em, clusterId);
        ExtendedHealthIssues ehi;
        if (CurrentUser.hasAuthorityForCluster(cluster, "ROLE_USER")) {
          ehi = getExtendedHealthIssues(
              info.getHealthIssues(),
              cluster.getHosts(),
              em.findServicesInCluster(cluster),
              em.findRolesInCluster(cluster));
        } else {
          ehi = getEmptyHealthIssues(info);
        }
        return JamonModelAndView.of(
          new ClusterHealthIssues().makeRenderer(
              cluster, getTimeControl(session, false),
              JsonUtil.valueAsString(ehi)));
      } else {
        ExtendedHealthIssues ehi;
        if (CurrentUser.hasGlobalAuthority("ROLE_USER")) {
           ehi = getExtendedHealthIssues(
              info.getHealthIssues(),
              em.findAllHosts(),
              em.findAllServices(),
              em.findAllRoles());
        } else {
          ehi = getEmptyHealthIssues(info);
        }
        return JamonModelAndView.of(
          new AllHealthIssues().makeRenderer(
              getTimeControl(session, false),
              JsonUtil.valueAsString(ehi)));
      }
    } finally {
      em.close();
    }
  }

  /**
   * Render the health indicator bar of a cluster.
   * @param clusterId cluster id
   * @param currentMode the mode of the view.
   * @return a ModelAndView
   */
  @RequestMapping("clusters/{clusterId}/healthStatusBar")
  public ModelAndView clusterStatusBar(
      HttpSession session,
      @PathVariable long clusterId,
      @RequestParam(value = "currentMode", required = true) Boolean currentMode)
      throws Exception {
    SystemHealth.HealthInfo info = getHealthInfo();
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(em, clusterId);
      List<DbService> servicesInCluster = em.findServicesInCluster(cluster);
      Map<DbService, ServiceStatus> serviceStatus =
          systemHealth.getServiceStatus(info, servicesInCluster);
      DisplayStatus clusterStatus = StatusProvider.computeDisplayStatusForCluster(
              servicesInCluster, serviceStatus);
      ClusterDisplayStatus page = new ClusterDisplayStatus();
      Link maintenanceModeLink = EntityLinkHelper.getMaintenanceModeDependencyPopupLink(cluster);
      // This repeats the services query made above.
      boolean hasServices = !em.findServicesInCluster(cluster).isEmpty();
      boolean allowDelete = ServicesPageModel.allServicesStopped(servicesInCluster, serviceStatus);
      return JamonModelAndView.of(
        page.makeRenderer(
          currentMode,
          cluster,
          clusterStatus,
          maintenanceModeLink,
          getServiceHandlerRegistry(),
          hasServices,
          allowDelete));
    } finally {
      em.close();
    }
  }

  /**
   * Returns a ModelAndView that represents a cluster status table of hosts and services.
   * @param clusterId ID of cluster to render
   * @param timestamp presumed 'current' timestamp at the time of the request. At request-time
   *        this may be the current browser time, or the time the user given the historical
   *        view of the cluster.
   * @param currentMode current mode of the view. Determines content of the status page.
   * @return a ModelAndView
   */
  @RequestMapping("clusters/{clusterId}/statusContent")
  public ModelAndView clusterStatusTable(
      @PathVariable long clusterId,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) Boolean currentMode)
      throws Exception {
    // Only current mode is supported. A false value fails with an IllegalStateException.
    Preconditions.checkState(currentMode);

    SystemHealth.HealthInfo info = getHealthInfo();
    // The status content uses all actionables and does not check authority.
    List<Actionable> actionables = actionablesProvider.getActionables();
    ActionablesModel actionablesModel = new ActionablesModel(actionables);
    // TODO: populate service health + status issues. Populate host health + status issues
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();

      DbCluster cluster = validateCluster(em, clusterId);
      List<DbHost> hosts = em.findHostsInCluster(cluster);
      List<DbService> services = em.findServicesInCluster(cluster);

      // Populate the info entries (host or service status).
      Map<DbHost, HostStatus> hostStatus = Maps.newHashMap();
      for (DbHost host : hosts) {
        HostStatus status = info.getHostId2Status().get(host.getHostId());
        if (status == null) {
          status = HostStatus.createUnknownHostStatus();
        }
        hostStatus.put(host, status);
      }

      Map<DbService, ServiceStatus> serviceStatus =
          systemHealth.getServiceStatus(info, services);

      // Build the model
      ClusterModel clusterModel = getClusterModel(
              cluster,
              getServicesInCluster(cluster, services),
              getHostsInCluster(em, cluster, hosts),
              serviceStatus,
              hostStatus,
              info.getAnalyzer(),
              actionablesModel);
      boolean smonFailed = false;
      boolean hmonFailed = false;
      // Monitor failure flags are shown only to users with global read access. Everyone else sees
      // them as false.
      if (CurrentUser.hasGlobalAuthority("ROLE_USER")) {
        smonFailed = info.getSmonFailed();
        hmonFailed = info.getHmonFailed();
      }
      return JamonModelAndView.of(
          new ClusterStatusContent().makeRenderer(smonFailed, hmonFailed,
          clusterModel));
    } finally {
      em.close();
    }
  }

  /**
   * Return a ModelAndView that represents a status table for the services page.
   * @param timestamp presumed 'current' timestamp at the time of the request. At request-time
   *        this may be the current browser time, or the time the user given the historical
   *        view of the services page.
   * @param currentMode current mode of the view. Determines content of the status page.
   * @return a ModelAndView
   */
  @RequestMapping("services/landingPageStatusContent")
  public ModelAndView servicesTable(
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) Boolean currentMode)
      throws Exception {
    Preconditions.checkState(currentMode);

    SystemHealth.HealthInfo info = getHealthInfo();
    List<Actionable> actionables = actionablesProvider.getActionables();
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();

      // TODO: probably need to optimize reading in all the hosts and services.
      // Furthermore consider getting rid of the cluster pseudo-group for services
      // belonging to the management service.
      List<DbHost> hosts = em.findAllHosts();
      List<DbCluster> clusters = Humanize.sortClusters(em.findAllClusters());
      List<DbService> services = em.findAllServices();

      // Count non-cluster services (MGMT and Auth Service);
      int nonClusterServicesCount = 0;

      // Populate the info entries (host or service status).
      Map<DbHost, HostStatus> hostStatus = Maps.newHashMap();
      for (DbHost host : hosts) {
        HostStatus status = info.getHostId2Status().get(host.getHostId());
        if (status == null) {
          status = HostStatus.createUnknownHostStatus();
        }
        hostStatus.put(host, status);
      }
      Map<DbService, ServiceStatus> serviceStatus = Maps.newHashMap();
      for (DbService service : services) {
        ServiceStatus status = info.getServiceName2Status().get(service.getName());
        if (status == null) {
          status = ServiceStatus.createUnknownServiceStatus();
        }
        serviceStatus.put(service, status);
        // MGMT and AUTH services do not belong to a cluster. Count them here.
        if (ServiceHandlerRegistry.isNonClusterService(service.getServiceType())) {
          nonClusterServicesCount++;
        }
      }

      // The limit is raised by the number of non-cluster services, so the comparison below amounts
      // to clusters <= the configured limit. For example, a limit of 5 with MGMT and AUTH gives 7,
      // and 5 clusters plus 2 equals 7, which still passes.
      long fullLimit =
            ScmHandler.getScmConfigValue(ScmParams.HOME_PAGE_FULL_LIMIT,
            em.getScmConfigProvider()).longValue() + nonClusterServicesCount;

      // Only extend the actionables when the number of clusters is within the full limit.
      ActionablesModel actionablesModel = null;
      // Above the limit the actionables are not extended and the model is empty, so badges show no
      // config issues.
      if (clusters.size() + nonClusterServicesCount <= fullLimit) {
        List<ExtendedActionable> extendedActionables = extendActionables(em, actionables);
        actionablesModel = new ActionablesModel(extendedActionables);
      } else {
        actionablesModel = new ActionablesModel(ImmutableList.of());
      }

      // Build the model
      List<ClusterModel> clusterModels = Lists.newArrayList();
      for (DbCluster cluster : clusters) {
        clusterModels.add(getClusterModel(
                cluster,
                getServicesInCluster(cluster, services),
                getHostsInCluster(em, cluster, hosts),
                serviceStatus,
                hostStatus,
                info.getAnalyzer(),
                actionablesModel));
      }

      // Add a "pseudo-cluster" for MGMT service (if there is one)
      for (DbService service : services) {
        // At most one pseudo-cluster is added, and only if an MGMT service exists. An AUTH service
        // without MGMT gets no row.
        if ("MGMT".equals(service.getServiceType())) {
          clusterModels.add(getClusterModel(
              MGMT_CLUSTER,
              getServicesInCluster(MGMT_CLUSTER, services),
              getHostsInCluster(em, MGMT_CLUSTER, hosts),
              serviceStatus,
              hostStatus,
              info.getAnalyzer(),
              actionablesModel));
          break;
        }
      }
      boolean smonFailed = false;
      boolean hmonFailed = false;
      if (CurrentUser.hasGlobalAuthority("ROLE_USER")) {
        smonFailed = info.getSmonFailed();
        hmonFailed = info.getHmonFailed();
      }
      return JamonModelAndView.of(new LandingPageStatusContent().makeRenderer(
          smonFailed, hmonFailed, Humanize.sortClusters(clusterModels),
          fullLimit));
    } finally {
      em.close();
    }
  }

  private String getNozzleStatusUrl(CmfEntityManager cmfEM, NozzleType nozzleType) {
    String smonLink = null;
    List<DbRole> roles = getMonitoringRoles(cmfEM, nozzleType);
    if (roles.size() > 0) {
      // just point to one of the monitoring roles, in no particular order
      smonLink = CmfPath.to(CmfPath.Type.DEFAULT, roles.get(0));
    }
    return smonLink;
  }

  /**
   * A complete model for the contents in a cluster (name, services, hosts).
   */
  public static class ClusterModel {
    // Id of the Management pseudo-cluster
    private static final int MGMT_SERVICE_ID = 0;
    public final long id;
    public final String name;
    public final String displayName;
    public final String statusUrl;
    private final Release version;
    public final DisplayStatus clusterDisplayStatus;
    public final DisplayStatus hostsDisplayStatus;
    public final Link maintenanceModeLink;
    public final MenuItem menuItem;
    public final List<ServiceModel> serviceModels;
    public final BadgesModel hostsBadgesModel;
    public final Link addServicesLink;
    public final long hostsCount;
    public final boolean usingParcels;
    public final boolean isCDHCluster;
    public final String clusterMetadata;

    public ClusterModel(long id, String name, String displayName, String statusUrl,
        Release version,
        DisplayStatus clusterDisplayStatus,
        DisplayStatus hostsDisplayStatus,
        Link maintenanceModeLink,
        MenuItem menuItem,
        List<ServiceModel> serviceModels,
        BadgesModel hostsBadgesModel,
        Link addServicesLink,
        long hostsCount,
        boolean usingParcels,
        boolean isCDHCluster,
        String clusterMetadata) {
      Preconditions.checkNotNull(clusterDisplayStatus);
      Preconditions.checkNotNull(hostsDisplayStatus);
      Preconditions.checkNotNull(maintenanceModeLink);
      // Only cluster models have menus. The Management psuedo cluster doesn't
      Preconditions.checkState(id == MGMT_SERVICE_ID || menuItem != null);
      Preconditions.checkNotNull(serviceModels);
      Preconditions.checkNotNull(hostsBadgesModel);
      this.id = id;
      this.name = name;
      this.displayName = displayName;
      this.statusUrl = statusUrl;
      this.version = version;
      this.clusterDisplayStatus = clusterDisplayStatus;
      this.hostsDisplayStatus = hostsDisplayStatus;
      this.maintenanceModeLink = maintenanceModeLink;
      this.menuItem = menuItem;
      this.serviceModels = serviceModels;
      this.hostsBadgesModel = hostsBadgesModel;
      this.addServicesLink = addServicesLink;
      this.hostsCount = hostsCount;
      this.usingParcels = usingParcels;
      this.isCDHCluster = isCDHCluster;
      this.clusterMetadata = clusterMetadata;
    }

    public boolean isMgmtService() {
      // The version must be set, and the pseudo-cluster gets CmReleases.MGMT. A null version
      // throws here.
      return version.equals(CmReleases.MGMT);
    }
  }

  /**
   * A model for a service: status, badges, maintenance mode link and menu.
   */
  public static class ServiceModel {
    public final DbService service;
    public final DisplayStatus displayStatus;
    public final BadgesModel badgesModel;
    public final Link maintenanceModeLink;
    public final MenuItem menuItem;

    public ServiceModel(DbService service, DisplayStatus displayStatus,
        BadgesModel badgesModel,
        Link maintenanceModeLink,
        MenuItem menuItem) {
      Preconditions.checkNotNull(service);
      Preconditions.checkNotNull(displayStatus);
      Preconditions.checkNotNull(maintenanceModeLink);
      Preconditions.checkNotNull(menuItem);
      this.service = service;
      this.displayStatus = displayStatus;
      this.badgesModel = badgesModel;
      this.maintenanceModeLink = maintenanceModeLink;
      this.menuItem = menuItem;
    }
  }

  /**
   * A model representing the issue counts and types for a monitored entity.
   */
  public static class BadgesModel {
    public final int healthIssuesCount;
    public final Summary healthIssuesLevel;
    public final int suppressedHealthIssuesCount;
    public final Summary suppressedHealthIssuesLevel;
    public final int actionablesCount;
    public final MessageLevel actionablesLevel;
    public final int suppressedActionablesCount;
    public final MessageLevel suppressedActionablesLevel;
    public final ConfigStalenessStatus stalenessStatus;
    public final ConfigStalenessStatus clientConfigStalenessStatus;
    public final String healthIssuesTitle;
    public final String configIssuesTitle;
    public final boolean canViewStaleness;
    public BadgesModel(int healthIssuesCount, Summary healthIssuesLevel,
          int suppressedHealthIssuesCount, Summary suppressedHealthIssuesLevel,
          int actionablesCount, MessageLevel actionablesLevel,
          int suppressedActionablesCount, MessageLevel suppressedActionablesLevel,
          ConfigStalenessStatus stalenessStatus,
          ConfigStalenessStatus clientConfigStalenessStatus, boolean canViewStaleness) {
      this.healthIssuesCount = healthIssuesCount;
      this.healthIssuesLevel = healthIssuesLevel;
      this.suppressedHealthIssuesCount = suppressedHealthIssuesCount;
      this.suppressedHealthIssuesLevel = suppressedHealthIssuesLevel;
      this.actionablesCount = actionablesCount;
      this.actionablesLevel = actionablesLevel;
      this.suppressedActionablesCount = suppressedActionablesCount;
      this.suppressedActionablesLevel = suppressedActionablesLevel;
      this.stalenessStatus = stalenessStatus;
      this.clientConfigStalenessStatus = clientConfigStalenessStatus;
      this.canViewStaleness = canViewStaleness;

      String healthIssuesCountStr = String.valueOf(healthIssuesCount);
      // The title is built only for red or yellow health. Any other level gives an empty title,
      // and the same holds for config issues below ERROR or WARN.
      if (Summary.RED.equals(healthIssuesLevel)) {
        this.healthIssuesTitle = I18n.t("label.nCriticalHealthIssues", healthIssuesCountStr);
      } else if (Summary.YELLOW.equals(healthIssuesLevel)) {
        this.healthIssuesTitle = I18n.t("label.nWarningHealthIssues", healthIssuesCountStr);
      } else {
        this.healthIssuesTitle = "";
      }

      String configIssuesCountStr = String.valueOf(actionablesCount);
      if (MessageLevel.ERROR.equals(actionablesLevel)) {
        this.configIssuesTitle = I18n.t("label.nCriticalConfigIssues", configIssuesCountStr);
      } else if (MessageLevel.WARN.equals(actionablesLevel)) {
        this.configIssuesTitle = I18n.t("label.nWarningConfigIssues", configIssuesCountStr);
      } else {
        this.configIssuesTitle = "";
      }
    }
  }

  /**
   * Groups actionables by service and, for host actionables, by cluster, and counts the
   * unsuppressed warnings and errors.
   */
  @VisibleForTesting
  static class ActionablesModel {
    // Actionables keyed by service name, and host actionables keyed by cluster name.
    public final Multimap<String, Actionable> serviceNameToActionables = HashMultimap.create();
    public final Multimap<String, Actionable> clusterNameToHostActionables = HashMultimap.create();
    public final int totalWarningActionables;
    public final int totalCriticalActionables;

    public <T extends Actionable> ActionablesModel(Collection<T> actionables) {
      int warnings = 0;
      int criticals = 0;
      for (Actionable a : actionables) {
        // Only unsuppressed WARN and ERROR actionables are counted, but suppressed ones are still
        // grouped into the maps below.
        if (!a.isSuppressed()) {
          switch (a.getLevel()) {
          case WARN:
            ++warnings;
            break;
          case ERROR:
            ++criticals;
            break;
          default:
            // Do nothing
          }
        }
        FacetableAttributes metadata = a.getMetadata();
        String serviceName = metadata.getServiceName();
        String hostName = metadata.getHostName();
        // The service name takes precedence. Host actionables with no cluster are filed under the
        // translated management label. Actionables with neither a service name nor a host name are
        // counted but not grouped.
        if (serviceName != null) {
          serviceNameToActionables.put(serviceName, a);
        } else if (hostName != null) {
          String clusterName = metadata.getClusterName();
          if (clusterName == null) {
            clusterName = I18n.t("common.service.type.mgmt");
          }
          clusterNameToHostActionables.put(clusterName, a);
        }
      }
      this.totalWarningActionables = warnings;
      this.totalCriticalActionables = criticals;
    }
  }

  private ClusterModel getClusterModel(
          DbCluster cluster,
          List<DbService> servicesInCluster,
          List<DbHost> hostsInCluster,
          Map<DbService, ServiceStatus> serviceStatus,
          Map<DbHost, HostStatus> hostStatus,
          HealthGraphAnalyzer analyzer,
          ActionablesModel am) {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    DisplayStatus clusterDisplayStatus = StatusProvider.computeDisplayStatusForCluster(
            servicesInCluster, serviceStatus);
    DisplayStatus hostsDisplayStatus = getDisplayStatusForHosts(
            hostsInCluster, hostStatus);
    String id = null;
    String name = null;
    String displayName = null;
    String statusUrl = null;
    Release version = null;
    Link maintenanceModeLink = null;
    MenuItem menuItem = null;
    long hostsCount = hostsInCluster.size();
    Link addServicesLink = null;
    boolean usingParcels = false;
    boolean isCDHCluster = false;
    String clusterMetadata = "";

    // A null cluster means the Management pseudo-cluster (MGMT_CLUSTER). Its services are MGMT and
    // optionally AUTH, in either order, and MGMT must be present. If the list is empty, or holds
    // more than two services, or holds two of the same type, a state check fails.
    if (cluster == null) {
      // Management services; there can be 1 or 2: MGMT and/or AUTH
      Preconditions.checkState(servicesInCluster.size() <= 2);
      Preconditions.checkState(servicesInCluster.size() > 0);
      DbService mgmt = null;
      DbService auth = null;
      DbService first = servicesInCluster.get(0);
      if (first.getServiceType().equals("MGMT")) {
        mgmt = first;
      } else {
        Preconditions.checkState(first.getServiceType().equals("AUTH"));
        auth = first;
      }
      if (servicesInCluster.size() == 2) {
        DbService second = servicesInCluster.get(1);
        if (second.getServiceType().equals("MGMT")) {
          Preconditions.checkState(mgmt == null);
          mgmt = second;
        } else {
          Preconditions.checkState(second.getServiceType().equals("AUTH"));
          Preconditions.checkState(auth == null);
          auth = second;
        }
      }
      Preconditions.checkState(mgmt != null);
      // The id is stored as a string and parsed back with Long.parseLong when the model is built.
      // For the pseudo-cluster it is "0", which lets ClusterModel accept a null menu item.
      id = String.valueOf(ClusterModel.MGMT_SERVICE_ID);
      name = null;
      displayName = I18n.t("common.service.type.mgmt");
      version = CmReleases.MGMT;
      // The link is taken from the first service in the list, which may be AUTH rather than MGMT
      // when both are present.
      maintenanceModeLink = EntityLinkHelper.getMaintenanceModeDependencyPopupLink(
          servicesInCluster.get(0));
    } else {
      boolean allowDelete = ServicesPageModel.allServicesStopped(servicesInCluster, serviceStatus);
      id = String.valueOf(cluster.getId());
      name = cluster.getName();
      displayName = cluster.getDisplayName();
      statusUrl = CmfPath.to(CmfPath.Type.DEFAULT, cluster);
      version = cluster.getCdhVersion();
      maintenanceModeLink = EntityLinkHelper.getMaintenanceModeDependencyPopupLink(cluster);
      menuItem = new ClusterActionsMenuHelper(
          cluster, shr, servicesInCluster.size() > 0, allowDelete, "").getMenuItem();

      if (CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN")) {
        boolean clusterIsEmpty = servicesInCluster.isEmpty();
        boolean hasOnlyDataContextConnector =
            servicesInCluster.size() == 1 &&
                "DATA_CONTEXT_CONNECTOR".equals(
                    servicesInCluster.get(0).getServiceType());
        // Show the add service configure link if either the cluster is empty or it only contains
        // the dataContextConnector service.
        addServicesLink = clusterIsEmpty || hasOnlyDataContextConnector ?
            EntityLinkHelper.getAddServicesLink(cluster) : null;
      }

      usingParcels = ParcelHelpers.usingParcels(cluster);
      isCDHCluster = Util.isCDHCluster(cluster);
      clusterMetadata = Util.getClusterMetadata(cluster);
    }

    // For the pseudo-cluster the name is null here. Host actionables with no cluster name are
    // filed under the translated management label, so that label is used for this lookup.
    BadgesModel hostsBadgesModel = getHostsBadgesModel(name,
            am.clusterNameToHostActionables.get(
                cluster == null ? I18n.t("common.service.type.mgmt") : name), analyzer);

    List<ServiceModel> serviceModels = getServiceModels(servicesInCluster, serviceStatus, analyzer, am);
    return new ClusterModel(Long.parseLong(id), name, displayName, statusUrl, version,
            clusterDisplayStatus, hostsDisplayStatus, maintenanceModeLink, menuItem,
            serviceModels, hostsBadgesModel, addServicesLink, hostsCount, usingParcels,
            isCDHCluster, clusterMetadata);
  }

  private List<ServiceModel> getServiceModels(
      List<DbService> services,
      Map<DbService, ServiceStatus> serviceStatus,
      HealthGraphAnalyzer analyzer,
      ActionablesModel am) {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();

    List<ServiceModel> serviceModels = Lists.newArrayList();
    for (DbService service : services) {
      ServiceHandler handler = shr.get(service);
      ServiceStatus status = serviceStatus.get(service);
      // Every service passed in must have an entry in serviceStatus. The callers build that map
      // from the same service list, filling gaps with an unknown status.
      Preconditions.checkNotNull(status);
      DisplayStatus displayStatus = status.getDisplayStatus();
      ConfigStalenessStatus stalenessStatus = status.getConfigStalenessStatus();
      ServiceState serviceState = status.getScmServiceState();
      // Go from service state to potentially adjusted staleness
      stalenessStatus = serviceState.getConfigStalenessStatus(stalenessStatus);
      Collection<Actionable> actionables = am.serviceNameToActionables.get(service.getName());
      BadgesModel badgesModel = getServiceBadgesModel(service, actionables, analyzer, stalenessStatus);
      Link maintenanceModeLink = EntityLinkHelper.getMaintenanceModeDependencyPopupLink(service);
      MenuItem menuItem = new ServiceMiniActionsMenuHelper(service, handler, "").getMenuItem();
      serviceModels.add(new ServiceModel(service, displayStatus,
          badgesModel, maintenanceModeLink, menuItem));
    }
    // Service models are sorted by display name only. ComparisonChain.compare on two strings
    // requires non-null display names.
    Collections.sort(serviceModels, new Comparator<ServiceModel>() {

      @Override
      public int compare(ServiceModel o1, ServiceModel o2) {
        return ComparisonChain.start()
            .compare(o1.service.getDisplayName(), o2.service.getDisplayName())
            .result();
      }

    });
    return serviceModels;
  }

  private BadgesModel getServiceBadgesModel(DbService service,
      Collection<Actionable> actionables, HealthGraphAnalyzer analyzer,
      ConfigStalenessStatus stalenessStatus) {
    String serviceName = service.getName();
    Summary healthIssuesLevel = analyzer.getWorstCheckLevelForService(serviceName, false);
    int healthIssuesCount = analyzer.getCheckCountForService(serviceName, healthIssuesLevel, false);
    Summary suppressedHealthIssuesLevel = analyzer.getWorstCheckLevelForService(serviceName, true);
    int suppressedHealthIssuesCount = analyzer.getCheckCountForService(serviceName, suppressedHealthIssuesLevel, true);

    boolean hasAllAuthoritiesForService = false;
    // A service with no cluster is treated as the management service and needs admin authority.
    // Other services need both config and power-ops authority to view staleness.
    if (service.getCluster() == null) {
      // MGMT service.
      hasAllAuthoritiesForService = CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");
    } else {
      hasAllAuthoritiesForService = CurrentUser.hasAllAuthoritiesForService(service,
          ImmutableSet.of("AUTH_SERVICE_CONFIG", "AUTH_POWER_OPS"));
    }

    return getBadgesModel(
            healthIssuesLevel,
            healthIssuesCount,
            suppressedHealthIssuesLevel,
            suppressedHealthIssuesCount,
            actionables,
            stalenessStatus,
            getServiceHandler(service).getClientConfigStalenessStatus(service),
            hasAllAuthoritiesForService);
  }

  private BadgesModel getHostsBadgesModel(String clusterName,
      Collection<Actionable> actionables, HealthGraphAnalyzer analyzer) {
    Summary healthIssuesLevel = analyzer.getWorstHostCheckLevelForCluster(clusterName, false);
    int healthIssuesCount = analyzer.getHostCheckCountForCluster(clusterName, healthIssuesLevel, false);
    Summary suppressedHealthIssuesLevel = analyzer.getWorstHostCheckLevelForCluster(clusterName, true);
    int suppressedHealthIssuesCount = analyzer.getHostCheckCountForCluster(clusterName, suppressedHealthIssuesLevel, true);
    return getBadgesModel(
            healthIssuesLevel,
            healthIssuesCount,
            suppressedHealthIssuesLevel,
            suppressedHealthIssuesCount,
            actionables,
            ConfigStalenessStatus.FRESH,
            ConfigStalenessStatus.FRESH,
            // TODO find out of we have permission to view ... using false for now.
            false);
  }

  private BadgesModel getBadgesModel(Summary healthIssuesLevel,
      int healthIssuesCount,
      Summary suppressedHealthIssuesLevel,
      int suppressedHealthIssuesCount,
      Collection<Actionable> actionables,
      ConfigStalenessStatus stalenessStatus,
      ConfigStalenessStatus clientConfigStalenessStatus,
      boolean canViewStaleness) {
    MessageLevel actionablesLevel = null;
    int actionablesCount = 0;
    MessageLevel suppressedActionablesLevel = null;
    int suppressedActionablesCount = 0;
    EnumMultiset<MessageLevel> counts =
            EnumMultiset.<MessageLevel>create(MessageLevel.class);
    EnumMultiset<MessageLevel> suppressedCounts =
            EnumMultiset.<MessageLevel>create(MessageLevel.class);
    for (Actionable a : actionables) {
      if (a.isSuppressed()) {
        suppressedCounts.add(a.getLevel());
      } else {
        counts.add(a.getLevel());
      }
    }
    // This relies on the declaration order of MessageLevel: the first level with a non-zero count
    // wins, and only that level's count is kept. If there are no unsuppressed actionables, the
    // level stays null and the count stays 0.
    for (MessageLevel level : MessageLevel.values()) {
      int count = counts.count(level);
      if (count > 0) {
        actionablesLevel = level;
        actionablesCount = count;
        break;
      }
    }
    // Same first-match rule as above, applied to the suppressed actionables.
    for (MessageLevel level : MessageLevel.values()) {
      int count = suppressedCounts.count(level);
      if (count > 0) {
        suppressedActionablesLevel = level;
        suppressedActionablesCount = count;
        break;
      }
    }
    return new BadgesModel(
            healthIssuesCount, healthIssuesLevel,
            suppressedHealthIssuesCount, suppressedHealthIssuesLevel,
            actionablesCount, actionablesLevel,
            suppressedActionablesCount, suppressedActionablesLevel,
            stalenessStatus, clientConfigStalenessStatus,
            canViewStaleness);
  }

  // Go from HealthCheckDetails to ExtendedHealthCheckDetails
  public ExtendedHealthCheckDetails extendHealthCheckDetail(HealthCheckDetails input,
      Map<String, DbHost> hostsByEntityId,
      Map<String, DbRole> rolesByEntityId,
      Map<String, DbService> servicesByEntityId) {
    Preconditions.checkNotNull(hostsByEntityId);
    Preconditions.checkNotNull(rolesByEntityId);
    Preconditions.checkNotNull(servicesByEntityId);
    NotificationSuppressionConfig config = null;
    // A null return tells the caller to drop the check, because its entity is not among the given
    // maps. This is how results are filtered to a cluster or service the user can view.
    switch (input.entityType) {
        case HOST:
          DbHost host = hostsByEntityId.get(input.entityId);
          if (host == null) {
            return null;
          }
          HealthTestDescriptor descriptor = AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
                  MonitoringTypes.HOST_SUBJECT_TYPE, input.testIdentifier);
          // Alarm checks get an alarm-based suppression config. If no alarm config is found, the
          // config stays null, and the result is still returned.
          if (descriptor.isAlarm()) {
            AlarmConfig alarmConfig = getAlarmConfigForHealthTest(host, descriptor);
            if (alarmConfig != null) {
              config = NotificationSuppressionConfig.create(alarmConfig,
                host.getDisplayName(),
                CmfPath.to(CmfPath.Type.SETSUPPRESSED_TRIGGER, host),
                Authorizer.getClusterAuthScope(host.getCluster()));
            }
            break;
          }
          config = NotificationSuppressionConfig.create(
                  NotificationProducer.NotificationType.HEALTH,
                  descriptor.getNotificationProducerId(),
                  host, getHostHandler());
          break;
        case ROLE:
          DbRole role = rolesByEntityId.get(input.entityId);
          if (role == null) {
            return null;
          }
          descriptor = AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
                  SubjectType.fromRoleType(role.getService().getServiceType(), role.getRoleType()),
                  input.testIdentifier);
          if (descriptor.isAlarm()) {
            AlarmConfig alarmConfig = getAlarmConfigForHealthTest(role, descriptor);
            if (alarmConfig != null) {
              // This looks the alarm config up a second time instead of reusing the value just
              // checked for null.
              config = NotificationSuppressionConfig.create(
                getAlarmConfigForHealthTest(role, descriptor),
                role.getDisplayName(),
                CmfPath.to(CmfPath.Type.SETSUPPRESSED_TRIGGER, role),
                Authorizer.getServiceAuthScope(role.getService()));
            }
            break;
          }
          config = NotificationSuppressionConfig.create(
                  NotificationProducer.NotificationType.HEALTH,
                  descriptor.getNotificationProducerId(),
                  role, getRoleHandler(role));
          break;
        case SERVICE:
          DbService service = servicesByEntityId.get(input.entityId);
          if (service == null) {
            return null;
          }
          descriptor = AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(
                  SubjectType.fromServiceType(service.getServiceType()),
                  input.testIdentifier);
          if (descriptor.isAlarm()) {
            AlarmConfig alarmConfig = getAlarmConfigForHealthTest(service, descriptor);
            if (alarmConfig != null) {
              config = NotificationSuppressionConfig.create(alarmConfig,
                service.getDisplayName(),
                CmfPath.to(CmfPath.Type.SETSUPPRESSED_TRIGGER, service),
                Authorizer.getServiceAuthScope(service));
            }
            break;
          }
          config = NotificationSuppressionConfig.create(
                  NotificationProducer.NotificationType.HEALTH,
                  descriptor.getNotificationProducerId(),
                  service, getServiceHandler(service));
          break;
      default:
        // Any entity type other than HOST, ROLE or SERVICE throws, which fails the whole
        // health-issues request.
        throw new UnsupportedOperationException("Unknown entity type: " + input.entityType);
    }
    return new ExtendedHealthCheckDetails(input, config);
  }

  // TODO: eliminate this class.
  static class ExtendedHealthCheckDetails extends HealthCheckDetails {

    @Nullable
    @JsonProperty
    public final NotificationSuppressionConfig suppressionConfig;

    ExtendedHealthCheckDetails(HealthCheckDetails details,
        @Nullable NotificationSuppressionConfig suppressionConfig) {
      super(details);
      this.suppressionConfig = suppressionConfig;
    }

  }

  private static class ExtendedHealthIssues {
    @JsonProperty
    public List<ExtendedHealthCheckDetails> unhealthyChecks;
    @JsonProperty
    public List<ExtendedHealthCheckDetails> unhealthySuppressedChecks;
    @JsonProperty
    public List<ExtendedHealthEntityDetails> unhealthyEntities;
  }

  private ExtendedHealthIssues getExtendedHealthIssues(
      SystemHealth.HealthIssues healthIssues,
      Collection<DbHost> hosts,
      Collection<DbService> services,
      Collection<DbRole> roles) {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    Map<String, DbHost> hostsByEntityId = Maps.newHashMap();
    Map<String, DbRole> rolesByEntityId = Maps.newHashMap();
    Map<String, DbService> servicesByEntityId = Maps.newHashMap();
    for (DbHost host : hosts) {
      hostsByEntityId.put(host.getHostId(), host);
    }
    for (DbRole role : roles) {
      // Roles and services are keyed by name, and hosts by host id. These keys must match the
      // entityId values in the health check details.
      rolesByEntityId.put(role.getName(), role);
    }
    for (DbService service : services) {
      servicesByEntityId.put(service.getName(), service);
    }

    // Add a NotificationSuppressionConfig to each health check detail
    ExtendedHealthIssues extendedHealthIssues =
            new ExtendedHealthIssues();

    extendedHealthIssues.unhealthyChecks = Lists.newArrayList();
    for (HealthCheckDetails unhealthyCheck : healthIssues.unhealthyChecks) {
      ExtendedHealthCheckDetails ehc = extendHealthCheckDetail(unhealthyCheck,
          hostsByEntityId, rolesByEntityId, servicesByEntityId);
      if (ehc != null) {
        extendedHealthIssues.unhealthyChecks.add(ehc);
      }
    }
    extendedHealthIssues.unhealthySuppressedChecks =
        Lists.newArrayList();
    for (HealthCheckDetails unhealthySuppressedCheck : healthIssues.unhealthySuppressedChecks) {
      ExtendedHealthCheckDetails eshc = extendHealthCheckDetail(unhealthySuppressedCheck,
          hostsByEntityId, rolesByEntityId, servicesByEntityId);
      if (eshc != null) {
        extendedHealthIssues.unhealthySuppressedChecks.add(eshc);
      }
    }

    extendedHealthIssues.unhealthyEntities = Lists.newArrayList();
    for (ExtendedHealthEntityDetails entityDetails : healthIssues.unhealthyEntities) {
      ExtendedHealthEntityDetails entityDetailsWithLinks =
          new ExtendedHealthEntityDetails(entityDetails);

      // Add log links for roles with no links already set.
      DbRole role = rolesByEntityId.get(entityDetailsWithLinks.entityId);
      final RoleHandler rh;
      // Log links are added only for non-slave roles with a handler, and only if the entity has no
      // extra links yet. Existing links are never overwritten.
      if (role != null && (rh = shr.getRoleHandler(role)) != null && !rh.isSlave()) {
        List<Link> logLinks = EntityLinkHelper.getRoleLogLinks(
            role, rh, I18n.t("ui.roleLog"), 0L);
        if (logLinks != null && entityDetailsWithLinks.extraLinks.isEmpty()) {
          entityDetailsWithLinks.extraLinks.addAll(logLinks);
        }
      }
      extendedHealthIssues.unhealthyEntities.add(entityDetailsWithLinks);
    }
    return extendedHealthIssues;
  }

  static class ExtendedActionable extends Actionable implements Notification {

    @Nullable
    @JsonProperty
    public final NotificationSuppressionConfig suppressionConfig;

    ExtendedActionable(Actionable actionable,
        @Nullable NotificationSuppressionConfig suppressionConfig) {
      super(actionable);
      this.suppressionConfig = suppressionConfig;
    }

  }

  private List<ExtendedActionable> extendActionables(
      CmfEntityManager cmfEM, List<Actionable> actionables) {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkState(cmfEM.isOpen());
    Preconditions.checkNotNull(actionables);
    // The transformed view is copied into a new list so each actionable is extended once, eagerly,
    // while the entity manager is still open.
    return Lists.newArrayList(Lists.transform(actionables,
        new Function<Actionable, ExtendedActionable>() {
          @Override
          public ExtendedActionable apply(Actionable input) {
            NotificationSuppressionConfig config =
                NotificationSuppressionConfig.create(getServiceHandlerRegistry(),
                                                     input.getValidation());
            return new ExtendedActionable(input, config);
          }
    }));
  }

  /**
   * Returns a DisplayStatus for a host status.
   *
   * @param hostsInCluster hosts in a cluster
   * @param hostStatus firehose status of hosts
   * @return the host DisplayStatus
   */
  @VisibleForTesting
  protected DisplayStatus getDisplayStatusForHosts(
      List<DbHost> hostsInCluster,
      Map<DbHost, HostStatus> hostStatus) {
    Preconditions.checkNotNull(hostsInCluster);
    Preconditions.checkNotNull(hostStatus);
    List<Summary> hostHealth = Lists.newArrayList();
    for (DbHost host : hostsInCluster) {
      // Every host must be a key in hostStatus, or this line throws a NullPointerException.
      // Callers fill missing hosts with an unknown host status before calling.
      hostHealth.add(hostStatus.get(host).getHostHealthSummary());
    }
    return DisplayStatus.create(Summary.summarize(hostHealth));
  }

  /**
   * Subset of services that are part of a cluster. The semantics
   * is simple - if cluster is null, return all services other
   * then ones that belong to some cluster. If cluster is not null,
   * filter services array to only return ones in cluster.
   *
   * @param cluster the cluster
   * @param services list of services to filter
   * @return Subset of services that are part of a cluster.
   */
  @VisibleForTesting
  protected List<DbService> getServicesInCluster(DbCluster cluster, List<DbService> services) {
    Preconditions.checkNotNull(services);
    List<DbService> servicesInCluster = Lists.newArrayList();
    for (DbService service : services) {
      // With a null cluster this selects the services that have no cluster, such as MGMT and AUTH.
      // That is the input the pseudo-cluster model expects.
      if (Objects.equal(service.getCluster(), cluster)) {
        servicesInCluster.add(service);
      }
    }
    return servicesInCluster;
  }

  /**
   * Subset of hosts that are part of a cluster. Inefficient, as it
   * scans the given hosts, and for MGMT_CLUSTER the roles of the
   * management services.
   *
   * @param cmfEM an open entity manager
   * @param cluster a cluster, or null, in which case we will only
   *                return hosts that are running roles of the
   *                management service
   * @param hosts list of hosts to filter
   * @return Subset of hosts that belong to this cluster
   */
  @VisibleForTesting
  protected List<DbHost> getHostsInCluster(CmfEntityManager cmfEM, DbCluster cluster, List<DbHost> hosts) {
    Preconditions.checkNotNull(hosts);
    List<DbHost> hostsInCluster = Lists.newArrayList();
    // The pseudo-cluster is matched by reference (it is null). Its hosts are the hosts running
    // MGMT or AUTH roles, not hosts assigned to a cluster. A host running several such roles is
    // added only once.
    if (cluster == MGMT_CLUSTER) {
      List<DbService> services = cmfEM.findServicesByType("MGMT");
      DbService mgmtService = Iterables.getFirst(services, null);
      Collection<DbRole> roles = (mgmtService == null)
          ? Collections.<DbRole>emptyList()
          : mgmtService.getRoles();
      for (DbRole role : roles) {
        if (hosts.contains(role.getHost()) && !hostsInCluster.contains(role.getHost())) {
          hostsInCluster.add(role.getHost());
        }
      }
      DbService authService =
          Iterables.getFirst(cmfEM.findServicesByType("AUTH"), null);
      if (authService != null) {
        for (DbRole role : authService.getRoles()) {
          if (hosts.contains(role.getHost()) && !hostsInCluster.contains(role.getHost())) {
            hostsInCluster.add(role.getHost());
          }
        }
      }
    } else {
      // When cluster is null, Objects.equal matches hosts with no cluster. That branch is
      // unreachable, though, because null is MGMT_CLUSTER and is handled above.
      for (DbHost host : hosts) {
        if (Objects.equal(host.getCluster(), cluster)) {
          hostsInCluster.add(host);
        }
      }
    }
    return hostsInCluster;
  }

  /**
   * Helper method for top level health and actionable summaries.
   * @return A TopLevelSummary JSON object.
   */
  @RequestMapping("services/topLevelSummary")
  public @ResponseBody TopLevelSummary topLevelSummary() throws Exception {
    SystemHealth.HealthInfo info = getHealthInfo();

    boolean hasViewAuthority = CurrentUser.hasGlobalAuthority("ROLE_USER");
    List<Actionable> actionables =
      hasViewAuthority ? actionablesProvider.getActionables() : ImmutableList.<Actionable>of();
    ActionablesModel actionablesModel = new ActionablesModel(actionables);
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();

      return new TopLevelSummary(
        new TopLevelSummary.HealthSummary(
          info.getAnalyzer().getTotalCount(Summary.RED, false),
          info.getAnalyzer().getTotalCount(Summary.YELLOW, false)),
        new TopLevelSummary.ActionablesSummary(
          actionablesModel.totalCriticalActionables,
          actionablesModel.totalWarningActionables),
        new TopLevelSummary.CommandsSummary(filterHiddenCommands(
          em.getCommandDao().getActiveToplevelCommands()).size()));
    } finally {
      em.close();
    }
  }

  /**
   * Returns a JSON object representing a cluster's command and actionables summary.
   * @param clusterId cluster whose summary to retrieve
   */
  @RequestMapping("clusters/{clusterId}/topLevelSummary")
  public @ResponseBody TopLevelSummary clusterTopLevelSummary(@PathVariable long clusterId)
      throws Exception {
    CmfEntityManager em = createCmfEntityManager();

    try {
      em.beginForRollbackAndReadonly();

      DbCluster cluster = validateCluster(em, clusterId);
      boolean hasViewAuthority = CurrentUser.hasAuthorityForCluster(cluster, "ROLE_USER");
      List<Actionable> actionables = hasViewAuthority ?
          actionablesProvider.getActionablesForCluster(cluster.getName())
          : ImmutableList.<Actionable>of();
      ActionablesModel actionablesModel = new ActionablesModel(actionables);
      return new TopLevelSummary(
          null,
          new TopLevelSummary.ActionablesSummary(
          actionablesModel.totalCriticalActionables,
          actionablesModel.totalWarningActionables),
        new TopLevelSummary.CommandsSummary(filterHiddenCommands(
          em.getCommandDao().getActiveClusterCommands(cluster)).size()));
    } finally {
      em.close();
    }
  }

  /**
   * Returns a JSON object representing a service's command and actionables summary.
   * @param serviceId service whose summary to retrieve
   */
  @RequestMapping("services/{serviceId}/topLevelSummary")
  public @ResponseBody TopLevelSummary serviceTopLevelSummary(@PathVariable long serviceId)
      throws Exception {
    CmfEntityManager em = createCmfEntityManager();

    try {
      em.beginForRollbackAndReadonly();

      DbService service = validateService(em, serviceId);
      boolean hasViewAuthority = CurrentUser.hasAuthorityForService(service, "ROLE_USER");
      List<Actionable> actionables = hasViewAuthority ?
          actionablesProvider.getActionablesForService(service.getName())
          : ImmutableList.<Actionable>of();
      ActionablesModel actionablesModel = new ActionablesModel(actionables);
      return new TopLevelSummary(
          null,
          new TopLevelSummary.ActionablesSummary(
          actionablesModel.totalCriticalActionables,
          actionablesModel.totalWarningActionables),
        new TopLevelSummary.CommandsSummary(filterHiddenCommands(
          em.getCommandDao().getActiveServiceCommands(service)).size()));
    } finally {
      em.close();
    }
  }

  /**
   * Returns a JSON object summary of host-related actionables.
   * Or actionables that do not have a service name, but still
   * have a host name.
   */
  @RequestMapping("hardware/topLevelSummary")
  public @ResponseBody TopLevelSummary hostsTopLevelSummary() throws Exception {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();

      List<Actionable> actionables = Lists.<Actionable>newArrayList();
      for (Actionable a : actionablesProvider.getActionables()) {
        FacetableAttributes metadata = a.getMetadata();
        // Host actionables are those with a host name but no service name, matching the grouping
        // in ActionablesModel. No authority check is applied here.
        if (metadata.getServiceName() == null && metadata.getHostName() != null) {
          actionables.add(a);
        }
      }
      ActionablesModel actionablesModel = new ActionablesModel(actionables);
      return new TopLevelSummary(
          null,
          new TopLevelSummary.ActionablesSummary(
          actionablesModel.totalCriticalActionables,
          actionablesModel.totalWarningActionables),
        null);
    } finally {
      em.close();
    }
  }

  public static class AggregateServiceReport {
    @JsonProperty
    public final ServiceHostsHealthReport serviceHostsHealthReport;

    @JsonProperty
    public final List<RoleTypeHealthReport> roleTypeHealthReports;

    public AggregateServiceReport(ServiceHostsHealthReport serviceHostsHealthReport,
        List<RoleTypeHealthReport> roleTypeHealthReports) {
      Preconditions.checkNotNull(serviceHostsHealthReport);
      Preconditions.checkNotNull(roleTypeHealthReports);
      this.serviceHostsHealthReport = serviceHostsHealthReport;
      this.roleTypeHealthReports = roleTypeHealthReports;
    }
  }

  /**
   * Returns a JSON map summary of hosts and roles for a particular service.
   * @param session the HTTP session
   * @param serviceId service whose summary to retrieve
   * @param timestamp presumed 'current' timestamp at the time of the request. At request-time
   *        this may be the current browser time, or the time the user given the historical
   *        view of the cluster.
   * @param currentMode current mode of the view. Determines content of the status page.
   * @param key search box content
   */
  @RequestMapping("services/{serviceId}/aggregatedStatus.json")
  public @ResponseBody JsonResponse<AggregateServiceReport> getServiceAggregateStatusReport(
      HttpSession session,
      @PathVariable long serviceId,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) boolean currentMode,
      // key is presumed to be the search box content.
      @RequestParam(value = "key", required = false) String key)
      throws Exception {

    AggregateServiceReport ret;
    // The key is passed through but neither report builder uses it.
    if (currentMode) {
      ret = getCurrentAggregateServiceReport(serviceId, key, timestamp);
    } else {
      ret = getHistoricalAggregateServiceReport(serviceId, key, timestamp);
    }
    return new JsonResponse<AggregateServiceReport>("OK", ret);
  }

  @VisibleForTesting
  AggregateServiceReport getHistoricalAggregateServiceReport(
      long serviceId,
      // key is presumed to be the search box content.
      String key,
      Long timestamp)
      throws Exception {
    Preconditions.checkNotNull(timestamp);

    // Historical mode reads health at the given timestamp. Current mode uses the live health and
    // only requires the timestamp to be non-null.
    SystemHealth.HealthInfo info = systemHealth.getHistoricalHealthInfo(timestamp);
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();

      DbService service = validateService(em, serviceId);
      return buildAggregateServiceReport(em, service, info);
    } finally {
      em.close();
    }
  }

  @VisibleForTesting
  AggregateServiceReport getCurrentAggregateServiceReport(
      long serviceId,
      // key is presumed to be the search box content.
      String key,
      Long timestamp)
      throws Exception {
    Preconditions.checkNotNull(timestamp);

    SystemHealth.HealthInfo info = getHealthInfo();
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();

      DbService service = validateService(em, serviceId);
      return buildAggregateServiceReport(em, service, info);
    } finally {
      em.close();
    }
  }

  /**
   * Builds an AggregatedServiceReport from a given service and health info
   * @param em entity manager to access db
   * @param service service
   * @param info health info to analyze
   * @return report describing how badly particular hosts are running a given service
   */
  private AggregateServiceReport buildAggregateServiceReport(
      CmfEntityManager em,
      DbService service,
      SystemHealth.HealthInfo info) {
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(info);

    String serviceName = service.getName();

    ServiceHostsHealthReport hostsReport = ServiceHostsHealthReport
        .newServiceHostsHealthReport(new CmfEntityIdGenerator(em), info.getAnalyzer(),
            serviceName);

    Map<String, Integer> roleCountsByType = Maps.newHashMap();
    // Roles are counted per role type. For example, three DATANODE roles give DATANODE=3.
    for (Entry<String, Set<DbRole>> entry : service.getRolesByType().entrySet()) {
      roleCountsByType.put(entry.getKey(), entry.getValue().size());
    }
    List<RoleTypeHealthReport> roleTypesReport =
        RoleTypeHealthReport.newRoleTypeHealthReports(
            serviceName, service.getServiceType(), roleCountsByType, new CmfEntityIdGenerator(em),
            info.getAnalyzer());

    return new AggregateServiceReport(hostsReport, roleTypesReport);
  }

  private static class CmfEntityIdGenerator implements EntityId.EntityIdGenerator {

    private final CmfEntityManager cmfEM;

    /**
     * @param cmfEM an open entity manager
     */
    public CmfEntityIdGenerator(CmfEntityManager cmfEM) {
      Preconditions.checkNotNull(cmfEM);
      Preconditions.checkArgument(cmfEM.isOpen());
      this.cmfEM = cmfEM;
    }

    @Override
    public EntityId getEntityIdForRole(String roleName) {
      Preconditions.checkNotNull(roleName);
      DbRole role = cmfEM.findRoleByName(roleName);
      // Unknown names return null rather than throwing, so the reports can skip entities that have
      // been deleted.
      if (role == null) {
        return null;
      }
      return new EntityId(role.getId(), role.getName(), role.getDisplayName());
    }

    @Override
    public EntityId getEntityIdForHost(String hostId) {
      Preconditions.checkNotNull(hostId);
      DbHost host = cmfEM.findHostByHostId(hostId);
      if (host == null) {
        return null;
      }
      return new EntityId(host.getId(), host.getName(), host.getDisplayName());
    }
  }

  // Returns a report for a synthetic perfect beast service.
  @RequestMapping("services/{serviceId}/aggregatedPerfectBeast.json")
  public @ResponseBody JsonResponse<AggregateServiceReport> getServiceAggregateStatusReportFixture(
      HttpSession session,
      @PathVariable long serviceId,
      @RequestParam(value = "serviceType", required = false, defaultValue = "HDFS")
        String serviceType,
      @RequestParam(value = "entitiesSeed", required = true) Long entitiesSeed,
      @RequestParam(value = "maxRoleCount", required = false, defaultValue = "1000")
        Integer maxRoleCount,
      // If no data is specified, provide random data each time based on current time
      @RequestParam(value = "dataSeed", required = false) Long dataSeed)
      throws Exception {

    AggregateServiceReport report =
        ControllersFixtures.getServiceAggregateStatusReportFixture(
            getServiceHandlerRegistry(), serviceType, DisplayStatus.BAD_HEALTH,
            entitiesSeed, maxRoleCount,
            null == dataSeed ? Instant.now().getMillis() : dataSeed);
    return new JsonResponse<AggregateServiceReport>("OK", report);
  }
}
