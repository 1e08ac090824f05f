/*
 * Serves the landing page and the endpoints that share one locale-keyed snapshot of deployment
 * health, configuration issues (actionables), a rendered services table and a top-level summary.
 * landingPage reads clusters, trial state and cloud status directly in a read-only transaction.
 * The other handlers call getCachedInfo, which keeps a CachedInfo per locale until infoCache
 * expires it. Building one starts an actionables task on the request pool, runs host and role
 * health requests there too, and fetches service health inline. It waits for actionables with a
 * bounded timeout, runs a health graph analysis, and builds per-cluster models plus, when a MGMT
 * service exists, a pseudo-cluster for it.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.graph.HealthGraph;
import com.wellerix.cmon.kaiser.graph.util.HealthCheckDetails;
import com.wellerix.cmon.kaiser.graph.util.HealthEntityDetails;
import com.wellerix.cmon.kaiser.graph.util.HealthGraphAnalyzer;
import com.wellerix.cmon.kaiser.graph.util.ScmModelAdapter;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.web.cmf.actionables.Actionable;
import com.wellerix.server.web.cmf.actionables.ActionableAggregator;
import com.wellerix.server.web.cmf.actionables.FacetableAttributes;
import com.wellerix.server.web.cmf.actionables.MessageLevel;
import com.wellerix.server.web.cmf.actionables.ServerRestartActionable;
import com.wellerix.server.web.cmf.actionables.StaleParcelActionableAggregator;
import com.wellerix.server.web.cmf.actionables.ValidationMessageAggregator;
import com.wellerix.server.web.cmf.components.CmServerState;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.include.LandingPageStatusContent;
import com.wellerix.server.web.cmf.menu.ClusterActionsMenuHelper;
import com.wellerix.server.web.cmf.menu.ServiceMiniActionsMenuHelper;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewFactory;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.EnumMultiset;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpSession;

import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to handle the landing page.
 */
@Controller
@RequestMapping("/*")
public class LandingPageController extends BaseCmonController {
  protected static final Logger LOG = LoggerFactory
          .getLogger(LandingPageController.class);

  /**
   * Logger constructed over LOG with a 15-minute duration; it is used for the actionables timeout
   * message, which can recur on every snapshot rebuild.
   */
  protected static final Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Path suffixes for the request mappings below; STATUS_CONTENT and TOP_LEVEL_SUMMARY are
   * appended to "services/" to form the endpoint paths.
   */
  public static final String STATUS_CONTENT = "landingPageStatusContent";
  public static final String HEALTH_ISSUES_CONTENT = "healthIssuesContent";
  public static final String TOP_LEVEL_SUMMARY = "topLevelSummary";

  // We pass this guy around to represent the MGMT cluster
  @VisibleForTesting
  protected static final DbCluster MGMT_CLUSTER = null;

  /**
   * These histograms record elapsed milliseconds: the whole CachedInfo build, each actionables
   * computation, the computations that ran past the compute timeout, and the health graph analysis
   * alone.
   */
  private final Histogram generateCachedInfoDuration =
      Metrics.newHistogram(getClass(), "generate-cached-info-duration", true);
  private final Histogram getActionablesDuration =
      Metrics.newHistogram(getClass(), "get-actionables-duration", true);
  private final Histogram getActionablesTimedOutDuration =
      Metrics.newHistogram(getClass(), "get-actionables-timed-out-duration", true);
  private final Histogram healthAnalysisDuration =
      Metrics.newHistogram(getClass(), "health-analysis-duration", true);

  /**
   * computeActionables runs these in list order and concatenates their results, so this order is
   * the order in which actionables appear in the list and in its JSON.
   */
  private static final List<ActionableAggregator> ACTIONABLE_AGGREGATORS = ImmutableList.of(
      new ValidationMessageAggregator(),
      new StaleParcelActionableAggregator(),
      new ServerRestartActionable());

  /**
   * Each timeout can be overridden by a JVM system property with the same fully qualified name;
   * Integer.getInteger falls back to the default (10000, 60000 and 3000 ms) when the property is
   * missing or not a valid integer.
   */
  private static final int INFO_CACHE_TIMEOUT_MILLIS =
      Integer.getInteger("com.wellerix.server.web.cmf.LandingPageController.INFO_CACHE_TIMEOUT_MILLIS", 10000);
  private static final int ACTIONABLES_CACHE_TIMEOUT_MILLIS =
      Integer.getInteger("com.wellerix.server.web.cmf.LandingPageController.ACTIONABLES_CACHE_TIMEOUT_MILLIS", 60000);
  private static final int ACTIONABLES_COMPUTE_TIMEOUT_MILLIS =
      Integer.getInteger("com.wellerix.server.web.cmf.LandingPageController.ACTIONABLES_COMPUTE_TIMEOUT_MILLIS", 3000);

