/*
 * Spring MVC controller that serves the YARN applications pages and JSON endpoints: a search page,
 * typeahead completions, executing and completed application queries, chart views, recent filters,
 * killing applications, and diagnostics collection. Application data comes from yarnDao. Each
 * query call is timed into its own Yammer histogram. Query results then get per-application links
 * from YarnRelatedWorkLinkGenerator, using service configuration read through a CmfEntityManager.
 * Each method that needs the database opens its own entity manager, begins a transaction, and
 * closes it in a finally block. Only diagnostics collection commits. The other transactions are
 * read-only.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.api.dao.impl.WorkDaoHelper;
import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.RelatedWorkLink;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.yarn.JobHistoryRoleHandler;
import com.wellerix.cmf.service.yarn.YarnApplicationDiagnosticsCollectionCommand;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.cmon.firehose.nozzle.GetYarnApplicationDetailsResponse;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.datacollection.SendYarnApplicationsDiagnosticsData;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.work.WorkDaoResponse;
import com.wellerix.server.web.cmf.yarn.YarnApplicationDetailsUnavailablePage;
import com.wellerix.server.web.cmf.yarn.YarnApplicationsSearchAccessDeniedPage;
import com.wellerix.server.web.cmf.yarn.YarnApplicationsSearchPage;
import com.wellerix.server.web.cmf.yarn.components.YarnDao;
import com.wellerix.server.web.cmf.yarn.components.YarnRelatedWorkLinkGenerator;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.RecentQueriesHelper;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.avro.AvroRemoteException;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * The controller for actions on YARN services
 */
@Controller
@RequestMapping("/*")
public class YarnController extends BaseCmonController {

  private static final Logger LOG = LoggerFactory.getLogger(YarnController.class);

  /**
   * Package-private so tests can inject it. It backs the RecentQueriesHelper instances that store
   * the recent-filters list in user settings, outside the per-request entity managers.
   */
  @Autowired
  @VisibleForTesting
  UserSettingTransactionManager txnManager;

  /**
   * Application searches, completions, filter metadata, details, stored info and kills all go
   * through this DAO.
   */
  @Autowired
  @VisibleForTesting
  YarnDao yarnDao;

  @Autowired
  private CurrentUserManager currentUserMgr;

  /**
   * User-setting key under which the recent filter strings are kept.
   */
  private static final String YARN_APPLICATIONS_LIST_FILTERS =
      UserSettingsEnum.YARN_APPLICATIONS_LIST_FILTERS.toString();
  /**
   * User-setting key whose value is a JSON list of the attributes the user picked.
   * applicationsForService reads it.
   */
  private static final String YARN_APPLICATIONS_SELECTED_ATTRIBUTES =
      UserSettingsEnum.YARN_APPLICATIONS_SELECTED_ATTRIBUTES.toString();
  /**
   * Kept as a String because an annotation defaultValue must be a compile-time String constant.
   * Spring converts it to the Integer limit parameter.
   */
  private static final String DEFAULT_APPLICATIONS_LIMIT_STR = "1000";

  /**
   * Each histogram is registered with Yammer Metrics under this class, with biased (decaying)
   * sampling. It records the milliseconds taken by one DAO call.
   */
  private final Histogram executingApplicationsQueryHistogram =
      Metrics.newHistogram(YarnController.class, "executingApplicationsQueryDuration", true);

  private final Histogram completedApplicationsQueryHistogram =
      Metrics.newHistogram(YarnController.class, "completedApplicationsQueryDuration", true);

  private final Histogram applicationDetailsQueryHistogram =
      Metrics.newHistogram(YarnController.class, "applicationDetailsQueryDuration", true);

  private final Histogram getStoredApplicationInfoDurationHistogram =
      Metrics.newHistogram(YarnController.class, "storedApplicationInfoDuration", true);

  private final Histogram killApplicationDurationHistogram =
      Metrics.newHistogram(YarnController.class, "killApplicationDuration", true);

  /**
   * Integer.getInteger reads a JVM system property once, at class load. It falls back to 450 when
   * the property is absent or not an integer.
   */
  private static final int YARN_CHARTS_WIDTH =
      Integer.getInteger("com.wellerix.server.web.cmf.YarnController.CHARTS_WIDTH", 450);