  /**
   * @see #getCachedInfo
   */
  private final Cache<Locale, CachedInfo> infoCache = CacheBuilder.newBuilder()
      .expireAfterWrite(LandingPageController.INFO_CACHE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
      .build();

  /**
   * @see #computeActionables
   */
  private final Cache<Locale, List<Actionable>> actionablesCache =
      CacheBuilder.newBuilder()
      .expireAfterWrite(LandingPageController.ACTIONABLES_CACHE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
      .build();

  /**
   * Consulted only by landingPage, to decide whether the begin-trial and end-trial controls are
   * shown.
   */
  @Autowired
  private TrialManager trialMgr;

  /**
   * Supplies the trial countdown flag and the number of trial days left to the landing page
   * renderer.
   */
  @Autowired
  CmServerState serverState;

  /**
   * Uses a fresh entity manager per request, which the finally block always closes, including when
   * rendering throws; defaultView=true forces the default view whatever view the user has stored.
   */
  @RequestMapping("home")
  public ModelAndView landingPage(HttpSession session,
      @RequestParam(value = "defaultView", required = false, defaultValue = "false") boolean useDefaultView)
      throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      // Opened before any query, so the cluster lookup, user-setting read, config read and service
      // lookup all run inside the same read-only transaction.
      cmfEM.beginForRollbackAndReadonly();

      List<DbCluster> clusters =
        Humanize.sortClusters(cmfEM.findAllClusters());

      ModelAndView mv;
      DbUserSettingDao dao  = cmfEM.getUserSettingDao(null);
      ViewFactory vf = new ViewFactory();
      View defaultView = vf.getLandingPageView();
      // The stored view is looked up under the default landing view's name; a null result means
      // the user has no stored view.
      View currentView = ViewUtils.getView(dao, defaultView.getName());

      View view;

      // Precedence: an explicit defaultView=true wins, then a stored view if one exists, otherwise
      // the default. For example, defaultView=false with a stored view X renders X, while
      // defaultView=true with the same stored X renders the default.
      if (useDefaultView) { // if default view is requested
        view = defaultView;
      } else if (currentView == null) { // if not stuck in a legacy view
        view = defaultView;
      } else {
        view = currentView;
      }

      // Read from the SCM configuration through the entity manager's config provider; only the
      // exact ON_PUBLIC_CLOUD value counts as public cloud.
      ScmParams.PublicCloudStatus pcs =
        ScmHandler.getScmConfigValue(ScmParams.PUBLIC_CLOUD_STATUS,
          cmfEM.getScmConfigProvider());
      boolean onPublicCloud = (pcs == ScmParams.PublicCloudStatus.ON_PUBLIC_CLOUD);

      // Begin-trial is offered only when the license state is not LICENSED and no trial has been
      // used; a licensed install hides it even if no trial was ever started.
      boolean showBeginTrial = (LicenseData.getState() != LicenseData.State.LICENSED) &&
        !trialMgr.hasTried();
      boolean showEndTrial = trialMgr.isOn();

      // May be null when no service-monitoring role exists; the renderer receives it as-is.
      String smonLink = getSmonStatusUrl(cmfEM);
      // Public cloud installs send "Add Cluster" to the cloud wizard's provider-selection step;
      // all others go to the express wizard's hosts step.
      String addClusterUrl = onPublicCloud ?
                      CmfPath.CloudExpressWizard.absolute("provider-selection") :
                      CmfPath.ExpressWizard.absolute("hosts");
      // True when any service of type MGMT exists, regardless of which cluster it belongs to.
      boolean hasMgmtService = !cmfEM.findServicesByType("MGMT").isEmpty();
      // The renderer arguments are positional and must match the template's parameter order; the
      // cluster list passed in is sorted by Humanize.sortClusters.
      mv = JamonModelAndView.of(new LandingPage().makeRenderer(
            getTimeControl(session),
            Humanize.sortClusters(clusters),
            view, useDefaultView, addClusterUrl, hasMgmtService,
            showBeginTrial, showEndTrial,
            60,
            serverState.showTrialCountDown(),
            serverState.getTrialDaysLeft(),
            smonLink));

      return mv;
    } catch (Exception ex) {
      // Only the exception message is logged, not the stack trace; the exception is rethrown so
      // the caller still sees the failure, and finally still closes the entity manager.
      LOG.error("Exception while rendering the landing page:" + ex.getMessage());
      throw ex;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Builds a session-bound time control in TIMEONLY mode that shows a single time marker rather
   * than a range.
   */
  private TimeControlModel getTimeControl(HttpSession session) {
    TimeControlModel timeControlModel = new TimeControlModel(session,
        TimeControlModel.Mode.TIMEONLY, true);
    timeControlModel.setShowRange(false);
    timeControlModel.setShowMarker(true);
    return timeControlModel;
  }

  /**
   * Renders a full list of configuration issues. Right now this just lists all
   * actionables out.
   */
  @RequestMapping("allConfigurationIssues")
  public ModelAndView allConfigIssues(HttpSession session)
          throws Exception {
      // Serializes the snapshot's actionables; if their computation timed out when the snapshot
      // was built, this is an empty list. Because actionables are cached separately for up to 60 s
      // and the snapshot for up to 10 s by default, the list can be roughly 70 s old.
      CachedInfo deploymentInfo = getCachedInfo();
      return JamonModelAndView.of(new AllConfigIssues().makeRenderer(null,
              JsonUtil.valueAsString(deploymentInfo.actionables)));
  }

  /**
   * Renders a full list of health issues.
   */
  @RequestMapping("allHealthIssues")
  public ModelAndView allHealthIssues(HttpSession session)
          throws Exception {
    // Serializes the snapshot's HealthIssues to JSON; since unhealthyEntities is a lazy view, each
    // call re-runs the URL mapping in getHealthIssues for every entity.
    CachedInfo deploymentInfo = getCachedInfo();
    return JamonModelAndView.of(new AllHealthIssues().makeRenderer(null,
            
            JsonUtil.valueAsString(deploymentInfo.healthIssues)));
  }

  @RequestMapping("services/" + STATUS_CONTENT)
  public ModelAndView servicesTable(
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) Boolean currentMode)
      throws Exception {
    // currentMode=false makes checkState throw IllegalStateException, so only current-time
    // requests are served from the snapshot.
    Preconditions.checkState(currentMode);

    CachedInfo deploymentInfo = getCachedInfo();
    // Every caller receives the same ModelAndView instance held by the snapshot until infoCache
    // expires it.
    return deploymentInfo.servicesTable;
  }

  /**
   * @return Link to SMON service status page if SMON role exists,
   * otherwise null
   */
  private String getSmonStatusUrl(CmfEntityManager cmfEM) {
    String smonLink = null;
    // if SMON is configured to run
    List<DbRole> smonRoles = getMonitoringRoles(cmfEM, NozzleType.SERVICE_MONITORING);
    // When several monitoring roles exist, only the first in the returned list is linked; an empty
    // list leaves smonLink null.
    if (smonRoles.size() > 0) {
      // assign the link to the first entry
      smonLink = CmfPath.to(CmfPath.Type.DEFAULT, smonRoles.get(0));
    }
    return smonLink;
  }

  /**
   * Model passed into the LandingPageStatusContent template for rendering the
   * Services (top level) table. The Instances (bottom level) table is
   * controlled via client-side JSON in the template itself.
   */
  public static class ClusterModel {
    // ID used for the dummy management cluster
    private static final int MGMT_SERVICE_ID = 0;

    /**
     * Immutable view data for one row of the services table; an id of MGMT_SERVICE_ID (0) marks
     * the MGMT pseudo-cluster built from MGMT_CLUSTER.
     */
    public final long id;
    public final String name;
    public final DisplayStatus clusterDisplayStatus;
    public final DisplayStatus hostsDisplayStatus;
    public final Link maintenanceModeLink;
    public final MenuItem menuItem;
    public final List<ServiceModel> serviceModels;
    public final BadgesModel hostsBadgesModel;
    public final String message;

    public ClusterModel(long id,
                        String name,
                        DisplayStatus clusterDisplayStatus,
                        DisplayStatus hostsDisplayStatus,
                        Link maintenanceModeLink,
                        MenuItem menuItem,
                        List<ServiceModel> serviceModels,
                        BadgesModel hostsBadgesModel,
                        String message) {
      // All references except menuItem must be non-null, or construction fails with
      // NullPointerException; message may be the empty string but not null.
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(clusterDisplayStatus);
      Preconditions.checkNotNull(hostsDisplayStatus);
      Preconditions.checkNotNull(maintenanceModeLink);
      // menuItem may be null only when id equals MGMT_SERVICE_ID; any other id with a null menu
      // fails with IllegalStateException.
      Preconditions.checkState(
          id == MGMT_SERVICE_ID || menuItem != null);
      Preconditions.checkNotNull(serviceModels);
      Preconditions.checkNotNull(hostsBadgesModel);
      Preconditions.checkNotNull(message);

      this.id = id;
      this.name = name;
      this.clusterDisplayStatus = clusterDisplayStatus;
      this.hostsDisplayStatus = hostsDisplayStatus;
      this.maintenanceModeLink = maintenanceModeLink;
      this.menuItem = menuItem;
      this.serviceModels = serviceModels;
      this.hostsBadgesModel = hostsBadgesModel;
      this.message = message;
    }

    /**
     * Identifies the pseudo-cluster by id alone, so it relies on getClusterModel assigning
     * MGMT_SERVICE_ID only when building the MGMT_CLUSTER row.
     */
    public boolean isMgmtService() {
      return id == MGMT_SERVICE_ID;
    }
  }

  public static class ServiceModel {
    public final DbService service;
    public final DisplayStatus displayStatus;
    public final BadgesModel badgesModel;
    public final Link maintenanceModeLink;
    public final MenuItem menuItem;

    public ServiceModel(DbService service,
                        DisplayStatus displayStatus,
                        BadgesModel badgesModel,
                        Link maintenanceModeLink,
                        MenuItem menuItem) {
      // Here menuItem is required, unlike in ClusterModel; badgesModel is the only reference left
      // unchecked.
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

  public static class BadgesModel {
    public final int healthIssuesCount;
    public final int actionablesCount;
    public final Summary healthIssuesLevel;
    public final MessageLevel actionablesLevel;
    public final boolean actionablesTimedOut;
    public final boolean isRunningWithStaleConfig;
    public final String healthIssuesTitle;
    public final String configIssuesTitle;

    /**
     * Derives both tooltip titles from level and count: RED or YELLOW health gives a critical or
     * warning health title, ERROR or WARN actionables give a critical or warning config title, and
     * any other level, including null, gives an empty title. For example, health level YELLOW with
     * count 3 yields the nWarningHealthIssues label formatted with "3".
     */
    public BadgesModel(int healthIssuesCount,
                       int actionablesCount,
                       Summary healthIssuesLevel,
                       MessageLevel actionablesLevel,
                       boolean actionablesTimedOut,
                       boolean isRunningWithStaleConfig) {
      this.healthIssuesCount = healthIssuesCount;
      this.actionablesCount = actionablesCount;
      this.healthIssuesLevel = healthIssuesLevel;
      this.actionablesLevel = actionablesLevel;
      this.actionablesTimedOut = actionablesTimedOut;
      this.isRunningWithStaleConfig = isRunningWithStaleConfig;
      final String healthIssuesCountStr = String.valueOf(healthIssuesCount);
      if (Summary.RED.equals(healthIssuesLevel)) {
        healthIssuesTitle = I18n.t("label.nCriticalHealthIssues", healthIssuesCountStr);
      } else if (Summary.YELLOW.equals(healthIssuesLevel)) {
        healthIssuesTitle = I18n.t("label.nWarningHealthIssues", healthIssuesCountStr);
      } else {
        healthIssuesTitle = "";
      }
      final String configIssuesCountStr = String.valueOf(actionablesCount);
      if (MessageLevel.ERROR.equals(actionablesLevel)) {
        configIssuesTitle = I18n.t("label.nCriticalConfigIssues", configIssuesCountStr);
      } else if (MessageLevel.WARN.equals(actionablesLevel)) {
        configIssuesTitle = I18n.t("label.nWarningConfigIssues", configIssuesCountStr);
      } else {
        configIssuesTitle = "";
      }
    }
  }

  /**
   * Buckets actionables for badge lookup: by service name when the actionable names a service,
   * otherwise by cluster display name when it names a host. The totals cover every actionable,
   * including ones that land in neither bucket.
   */
  private static class ActionablesModel {
    public final boolean timedOut;
    public final int totalWarningActionables;
    public final int totalCriticalActionables;
    /**
     * HashMultimap keeps one copy of an equal key and value pair, so a duplicate actionable under
     * the same name is stored once, although it is still counted in the totals.
     */
    public final Multimap<String, Actionable> serviceNameToActionables = HashMultimap.create();
    public final Multimap<String, Actionable> clusterNameToHostActionables = HashMultimap.create();

    public ActionablesModel(Collection<Actionable> actionables, boolean timedOut) {
      int warnings = 0;
      int criticals = 0;

      for (Actionable actionable : actionables) {
        // Only WARN and ERROR are counted; any other level adds to neither total.
        switch (actionable.getLevel()) {
          case WARN: ++warnings; break;
          case ERROR: ++criticals; break;
        }
        FacetableAttributes metadata = actionable.getMetadata();
        String serviceName = metadata.getServiceName();
        String hostName = metadata.getHostName();
        // The service takes precedence: an actionable carrying both a service and a host name goes
        // only into the service bucket.
        if (serviceName != null) {
          serviceNameToActionables.put(serviceName, actionable);
        } else if (hostName != null) {
          String clusterName = metadata.getClusterDisplayName();
          // Host actionables without a cluster display name are filed under the translated MGMT
          // label, the same string getClusterModel uses as the pseudo-cluster's name, so its hosts
          // badge finds them.
          clusterName = clusterName == null ? I18n.t("common.service.type.mgmt") : clusterName;
          clusterNameToHostActionables.put(clusterName, actionable);
        }
      }

      this.totalWarningActionables = warnings;
      this.totalCriticalActionables = criticals;
      this.timedOut = timedOut;
    }
  }

  /**
   * Contains computed information about relative deployment health that is used
   * in multiple views.
   */
  @VisibleForTesting
  protected class CachedInfo {
    /**
     * All four fields are set once in the constructor; the instance is then shared through
     * infoCache by every request for the same locale.
     */
    final HealthIssues healthIssues;
    final List<Actionable> actionables;
    final ModelAndView servicesTable;
    final TopLevelSummary topLevelSummary;

    /**
     * Builds the whole snapshot inside one read-only transaction. Order matters: the actionables
     * task is submitted first so it overlaps the database reads, then host and role health
     * requests go to the pool, service health is fetched on this thread, and only then does the
     * constructor block on the futures.
     */
    CachedInfo(final Locale locale) throws Exception {
      Preconditions.checkNotNull(locale);

      // One instant is used for all three health requests so they describe the same moment; it
      // also starts the overall build-duration measurement.
      Instant instant = new Instant();
      CmfEntityManager cmfEM = createCmfEntityManager();
      try {
        cmfEM.beginForRollbackAndReadonly();

        final Future<List<Actionable>> actionablesFuture = getActionablesFuture(locale);
        // must pass locale into Runnable because I18n has some weird global state that is
        // kept in a thread local, so if we want something set in the parent unmodified in
        // the callable, we need to pass it along
        
        List<DbHost> hosts = cmfEM.findAllHosts();

        // TODO: we need to sort clusters since we sort hostnames later
        List<DbCluster> clusters = Humanize.sortClusters(cmfEM.findAllClusters());
        List<DbService> services = cmfEM.findAllServices();
        List<DbRole> roles = cmfEM.findAllRoles();

        // The health requests take ids rather than entities, so host and role ids are collected
        // from the full lists.
        List<Long> hostIds = Lists.newArrayListWithCapacity(hosts.size());
        for (DbHost host : hosts) {
          hostIds.add(host.getId());
        }
        List<Long> roleIds = Lists.newArrayListWithCapacity(roles.size());
        for (DbRole role : roles) {
          roleIds.add(role.getId());
        }

        // Both requests run on the request pool; the get() calls below wait without a time limit,
        // so the snapshot is not finished until both return.
        Future<HostHealthAndState> hostHealthAndStateFuture =
            submitFirehoseRequestForHostHealthAndState(hostIds, instant, true);
        Future<RoleHealthAndState> roleHealthAndStateFuture =
            submitFirehoseRequestForRoleHealthAndState(roleIds, instant, true);
        ServiceHealthAndState serviceHealthAndState =
            getServiceHealthAndState(services, instant, true);

        HostHealthAndState hostHealthAndState = hostHealthAndStateFuture.get();
        RoleHealthAndState roleHealthAndState = roleHealthAndStateFuture.get();

        // Get the actionables, falling back to an empty list on timeout.
        boolean actionablesTimedOut = false;
        List<Actionable> actionablesResult;
        try {
          // The wait of getActionablesComputationTimeoutMillis starts here, not at submission. On
          // timeout the snapshot uses an empty list and sets the timed-out flag; the task is not
          // cancelled, so it can still fill actionablesCache for a later snapshot. Other failures
          // propagate out of the constructor.
          actionablesResult = actionablesFuture.get(getActionablesComputationTimeoutMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
          THROTTLING_LOGGER.info("Actionables computation hit timeout.");
          actionablesResult = Lists.newArrayList();
          actionablesTimedOut = true;
        }
        this.actionables = actionablesResult;

        Instant healthStart = new Instant();
        // The adapter exposes the four entity lists as iterators for graph construction, while
        // SimpleHealthAccessor answers health queries from the three fetched health results.
        ScmModelAdapter adapter = new ScmModelAdapter(clusters, hosts, services, roles);
        final HealthGraph graph = HealthGraph.create(
            adapter.getClusterInfoIterator(),
            adapter.getServiceInfoIterator(),
            adapter.getRoleInfoIterator(),
            adapter.getHostInfoIterator(),
            new SimpleHealthAccessor(hostHealthAndState, serviceHealthAndState, roleHealthAndState));
        // graph.compute fills the analyzer, which is then read by getHealthIssues, by the badge
        // builders for each cluster and service, and by the top-level summary.
        HealthGraphAnalyzer analyzer = new HealthGraphAnalyzer(true, I18n.TRANSLATOR);
        graph.compute(analyzer);
        healthIssues = getHealthIssues(analyzer, hosts, roles, services);
        healthAnalysisDuration.update(new Duration(healthStart, null).getMillis());

        // Built from the actionables field, which is the empty list when the computation timed
        // out, so every badge then shows zero actionables together with the timed-out flag.
        ActionablesModel actionablesModel = new ActionablesModel(actionables, actionablesTimedOut);
        List<ClusterModel> clusterModels = Lists.newArrayList();
        // One model per real cluster, each given only the services and hosts whose cluster equals
        // it.
        for (DbCluster cluster : clusters) {
          clusterModels.add(getClusterModel(
              cluster,
              getServicesInCluster(cluster, services),
              getHostsInCluster(cluster, hosts),
              serviceHealthAndState,
              hostHealthAndState,
              analyzer,
              actionablesModel));
        }

        // Add a dummy ClusterModel for the MGMT service
        for (DbService service : services) {
          // At most one MGMT pseudo-cluster is added, after the real clusters and only when some
          // service has type MGMT; the break stops at the first such service.
          if ("MGMT".equals(service.getServiceType())) {
            clusterModels.add(getClusterModel(
                MGMT_CLUSTER,
                getServicesInCluster(MGMT_CLUSTER, services),
                getHostsInCluster(MGMT_CLUSTER, hosts),
                serviceHealthAndState,
                hostHealthAndState,
                analyzer,
                actionablesModel));
            break;
          }
        }

        // Combines the timed-out flags of the service and role health results for the table's
        // timeout notice.
        boolean smonRequestsTimedOut =
            serviceHealthAndState.getTimedOut() || roleHealthAndState.getTimedOut();
        // Cluster models are sorted again here, so the pseudo-cluster's position follows
        // Humanize.sortClusters rather than insertion order; the health issues and actionables are
        // embedded as JSON for client-side use.
        servicesTable = JamonModelAndView.of(new LandingPageStatusContent().makeRenderer(
            smonRequestsTimedOut,
            Humanize.sortClusters(clusterModels),
            JsonUtil.valueAsString(healthIssues),
            JsonUtil.valueAsString(actionables)));

        // Health counts are the analyzer's totals at RED and YELLOW across all entities;
        // actionable counts come from ActionablesModel, so they include actionables filed under
        // neither a service nor a cluster.
        topLevelSummary = new TopLevelSummary(
            new HealthSummary(
                analyzer.getTotalCount(Summary.RED),
                analyzer.getTotalCount(Summary.YELLOW)),
            new ActionablesSummary(
                actionablesModel.timedOut,
                actionablesModel.totalCriticalActionables,
                actionablesModel.totalWarningActionables),
            new CommandsSummary(
                cmfEM.getCommandDao().countActiveToplevelCommands()));
        // Recorded only when the build succeeds; an exception skips this update, though finally
        // still closes the entity manager.
        generateCachedInfoDuration.update(new Duration(instant, null).getMillis());
      } finally {
        cmfEM.close();
      }
    }

    /**
     * Return a future which first checks if the actionables cache has a cached value.
     * The cache is thread-safe, meaning if multiple concurrent calls all ask for
     * the key at the same time it will only call the Callable once, and other threads
     * will block on it. This means we can't use the cache with a timeout. Adding our
     * own layer above it allows the cache get to block while the future access
     * times out.
     *
     * If you put stuff in the cache from inside this method, you're going to have
     * a bad time.
     */
    private Future<List<Actionable>> getActionablesFuture(final Locale locale) {
      // Read once and passed into the computation so computeActionables can record runs that
      // exceeded it.
      final int timeoutMillis = getActionablesComputationTimeoutMillis();
      final Callable<List<Actionable>> computeActionablesCallable =
          new CmfEmAwareCallable<List<Actionable>>() {
            @Override
            public List<Actionable> callWithCmfEM(CmfEntityManager cmfEM) {
              // callWithCmfEM receives the entity manager the computation needs, and locale is
              // captured from the enclosing call because the pool thread does not share the
              // caller's I18n state.
              return computeActionables(locale, timeoutMillis, cmfEM);
            }
          };
      // Cache hits as well as misses go through the pool, so even a cached result needs a free
      // pool thread before the caller's timeout expires.
      return getFirehoseRequestPool().submit(new Callable<List<Actionable>>() {
        @Override
        public List<Actionable> call() throws Exception {
          return actionablesCache.get(locale, computeActionablesCallable);
        }
      });
    }

    /**
     * Requires an open entity manager, or checkState throws IllegalStateException; the pool
     * thread's I18n locale is set first so actionable text is translated for the requesting
     * locale.
     */
    private List<Actionable> computeActionables(Locale locale, int timeoutMillis, CmfEntityManager cmfEM) {
      Preconditions.checkNotNull(locale);
      Preconditions.checkNotNull(cmfEM);
      Preconditions.checkState(cmfEM.isOpen());
      I18n.setLocale(locale);

      Instant start = new Instant();
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      List<Actionable> actionables = Lists.newArrayList();
      // Aggregators run one after another on this thread; an exception from any of them fails the
      // whole computation, and Guava's Cache then stores nothing for that locale.
      for (ActionableAggregator aggregator : ACTIONABLE_AGGREGATORS) {
        actionables.addAll(aggregator.getActionables(cmfEM, shr));
      }

      Duration elapsed = new Duration(start, null);
      getActionablesDuration.update(elapsed.getMillis());
      // A run taking 4500 ms against the default 3000 ms limit goes into both histograms; the list
      // is still returned and cached even though the waiting snapshot may already have given up.
      if (elapsed.getMillis() > timeoutMillis) {
        getActionablesTimedOutDuration.update(elapsed.getMillis());
      }

      return actionables;
    }

    private HealthIssues getHealthIssues(HealthGraphAnalyzer analyzer, List<DbHost> hosts, List<DbRole> roles, List<DbService> services) {
      // Entities are indexed by the keys looked up below: host id for hosts, name for roles and
      // services; on a duplicate key the later entity wins.
      final Map<String, DbHost> hostsByEntityId = Maps.newHashMap();
      final Map<String, DbRole> rolesByEntityId = Maps.newHashMap();
      final Map<String, DbService> servicesByEntityId = Maps.newHashMap();
      for (DbHost host : hosts) {
        hostsByEntityId.put(host.getHostId(), host);
      }
      for (DbRole role : roles) {
        rolesByEntityId.put(role.getName(), role);
      }
      for (DbService service : services) {
        servicesByEntityId.put(service.getName(), service);
      }

      HealthIssues issues = new HealthIssues();
      issues.unhealthyChecks = analyzer.unhealthyChecks;
      // Lists.transform returns a lazy view, so the URL lookup runs on every access and
      // serialization rather than once here; unhealthyChecks is the analyzer's own list, assigned
      // without copying.
      issues.unhealthyEntities = Lists.transform(analyzer.unhealthyEntities,
          new Function<HealthEntityDetails, ExtendedHealthEntityDetails>() {
            @Override
            public ExtendedHealthEntityDetails apply(HealthEntityDetails input) {
              final String entityStatusPageURL;
              // Each entity type uses its own index; any other type throws
              // UnsupportedOperationException when that element is read, which with the lazy view
              // happens during serialization.
              switch (input.entityType) {
                case HOST: entityStatusPageURL = CmfPath.to(CmfPath.Type.DEFAULT, hostsByEntityId.get(input.entityId)); break;
                case ROLE: entityStatusPageURL = CmfPath.to(CmfPath.Type.DEFAULT, rolesByEntityId.get(input.entityId)); break;
                case SERVICE: entityStatusPageURL = CmfPath.to(CmfPath.Type.DEFAULT, servicesByEntityId.get(input.entityId)); break;
                default: throw new UnsupportedOperationException("Unknown entity type: " + input.entityType);
              }
              return new ExtendedHealthEntityDetails(input, entityStatusPageURL);
            }
          });
      return issues;
    }

    /**
     * Computes the models necessary to render a {@link ClusterModel} for the
     * given cluster and its services.
     *
     * @param cluster cluster whose model will be generated (can be
     *        {@link LandingPageController#MGMT_CLUSTER})
     * @param servicesInCluster services contained in the cluster
     * @param hostsInCluster hosts contained in the cluster
     * @param serviceHealthAndState service health
     * @param hostHealthAndState host health
     * @param analyzer Health analysis of all entities
     * @param am configuration issues, and whether they timed out
     * @return the model
     */
    private ClusterModel getClusterModel(
        final DbCluster cluster,
        final List<DbService> servicesInCluster,
        final List<DbHost> hostsInCluster,
        final ServiceHealthAndState serviceHealthAndState,
        final HostHealthAndState hostHealthAndState,
        final HealthGraphAnalyzer analyzer,
        final ActionablesModel am) {
      // An empty service list yields the no-services message; otherwise the message is the empty
      // string, which satisfies ClusterModel's non-null check.
      final String message = servicesInCluster.isEmpty() ?
          I18n.t("message.noServicesConfigured") : "";

      final ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      DisplayStatus clusterDisplayStatus =
          getDisplayStatusForCluster(servicesInCluster, serviceHealthAndState, shr);
      DisplayStatus hostsDisplayStatus =
          getDisplayStatusForHosts(hostsInCluster, hostHealthAndState);

      final long id;
      final String name;
      final Link maintenanceModeLink;
      MenuItem menuItem = null;
      // MGMT_CLUSTER is null, so this identity check is true exactly when the caller passed the
      // pseudo-cluster; that branch requires exactly one service with no cluster and fails with
      // IllegalStateException otherwise.
      if (cluster == MGMT_CLUSTER) {
        Preconditions.checkState(servicesInCluster.size() == 1);
        id = ClusterModel.MGMT_SERVICE_ID;
        name = I18n.t("common.service.type.mgmt");
        maintenanceModeLink = EntityLinkHelper.getMaintenanceModeDependencyPopupLink(servicesInCluster.get(0));
      } else {
        // Real clusters get a full actions menu, shaped by whether the cluster has any service and
        // whether all of its services are stopped.
        boolean allServicesStopped = ClusterHealthAndState.allServicesStopped(servicesInCluster, serviceHealthAndState, shr);
        id = cluster.getId();
        name = cluster.getName();
        maintenanceModeLink = EntityLinkHelper.getMaintenanceModeDependencyPopupLink(cluster);
        // pass in empty encoded redirectPathServerRestart and redirectPathConfiguration params.
        // the menu will set them with the right values on landing page
        menuItem =
            new ClusterActionsMenuHelper(cluster, shr, (servicesInCluster.size() > 0), allServicesStopped, "", "").getMenuItem();
      }

      // Host actionables are looked up under name, which for the pseudo-cluster is the translated
      // MGMT label ActionablesModel uses for hosts without a cluster display name; Multimap.get
      // returns an empty collection when nothing is filed.
      final BadgesModel hostsBadgesModel =
          getHostsBadgesModel(
              name,
              am.clusterNameToHostActionables.get(name),
              am.timedOut,
              analyzer);
      final List<ServiceModel> serviceModels =
          getServiceModels(servicesInCluster, serviceHealthAndState, analyzer, am);

      return new ClusterModel(id,
          name,
          clusterDisplayStatus,
          hostsDisplayStatus,
          maintenanceModeLink,
          menuItem,
          serviceModels,
          hostsBadgesModel,
          message);
    }

    /**
     * Resolves each service's handler once and uses it for display status, service state and the
     * mini actions menu; the stale-config flag on the badge is set only when the service state
     * reports running with stale config.
     */
    private List<ServiceModel> getServiceModels(
        List<DbService> services,
        ServiceHealthAndState serviceHealthAndState,
        HealthGraphAnalyzer analyzer,
        ActionablesModel am) {
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();
      List<ServiceModel> serviceModels = Lists.newArrayList();
      for (DbService service : services) {
        ServiceHandler handler = shr.get(service);
        final DisplayStatus displayStatus =
            serviceHealthAndState.getDisplayStatus(service, handler);
        final boolean staleConfig =
            serviceHealthAndState.isConfigStale(service);
        final ServiceState serviceState =
            serviceHealthAndState.getServiceState(service, handler);
        final boolean isRunningWithStaleConfig =
          serviceState.isRunningWithStaleConfig(staleConfig);
        // Multimap.get returns an empty collection for a service with no actionables, so badge
        // building never receives null.
        final Collection<Actionable> actionables =
            am.serviceNameToActionables.get(service.getName());
        final BadgesModel badgesModel =
            getServiceBadgesModel(
                service,
                actionables,
                am.timedOut,
                analyzer,
                isRunningWithStaleConfig);
        final Link maintenanceModeLink =
            EntityLinkHelper.getMaintenanceModeDependencyPopupLink(service);
        MenuItem menuItem = new ServiceMiniActionsMenuHelper(service, handler, "", "").getMenuItem();
        serviceModels.add(new ServiceModel(
            service, displayStatus, badgesModel, maintenanceModeLink, menuItem));
      }
      // Sorted by display name only; Collections.sort is stable, so services with equal display
      // names keep the order of the input list.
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

    private BadgesModel getServiceBadgesModel(
        DbService service,
        Collection<Actionable> actionables,
        boolean actionablesTimedOut,
        HealthGraphAnalyzer analyzer,
        boolean isRunningWithStaleConfig) {
      final String serviceName = service.getName();
      // The worst check level for the service is found first and then passed back into the count
      // query, so the badge pairs that level with the count the analyzer reports for it.
      final Summary healthIssuesLevel =
          analyzer.getWorstCheckLevelForService(serviceName);
      final int healthIssuesCount =
          analyzer.getCheckCountForService(serviceName, healthIssuesLevel);
      return getBadgesModel(
          healthIssuesLevel,
          healthIssuesCount,
          actionables,
          actionablesTimedOut,
          isRunningWithStaleConfig);
    }

    private BadgesModel getHostsBadgesModel(
        String clusterName,
        Collection<Actionable> actionables,
        boolean actionablesTimedOut,
        HealthGraphAnalyzer analyzer) {
      // Same pairing as for services but per cluster name over its hosts.
      Summary healthIssuesLevel =
          analyzer.getWorstHostCheckLevelForCluster(clusterName);
      int healthIssuesCount =
          analyzer.getHostCheckCountForCluster(clusterName, healthIssuesLevel);
      // Running with stale config doesn't apply to hosts
      return getBadgesModel(healthIssuesLevel, healthIssuesCount, actionables, actionablesTimedOut, false);
    }

    private BadgesModel getBadgesModel(
        Summary healthIssuesLevel,
        int healthIssuesCount,
        Collection<Actionable> actionables,
        boolean actionablesTimedOut,
        boolean isRunningWithStaleConfig) {
      // Picks the first MessageLevel in enum declaration order that has any actionables and
      // reports only that level's count, not the total; with no actionables the level stays null
      // and the count 0, which gives BadgesModel an empty config title.
      MessageLevel actionablesLevel = null;
      int actionablesCount = 0;
      Multiset<MessageLevel> multiset = EnumMultiset.create(MessageLevel.class);
      for (Actionable actionable : actionables) {
        multiset.add(actionable.getLevel());
      }
      for (MessageLevel level : MessageLevel.values()) {
        int count = multiset.count(level);
        if (count > 0) {
          actionablesLevel = level;
          actionablesCount = count;
          break;
        }
      }
      return new BadgesModel(
          healthIssuesCount,
          actionablesCount,
          healthIssuesLevel,
          actionablesLevel,
          actionablesTimedOut,
          isRunningWithStaleConfig);
    }
  } // end class CachedInfo

  /**
   * Serves HealthGraph lookups by turning a subject's context key back into an entity, host id for
   * hosts and name for roles and services, then reading that entity's check summaries from the
   * matching health result.
   */
  private static class SimpleHealthAccessor implements HealthGraph.HealthAccessor {
    private final HostHealthAndState hostHealthAndState;
    private final ServiceHealthAndState serviceHealthAndState;
    private final RoleHealthAndState roleHealthAndState;
    private final Map<String, DbHost> hostsById = Maps.newHashMap();
    private final Map<String, DbService> servicesByName = Maps.newHashMap();
    private final Map<String, DbRole> rolesByName = Maps.newHashMap();

    SimpleHealthAccessor(HostHealthAndState hostHealthAndState, ServiceHealthAndState serviceHealthAndState, RoleHealthAndState roleHealthAndState) {
      Preconditions.checkNotNull(hostHealthAndState);
      Preconditions.checkNotNull(serviceHealthAndState);
      Preconditions.checkNotNull(roleHealthAndState);

      this.hostHealthAndState = hostHealthAndState;
      for (DbHost host : hostHealthAndState.getHosts()) {
        hostsById.put(host.getHostId(), host);
      }
      this.serviceHealthAndState = serviceHealthAndState;
      for (DbService service : serviceHealthAndState.getServices()) {
        servicesByName.put(service.getName(), service);
      }
      this.roleHealthAndState = roleHealthAndState;
      for (DbRole role : roleHealthAndState.getRoles()) {
        rolesByName.put(role.getName(), role);
      }
    }

    @Override
    public ImmutableList<HealthTestSummary> getHealthTestSummaries(HealthTestSubject subject) {
      if (subject.getSubjectType().isHostSubjectType()) {
        DbHost host = hostsById.get(subject.getContextKey());
        return hostHealthAndState.getSubjectStatus(host).getHealthCheckSummaries();
      } else if (subject.getSubjectType().isRoleSubjectType()) {
        DbRole role = rolesByName.get(subject.getContextKey());
        return roleHealthAndState.getSubjectStatus(role).getHealthCheckSummaries();
      } else if (subject.getSubjectType().isServiceSubjectType()) {
        DbService service = servicesByName.get(subject.getContextKey());
        return serviceHealthAndState.getSubjectStatus(service).getHealthCheckSummaries();
      } else {
        // Subject types that are neither host, role nor service are rejected.
        throw new UnsupportedOperationException();
      }
    }
  }

  /**
   * Adds the entity's status page URL to the JSON produced for each unhealthy entity; a null URL
   * fails construction with NullPointerException.
   */
  private static class ExtendedHealthEntityDetails extends HealthEntityDetails {
    @JsonProperty public final String entityStatusPageURL;

    ExtendedHealthEntityDetails(HealthEntityDetails details, String entityStatusPageURL) {
      super(details);
      Preconditions.checkNotNull(entityStatusPageURL);
      this.entityStatusPageURL = entityStatusPageURL;
    }
  }

  /**
   * JSON payload embedded in the services table and served by allHealthIssues; both fields are
   * filled after construction by getHealthIssues.
   */
  private static class HealthIssues {
    @JsonProperty public List<HealthCheckDetails> unhealthyChecks;
    @JsonProperty public List<ExtendedHealthEntityDetails> unhealthyEntities;
  }

  /**
   * Computes {@link DisplayStatus} for a cluster, given its services.
   *
   * Returns Summary.GREEN if all services are green, otherwise
   * computes the worst {@link Summary} of all services
   */
  @VisibleForTesting
  protected DisplayStatus getDisplayStatusForCluster(
      List<DbService> servicesInCluster,
      ServiceHealthAndState serviceHealthAndState,
      ServiceHandlerRegistry serviceHandlerRegistry) {
    Preconditions.checkNotNull(servicesInCluster);
    Preconditions.checkNotNull(serviceHealthAndState);
    Preconditions.checkNotNull(serviceHandlerRegistry);

    // State precedence: any running service makes the cluster RUNNING, else any starting, stopping
    // or stopped in that order, else NA, which includes an empty cluster. For example, one STOPPED
    // and one STARTING service give STARTING.
    boolean serviceRunning = false;
    boolean serviceStarting = false;
    boolean serviceStopping = false;
    boolean serviceStopped = false;
    List<Summary> serviceHealth = Lists.newArrayList();
    List<Summary> monitoredServicesHealth = Lists.newArrayList();
    for (DbService service : servicesInCluster) {
      ServiceHandler handler = serviceHandlerRegistry.get(service);
      switch (serviceHealthAndState.getServiceState(service, handler)) {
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
      }
      // Health is summarized over all services, while the unknown override below looks only at
      // monitored service types.
      serviceHealth.add(serviceHealthAndState.getHealth(service));
      // Collect the health of monitored services only.
      if (HealthTestSubject.SubjectType.isMonitoredServiceType(service.getServiceType())) {
        monitoredServicesHealth.add(serviceHealthAndState.getHealth(service));
      }
    }
    ServiceState state;
    if (serviceRunning) {
      state = ServiceState.RUNNING;
    } else if (serviceStarting) {
      state = ServiceState.STARTING;
    } else if (serviceStopping) {
      state = ServiceState.STOPPING;
    } else if (serviceStopped) {
      state = ServiceState.STOPPED;
    } else {
      state = ServiceState.NA;
    }

    // In case the cluster has monitored services, and all of its monitored services' health
    // are unknown, the cluster health should be unknown also.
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
   * Computes {@link DisplayStatus} for a cluster, given its hosts.
   *
   * Returns a {@link DisplayStatus} which is similar to the way
   * {@link #getDisplayStatusForCluster} works (computing the worst {@link Summary}
   * of all hosts)
   */
  @VisibleForTesting
  protected DisplayStatus getDisplayStatusForHosts(
      List<DbHost> hostsInCluster,
      HostHealthAndState hostHealthAndState) {
    Preconditions.checkNotNull(hostsInCluster);
    Preconditions.checkNotNull(hostHealthAndState);

    // Health-only status: no run state is derived for hosts, and an empty host list is passed to
    // summarize as an empty list.
    List<Summary> hostHealth = Lists.newArrayList();
    for (DbHost host : hostsInCluster) {
      hostHealth.add(hostHealthAndState.getHealth(host));
    }
    return DisplayStatus.create(Summary.summarize(hostHealth));
  }

  /**
   * Extracts the services which belong to a ClusterInfo.
   */
  @VisibleForTesting
  protected List<DbService> getServicesInCluster(DbCluster cluster,
                                                 List<DbService> services) {
    // Objects.equal also matches null to null, so passing MGMT_CLUSTER selects every service with
    // no cluster.
    Preconditions.checkNotNull(services);
    List<DbService> servicesInCluster = Lists.newArrayList();
    for (DbService service : services) {
      if (Objects.equal(service.getCluster(), cluster)) {
        servicesInCluster.add(service);
      }
    }
    return servicesInCluster;
  }

  /**
   * Extracts the hosts which belong to a ClusterInfo.
   */
  @VisibleForTesting
  protected List<DbHost> getHostsInCluster(DbCluster cluster,
                                           List<DbHost> hosts) {
    Preconditions.checkNotNull(hosts);
    List<DbHost> hostsInCluster = Lists.newArrayList();

    // For the pseudo-cluster, membership comes from roles: a host is included once, via the break,
    // if any of its roles belongs to a MGMT service, whatever cluster the host is in.
    if (cluster == MGMT_CLUSTER) {
      for (DbHost host : hosts) {
        // If the host has any MGMT roles, then this is an MGMT host
        for (DbRole role : host.getRoles()) {
          if (role.getService().getServiceType()
              .equals("MGMT")) {
            hostsInCluster.add(host);
            break;
          }
        }
      }
    } else {
      // Real clusters match hosts by the host's own cluster; hosts with no cluster never match
      // here.
      for (DbHost host : hosts) {
        if (Objects.equal(host.getCluster(), cluster)) {
          hostsInCluster.add(host);
        }
      }
    }
    return hostsInCluster;
  }

  /**
   * Due to the expense of computing the info, we cache it for a configurable period of
   * time indicated by INFO_CACHE_TIMEOUT_MILLIS.
   *
   * Synchronized because we don't want multiple threads to be trying to compute the
   * expensive CachedInfo in parallel
   */
  @VisibleForTesting
  synchronized protected CachedInfo getCachedInfo() throws ExecutionException {
    // Keyed by the calling thread's I18n locale, so each locale gets its own snapshot and
    // translations. The method lock serializes every caller, including cache hits, so a request
    // for one locale waits behind a rebuild for another. A checked exception from the constructor
    // surfaces as ExecutionException and nothing is cached.
    final Locale locale = I18n.getLocale();
    return infoCache.get(locale, new Callable<CachedInfo>() {
      @Override
      public CachedInfo call() throws Exception {
        return new CachedInfo(locale);
      }
    });
  }

  /**
   * Public, non-final hook for the compute timeout; both the wait in CachedInfo and the over-limit
   * histogram in computeActionables read it.
   */
  @VisibleForTesting
  public int getActionablesComputationTimeoutMillis() {
    return ACTIONABLES_COMPUTE_TIMEOUT_MILLIS;
  }

  /**
   * Holds the analyzer's total counts at RED as critical and at YELLOW as warning.
   */
  private static class HealthSummary {
    @JsonProperty public final int critical;
    @JsonProperty public final int warning;

    HealthSummary(int critical, int warning) {
      this.critical = critical;
      this.warning = warning;
    }
  }

  /**
   * When timedOut is true both counts are zero, because the snapshot used an empty actionables
   * list.
   */
  @VisibleForTesting
  protected static class ActionablesSummary {
    @JsonProperty public final boolean timedOut;
    @JsonProperty public final int critical;
    @JsonProperty public final int warning;

    ActionablesSummary(boolean timedOut, int critical, int warning) {
      this.timedOut = timedOut;
      this.critical = critical;
      this.warning = warning;
    }
  }

  /**
   * Holds the count of active top-level commands at the time the snapshot was built.
   */
  private static class CommandsSummary {
    @JsonProperty public final long running;

    CommandsSummary(long running) {
      this.running = running;
    }
  }

  @VisibleForTesting
  protected static class TopLevelSummary {
    @JsonProperty public final HealthSummary health;
    @JsonProperty public final ActionablesSummary actionables;
    @JsonProperty public final CommandsSummary commands;

    TopLevelSummary(HealthSummary health, ActionablesSummary actionables, CommandsSummary commands) {
      Preconditions.checkNotNull(health);
      Preconditions.checkNotNull(actionables);
      Preconditions.checkNotNull(commands);

      this.health = health;
      this.actionables = actionables;
      this.commands = commands;
    }
  }

  /**
   * Returns the snapshot's summary as a JSON body, so it is as current as the other endpoints that
   * read the same CachedInfo.
   */
  @RequestMapping("services/" + TOP_LEVEL_SUMMARY)
  public @ResponseBody TopLevelSummary topLevelSummary() throws Exception {
    return getCachedInfo().topLevelSummary;
  }
}