  private static final int YARN_CHARTS_HEIGHT =
      Integer.getInteger("com.wellerix.server.web.cmf.YarnController.CHARTS_HEIGHT", 225);

  @RequestMapping(value = "services/{serviceId}/applications")
  public ModelAndView applicationsForService(HttpSession session,
      TimeControlParameters tcParams, @PathVariable Long serviceId) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Read-only transaction; nothing this page reads is written back.
      cmfEM.beginForRollbackAndReadonly();

      // Resolves the service from the path id before any other lookup uses it.
      DbService service = validateService(cmfEM, serviceId);

      ServiceHandler sh = getServiceHandler(service);

      // Check if the current user has all the privileges needed for this page. If not,
      // show the no access page
      boolean isAdmin = CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");
      String serviceName = service.getName();
      // Visibility depends on whether the user holds ROLE_ADMIN on the service. A NONE setting
      // returns the access-denied page before any filter metadata or user settings are read.
      if (yarnDao.getWorkVisibilitySetting(isAdmin, serviceName) == MonitoringParams.WorkListSetting.NONE) {
        YarnApplicationsSearchAccessDeniedPage accessDeniedPage = new YarnApplicationsSearchAccessDeniedPage();
        return JamonModelAndView.of(accessDeniedPage.makeRenderer(service,
            sh));
      }

      // Interactive time control that shows a selectable range but no single-time marker.
      TimeControlModel timeControlModel =
          new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
      timeControlModel.setShowMarker(false);
      timeControlModel.setShowRange(true);

      YarnApplicationsSearchPage page = new YarnApplicationsSearchPage();
      page.setTimeControlModel(timeControlModel);

      // Filter metadata is fetched in the current request locale, so display names match the UI
      // language.
      List<AvroFilterMetadata> filterMetadata =
          yarnDao.getFilterMetadata(I18n.getLocale().toString());
      // The selected attributes are stored per logged-in user and parsed from their JSON string
      // form into the list the page renders.
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      DbUserSettingDao dao = cmfEM.getUserSettingDao(user);
      String value = dao.get(YARN_APPLICATIONS_SELECTED_ATTRIBUTES);
      List<String> userSelectedAttributes = JsonUtil.safeListFromString(value);
      return JamonModelAndView.of(page.makeRenderer(service, sh, filterMetadata,
          userSelectedAttributes));
    } finally {
      // Runs on every exit, including the access-denied return and exceptions, so the entity
      // manager is always released.
      cmfEM.close();
    }
  }

  @RequestMapping(value = "yarn/typeahead")
  @ResponseBody
  public List<TypeaheadCompletion> getCompletions(
      @RequestParam(value = "query", required = true) String query,
      @RequestParam(value = "cursor", required = false, defaultValue = "0") int cursor,
      @RequestParam(value = "limit", required = true) int limit)
          throws AvroRemoteException {
    // Pure delegation. Query, cursor, limit and locale string go straight to the DAO.
    return yarnDao.getCompletions(query, cursor, limit, I18n.getLocale().toString());
  }

  @RequestMapping(value = { "yarn/executingApplications" })
  @ResponseBody
  public WorkDaoResponse<YarnApplication> executingApplicationsQuery(
      @RequestParam(value = "filters", defaultValue = "") String filters,
      @RequestParam(value = "startTime", required = true) Long startTime,
      @RequestParam(value = "endTime", required = true) Long endTime,
      @RequestParam(value = "offset", defaultValue = "0") Integer offset,
      @RequestParam(value = "limit", defaultValue = DEFAULT_APPLICATIONS_LIMIT_STR)
          Integer limit,
      @RequestParam(value = "serviceName", required = true) String serviceName)
          throws IOException {

    // Only the DAO query is timed. Link decoration below is excluded from the histogram.
    Instant methodStart = Instant.now();
    // Passes the helper's null-service constant for the service argument that precedes the YARN
    // service name.
    WorkDaoResponse<YarnApplication> response = yarnDao.findExecutingWorkItems(filters,
        startTime, endTime, offset, limit, I18n.getLocale().toString(),
        WorkDaoHelper.NULL_IMPALA_SERVICE, serviceName);
    // In Joda-Time a null end instant means now, so this measures from methodStart to the present.
    Duration queryLatency = new Duration(methodStart, null);
    executingApplicationsQueryHistogram.update(queryLatency.getMillis());

    // Decorate the applications with any required related links
    CmfEntityManager cmfEM = createCmfEntityManager();
    // The entity manager is created only after the query returns, so no transaction is open while
    // the DAO runs.
    try {
      cmfEM.beginForRollbackAndReadonly();
      return decorateResponse(response, serviceName, cmfEM);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = { "yarn/updateRecentFilters" }, method = RequestMethod.POST)
  @ResponseBody
  public void updateRecentFilters(
      @RequestParam(value = "filters", defaultValue = "") String filters) {
    // Empty filter strings are not recorded, so blank entries never reach the recent list.
    if (StringUtils.isEmpty(filters)) {
      return;
    }
    // Passes 10 as the helper's limit argument alongside the setting key and the new filter
    // string.
    new RecentQueriesHelper(txnManager).update(YARN_APPLICATIONS_LIST_FILTERS, filters, 10);
  }

  @RequestMapping(value = { "yarn/recentFilters" })
  @ResponseBody
  public List<String> getRecentFilters() {
    // Returns whatever the helper has stored under the same key that updateRecentFilters writes.
    return new RecentQueriesHelper(txnManager).get(YARN_APPLICATIONS_LIST_FILTERS);
  }

  @RequestMapping(value = { "yarn/applicationsView" })
  @ResponseBody
  public JsonResponse<View> getApplicationsView(
      @RequestParam(value = "filters", defaultValue = "") String filters,
      @RequestParam(value = "serviceName", required = true) String serviceName,
      @RequestParam(value = "attributes", required = true) List<String> attributes) {

    // A leading " and " lets user filters join the service condition. Example: attribute x with
    // filters f gives "select x from YARN_APPLICATIONS where service_name = $SERVICENAME and f".
    // With empty filters the query ends at $SERVICENAME.
    String queryFilter = "";
    if (!filters.isEmpty()) {
      queryFilter = " and " + filters;
    }

    // Indexes metadata by attribute name so each requested attribute is found in one lookup. A
    // later entry with a duplicate name replaces the earlier one.
    Map<String, AvroFilterMetadata> attribute2Metadata = Maps.newHashMap();

    for (AvroFilterMetadata metadata : yarnDao.getFilterMetadata(I18n.getLocale().toString())) {
      attribute2Metadata.put(metadata.getName(), metadata);
    }

    List<Plot> plots = Lists.newArrayList();
    for (String attribute : attributes) {
      AvroFilterMetadata metadata = attribute2Metadata.get(attribute);

      // Attributes whose metadata does not support charts are skipped. An attribute with no
      // metadata passes null to this check.
      if (!yarnDao.filterSupportsCharts(metadata)) {
        continue;
      }

      // Guarantees metadata exists before getDisplayName is called. If the chart check accepted a
      // null, this throws NullPointerException instead of building a plot.
      Preconditions.checkNotNull(metadata);
      // One scatter plot per chartable attribute, in request order, sized by the system-property
      // width and height. $SERVICENAME stays literal in the query text.
      plots.add(new Plot.Builder().setTsquery(String.format(
          "select %s from YARN_APPLICATIONS" +
          " where service_name = $SERVICENAME%s", attribute, queryFilter))
          .setTitle(metadata.getDisplayName())
          .setChartType(Plot.ChartType.SCATTER).setWidth(YARN_CHARTS_WIDTH)
          .setHeight(YARN_CHARTS_HEIGHT).build());
    }

    // Marked not user-created, because the plots are generated from the requested attributes.
    View view = new View.Builder().setPlots(plots).setUserCreated(false).build();

    return new JsonResponse<View>("OK", view);
  }

  @RequestMapping(value = { "yarn/killApplication" }, method = RequestMethod.POST)
  @ResponseBody
  public CancelWorkResponse killApplication(
      @RequestParam(value = "applicationId", required = true) String applicationId,
      @RequestParam(value = "serviceName", required = true) String serviceName) {

    // Runs before the kill, so the authorization check precedes any DAO call for this service.
    verifyAdminRoleOnService(serviceName);

    Instant start = new Instant();

    CancelWorkResponse response = null;

    // Any exception from the DAO is logged and turned into a localized error response, so the
    // client always receives a CancelWorkResponse.
    try {
      response = yarnDao.killApplication(applicationId, serviceName);
    } catch (Exception e) {
      LOG.error("Error killing YARN application", e);

      response = CancelWorkResponse.createErrorResponse(I18n.t("yarn.internalError"));
    }

    // The kill duration is recorded on both the success and the error path.
    Duration killDuration = new Duration(start, null);
    killApplicationDurationHistogram.update(killDuration.getMillis());

    // Only kills that came back with no errors or warnings are logged at debug level.
    if (LOG.isDebugEnabled() && !response.hasErrorsOrWarnings()) {
      LOG.debug("Killing the application took " + killDuration.getMillis() + " ms");
    }

    return response;
  }

  @RequestMapping(value = { "yarn/completedApplications" })
  @ResponseBody
  public WorkDaoResponse<YarnApplication> completedApplicationsQuery(
      @RequestParam(value = "filters", defaultValue = "") String filters,
      @RequestParam(value = "startTime", required = true) Long startTime,
      @RequestParam(value = "endTime", required = true) Long endTime,
      @RequestParam(value = "offset", defaultValue = "0") Integer offset,
      @RequestParam(value = "limit", defaultValue = DEFAULT_APPLICATIONS_LIMIT_STR)
          Integer limit,
      @RequestParam(value = "serviceName", required = true) String serviceName,
      @RequestParam(value = "histogramAttributes", required = true)
          List<String> histogramAttributes,
      @RequestParam(value = "encodedContinuationInfo", required = false)
          String continuationInfo) throws IOException {
    // Same flow as executingApplicationsQuery. The histogram attributes and the optional encoded
    // continuation info are also passed through to the DAO.
    Instant methodStart = Instant.now();

    WorkDaoResponse<YarnApplication> response = yarnDao.findCompletedWorkItems(filters,
        startTime, endTime, offset, limit, I18n.getLocale().toString(),
        WorkDaoHelper.NULL_IMPALA_SERVICE, serviceName, histogramAttributes,
        continuationInfo);
    Duration queryLatency = new Duration(methodStart, null);
    completedApplicationsQueryHistogram.update(queryLatency.getMillis());

    // Decorate the applications with any required related links
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      return decorateResponse(response, serviceName, cmfEM);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = { "services/{serviceId}/yarnDiagnosticsCollection/config" })
  public ModelAndView collectYarnApplicationDiagnosticsConfig(
      @RequestParam(value = "applicationIds", required = true)
      List<String> applicationIds,
      @RequestParam(value = "ticketNumber", required = false)
      String ticketNumber,
      @RequestParam(value = "comments", required = false)
      String comments,
      @RequestParam(value = "phoneHome", required = false)
      Boolean phoneHome,
      @PathVariable Long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Read-only, because this only renders the form for a later collection request.
      cmfEM.beginForRollbackAndReadonly();

      DbService service = validateService(cmfEM, serviceId);

      // Both diagnostics endpoints require AUTH_SEND_DIAG_BUNDLE on the service.
      verifyUserAnyAuth(service, "AUTH_SEND_DIAG_BUNDLE");

      DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
      // Only a missing parameter falls back to the PHONE_HOME configuration value. An explicit
      // false from the request is kept.
      if (phoneHome == null) {
        phoneHome = ScmHandler.getScmConfigValue(ScmParams.PHONE_HOME, provider);
      }

      // Renders the form pre-filled with the request values and the resolved phoneHome flag.
      return JamonModelAndView.of(new SendYarnApplicationsDiagnosticsData()
          .makeRenderer(phoneHome, applicationIds, ticketNumber, comments, service));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = { "services/{serviceId}/yarnDiagnosticsCollection" })
  public ModelAndView collectYarnApplicationDiagnostics(
      @RequestParam(value = "applicationIds", required = true)
      List<String> applicationIds,
      @RequestParam(value = "ticketNumber", required = false)
      String ticketNumber,
      @RequestParam(value = "comments", required = false)
      String comments,
      @RequestParam(value = "phoneHome", required = false)
      Boolean phoneHome,
      @PathVariable Long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Writable transaction, because executing the command creates a persisted command record.
      cmfEM.begin();

      DbService service = validateService(cmfEM, serviceId);

      verifyUserAnyAuth(service, "AUTH_SEND_DIAG_BUNDLE");

      // The license UUID, as a string, goes into the command arguments with the request values.
      String licenseKey = LicenseData.getLicense().getUUID().toString();
      if (phoneHome == null) {
        phoneHome = ScmHandler.getScmConfigValue(
            ScmParams.PHONE_HOME, cmfEM.getScmConfigProvider());
      }

      YarnApplicationDiagnosticsCollectionCommand.YarnApplicationDiagnosticsCollectionCommandArgs args =
          new YarnApplicationDiagnosticsCollectionCommand.YarnApplicationDiagnosticsCollectionCommandArgs();
      args.setLicenseKey(licenseKey);
      args.setTicketNumber(ticketNumber);
      args.setComments(comments);
      args.setPhoneHome(phoneHome);
      args.setApplicationIds(applicationIds);

      // Starts the YarnApplicationDiagnosticsCollection service command with the collected
      // arguments.
      DbCommand command = opsManager.executeServiceCmd(cmfEM, service,
          "YarnApplicationDiagnosticsCollection", args);
      // Commits before the details dialog is built. If anything throws earlier, the finally block
      // closes the manager without committing.
      cmfEM.commit();
      return getCommandDetailsDialog(cmfEM, command);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Adds the links that require web server info (i.e. links to JobHistoryServer and YARN
   * ApplicationMaster) and returns the decorated WorkDaoResponse object.
   */
  private WorkDaoResponse<YarnApplication> decorateResponse(
      WorkDaoResponse<YarnApplication> response, String serviceName,
      CmfEntityManager cmfEM) {
    // A null response is rejected. An empty item list is returned unchanged, skipping the three
    // service lookups below.
    Preconditions.checkNotNull(response);
    if (response.getItems().isEmpty()) {
      return response;
    }

    // One generator serves the whole response. Each of the three helpers looks up the service by
    // name on its own, and an unknown name yields false, null and false.
    YarnRelatedWorkLinkGenerator linkGenerator = new YarnRelatedWorkLinkGenerator(
        useHTTPSForApplicationMasters(serviceName, cmfEM),
        getJobHistoryUrl(serviceName, cmfEM),
        getUseYarnUI2Flag(serviceName, cmfEM));
    // populateLinks changes each application in place, so the same response object is returned.
    for (YarnApplication app : response.getItems()) {
      linkGenerator.populateLinks(app);
    }
    return response;
  }

  private boolean useHTTPSForApplicationMasters(String serviceName,
      CmfEntityManager cmfEM) {
    // Requires an open entity manager. checkArgument throws IllegalArgumentException if it has
    // been closed.
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkArgument(cmfEM.isOpen());

    // An unknown service name means no SSL, so application master links use plain HTTP.
    DbService service = cmfEM.findServiceByName(serviceName);
    if (service == null) {
      return false;
    }

    // The SSL decision is delegated with the service, its handler, the handler registry and the
    // open entity manager.
    return DependencyUtils.hadoopSSLEnabledForService(service,
        getServiceHandler(service), getServiceHandlerRegistry(), cmfEM);
  }

  /**
   * @return The URL for the JobHistoryServer web UI or {@code null} if the JobHistoryServer
   *         is not installed for this service.
   */
  private String getJobHistoryUrl(String serviceName, CmfEntityManager cmfEM) {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkArgument(cmfEM.isOpen());

    DbService service = cmfEM.findServiceByName(serviceName);
    if (service == null) {
      return null;
    }

    // Takes the first JobHistory role of the service. With none, getFirst returns its null default
    // and no URL is built.
    DbRole jobHistoryServer = Iterables.getFirst(
        service.getRolesByType().get(YarnServiceHandler.RoleNames.JOBHISTORY.name()),
        null);
    if (jobHistoryServer == null) {
      return null;
    }

    // Get the role handler
    JobHistoryRoleHandler roleHandler = (JobHistoryRoleHandler)getServiceHandlerRegistry()
        .getRoleHandler(jobHistoryServer);

    // Format the url
    Integer port = roleHandler.getWebUIPort(jobHistoryServer);
    // A role whose handler reports no web UI port also yields null rather than a partial URL.
    if (port == null) {
      return null;
    }

    // The link is built from the role, its web UI port and whether that UI has SSL enabled, so the
    // scheme follows the role's configuration.
    return HandlerUtil.formatHttpStatusLink(jobHistoryServer,
        port.intValue(), roleHandler.isWebUISSLEnabled(jobHistoryServer));
  }

  /**
   * @return Whether to use yarn ui 2. True if the service version is at least
   *         {@code YarnServiceHandler.REPLACE_UI2_LINK_SINCE}.
   */
  private boolean getUseYarnUI2Flag(String serviceName, CmfEntityManager cmfEM) {
    DbService service = cmfEM.findServiceByName(serviceName);
    if (service == null) {
      return false;
    }
    // Inclusive comparison: a service at exactly REPLACE_UI2_LINK_SINCE already uses the UI 2
    // links.
    return service.getServiceVersion().atLeast(YarnServiceHandler.REPLACE_UI2_LINK_SINCE);
  }

  @RequestMapping("services/{serviceId}/yarn/storedApplicationInfo")
  @ResponseBody
  public GetStoredWorkInfoResponse storedData() throws Exception {
    // Only the DAO call is timed. This endpoint uses no entity manager.
    Instant start = new Instant();
    GetStoredWorkInfoResponse response = yarnDao.getStoredApplicationInfo();
    Duration getStoredApplicationInfoDuration = new Duration(start, null);
    getStoredApplicationInfoDurationHistogram.update(
        getStoredApplicationInfoDuration.getMillis());

    return response;
  }

  @RequestMapping(value = { "yarn/applicationDetails" })
  public ModelAndView applicationDetails(HttpSession session,
      TimeControlParameters tcParams,
      @RequestParam(value = "applicationId", required = true) String applicationId,
      @RequestParam(value = "serviceName", required = false) String serviceName)
          throws Exception {
    Instant methodStart = Instant.now();
    // Details are requested for the single id, wrapped in a one-element list.
    GetYarnApplicationDetailsResponse detailsResponse = yarnDao.getApplicationDetails(
        ImmutableList.of(applicationId));
    Duration queryLatency = new Duration(methodStart, null);
    applicationDetailsQueryHistogram.update(queryLatency.getMillis());

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // If there's exactly one application, and we have a link to jump to,
      // do that right away.
      if (detailsResponse.getDetails().size() == 1) {
        // The size check above guarantees that getOnlyElement finds exactly one value. Zero or
        // several details fall through to the unavailable page.
        AvroYarnApplicationDetails details = Iterables.getOnlyElement(detailsResponse.getDetails().values());
        YarnApplication application = new YarnApplication(details.getApplication());
        // The JobHistory URL uses the application's own service name. The UI 2 flag uses the
        // serviceName request parameter.
        RelatedWorkLink link = YarnRelatedWorkLinkGenerator.getApplicationDetailsLink(
            application, getJobHistoryUrl(application.getServiceName(), cmfEM),
            getUseYarnUI2Flag(serviceName, cmfEM));
        if (link != null) {
          // A non-null link sends the browser straight to its target. A null link falls through to
          // the unavailable page.
          return redirectToExternal(link.target);
        }
      }

      // Otherwise, we simply don't have enough info to send the user
      // anywhere.
      DbService service = cmfEM.findServiceByName(serviceName);
      // Fallback page, built for the service named in the request.
      ServiceHandler sh = getServiceHandler(service);
      YarnApplicationDetailsUnavailablePage detailsUnavailablePage =
          new YarnApplicationDetailsUnavailablePage();
      return JamonModelAndView.of(detailsUnavailablePage.makeRenderer(service, sh));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Verify that CMF user has admin role on the given service.
   */
  private void verifyAdminRoleOnService(String serviceName) {
    // Opens its own read-only entity manager, separate from any the calling endpoint later
    // creates.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = cmfEM.findServiceByName(serviceName);

      verifyUserAnyAuth(service, "ROLE_ADMIN");
    } finally {
      cmfEM.close();
    }
  }

}
